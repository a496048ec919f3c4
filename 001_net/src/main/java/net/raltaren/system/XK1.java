/*
 * Models a four-shape part sized by width and depth at construction, loading four XK1 geometries
 * and giving each an appearance. The constructor builds the graph in mode 4, then
 * reapplyAppearance loads the geometry and refreshAppearance applies materials; resize does
 * nothing, so the size set there stays.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

public class XK1 extends Component2 implements Externalizable {
	private static final long serialVersionUID = (long)0.0;

	protected int mode=4;

	public XK1() {
	}

	public XK1(float w,float d,int a) {
		highlighted=false;
		width=w;
		depth=d;
		appearanceCode=a;
		buildGraph(mode);
		reapplyAppearance();
		refreshAppearance();
	}

	public void refreshAppearance() {
		Appearance a=Appearances.loadAppearance("B", appearanceCode);
		shapes[0].setAppearance(a);
		// Bit 3 of appearanceCode puts the shared secondary appearance on shape 1 instead of the
		// main one.
		if ((appearanceCode&8)==8)
			shapes[1].setAppearance(Appearances.secondaryAppearance);
		else
			shapes[1].setAppearance(a);
		shapes[2].setAppearance(Appearances.secondaryAppearance);
		shapes[3].setAppearance(Appearances.tertiaryAppearance);
	}

	public void setAppearance(int s,int z,CompoundEdit undo) {
		if ((z&1)==1) {
			// As in the other parts, except that s passes with any of bits 1 to 3 set.
			if ((z&2)==0 || (s&14)==0) return;
		}
		super.setAppearance(s, z,undo);	
	}

	// stretches the points outwards from the centre to match depth (x) and width (z)
	public void onList(ArrayList s,int z) {
		// Growth is measured against 1080 deep and 1260 wide: depth 1280 gives dz=100, so x=-50
		// becomes -150, and a coordinate of exactly 0 is never moved.
		float dz=(depth-540*2)/2;
		float dx=(width-630*2)/2;
		for(int i=0;i<s.size();i++) {
			Point3f p=(Point3f)s.get(i);
			if (dz!=0) {
				if (p.x<0) p.x-=dz; else if (p.x>0) p.x+=dz;
			}
			if (dx!=0) {
				if (p.z<0) p.z-=dx; else if (p.z>0) p.z+=dx;
			}
		}
	}

	public void reapplyAppearance() {
		shapes[0].setGeometry(Appearances.loadGeometry("XK1",7,this));
		shapes[1].setGeometry(Appearances.loadGeometry("XK1_1",7,this));
		shapes[2].setGeometry(Appearances.loadGeometry("XK1_2",7,this));
		shapes[3].setGeometry(Appearances.loadGeometry("XK1_3",7,this));
	}

	public void resize(float dw,float dh,float dd) {
	}

	public String getKey() {
		if (cachedId==null) {
			StringBuffer sb=new StringBuffer();
			sb.append("XK1_");
			sb.append(formatFourDigits(width));
			sb.append(formatFourDigits(height));
			sb.append(formatFourDigits(depth));
			padBuffer(sb,14);
			sb.append(System180.materialCode(appearanceCode));
			cachedId=sb.toString();
		}
		return cachedId;
	}

	protected void restoreState(HashMap x,int y) {
		super.restoreState(x,mode);
	}
}
