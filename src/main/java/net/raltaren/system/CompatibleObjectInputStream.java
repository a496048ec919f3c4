/*
 * Deserializes design data from older releases by swapping class descriptors as they are read.
 * Classes from the javax.vecmath and javax.media.j3d packages are redirected to their org.jogamp
 * counterparts. For releases 10.0.0 to 10.0.2 and 10.0.3, the class names written then are mapped
 * to current classes. readObjectForVersion selects the table for a release and then reads, and
 * readClassDescriptor consults that table for each descriptor met during the read.
 */
package net.raltaren.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Iterator;

public class CompatibleObjectInputStream extends ObjectInputStream {
	
	/** Admits only the classes a design file holds (see System180.saveFile), and rejects all others. */
	public static final ObjectInputFilter DESIGN_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.util.*;org.jogamp.vecmath.*;net.raltaren.**;!*");
	
	/**
	 * Keys are either a String class name, matched on name alone, or a NamedTimestamp carrying a
	 * name and a serialVersionUID that must both match; values are the local Class to read as.
	 */
	private final HashMap v10Mappings = new HashMap();
	private final HashMap v103Mappings = new HashMap();
	/**
	 * Starts empty, so a plain readObject before any readObjectForVersion applies only the package
	 * redirects; later plain reads keep the last selected table.
	 */
	private HashMap activeMappings = new HashMap();
	
	public CompatibleObjectInputStream(InputStream s) throws IOException{
		super(s);
		
		// mappings for versions 10.0.0 - 10.0.2
		v10Mappings.put("net.raltaren.system.gt", Knot2.class);
		v10Mappings.put("[Lnet.raltaren.system.gt;", Knot2[].class);
		v10Mappings.put("net.raltaren.system.gs", IIS.class);
		v10Mappings.put("net.raltaren.system.di", Option.class);
		v10Mappings.put("net.raltaren.system.io", XKTA.class);
		// Some names, such as gw, gv, ip, iq and hb, stood for different classes in different
		// releases of this range, so the UID decides: gw maps to OptionTA under one UID and to IIS
		// under another.
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.ip", -7730650808517075876L), XKTW.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.iq", -7084582983916637611L), XKTX.class);
		v10Mappings.put("net.raltaren.system.ca", CX.class);
		v10Mappings.put("net.raltaren.system.gr", GU.class);
		v10Mappings.put("net.raltaren.system.gu", N3.class);
		v10Mappings.put("net.raltaren.system.ir", XKUP.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.hb", -1352405173678009653L), SC.class);
		v10Mappings.put("net.raltaren.system.bn", BV.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.gv", 7039784678293266428L), OptionKD.class);
		v10Mappings.put("net.raltaren.system.il", XKM.class);
		v10Mappings.put("net.raltaren.system.ik", XKD.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.gw", 431853745370880309L), OptionTA.class);

		v10Mappings.put("[Lnet.raltaren.system.gy;", Knot2[].class);
		v10Mappings.put("net.raltaren.system.gy", Knot2.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.gw", -4302805355739657744L), IIS.class);
		v10Mappings.put("net.raltaren.system.is", XKTA.class);
		v10Mappings.put("net.raltaren.system.it", XKTW.class);
		v10Mappings.put("net.raltaren.system.iu", XKTX.class);
		v10Mappings.put("net.raltaren.system.ff", CX.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.gv", 2134776115414440616L), GU.class);
		v10Mappings.put("net.raltaren.system.gz", N3.class);
		v10Mappings.put("net.raltaren.system.iv", XKUP.class);
		v10Mappings.put("net.raltaren.system.hf", SC.class);
		v10Mappings.put("net.raltaren.system.cb", BV.class);
		v10Mappings.put("net.raltaren.system.ha", OptionKD.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.iq", -952489529022708482L), XKM.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.ip", -6199438473493999841L), XKD.class);
		v10Mappings.put(new NamedTimestamp(this, "net.raltaren.system.hb", -4961598124273094343L), OptionTA.class);

		// mappings for version 10.0.3
		v103Mappings.put("net.raltaren.system.Knot2", Knot2.class);
		v103Mappings.put("net.raltaren.system.IIS", IIS.class);
		v103Mappings.put("net.raltaren.system.XKD", XKD.class);
		v103Mappings.put("net.raltaren.system.XKM", XKM.class);
		v103Mappings.put("net.raltaren.system.XKTA", XKTA.class);
		v103Mappings.put("net.raltaren.system.XKTW", XKTW.class);
		v103Mappings.put("net.raltaren.system.XKTX", XKTX.class);
		v103Mappings.put("net.raltaren.system.XKUP", XKUP.class);
		v103Mappings.put("net.raltaren.system.CX", CX.class);
		v103Mappings.put("net.raltaren.system.GU", GU.class);
		v103Mappings.put("net.raltaren.system.N3", N3.class);
		v103Mappings.put("net.raltaren.system.SC", SC.class);
		v103Mappings.put("net.raltaren.system.BV", BV.class);
		// The same short name can mean different classes per release, with gr being GU in the
		// 10.0.0 table but OptionKD here, which is why the tables are kept apart.
		v103Mappings.put("net.raltaren.system.gr", OptionKD.class);
		v103Mappings.put("net.raltaren.system.gs", OptionTA.class);

		v103Mappings.put("net.raltaren.system.fl", OptionKD.class);
		v103Mappings.put("net.raltaren.system.fx", OptionTA.class);
		
		this.enableResolveObject(true);
	}
	
	/**
	 * Any version other than the four listed gets an empty table, leaving only the package
	 * redirects. The table must be set before super.readObject, since readClassDescriptor is
	 * called during that read.
	 */
	public final Object readObjectForVersion(String version) throws IOException, ClassNotFoundException {
		if( version.equals("10.0.0") | version.equals("10.0.1") | version.equals("10.0.2") )
			activeMappings = v10Mappings;
		else if( version.equals("10.0.3") )
			activeMappings = v103Mappings;
		else
			activeMappings = new HashMap();
		
		return super.readObject();
	}
	
	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException,
			ClassNotFoundException {
		ObjectStreamClass osc = super.readClassDescriptor();
		String name = osc.getName();

		// handle the package change javax -> org.jogamp
		if( name.startsWith("javax.vecmath.") )
			return ObjectStreamClass.lookup( 
					Class.forName( name.replaceFirst("javax.vecmath.", "org.jogamp.vecmath.") ) );
		else if( name.startsWith("javax.media.j3d.") )
			return ObjectStreamClass.lookup( 
					Class.forName( name.replaceFirst("javax.media.j3d.", "org.jogamp.java3d.") ) );
		
		// honor class name + serial-version maps
		Iterator i = activeMappings.keySet().iterator();
		while( i.hasNext() ){
			Object k = i.next();
			if( k instanceof String ){
				if( name.equals( k ) ){
					// The local class's descriptor replaces the stream's, so the field data that
					// follows is read against that class.
					osc = ObjectStreamClass.lookup( (Class)activeMappings.get(k) );
					break;
				}
			} else if( k instanceof NamedTimestamp ){
				if( name.equals( ((NamedTimestamp)k).name ) && osc.getSerialVersionUID() == ((NamedTimestamp)k).timestamp ){
					osc = ObjectStreamClass.lookup( (Class)activeMappings.get(k) );
					break;
				}
			}
		} // while
		return osc;
	}
}
