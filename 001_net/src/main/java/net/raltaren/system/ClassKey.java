/*
 * Pairs an old class name with its serialVersionUID so CompatObjectInputStream can tell same-named
 * classes apart.
 */
package net.raltaren.system;

class ClassKey
{
	final CompatObjectInputStream owner;
	protected String className;
	protected long serialVersion;
	
	public ClassKey(CompatObjectInputStream owner, String className, long serialVersion)
	{
		this.owner = owner;
		this.className = className;
		this.serialVersion = serialVersion;
	}
}
