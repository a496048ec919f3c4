/*
 * Defines a board with a fixed depth of 16. Its geometry is stretched by moving outer vertices by
 * half of what the width and height exceed 720. It keeps a z offset that adjustOffset builds up
 * while it translates the board, and this offset is saved in the state map under key 160 and read
 * back from it. The first shape takes the board's appearance code and the second always takes code
 * 258. Resize does nothing, and the label and key are cached after first use.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/**
 * A board of a cabinet.
 *  
 */
public class JB extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Passed as the size to initGroups and restoreState; resetAppearance uses shapes 0 and 1.
	 */
	protected int kind = 2;
	/**
	 * Running total of the z shifts from adjustOffset, saved under state key 160.
	 */
	protected float offset;
	
	/**
	 * No-argument constructor for externalization.
	 */
	public JB() {
		super();
	}
	
	/**
	 * Create a board.
	 */
	public JB(float widthMM, float heightMM, int materialCode) {
		super();
		this.locked = true;
		this.width = widthMM;
		this.height = heightMM;
		depth = 16f;
		this.appearanceCode = materialCode;
		// Geometry is not refreshed here; setCommand does that.
		initGroups(this.kind);
	}
	
	@Override
	protected void initGroups(int size) {
		super.initGroups(size);
	}
	
	/**
	 * cmd is not read; every call only refreshes the geometry.
	 */
	public void setCommand(String cmd, CompoundEdit edit) {
		refreshAllGeometries();
	}
	
	public void adjustOffset(float zOffset, CompoundEdit edit) {
		// Offset and translation change together, so calls with 40 and then -10 add 30 to both.
		this.offset += zOffset;
		translate(0, 0, zOffset, edit);
	}
	
	@Override
	public void resetAppearance() {
		String geomName = getNameWithIndex(0);
		this.shapes[0].setAppearance(AppearanceFactory.getAppearance(geomName, this.appearanceCode));
		this.shapes[1].setAppearance(AppearanceFactory.getAppearance(geomName, 258));
	}

	/**
	 * Refresh the board's shape. 
	 */
	@Override
	public void applyCoordinateList(ArrayList coordList, int dir) {

		// Points are changed in place. With height 1080, hl is 180, so y 200 becomes 380 and y
		// -200 becomes -380. Vertices with y from -180 to 180 do not move. z is stretched by the
		// width in the same way beyond ±65.
		float hl = (this.height - 720f) / 2f;
		float wl = (this.width - 720f) / 2f;

		for (int i = 0; i < coordList.size(); i++) {
			Point3f p = (Point3f)coordList.get(i);
			if (p.y > 180f) {
				p.y += hl;
			} else if (p.y < -180f) {
				p.y -= hl;
			}
			if (p.z > 65f) {
				p.z += wl;
			} else if (p.z < -65f) {
				p.z -= wl;
			}
		}
	}

	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}

	@Override
	public String getBaseName() {
		return "FB";
	}

	@Override
	public String getLocalizedName(Locale l) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle =  ResourceBundle.getBundle("AT", l);
			StringBuilder mBuf = new StringBuilder();
			try {
				// If TYPE.JB is missing, nothing else is appended and the label is empty.
				mBuf.append(bundle.getString("TYPE.JB")); 
				// These are exact float tests, so only heights of exactly 720, 1080 and 1440 get a
				// size letter.
				if (this.height == 720f) {
					mBuf.append(" S");
				} else if (this.height == 1080f) {
					mBuf.append(" M");
				} else if (this.height == 1440f) {
					mBuf.append(" L");
				} 
				mBuf.append(" ");
				mBuf.append((int)this.width);
				mBuf.append('/');
				mBuf.append((int)this.height);
			} catch (MissingResourceException mre) {
				// no resource
			}
			this.cachedLabel = mBuf.toString();
		}
		return this.cachedLabel;
	}

	@Override
	public String getPrefix() {
		if (this.key == null) {
			StringBuilder keyBuf = new StringBuilder("JB");
			keyBuf.append(padToFourDigits(this.width));
			keyBuf.append(padToFourDigits(this.height));
			padUnderscores(keyBuf, 14);
			keyBuf.append(System180.getProductCode(this.appearanceCode));
			this.key = keyBuf.toString();			
		}
		return this.key;
	}

	@Override
	protected HashMap getStateMap() {
		HashMap props = super.getStateMap();
		props.put(new Integer(160), new Float(this.offset));
		return props;
	}

	@Override
	protected void restoreState(HashMap props, int k) {
		// Only a Float restores the offset; a missing or differently typed entry keeps the current
		// value. The superclass then receives kind, not k.
		Object value = props.get(new Integer(160));	
		if (value instanceof Float) {
			this.offset = ((Float)value).floatValue();
		}
		super.restoreState(props, this.kind);
	}

}
