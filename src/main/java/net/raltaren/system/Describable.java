/*
 * Declares a single contract: an implementer returns a String from describe.
 */
package net.raltaren.system;

interface Describable {
   public String describe();
}
