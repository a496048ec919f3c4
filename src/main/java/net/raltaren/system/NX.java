/*
 * NX is a fixed 20 x 20 x 2 Component2 with a hand suffix, appearance 0x0a01 by default, and
 * shapes named NX_N. Only option PB0301 is accepted; it switches shapes[0] to appearance 0x0a11.
 * Each option change clears key and cachedLabel, so the cached getPrefix and getLocalizedName
 * strings are rebuilt. resize does nothing, so the constructor's size stays.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class NX extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	/** A no-argument constructor required for externalization. */
	public NX() {
		super();
	}

	/**
	 * The suffix is assigned directly, and groups are built with shapeCount before
	 * refreshAllGeometries runs.
	 */
	public NX(String suffix) {
		this.width = 20f;
		this.height = 20f;
		this.depth = 2f;
		this.appearanceCode = 0x0a01;
		this.suffix = suffix;
		this.initGroups(this.shapeCount);
		this.refreshAllGeometries();
	}
	
	/**
	 * Same name for every index.
	 */
	public String getNameWithIndex(int index) {
		return "NX_N";
	}

	/**
	 * Other ids and duplicate options are ignored without notifying super.
	 */
	public void addOption(Option object, CompoundEdit edit) {
		String id = object.getId();
		if (id.equals("PB0301")) {
			if (options == null) options = new ArrayList();
			if (!options.contains(object)) {
				options.add(object);
				resetAppearance();
				// reset title
				this.key = null;
				this.cachedLabel = null;
				// notify super
				super.addOption(object, edit);
			}
		}
	}
	
	/**
	 * Super is notified whenever the list exists, even when nothing matched.
	 */
	public void removeOption(Option object, CompoundEdit edit) {
		String id = object.getId();
		if (id.equals("PB0301")) {
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option obj = options.get(i);
					if (obj.equals(object)) {
						options.remove(obj);
						resetAppearance();
						// reset title
						this.key = null;
						this.cachedLabel = null;
					}
				}
				// notify super
				super.removeOption(object, edit);
			}
		}
	}
	
	public void resetAppearance() {
		int ac = this.appearanceCode;
		if (this.options != null) {
			int max = options.size();
			for (int i = 0; i < max; i++) {
				Option opt = this.options.get(i);
				String opId = opt.getId();
				if (opId.equals("PB0301")) {
					ac = 0x0a11;
				}
			}
		}
		Appearance ap = AppearanceFactory.getAppearance(null, ac);
		this.shapes[0].setAppearance(ap);
	}
	
	public void setAppearance(int ac, int flags, CompoundEdit edit) {
		// With bit 0x0001 in flags, the change proceeds only if flags has 0x0004 and ac's lowest
		// bit is set.
		if ((flags & 0x0001) == 1) {
			if ((flags & 0x0004) == 0 || (ac & 0x0001) == 0) {
				return;
			}
		}
		super.setAppearance(ac, flags, edit);
	}
	
	public void resize(float width, float height, float depth, CompoundEdit edit) {
	}

	public int getGeometryFlags(int index) {
		return 0;
	}

	public String getLocalizedName(Locale locale) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.NX"));
				// type
				sb.append('-');
				sb.append("NX");
				// material
				sb.append('-');
				sb.append(System180.getProductCode(this.appearanceCode));
				if (this.suffix != null) {
					// hand
					sb.append('-');
					// A suffix with no SUFFIX key in the bundle stops the label here, and the
					// partial text is cached.
					sb.append(bundle.getString("SUFFIX." + suffix));
				}
				// options
				if (options != null) {
					int max = options.size();
					for (int i = 0; i < max; i++) {
						Option opt = options.get(i);
						String opId = opt.getId();
						sb.append(" " + bundle.getString("OPTION."+opId));
					}
				}
			}
			catch (MissingResourceException mre) {}
			this.cachedLabel = sb.toString();
		}
		return this.cachedLabel;
	}
	
	public String getPrefix() {
		if (this.key == null) {
			// Fixed head because NX has no size in its key. Product code, suffix and |-separated
			// option ids follow it.
			StringBuilder sb = new StringBuilder("NX____________");
			sb.append(System180.getProductCode(this.appearanceCode));
			if (this.suffix != null) sb.append(this.suffix);
			// options
			if (options != null) {
				int max = options.size();
				for (int i = 0; i < max; i++) {
					Option opt = options.get(i);
					String opId = opt.getId();
					sb.append("|" + opId);
				}
			}
			this.key = sb.toString();
		}
		return this.key;
	}

}
