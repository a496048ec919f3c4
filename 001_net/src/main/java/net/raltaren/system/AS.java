/*
 * Builds and maintains a stack of A2 profiles, optional H2 or H3 attachments and optional AI side
 * units from a short code string. buildFromCode parses the code: digits give the profile heights,
 * the tail flags add attachments, the last-profile variant and mirroring, and an "ASI" prefix adds
 * side units. buildCode derives such a code from the current children and a height. setDepth
 * removes all children and rebuilds them through buildFromCode for the new height. Appearance,
 * option and resize calls are forwarded to the children, and width, height, depth and suffix feed
 * the cached label and key.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class AS extends Component2 implements Externalizable { 

    // externalization id
    private static final long serialVersionUID = 0L; 

    /**
     * Passed to buildGraph and restoreState; it is already 0 in the constructor because field
     * initializers run right after super().
     */
    protected int kind = 0;

    public AS() {}

    public AS(float w, float h, float d,
        AxisAngle4f rot, Vector3f pos,
        int a) {
        super();
		selected = true;
        width = w;
        height = h;
        depth = d;
        rotation = rot;
        position = pos;
        appearanceCode = a;
		highlighted = false;
        buildGraph(kind);
        if (rot != null) transform.setRotation(rot);
        if (pos != null) transform.setTranslation(pos);
        outerGroup.setTransform(transform);
    } 

    public static String rotationFromDegrees(float deg, float ht, float diam) {
	// Returns null for diameters under 340 and for heights other than 180, 270, 360, 450, 540 and
	// 720. The doubled depths 690 and 870 select the ":XHl200 " tail. For example, height 360 and
	// diameter 430 give "AS0004:AS0022:XHl000 ".
	if (diam < 340) return null;
        String str;
	str = (diam == 2 * 345 | diam == 2 * 435) ?
		":XHl200 " :
                ":XHl000 ";
	return (ht == 180 ? "AS0002" + str :
		ht == 270 ? "AS0003" + str :
		ht == 360 ? "AS0004:AS0022" + str :
		ht == 450 ? "AS0005:AS0023:ASI105" + str :
		ht == 540 ? "AS0006:AS0033:AS0024:AS0222:ASI106" + str :
		ht == 720 ? "AS0008:AS0044:AS0224:AS0233:AS2222:ASI308" + str : null);
    }

	// builds the profiles, bolts and side units described by the code
	public void buildFromCode(
	int layer, String code, CompoundEdit cm) {

        this.layer = layer;
        cid = code;

	// The last six characters hold the flags. In "AS0022:XH0200" the tail "XH0200" sets hasH and
	// hasX but not hasL, since the 'l' flag is written as '0' there.
	String codeEnd = code.substring(code.length() - 6);
                boolean hasH = (codeEnd.indexOf("H") != -1);
                boolean hasL = (codeEnd.toUpperCase().indexOf("L") != -1);
                boolean hasX = (codeEnd.indexOf("2") != -1);

		// Same depth-to-size mapping as AI.resize: 340 gives 300 and 430 gives 400, and with the
		// mirror flag 690 and 870 map likewise. Any other depth gives 550.
		int code300 = (depth == 340 | (hasX && depth == 2 * 345)) ?
				300 :
			       (depth == 430 | (hasX && depth == 2 * 435)) ?
				400 : 550;

                int zeroQty=0;
                // The profile count is the number of characters after the last '0' in the first
                // six. "AS0022" has its last zero at 3, giving 5-3 = 2. "AS0004" and "ASI105" give
                // 1. "AS2222" has no zero, giving 4. Characters there must be digits or parseInt
                // throws.
                int subLn = code.substring(0, 6).lastIndexOf('0');

                if (subLn == -1) {
                    zeroQty = 4;
                } else {
                    zeroQty = 5 - subLn;
                }

                int[] subCodes = new int[zeroQty];
                int codePos=0;

                // Digits are read right to left, each times 90, so "AS0222" yields 180, 180, 180
                // and "ASI308" yields 720.
                for (int i=5; i>=6-zeroQty; i--) {
                    subCodes[codePos] = ( (
					Integer.parseInt(
                        code.substring(i, i + 1)) * 90));
                    codePos++;
                }

                float y = 0;

		for (int i = 0; i < zeroQty; i++) {

                    Vector3f pos = new Vector3f(0, y, 0);
                    A2 fr = null;
                    String suffix = null;
                        // A lone profile is "E". In a stack, the first (bottom) is "U", the last
                        // (top) is "O" and the rest are "M".
                        if (subCodes.length > 1) {
                            suffix = (i == 0) ? "U" :
                                    (i == subCodes.length - 1) ?
                                    "O" : "M";
                        } else {
                            suffix = "E";
                        }

                    fr = new A2(width, subCodes[i], depth,
                                 Cube.identityRotation,
                                 pos, appearanceCode);

                    fr.setLayer(layer);
                    fr.setSuffix(suffix, null);
                    fr.setUseD(code300, null);
                    fr.flipped = hasX;

                    fr.reapplyAppearance();
                    addC(fr, cm);

                    if (hasH) {
                        H2 hb;
                        // The attachment sits on top of its profile, raised by 7 for a bottom
                        // profile, 9 for a middle one and 0 otherwise.
                        int delta = 0;
                        if (suffix == "U") {
                            delta = 7;
                        } else if (suffix == "M") {
                            delta = 9;
                        }

                        // Only the topmost profile gets the H3 variant with suffix "EA", and only
                        // when the 'l' flag is present.
                        if (hasL & i == subCodes.length - 1) {
                             hb = new H3(
                                width, height,
                                depth, Cube.identityRotation,
                                new Vector3f(pos.x, pos.y+subCodes[i] +
							delta, 0));
                             hb.setSuffix("EA", null);
                        } else {
                             hb = new H2(
                                width, height,
                                depth, Cube.identityRotation,
                                new Vector3f(pos.x, pos.y+subCodes[i] +
							delta, 0));
                        }

                        hb.reapplyAppearance();
                        addC(hb, cm);
                        // Called after the attachment has been added.
                        fr.applyTo(hb);
                    }
		    // Profiles stack upward, each starting where the previous one ends.
		    y += subCodes[i];
		}

                if ( ( (String) code.substring(0, 3)).equals("ASI")) {

                    // The fourth character gives the number of side units. With height 720 and
                    // "ASI308", three units are placed at 540, 400 and 260, starting 180 below the
                    // top and stepping down 140.
                    int sideQty = Integer.parseInt(code.substring(3, 4));
                    float side_h = height - 180;

                    y = side_h;

                    for (int i = 0; i < sideQty; i++) {

                        Vector3f pos = new Vector3f(0, y, 0);

                        AI side = new AI(width, 80,
                                depth, Cube.identityRotation,
                                pos, 514);

                        side.setLayer(layer);
                        side.mirrored = hasX;
                        // Set directly rather than through AI.resize, so it matches the profiles'
                        // size code for this depth.
                        side.sizeCode = code300;
                        side.reapplyAppearance();
                        side.refreshAppearance();

                        addC(side, cm);
                        y -= 140;
                    }
                }
    }

    public void addOption(Option opt, CompoundEdit cm) {
	// Only option "PB0301" is passed on, to every child; other options are ignored, and so is
	// everything when there are no children.
	if (childGroup != null &&
	    opt.getCode().equals("PB0301")) {
            Enumeration en = childGroup.getAllChildren();
            Component2 c = null;
	    while (en.hasMoreElements()) {
		(c = (Component2) en.nextElement()).addOption(opt, cm);
	    }
	}
    }

    public void removeOption(Option opt, CompoundEdit cm) {
	if (childGroup != null &&
	    opt.getCode().equals("PB0301")) {
            Enumeration en = childGroup.getAllChildren();
            Component2 c = null;
	    while (en.hasMoreElements()) {
		(c = (Component2) en.nextElement()).removeOption(opt, cm);
	    }
	}
    }

	public void refreshAppearance() {
		if (childGroup == null) return;
		// Refreshes each child; the stack itself has no own shape to refresh here.
		Enumeration en = childGroup.getAllChildren();
		Object obj;
		while (en.hasMoreElements()) {
			if ( (obj = (Component2) en.nextElement())
				instanceof Component2)
				((Component2) obj).refreshAppearance();
		}
	}

	public void setAppearance(int appCode, int flags,
	CompoundEdit cm) {
		if (childGroup != null) {
			Enumeration en = childGroup.getAllChildren();
			Object obj;
			while (en.hasMoreElements()) {
				// Only A2 profiles receive the new appearance before the superclass handles the
				// stack itself.
				if ( (obj = en.nextElement())
					instanceof A2)
					((A2) obj).setAppearance
					(appCode, flags, cm);
			}
		}
		super.setAppearance(appCode, flags, cm);
	} 

	public void applyAppearance(Appearance app, int flags) {
		// Every child receives the appearance; nothing is applied to the stack itself.
		if (childGroup != null)
		for (Enumeration en = childGroup.getAllChildren();
			en.hasMoreElements();)		
		((Component2) en.nextElement()).applyAppearance(
					app, flags);
	} 

    public void reapplyAppearance() {
    } 

    public String getTypeName() {
	return null;
    }

    public static boolean isSpecialSize(float ln, int flags) {

	// The flag bits are tested in order 0x10, 0x100, 0x1000, and only the first set bit decides.
	// 0x10 accepts multiples of 90 from 360 to 900, 0x100 accepts 270 to 1170 and 0x1000 accepts
	// 270 to 6000, ends included. So flags 0x110 reject 500 even though 0x100 alone would accept
	// it.
	if ( (flags & 0x10) != 0) {
	if (ln == 360 | ln == 450 | ln == 540 | ln == 630 |
			ln == 720 | ln == 810 | ln == 900)
			return true;
	}
	else if ( (flags & 0x100) != 0) {
	if (ln < 270 || ln > 1170) {
	return false;
	}
	return true;
	}
	else if ( (flags & 0x1000) != 0) {
	if (ln < 270 || ln > 6000) {
	return false;
	}
	return true;
	}
     return false;
    }

    public boolean canAccept(float ln, int flags) {
	// Ignores the flags and accepts only the six standard depths.
	return isStandardSize(ln, flags);
    }

    public static boolean isStandardSize(float ln, int flags) {
        // 690 and 870 are the doubled depths 2*345 and 2*435 that the mirror flag in buildFromCode
        // recognises.
        if (ln == 340 | ln == 430 | ln == 600 |
			ln == 690 | ln == 780 | ln == 870)
                        return true;
        return false;
    }

    public String getLocalizedName(Locale loc) {

        if (cachedLabel == null) {

            ResourceBundle res =
                ResourceBundle.getBundle("AT", loc);

            StringBuffer buf = new StringBuffer();

            // A missing bundle key stops building there, and the partial text is cached. Unlike in
            // AI, the suffix is appended raw rather than looked up.
            try {

                buf.append(res.getString("TYPE.AS"));
                buf.append('-');
                buf.append("SAI");
                buf.append('-');
                buf.append((int) width);
                buf.append('/');
                buf.append((int) height);
                buf.append('/');
                buf.append((int) depth);
                buf.append('-');
		buf.append(res.getString("MATERIAL." +
				System180.materialName(appearanceCode)));

                if (suffix != null) {
                    buf.append('-');
                    buf.append(suffix);
                }

            } catch (MissingResourceException e) { }

            cachedLabel = buf.toString();
        }

        return cachedLabel;
    } 

    public String getKey() {

        if (cachedId == null) {

            // The key is "AS", then width, height and depth through formatFourDigits, then the
            // material name and any suffix; it is cached until resize or setDepth clears it.
            StringBuffer buf = new StringBuffer("AS");
            buf.append(formatFourDigits(width));
            buf.append(formatFourDigits(height));
            buf.append(formatFourDigits(depth));
	    buf.append(System180.materialName(appearanceCode));

            if (suffix != null) {
                buf.append(suffix);
            }

            cachedId = buf.toString();
        }

        return cachedId;
    }

