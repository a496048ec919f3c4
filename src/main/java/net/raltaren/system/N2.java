/*
 * N2 is a Component2 drawn as a grid of rows by columns shapes. Each shape gets geometry named
 * N2.row.column, and all share one appearance. Unlike its sibling parts it accepts any option;
 * PB0301 or KTL001 switches the appearance code to 0x0a11. Each option change rebuilds the
 * appearance and clears key and cachedLabel, so getPrefix and getLocalizedName rebuild. N3 reuses
 * all of this with other name strings.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;

public class N2 extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	protected int rows = 1;
	/**
	 * Static, so one column count is shared by every N2 and N3 instance. Shape indices are row *
	 * columns + column.
	 */
	protected static int columns = 1;
	protected int flags;

	public N2() {
		super();
	}

	/**
	 * Fixes the size at 20 x 20 x 2, then builds rows groups before filling their geometries, so
	 * that shapes exists when it is written.
	 */
	public N2(int flags, int material) {
		super();
		this.flags = flags;
		this.width = 20f;
		this.height = 20f;
		this.depth = 2f;
		this.appearanceCode = material;
		initGroups(this.rows);
		this.refreshAllGeometries();
	}

	/**
	 * Unlike the two-argument constructor, this one builds no groups or geometries.
	 */
	public N2(int material) {
		super();
		this.appearanceCode = material;
		this.width = 20f;
		this.height = 20f;
		this.depth = 2f;
	}

	public void resize(float width, float height, float depth, CompoundEdit edit) {
		
	}

	/**
	 * Any option id is accepted; a duplicate by Option.equals is ignored.
	 */
	public void addOption(Option object, CompoundEdit edit) {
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
	
	public void removeOption(Option object, CompoundEdit edit) {
		String id = object.getId();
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
	
	public int getGeometryFlags(int index) {
		return 0;
	}
	
	/**
	 * Same name for every index, so every shape gets the appearance looked up under N2.0.0.
	 */
	public String getNameWithIndex(int index) {
		return "N2.0.0";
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
				else if (opId.equals("KTL001")) {
					ac = 0x0a11;
				}
			}
		}
		Appearance ap = AppearanceFactory.getAppearance(getNameWithIndex(0), ac);
		// With rows and columns both 1, only shapes[0] is set. The loop needs shapes to hold rows
		// * columns entries.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				int index = i * N2.columns + j;
				this.shapes[index].setAppearance(ap);
			}
		}
	}
	
	public void setAppearance(int ac, int flags, CompoundEdit edit) {
		// With bit 0x0001 in flags, only an ac whose lowest bit is set goes on; 0x0a11 passes and
		// 0x0a10 returns. Unlike M_, bit 0x0004 is not checked.
		if ((flags & 0x0001) == 1) {
			if ((ac & 0x0001) == 0) {
				return;
			}
		}
		super.setAppearance(ac, flags, edit);
	}
	
	public void refreshAllGeometries() {
		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < N2.columns; j++) {
				int index = i * N2.columns + j;
				Geometry g = AppearanceFactory.getGeometry("N2."+i+"."+j, 0, this);
				this.shapes[index].setGeometry(g);
			}
		}
		// Runs after the geometries are set, so the shapes carry the current appearance.
		resetAppearance();
	}

	public String getLocalizedName(Locale locale) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.N2"));
				sb.append('-');
				sb.append("NO");
				sb.append('-');
				// Width is truncated, so 20.7 prints as 20.
				sb.append((int)this.width);
				sb.append('-');
				// Only material 0x0d01 gets a localized name, looked up as MATERIAL. plus its
				// product code; other codes print raw.
				if (this.appearanceCode == 0x0d01) {
					sb.append(bundle.getString("MATERIAL."+System180.getProductCode(this.appearanceCode)));
				}
				else {
					sb.append(System180.getProductCode(this.appearanceCode));
				}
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
			StringBuilder sb = new StringBuilder("N2");
			sb.append(padToFourDigits(this.width));
			// pad underscores
			padUnderscores(sb, 14);
			sb.append(System180.getProductCode(appearanceCode));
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
	
	/**
	 * The dimension argument is not used; the base restore always receives rows.
	 */
	protected void restoreState(HashMap stateMap, int dimension) {
		// normal call
		super.restoreState(stateMap, this.rows);
	}

}
