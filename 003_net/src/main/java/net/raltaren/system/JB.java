/*
 * Scene node for a bar of fixed depth 16, whose base points onList stretches to the bar's width
 * and height by shifting outer points by half the difference from 720. shift moves the bar along z
 * and adds each move to offset, which collectState and restoreState carry under key 160. Option
 * changes only rebuild geometry, and resize does nothing. The localized name and base key are
 * built from width, height and appearance and cached.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/**
 * Bar part of type JB.
 */
public class JB extends SceneNode implements java.io.Externalizable {
	private static final long serialVersionUID = 0;
	/**
	 * Graph level used by the constructor and for every restore, whatever level is requested.
	 */
	protected int defaultLevel = 2;

	/**
	 * Members
	 */
	protected float offset;

	/**
	 * Constructor for External Serialization...
	 */
	public JB() {
	}

	public JB(float width, float height, int appearanceId) {
		// General settings
		locked = true;
		this.width = width;
		this.height = height;
		this.depth = 16;
		this.appearanceId = appearanceId;

		// Initialize Scene Graph Components
		initGraph(defaultLevel);
	}

	@Override
	protected void initGraph(int level) {
		super.initGraph(level);
	}

	public void onOptionChanged(String oCode, CompoundEdit edit) {
		rebuildGeometry();
	}

	public void shift(float amount, CompoundEdit edit) {
		// offset holds the sum of all shifts so it can be saved and restored; the caller's edit
		// goes to translate.
		offset += amount;
		translate(0, 0, amount, edit);
	}

	@Override
	public void refreshAppearance() {
		String name = this.getShapeName(0);

		shapes[0].setAppearance(Appearances.getAppearance(name, appearanceId));

		// The second shape always uses id 258 for this shape name, whatever appearanceId is.
		shapes[1].setAppearance(Appearances.getAppearance(name, 258));
	}

	/**
	 * Stretches the points of the list to the bar's width and height.
	 */
	@Override
	public void onList(ArrayList list, int level) {
		// Half the growth beyond 720: height 1080 gives cZ 180, so y 200 moves to 380, y -200 to
		// -380, and points within ±180 stay put. Width does the same on z with threshold 65.
		// Points are changed in place.
		float cZ = (height - 720) / 2;
		float cX = (width - 720) / 2;
		for (int i = 0; i < list.size(); i++) {
			Point3f p = (Point3f) list.get(i);
			if (p.y > 180) {
				p.y += cZ;
			} else if (p.y < -180) {
				p.y -= cZ;
			}

			if (p.z > 65) {
				p.z += cX;
			} else if (p.z < -65) {
				p.z -= cX;
			}

		}
	}

	@Override
	public void resize(float width, float height, float depth, CompoundEdit edit) {
	}

	@Override
	public String getLabel() {
		return "FB";
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle rbAt = ResourceBundle.getBundle("AT", locale);
			StringBuilder strb = new StringBuilder();

			try {
				// TYPE
				strb.append(rbAt.getString("TYPE.JB"));
				// Only 720, 1080 and 1440 get a size letter; width 500 with height 1080 reads as
				// the type text, then M 500/1080.
				if (height == 720) {
					strb.append(" S");
				} else if (height == 1080) {
					strb.append(" M");
				} else if (height == 1440) {
					strb.append(" L");
				}

				strb.append(" ");

				strb.append((int) width);

				strb.append('/');
				strb.append((int) height);
			} catch (MissingResourceException ex) {
			}
			// Everything sits inside the try, so a missing TYPE.JB caches an empty name.
			cachedHash = strb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// Width and then height go through padToFourDigits, and padTo with 14 runs before the
			// appearance code is added.
			StringBuilder key = new StringBuilder("JB" + padToFourDigits(width));

			key.append(padToFourDigits(height));
			padTo(key, 14);
			key.append(System180.appearanceCode(appearanceId));
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(160, offset);
		return map;
	}

	@Override
	protected void restoreState(HashMap state, int level) {
		Object temp = state.get(160);
		// A missing or non-Float entry keeps the current offset.
		if (temp instanceof Float)
			offset = ((Float) temp).floatValue();
		// The requested level is ignored in favour of defaultLevel.
		super.restoreState(state, defaultLevel);
	}
}
