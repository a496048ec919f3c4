/*
 * Models a resizable part that stretches its geometry to width and height, checks candidate widths
 * per mode, and builds a cached label and key from width, height and material. The three-argument
 * constructor only sets sizes and builds the graph in mode 2; geometry and appearance arrive when
 * rebuild is called, and setShapeGeometry then loads a second shape with an _1 suffix.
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

public class V_ extends Component2 implements Externalizable {
	private static final long serialVersionUID = (long)0.0;

	protected int mode=2;

	public V_() {
	}

	public V_(float w, float h, float d,
	  AxisAngle4f r, Vector3f p, int code) {
		super(w, h, d,
		  r, p,  code);

	}


	public V_(float w,float h,int a) {
		width=w;
		height=h;
		appearanceCode=a;
		buildGraph(mode);
	}

	public void rebuild(String dbg) {
		setShapeGeometry(Appearances.loadGeometry(getTypeName(),-1,this));
		refreshAppearance();
	}

	public void setAppearance(int s,int z,CompoundEdit undo) {
		if ((z&1)==1) {
			if ((z&2)==0 || (s&6)==0) return;
		}
		super.setAppearance(s, z,undo);	
	}

	public void onPoints(Point3f list[],int s) {
		for (int i=0;i<list.length;i++) {
			// Coordinates past 60 move by the growth over 180: width 450 shifts z=100 to 370,
			// while z=40 stays.
			if (list[i].y>60) list[i].y+=height-180;
			if (list[i].z>60) list[i].z+=width-180;
		}
	}

	public void setShapeGeometry(Geometry g) {
		super.setShapeGeometry(g);
		shapes[1].setGeometry(Appearances.loadGeometry(getTypeName()+"_1",7,this));
	}

	public boolean canAttach(float x, int z) {
		if ((z&0x10)!=0) {
			// In the else-if chain 0x10 allows only listed widths, 0x100 allows 180 to 1080 and
			// 0x1000 allows 90 to 6000, both inclusive; the first set bit decides.
			if (x==180 | x==270 | x==360 | x==450 | x==540 | x==720) return true;
		} else if ((z&0x100)!=0) {
			if (!(x<180 || x>1080)) return true;
		} else if ((z&0x1000)!=0) {
			if (!(x<90 || x>6000)) return true;
		}
		return false;
	}

	public static boolean isValidWidth(float x,int z) {
		// Ranges are inclusive: 180 to 1170 for 0x10 or 0x100, 180 to 6000 for 0x1000, and false
		// when none of these bits is set.
		if ((z&0x10)!=0)
			return !(x<180 || x>1170);
		if ((z&0x100)!=0)
			return !(x<180 || x>1170);
		if ((z&0x1000)!=0)
			return !(x<180 || x>6000);
		return false;
	}

	public String getLocalizedName(Locale l) {
		if (cachedLabel==null) {
			ResourceBundle r=ResourceBundle.getBundle("AT",l);
			StringBuffer sb=new StringBuffer();
			int v;
			try {
				sb.append(r.getString("TYPE.V_"));
				sb.append('-');
				sb.append("VF");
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
			sb.append("V_");
			int iw=(int)width;
			sb.append(formatFourDigits(iw));
			// A fractional width adds one tenths digit: 270.5 gives 2705-2700, appended as .5.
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
