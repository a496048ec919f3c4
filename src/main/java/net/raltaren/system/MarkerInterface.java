/*
 * An empty interface with no members, visible only within this package.
 */
package net.raltaren.system;

interface MarkerInterface
{
}
