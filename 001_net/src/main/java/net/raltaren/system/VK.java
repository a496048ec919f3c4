/*
 * Models a four-shape part whose main geometry is reshaped from width, height and depth, with two
 * extra shapes loaded from a height-named S2 geometry, one copy shifted along z. The constructor
 * records tall from depth against S2.heightLimit, builds the graph in mode 4, applies the
 * transform, then loads geometry and appearance. Label and key both encode width minus depth,
 * depth and height, and are cached in cachedLabel and cachedId.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class VK extends Component2 implements Externalizable {
	private static final long serialVersionUID = (long)0.0;

	protected int mode=4;
	boolean tall=false;

	public VK() {
	}

	public VK(float w, float h, float d,
	  AxisAngle4f r, Vector3f p, int code) {
		width=w;
		height=h;
		depth=d;
		rotation=r;
		position=p;
		appearanceCode=code;
		tall=(depth<S2.heightLimit)?false:true;
		buildGraph(mode);
		if (rotation!=null) transform.setRotation(rotation);
		if (position!=null) transform.setTranslation(position);
		outerGroup.setTransform(transform);
		setShapeGeometry(Appearances.loadGeometry(getTypeName(),-1,this));
		refreshAppearance();
	}

	public void refreshAppearance() {
		// Only shape 0 depends on appearanceCode; shapes 1 to 3 share one part appearance.
		shapes[0].setAppearance(Appearances.loadAppearance(getTypeName(),appearanceCode));
		shapes[1].setAppearance(Appearances.partAppearance);
		shapes[2].setAppearance(Appearances.partAppearance);
		shapes[3].setAppearance(Appearances.partAppearance);
	} 

	public void setAppearance(int s,int z,CompoundEdit undo) {
		if ((z&1)==1) {
			if ((z&2)==0 || (s&6)==0) return;
		}
		super.setAppearance(s, z,undo);	
	}

	// shifts all vertices of the geometry along z by (130 - depth)
	private void translateGeometry(Geometry g) {
		// getCoordinates fills the supplied objects, so each Point3f must exist before the copy.
		int voxels=((GeometryArray)g).getVertexCount();
		Point3f tempPoints[]=new Point3f[voxels];
		for (int i=0;i<voxels;i++) tempPoints[i]=new Point3f();
		((GeometryArray)g).getCoordinates(0,tempPoints);
		Transform3D t=new Transform3D();
		t.setTranslation(new Vector3f(0.0f,0.0f,130-depth));
		for (int i=0;i<tempPoints.length;i++) t.transform(tempPoints[i]);
		((GeometryArray)g).setCoordinates(0,tempPoints);
	}

	public void onPoints(Point3f list[],int s) {
		if ((s&8)!=0) {
			// Bit 3 of s takes a quarter turn about the negative y axis and then moves z by
			// width-130 instead of stretching.
			Transform3D t=new Transform3D();
			t.setRotation(new AxisAngle4f(0,-1,0,(float)(Math.PI/2)));
			t.setTranslation(new Vector3f(0,0,width-130));
			for (int i=0;i<list.length;i++) t.transform(list[i]);
		} else {
			for (int i=0;i<list.length;i++) {
				// Points past the middle stretch by the size's growth: with width 900 and depth
				// 400, z=120 moves by 720 and z=80 by 500, while z up to 59 stays.
				if (list[i].y>60) list[i].y+=height-180;
				if (list[i].z>109) list[i].z+=width-180;
				else if (list[i].z>59) list[i].z+=width-depth;
			}
		}
	}

	public void setShapeGeometry(Geometry g) {
		shapes[0].setGeometry(g);
		shapes[1].setGeometry(Appearances.loadGeometry(getTypeName()+"_1",7,this));
		g=null;
		StringBuffer sb=new StringBuffer("S2");
		// Pads height to four characters: height 720 gives S2_720B_, height 90 gives S2__90B_.
		if (height<1000) sb.append("_");
		if (height<100) sb.append("_");
		sb.append((int)height);
		sb.append("B_");
		g=Appearances.loadGeometry(sb.toString(),8,this);
		shapes[2].setGeometry(g);
		// A deep clone gives shape 3 its own coordinates, so the shift in translateGeometry leaves
		// shape 2 where it is.
		g=(Geometry)g.cloneNodeComponent(true);
		translateGeometry(g);
		shapes[3].setGeometry(g);
	}

	public String getLocalizedName(Locale l) {
		if (cachedLabel==null) {
			ResourceBundle r=ResourceBundle.getBundle("AT",l);
			StringBuffer sb=new StringBuffer();
			try {
				sb.append(r.getString("TYPE.VK"));
				sb.append('-');
				sb.append("SVK");
				sb.append('-');
				// The first number is width minus depth: width 900, depth 400, height 720 read
				// 500/400/720.
				sb.append((int)(width-depth));
				sb.append('/');
				sb.append((int)(depth));
				sb.append('/');
				sb.append((int)height);
				sb.append('-');
				sb.append(r.getString("MATERIAL."+System180.materialCode(appearanceCode)));
				if (suffix!=null) {
					sb.append('-');
					sb.append(r.getString("SUFFIX."+suffix));
				}
			} catch (MissingResourceException e) {
			}
			cachedLabel=sb.toString();
		}
		return cachedLabel; 
	}

	public String getKey() {
		if (cachedId==null) {
			StringBuffer sb=new StringBuffer();
			sb.append("VK");
			sb.append(formatFourDigits((int)(width-depth)));
			sb.append(formatFourDigits(depth));
			sb.append(formatFourDigits(height));
			sb.append(System180.materialCode(appearanceCode));
			if (suffix!=null) sb.append(suffix);
			cachedId=sb.toString();
		}
		return cachedId;
	}

	protected void restoreState(HashMap x,int y) {
		super.restoreState(x,mode);
	}
}
