/*
 * Declares an empty package-private interface with no methods or constants.
 */
package net.raltaren.system;

interface MarkerInterface {
}
