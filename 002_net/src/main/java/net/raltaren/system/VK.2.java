/*
 * Models a fastener piece with width, depth and height built from three shapes: a body drawn in
 * the piece's material, a bar, and a third shape holding repeated copies of one geometry along the
 * height. The constructor creates the shapes before rebuildGeometry, which needs all three, and
 * rebuildGeometry replaces every geometry and then reapplies appearances. Name and model code are
 * cached after first use.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.Point3f;

public class VK extends Fastener implements Externalizable {

	private static final long serialVersionUID = 0L;

	protected int childCount = 3;
	/**
	 * True when depth is at least S2.minDeepDepth; set only by the sized constructor.
	 */
	boolean deep = false;

	public VK() {
		super();
	}

	public VK(float width, float height, float depth, int color) {
		super();
		redimensioned = true;
		this.width = width;
		this.height = height;
		this.depth = depth;
		material = color;
		deep = !(this.depth < S2.minDeepDepth);
		createShapes(childCount);
		rebuildGeometry();
	}

	/** Sets appearances for all children geometries. */
	@Override
	public void updateAppearances() {
		shapes[0].setAppearance(AppearanceFactory.getAppearance(getGeometryName(0), material));
		shapes[1].setAppearance(AppearanceFactory.barAppearance);
		shapes[2].setAppearance(AppearanceFactory.barAppearance);
	}
	
	/**
	 * Sets appearance unless the flags and the material exclude this piece.
	 */
	@Override
	public void setAppearance(int material, int flags, CompoundEdit edit) {
		if(((flags & 1) == 1) && (((flags & 2) == 0) || ((material & 6) == 0)))
			return;
		super.setAppearance(material, flags, edit);
	}

	/** Rebuilds geometry and updates all appearances. */
	@Override
	public void rebuildGeometry() {

		shapes[0].setGeometry(AppearanceFactory.getGeometry(getGeometryName(0), 7, this)); 
		shapes[1].setGeometry(AppearanceFactory.getGeometry(getGeometryName(1), 7, this));
		// Cleared first so a rebuild replaces the old copies instead of adding to them.
		shapes[2].removeAllGeometries();
		Geometry internalGeometry = AppearanceFactory.getGeometry(getGeometryName(2), 1, this );
		// Copies are placed every 30 units along the height, 90 units short of each end.
		float startEnd = (height / 2) - 90.0f;
		float posY = - startEnd;
		while(posY <= startEnd) {
			Geometry clone = (Geometry)internalGeometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, posY, 0);
			shapes[2].addGeometry(clone);
			posY += 30;
		}
		// Runs after the geometries are set so the new shapes get their appearances.
		updateAppearances();
	}


	@Override
	public void adjustCoords(ArrayList coords, int leafCode) {
		// Height stretches from a 180 base only when bit 0x2 is set, but z always changes: points
		// above 0 move by zm, points below -75 by -zm, and those between -75 and 0 by -(depth -
		// width - 280)/2. Example: width 300 and depth 400 give zm 210 and move the middle band by
		// +90.
		float ym = (height-180)/2;
		float zm = (width + depth - 280)/2;
		for(int i=0; i < coords.size(); i++) {
			Point3f p = (Point3f)coords.get(i);
			if((leafCode & 0x2) != 0)
				p.y += (p.y > 0) ? ym : -ym;
			p.z += (p.z > 0) ? zm : ((p.z < -75) ? -zm : -(depth - width - 280)/2);
		}
	}

	@Override
	public String getTypeCode() {
		return "SVK"; //$NON-NLS-1$
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if(localizedName == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(res.getString("TYPE.VK")); //$NON-NLS-1$
				b.append('-');
				b.append(getTypeCode());
				b.append('-');
				// All three dimensions are truncated to whole numbers; no decimal digit is kept.
				b.append((int)width);
				b.append('/');
				b.append((int)depth);
				b.append('/');
				b.append((int)height);
				b.append('-');
				b.append(res.getString("MATERIAL."+System180.getMaterialCode(material,1))); //$NON-NLS-1$
				if(suffix != null) {
					b.append('-');
					b.append(res.getString("SUFFIX."+suffix)); //$NON-NLS-1$
				}
			} catch (MissingResourceException e)
			{/* Ignore this exception. */}
			localizedName = b.toString();
		}
		return localizedName;
	}

	/** Returns identifying code based on type, dimensions and material. */
	@Override
	public String getModelCode() {
		if(modelCode == null) {
			StringBuilder b = new StringBuilder("VK");
			b.append(dimensionCode(width));
			b.append(dimensionCode(depth));
			b.append(dimensionCode(height));
			b.append(System180.getMaterialCode(material,1));
			if(suffix != null) b.append(suffix);
			modelCode = b.toString();
		}
		return modelCode;
	}

	@Override
	protected void loadState(HashMap state, int defChildCount) {
		// The fixed count of 3 is passed instead of defChildCount.
		super.loadState(state, childCount);
	}
}
