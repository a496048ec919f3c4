/*
 * Models a resizable part whose width and height stretch its loaded geometry, checks candidate
 * sizes against per-mode ranges, and builds a localized label and a lookup key from its dimensions
 * and material. The full constructor builds the scene graph in mode 2, applies rotation and
 * translation, loads geometry, then appearance; setShapeGeometry also loads a second shape named
 * with an _1 suffix. Both strings are cached and resize clears them, so anything that changes size
 * must reset cachedId and cachedLabel.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class V2 extends Component2 implements Externalizable {
	private static final long serialVersionUID = (long)0.0;

	protected int mode=2;

	public V2() {
	}

	public V2(float w, float h, float d,
	  AxisAngle4f r, Vector3f p, int code) {
		selected=true;
		width=w;
		height=h;
		depth=d;
		rotation=r;
		position=p;
		appearanceCode=code;
		buildGraph(mode);
		if (rotation!=null) transform.setRotation(rotation);
		if (position!=null) transform.setTranslation(position);
		outerGroup.setTransform(transform);
		setShapeGeometry(Appearances.loadGeometry(getTypeName(),-1,this));
		refreshAppearance();
	}

	public void setAppearance(int s,int z,CompoundEdit undo) {
		// With bit 0 of z set, the change is passed on only when bit 1 of z is set and s has bit 1
		// or 2; z=1 returns at once, z=3 with s=4 goes through. Without bit 0 it always delegates.
		if ((z&1)==1) {
			if ((z&2)==0 || (s&6)==0) return;
		}
		super.setAppearance(s, z,undo);	
	}

	public void onPoints(Point3f list[],int s) {
		// Points are pushed away from the centre by half the growth over 270: width 450 gives
		// dw=90, so z=20 becomes 110 and z=-20 becomes -110; a coordinate of exactly 0 counts as
		// negative.
		float dw=(width-270)/2; 
		float dh=(height-270)/2;
		for (int i=0;i<list.length;i++) {
			if ((s&2)!=0) list[i].y+=list[i].y>0?dh:-dh;
			if ((s&4)!=0) list[i].z+=list[i].z>0?dw:-dw;
		}
	}

	public void setShapeGeometry(Geometry g) {
		super.setShapeGeometry(g);
		shapes[1].setGeometry(Appearances.loadGeometry(getTypeName()+"_1",6,this));
	}

	public static boolean isValidSize(float x,int z) {
		if ((z&0x10)!=0)
			return !(x<270 || x>1170);
		if ((z&0x100)!=0)
			return !(x<270 || x>1170);
		if ((z&0x1000)!=0)
			return !(x<270 || x>6000);
		return false;
	}

	public boolean canAttach(float x, int z) {
		System.out.println(this+".canH("+x+", "+z+")");
		// The bit tests form an else-if chain, so 0x10 wins: z=0x110 with x=900 checks only the
		// fixed list and returns false.
		if ((z&0x10)!=0) {
			if (x==270 | x==360 | x==450 | x==540 | x==720) return true;
		} else if ((z&0x100)!=0) {
			if (!(x<270 || x>1080)) return true;
		} else if ((z&0x1000)!=0) {
			if (!(x<270 || x>6000)) return true;
		}
		return false;
	}

	public boolean canAccept(float x, int z) {
		return isSpecialWidth(x, z);
	}
	
	public static boolean isSpecialWidth(float x, int z ) {
		if (x==690 | x==870) return true;
		return false;
	}


	public void resize(float dw,float dh,float dd) {
		if (dw==0 && dh==0 && dd==0) return;
		width+=dw;
		height+=dh;
		depth+=dd;
		cachedId=null;
		cachedLabel=null;
		translate(dd/2,dh/2,dw/2,null);
		reapplyAppearance();
	}
	
	public String getLocalizedName(Locale l) {
		if (cachedLabel==null) {
			ResourceBundle r=ResourceBundle.getBundle("AT",l);
			StringBuffer sb=new StringBuffer();
			int v;
			try {
				sb.append(r.getString("TYPE.V2"));
				sb.append('-');
				sb.append("STW");
				sb.append('-');
				v=(int)width;
				sb.append(v);
				if (width!=v) {
					sb.append('.');
					sb.append(((int)(width*10))-v*10); 
				}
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
			sb.append("V2");
			int iw=(int)width;
			sb.append(formatFourDigits(iw));
			if (width!=iw) {
				sb.append('.');
				sb.append(((int)(width*10))-iw*10); 
			}
			sb.append(formatFourDigits(height));
			padBuffer(sb,14);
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