public String buildCode(float h) {

	boolean hasX = false;
	boolean hasH = false;
	boolean hasL = false;
	boolean hasSide = false;

        int positions = 0;

	if (childGroup != null) {

	Enumeration en = childGroup.getAllChildren();
	Component2 c;
	A2 fp = null;

	while (en.hasMoreElements()) {
		c = (Component2) en.nextElement();

		// Side units only set hasSide; each A2 adds one profile and contributes its attachment and
		// mirror state to the flags.
		if (c instanceof AI) {
			hasSide = true;
		} else if (c instanceof A2) {

			fp = (A2) c;
			if (fp.hasAttachment()) hasH = true;
			if (fp.attachment instanceof H3) hasL = true;
			if (fp.flipped) hasX = true;
			positions++;
		}
	}
	}

	StringBuffer buf = new StringBuffer("AS");

	// The height chooses the block, and the counts refine it. For example, 540 with two profiles
	// and no side unit gives "0033". Heights 180 and 270 ignore the counts, and 360 ignores side
	// units. Any height not listed appends nothing, leaving just "AS".
	if (h == 180) buf.append("0002");
		else
	if (h == 270) buf.append("0003");
		else
	if (h == 360) buf.append(positions == 1 ? 
	"0004" :
	"0022");
		else
	if (h == 450) {
	buf.append(hasSide ? "I105" :
	(positions == 1 ?
	"0005" :
	"0023"));
	}
		else
	if (h == 540) buf.append(hasSide ? "I206" :
		(positions == 1 ?
		"0006" :
		(positions == 2 ?
		"0033" :
		"0222")));
		else
	if (h == 720) buf.append(hasSide ?
		"I308" :
		(positions == 1 ?
		"0008" :
		(positions == 2 ?
		"0044" :
		"2222")));

	// The tail always has six characters, matching the six that buildFromCode inspects, for
	// example ":XH0200" after "AS0022".
	buf.append(":X");

	buf.append(hasH ? 'H' : '0');
	buf.append(hasL ? 'l' : '0');
	buf.append(hasX ? '2' : '0');
	buf.append("00");

	return buf.toString();
    }

    // removes all children and rebuilds them for the new height
    public void setDepth(float h, CompoundEdit cm) {

    // This changes the height, not the depth, and clears both caches so the key and label are
    // rebuilt.
    height = h;
    cachedId = null;
    cachedLabel = null;
    boolean hasX = false;
    boolean hasH = false;
    boolean hasL = false;
    boolean hasSide = false;

    int positions = 0;

    if (childGroup != null) {

    Enumeration en = childGroup.getAllChildren();
    Component2 c;
    A2 fp = null;

    while (en.hasMoreElements()) {

        c = (Component2) en.nextElement();

        if (c instanceof AI) {
            hasSide = true;
        } else if (c instanceof A2) {
		fp = (A2) c;
		if (fp.hasAttachment()) hasH = true;
        	if (fp.attachment instanceof H3) hasL = true;
		if (fp.flipped) hasX = true;
                positions++;
	}
	// Each child is removed after it has been inspected, so the flags survive while the stack is
	// emptied for the rebuild.
	removeC(c, cm);
        }
    }

	// Same height-to-code mapping as buildCode and must stay in step with it. For example, height
	// 720 with two profiles and attachments gives "AS0044:XH0000", which rebuilds as two 360
	// profiles.
	StringBuffer buf = new StringBuffer("AS");

        if (h == 180) buf.append("0002");
                else
        if (h == 270) buf.append("0003");
                else
        if (h == 360) buf.append(positions == 1 ?
        "0004" :
	"0022");
                else
        if (h == 450) {
	buf.append(hasSide ? "I105" :
	(positions == 1 ?
	"0005" :
        "0023"));
        }
                else
        if (h == 540) buf.append(hasSide ? "I206" :
                (positions == 1 ?
	 	"0006" :
                (positions == 2 ?
		"0033" :
                "0222")));
                else
        if (h == 720) buf.append(hasSide ?
                "I308" :
                (positions == 1 ?
                "0008" :
                (positions == 2 ?
		"0044" :
                "2222")));

	buf.append(":X");

	buf.append(hasH ? 'H' : '0');
	buf.append(hasL ? 'l' : '0');
	buf.append(hasX ? '2' : '0');
	buf.append("00");

	buildFromCode(layer, buf.toString(), cm);
    }

    public void resize(float lenCh, float heightCh, float depthCh) {

        // A call with all three changes zero does nothing, and the caches are kept.
        if (lenCh == 0 & heightCh == 0 & depthCh == 0) return;

        if (childGroup != null) {

            Enumeration en = childGroup.getAllChildren();
            // Children get the width and depth changes but never the height change.
            while (en.hasMoreElements()) {
                ((Component2) en.nextElement()).resize(lenCh, 0, depthCh);
            }
        }

        width += lenCh;
        height += heightCh;

        if (depthCh != 0) {
            depth += depthCh;
            // The depth always grows, but it moves the stack along x only when layer bit 0x20 is
            // set.
            if ( (layer & 0x20) == 0) depthCh = 0;
        }

        // Shifts by half the width change along z, and along x by the depth change that remains.
        translate(depthCh, 0, lenCh / 2, null);

        // Cleared because the key and label embed width, height and depth.
        cachedId = null;
        cachedLabel = null;
    }

    protected void restoreState(HashMap states, int flags) {
	super.restoreState(states, kind);
    }

}
