/*
 * Declares an empty package-private interface with no methods.
 */
package net.raltaren.system;

interface Marker {
}
