/*
 * A locked, non-individual panel sized by width and depth, with a second dimension from getWidth2
 * that depends on the twoSided flag. applyCommand sets that flag from the last six characters of a
 * command and adds four or eight C2 parts. applyCoordinateList stretches the outer vertices so the
 * mesh matches width and getWidth2. The label and key print both dimensions, and isValidSize2
 * decides from user-mode bits whether rotation is allowed.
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

public class LB extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Group count used at construction and the minimum count passed to super.restoreState.
	 */
	protected int count = 2;
	protected boolean twoSided;

	public LB() {
	}
	
	public LB(float width, float depth, int appearanceCode) {
		individual = false;
		locked = true;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;
		initGroups(count);
		refreshAllGeometries();
	}
	
	@Override
	protected void initGroups(int n) {
		super.initGroups(n);
	}

	public void applyCommand(String cmd, CompoundEdit undoable) {
		// The command must have at least six characters, or substring throws. For example,
		// "ABC001020" ends in "001020", which contains "2", so the panel becomes two-sided.
		String options = cmd.substring(cmd.length()-6);
		twoSided = options.indexOf("2")!=-1;
		
		// This local count hides the field: four C2 parts are added, or eight when depth reaches
		// S2.duplexDepth.
		int count = depth < S2.duplexDepth ? 4 : 8;
		for(int i=0; i < count; i++) {
			C2 kd0501 = new C2(5f, 0, 16f);
			kd0501.setFaces(faces);
			addC(kd0501, undoable);
		}
	}

	@Override
	public void setAppearance(int code, int filter, CompoundEdit undoable) {
		// With filter bit 1 set, the call passes only if filter bit 2 is set and the code has bit
		// 2 or bit 4 (mask 6).
		if((filter & 1)==1)
			if((filter & 2)==0 || (code & 6)==0)
				return;
		super.setAppearance(code, filter, undoable);
	}
	
	protected float getWidth2() {
		// When two-sided, depth 690 maps to 340 and depth 870 to 430. Any other case returns the
		// depth itself.
		return twoSided && depth==690 ? 340 : twoSided && depth==870 ? 430 : depth;
	}

	@Override
	public String getNameWithIndex(int index) {
		// Nonzero flags are written as binary padded to three digits: 5 gives "LBKD101" and 2
		// gives "LBKD010". Values above 7 give more digits, because %3s only pads.
		int flags = getOptionFlags();
		String s;
		if(flags==0)
			s = "LB";
		else {
			s = Integer.toBinaryString(flags);
			s = String.format("%3s", s).replace(' ', '0');
			s = "LBKD"+s;
		}
		if(index>0)
			s = s+"_"+index;
		return s;
	}
	
	@Override
	public void applyCoordinateList(ArrayList vertexList, int side) {
		// Vertices beyond x ±50 move out by dl, and those beyond z ±150 by wl; the middle stays
		// put. Example: width 900 and depth 690, one-sided, give dl = 130 and wl = 90, so the x
		// span grows by 260 = 690 - 430.
		float dl = (getWidth2()-430) / 2;
		float wl = (width-720) / 2;
		for(int i=0; i < vertexList.size(); ++i) {
			Point3f pt = (Point3f) vertexList.get(i);
			pt.x += pt.x > 50 ? dl : pt.x < -50 ? -dl : 0;
			pt.z += pt.z > 150 ? wl : pt.z < -150 ? -wl : 0;
		}
	}

	@Override
	public boolean canRotate(float size, int userMode) {
		return isValidSize2(size, userMode);
	}

	public static boolean isValidSize2(float size, int userMode) {
		// Bit 0x10 takes precedence: with it, only sizes 360 to 720 in steps of 90 pass. Without
		// it, 0x100 or 0x1000 pass at any size.
		if((userMode & 0x10)!=0) {
			if((size==360) | (size==450) | (size==540) | (size==630) | (size==720))
				return true;
		} else {
			if((userMode & 0x100)!=0)
				return true;
			else if((userMode & 0x1000)!=0)
				return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if(cachedLabel==null) {
			final ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(rb.getString("TYPE.LB"));
				b.append('-');
				b.append("FI");
				b.append('-');
				b.append((int)width);
				b.append('/');
				b.append((int)getWidth2());
				b.append('-');
				// Material and suffix text come from the bundle. A missing key ends the label
				// early, and that partial text is cached.
				b.append(rb.getString("MATERIAL."+System180.getProductCode(appearanceCode)));
				if(suffix!=null) {
					b.append('-');
					b.append(rb.getString("SUFFIX."+suffix));
				}
			} catch(MissingResourceException e) {}
			cachedLabel = b.toString();
		}
		return cachedLabel;
	}
	
	@Override
	public String getPrefix() {
		if(key==null) {
			final StringBuilder b = new StringBuilder("LB");
			b.append(padToFourDigits(width));
			b.append(padToFourDigits(getWidth2()));
			b.append("____");
			b.append(System180.getProductCode(appearanceCode));
			if(suffix!=null)
				b.append(suffix);
			key = b.toString();
		}
		return key;
	}


	@Override
	protected HashMap getStateMap() {
		HashMap m = super.getStateMap();
		m.put(164, twoSided); //boolean
		return m;
	}
	@Override
	protected void restoreState(HashMap m, int restoreCount) {
		Object o = m.get(164);
		if(o instanceof Boolean)
			twoSided = ((Boolean)o).booleanValue();
		// At least count groups are restored, even if a smaller restoreCount is given.
		// getOptionFlags is then called, and its result is not used here.
		super.restoreState(m, Math.max(restoreCount, count));
		getOptionFlags();
	}

}
