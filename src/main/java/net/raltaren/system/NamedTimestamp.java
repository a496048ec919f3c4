/*
 * Pairs a name with a long timestamp and keeps a reference to the CompatibleObjectInputStream
 * passed in as its owner.
 */
package net.raltaren.system;

class NamedTimestamp
{
  protected String name;
  protected long timestamp;
  final CompatibleObjectInputStream owner;

  public NamedTimestamp(CompatibleObjectInputStream owner, String name, long timestamp)
  {
    this.owner = owner;
    this.name = name;
    this.timestamp = timestamp;
  }
}
