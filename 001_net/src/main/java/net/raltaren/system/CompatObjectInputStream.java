/*
 * Reads serialized objects from older builds by swapping old class descriptors for those of
 * current classes. readWithVersion picks a rename table from the version string passed in and
 * reads one object. Each class descriptor read during that call goes through readClassDescriptor,
 * which replaces it with the local descriptor of the mapped class when a key matches. Keys are
 * plain names or ClassKey name-and-UID pairs, the latter where one old name stood for different
 * classes. Unmatched descriptors pass through unchanged.
 */
package net.raltaren.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Iterator;

public class CompatObjectInputStream extends ObjectInputStream
{
	// old class names (or name + serialVersionUID) of versions 10.0.0 to 10.0.2, mapped to current classes
	private final HashMap classMap = new HashMap();
	// old class names of version 10.0.3, mapped to current classes
	private final HashMap legacyClassMap = new HashMap();
	
	/**
	 * Table consulted by readClassDescriptor. readWithVersion sets it and it stays set until the
	 * next call, so a plain readObject uses the table chosen last, which is empty before any call.
	 */
	private HashMap activeMap = new HashMap();
	
	
	public CompatObjectInputStream(InputStream i) throws IOException 
	{
		super(i);
		classMap.put("net.raltaren.system.gt", Knot2.class);
		// Array descriptors carry the JVM array name, so the array type needs its own entry.
		classMap.put("[Lnet.raltaren.system.gt;", Knot2[].class);
		classMap.put("net.raltaren.system.gs", IIS.class);
		classMap.put("net.raltaren.system.di", Option.class);
		classMap.put("net.raltaren.system.io", XKTA.class);
		// Same name, different classes: net.raltaren.system.ip maps to XKTW only with this UID,
		// and to XKD with the UID further down.
		classMap.put(new ClassKey(this, "net.raltaren.system.ip", -7730650808517075876L), XKTW.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.iq", -7084582983916637611L), XKTX.class);
		classMap.put("net.raltaren.system.ca", CX.class);
		classMap.put("net.raltaren.system.gr", GU.class);
		classMap.put("net.raltaren.system.gu", N3.class);
		classMap.put("net.raltaren.system.ir", XKUP.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.hb", -1352405173678009653L), SC.class);
		classMap.put("net.raltaren.system.bn", BV.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.gv", 7039784678293266428L), OptionKD.class);
		classMap.put("net.raltaren.system.il", XKM.class);
		classMap.put("net.raltaren.system.ik", XKD.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.gw", 431853745370880309L), OptionTA.class);
		
		classMap.put("[Lnet.raltaren.system.gy;", Knot2[].class);
		classMap.put("net.raltaren.system.gy", Knot2.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.gw", -4302805355739657744L), IIS.class);
		classMap.put("net.raltaren.system.is", XKTA.class);
		classMap.put("net.raltaren.system.it", XKTW.class);
		classMap.put("net.raltaren.system.iu", XKTX.class);
		classMap.put("net.raltaren.system.ff", CX.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.gv", 2134776115414440616L), GU.class);
		classMap.put("net.raltaren.system.gz", N3.class);
		classMap.put("net.raltaren.system.iv", XKUP.class);
		classMap.put("net.raltaren.system.hf", SC.class);
		classMap.put("net.raltaren.system.cb", BV.class);
		classMap.put("net.raltaren.system.ha", OptionKD.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.iq", -952489529022708482L), XKM.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.ip", -6199438473493999841L), XKD.class);
		classMap.put(new ClassKey(this, "net.raltaren.system.hb", -4961598124273094343L), OptionTA.class);
	
		legacyClassMap.put("net.raltaren.system.Knot2", Knot2.class);
		legacyClassMap.put("net.raltaren.system.IIS", IIS.class);
		legacyClassMap.put("net.raltaren.system.XKD", XKD.class);
		legacyClassMap.put("net.raltaren.system.XKM", XKM.class);
		legacyClassMap.put("net.raltaren.system.XKTA", XKTA.class);
		legacyClassMap.put("net.raltaren.system.XKTW", XKTW.class);
		legacyClassMap.put("net.raltaren.system.XKTX", XKTX.class);
		legacyClassMap.put("net.raltaren.system.XKUP", XKUP.class);
		legacyClassMap.put("net.raltaren.system.CX", CX.class);
		legacyClassMap.put("net.raltaren.system.GU", GU.class);
		legacyClassMap.put("net.raltaren.system.N3", N3.class);
		legacyClassMap.put("net.raltaren.system.SC", SC.class);
		legacyClassMap.put("net.raltaren.system.BV", BV.class);
		legacyClassMap.put("net.raltaren.system.gr", OptionKD.class);
		legacyClassMap.put("net.raltaren.system.gs", OptionTA.class);
		legacyClassMap.put("net.raltaren.system.fl", OptionKD.class);
		legacyClassMap.put("net.raltaren.system.fx", OptionTA.class);
		// Turns on resolveObject calls for objects read from this stream.
		enableResolveObject(true);
	}
	
	public final Object readWithVersion(String ver) throws IOException, ClassNotFoundException 
	{
		System.out.println(this + ".readObject(" + ver + ")");
		// ver must not be null, since equals is called on it; any other version gets a fresh empty
		// table, so no class is renamed.
		if(ver.equals("10.0.0") | ver.equals("10.0.1") | ver.equals("10.0.2"))
		{
			activeMap = classMap;
		} 
		else if(ver.equals("10.0.3"))
		{
			activeMap = legacyClassMap;
		}
		else
		{
			activeMap = new HashMap();
		}
		
		return super.readObject();
	}
	
	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException 
	{
		ObjectStreamClass desc = super.readClassDescriptor();
		// At most one key can match a descriptor, because no name is both a plain key and a
		// ClassKey and every ClassKey pair differs, so HashMap iteration order does not change the
		// result.
		Iterator i = activeMap.keySet().iterator();
		while(i.hasNext()) 
		{
			Object key = i.next();
			
			if(key instanceof String)
			{
				if(desc.getName().equals(key))
				{
					Class c = (Class)activeMap.get(key);
					System.out.println("ClassDescriptor:"+desc.toString()+" replacement:"+c.getName());
					// The local descriptor of the mapped class replaces the stream's, so the
					// object is built as that class; for example, a stream class named
					// net.raltaren.system.gy becomes Knot2.
					desc = ObjectStreamClass.lookup(c);
					break;
				} 
			}
			else if(key instanceof ClassKey) 
			{
				// A ClassKey matches only when both the name and the serialVersionUID written in
				// the stream agree.
				if (desc.getName().equals(((ClassKey)key).className) && 
					desc.getSerialVersionUID() == ((ClassKey)key).serialVersion) {
					Class c = (Class)activeMap.get(key);
					System.out.println("ClassDescriptor:" + desc.toString() + " replacement:" + c.getName());
					desc = ObjectStreamClass.lookup(c);
					break;
				}
			}
		} 
		
		return desc;
	}
}
