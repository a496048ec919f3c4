/*
 * Option is a Java 3D BranchGroup identified by an id string, with a scale and a visibility flag.
 * It persists itself through Java externalization as one HashMap of numbered keys. Equality uses
 * the exact class and the id, which is how components find and remove options in their lists.
 * Subclasses such as OptionCM extend saveState and restoreState with their own keys.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jogamp.java3d.BranchGroup;

public class Option extends BranchGroup implements Externalizable {
	private static final long serialVersionUID = 0L;

	String optionId;
	float scale = 1f;	// scale factor
	boolean visible = true;
	String label;

	/** A no-argument constructor required for externalization. */
	public Option() {
		super();
	}

	/**
	 * Options created with an id start hidden; the no-argument form keeps visible true.
	 */
	public Option(String optionId) {
		super();
		this.optionId = optionId;
		this.visible = false;
	}
	
	public boolean equals(Object object) {
		if (object == null) return false;
		// Exact class match, so an OptionCM never equals a plain Option with the same id. Two null
		// ids count as equal.
		if (object.getClass().equals(this.getClass())) {
			String id = ((Option)object).optionId;
			if (id == null) {
				// anonymous object
				if (this.optionId == null) return true;
			}
			else {
				if (id.equals(this.optionId)) return true;
			}
		}
		return false;
	}

	public boolean isVisible() {
		return this.visible;
	}
	
	public void transformCoords(ArrayList coordList, int systemId) {
		
	}

	public String getHint() {
		return null;
	}

	public String getLabel(Locale locale, boolean italic) {
		// Returns an empty string rather than null.
		if (label == null) label = "";
		return label;
	}

	/** May return null for anonymous sub-objects. */
	public String getId() {
		return this.optionId;
	}

	// persistence methods

	protected HashMap saveState() {
		HashMap stateMap = new HashMap();
		stateMap.put(1, this.optionId);
		stateMap.put(2, this.scale);
		stateMap.put(3, this.visible);
		return stateMap;
	}
	
	/**
	 * A String id also resets visible to false; key 3, if it holds a Boolean, then overrides that.
	 * Values of other types are skipped.
	 */
	protected void restoreState(HashMap stateMap) {
		// optionid
		Object obj = stateMap.get(1);
		if (obj instanceof String) {
			this.optionId = (String)obj;
			this.visible = false;
		}
		// scale
		obj = stateMap.get(2);
		if (obj instanceof Float) this.scale = ((Float)obj).floatValue();
		// visibility
		obj = stateMap.get(3);
		if (obj instanceof Boolean) this.visible = ((Boolean)obj).booleanValue();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Only ObjectOutputStream is handled, since the state is written as one map object; other
		// streams get NotSerializableException.
		if (out instanceof ObjectOutputStream) {
			HashMap stateMap = saveState();
			((ObjectOutputStream)out).writeObject(stateMap);
		}
		else throw new NotSerializableException();
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		if (in instanceof ObjectInputStream) {
			ObjectInputStream _in = (ObjectInputStream)in;
			HashMap stateMap;
			// load stateMap
			stateMap = (HashMap)_in.readObject();
			// read stateMap
			restoreState(stateMap);
		}
		else throw new NotSerializableException();
	}

}
