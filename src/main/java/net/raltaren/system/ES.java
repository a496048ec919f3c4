/*
 * Defines a box-shaped furniture module whose eight corners put depth along x, height along y and
 * width along z, and which builds, places, resizes and removes its Component2 children using face
 * bit masks. Commands are strings with a two-letter prefix and a six-character tail:
 * getOptionNames offers them for a face, hitTestKnot and hitTestFace act on them according to the
 * mode string from bi.getCurrentMode(), and createComponent or tryCommand build the matching
 * child. A null CompoundEdit gives a temporary preview held in part, while a non-null edit records
 * an undoable change; removeC then also removes linked parts in other modules. The static
 * createSlider links a new module to up to four neighbours, and resize moves, rebuilds or drops
 * children for each changed axis.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class ES extends FurnitureModule implements Externalizable {

	private static final long serialVersionUID = 0L;

	// Anzahl der Eckpunkte:
	protected static int vertexCount = 8;

	public ES() {
		super();
	}

	/**
	 * Hands size, rotation, translation and pocket unchanged to FurnitureModule, with a trailing
	 * 0; createSlider passes its status argument as pocket.
	 */
	public ES(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int pocket) {
		super(width, height, depth, rotation, translation, pocket, 0);
	}

	@Override
	protected void buildParts() {
		// The six four-corner attachments use the corner order written by updateGeometry:
		// {0,3,2,1} is the y=0 bottom, {4,5,6,7} the y=height top, {0,4,7,3} the z=0 side,
		// {1,2,6,5} the z=width side, {0,1,5,4} the x=0 side and {2,3,7,6} the x=depth side.
		attachmentGroup = new DimensionGroup(14);
		attachmentGroup.addAttachment(new int[] { 0, 3, 2, 1 });
		attachmentGroup.addAttachment(new int[] { 4, 5, 6, 7 });
		attachmentGroup.addAttachment(new int[] { 0, 4, 7, 3 });
		attachmentGroup.addAttachment(new int[] { 1, 2, 6, 5 });
		attachmentGroup.addAttachment(new int[] { 0, 1, 5, 4 });
		attachmentGroup.addAttachment(new int[] { 2, 3, 7, 6 });
		attachmentGroup.setAppearance2(null, 1.0f);
		attachmentGroup.addMarker(0x200, 15, null);
		attachmentGroup.addMarker(0x100, 15, null);
		// The 0x10 marker uses the x=0 corners and the 0x20 marker the x=depth corners. This
		// matches createComponent, which anchors face 16 parts at corners[0] and face 32 parts at
		// corners[2] or corners[3].
		attachmentGroup.addMarker(0x10, 16, new int[] { 0, 1, 4, 5 });
		attachmentGroup.addMarker(0x20, 32, new int[] { 3, 2, 7, 6 });
		attachmentGroup.addMarker(0x02, 48, new int[] { 0, 1, 4, 5 });
		attachmentGroup.addMeasure(4, new int[] { 0, 1, 3, 4 });
		attachmentGroup.addMeasure(1, new int[] { 0, 1, 3, 4 });
		attachmentGroup.addMeasure(2, new int[] { 0, 1, 3, 4 });
		attachmentGroup.setMode(0);
		pivotGroup.addChild(attachmentGroup);
	}

	@Override
	protected void updateGeometry(boolean build) {
		// The array is allocated once and then reused. Each call overwrites all eight points from
		// the current width, height and depth, so calling it after a size change refreshes the
		// points passed to attachmentGroup.
		if (corners == null) {
			// 8 Koordinaten:
			corners = new Point3f[vertexCount];
		}
		// x carries depth, y height and z width. For width 450, height 720 and depth 430, corner 6
		// becomes (430, 720, 450) and corner 3 becomes (430, 0, 0).
		corners[0] = new Point3f(0.0f, 0.0f, 0.0f);
		corners[1] = new Point3f(0.0f, 0.0f, width);
		corners[2] = new Point3f(depth, 0.0f, width);
		corners[3] = new Point3f(depth, 0.0f, 0.0f);
		corners[4] = new Point3f(0.0f, height, 0.0f);
		corners[5] = new Point3f(0.0f, height, width);
		corners[6] = new Point3f(depth, height, width);
		corners[7] = new Point3f(depth, height, 0.0f);

		attachmentGroup.updatePoints(corners);

		// knots is only created when build is true. It is sized to vertexCount and is never
		// replaced once it exists.
		if (build && knots == null)
			knots = new Knot2[vertexCount];
	}

	@Override
	public void update(float baseline, int flags) {
		// Forwards the update only when translation.y equals baseline exactly, as a float
		// comparison. Even then it reaches only B_ children with face bit 1 set; other children,
		// and modules at other heights, are not touched.
		if (translation.y == baseline) {
			Iterator childIter = getChildren();
			while (childIter.hasNext()) {
				Object child = childIter.next();
				if (child instanceof B_ && (((B_) child).faces & 1) != 0) {
					((B_) child).update(baseline, flags);
				}
			}
		}
	}

	/**
	 * Liefert die Menüoptionen für eine bestimmte Seite.
	 * 
	 * @param code
	 *            Code der Seite
	 * @return Menüoptionen
	 */
	@Override
	public String[] getOptionNames(int code) {
		// Builds one space-separated string in which each option token is a chain of colon-joined
		// codes, then splits it on spaces at the end. Only codes 16 and 32 add anything.
		StringBuilder sb = new StringBuilder();
		int userMode = System180.getUserMode();
		boolean lower = ((code == 16) | (code == 32));

		if (lower) {
			// lowered is true when the requested face bit is already set in connectedFaces.
			// Several blocks below are skipped in that case.
			boolean lowered = (connectedFaces & code) != 0;
			int faceFlag = getFurnishFlags();
			// The four isInline probes combine face bit 16 or 32 with bit 1 or 2: 17 is 16|1, 33
			// is 32|1, 18 is 16|2 and 34 is 32|2.
			boolean emptyVwLeft = isInline(17);
			boolean emptyVwRight = isInline(33);
			boolean emptySiL = isInline(18);
			boolean emptySiR = isInline(34);
			// The B, T2, TS, A*, PS, Q0 and V2 options are offered only when getFurnishFlags()
			// returns exactly 34. Without that, only the ZS, V_ and __ tokens at the end can
			// appear.
			if (faceFlag == 34) {
				if (B2.isValidWidthCode(width, userMode))
					sb.append("B20000:");
				sb.append("B30000:");
				if (!(height < 360))
					sb.append("BS0000:");
				if ((depth == 430) | (depth == 870))
					sb.append("B80000:");
				// Everything appended since the B20000 entry joins into one token, which this
				// trailing space closes. For example, width 450 accepted by B2.isValidWidthCode,
				// height 720 and depth 690 give the single token B20000:B30000:BS0000:X20000.
				String part = ((depth == 690) | (depth == 870)) ? "X20000 " : "X00000 ";
				sb.append(part);
				if (!lowered && ((code == 16) && emptyVwLeft && emptySiL
						|| (code == 32) && emptyVwRight && emptySiR) && !(height < 270)) {
					// levels counts 90-unit steps in the height. Height 720 gives 8, so width 450
					// yields the token T2L_08:T2R_08:XHL000. A width outside both lists leaves
					// part null, and nothing is added.
					int levels = (int) height / 90;
					String paneels = ":XHL000 ";
					part = ((width == 360) | (width == 450) | (width == 540)) ? "T2L_0" + levels + ":T2R_0" + levels
							+ paneels : ((width == 630) | (width == 720) | (width == 810) | (width == 900))
							? "T2LR0" + levels + paneels : null;
					if (part != null)
						sb.append(part);
				}
				// When the module is 720 high and findMatchingEntity(this, 2, 1) finds a module
				// 360 or 720 high, TS.buildCommand receives the combined height, 1080 or 1440.
				if (!lowered && (height == 720)) {
					FurnitureModule cabinet = AppearanceFactory.findMatchingEntity(this, 2, 1);
					if ((cabinet != null)
							&& ((cabinet.height == 360) | (cabinet.height == 720))) {
						part = TS.buildCommand(width, height + cabinet.height, 3, true, true);
						if (part != null) {
							sb.append(part);
							sb.append(" ");
						}
					}
				}
				if ((code == 16) && emptyVwLeft && emptySiL
						|| (code == 32) && emptyVwRight && emptySiR) {
					if (!lowered) {
						part = AS.buildCode(width, height, depth);
						if (part != null)
							sb.append(part);
						// Uses the same levels arithmetic as the T2 option. The panel tail
						// switches to XHL200 for the two-part depths 690 and 870.
						if (((height == 540) | (height == 720)) && !(depth < 340)) {
							int levels = (int) height / 90;
							String paneels = ((depth == 690) | (depth == 870)) ? ":XHL200 "
									: ":XHL000 ";
							part = ((width == 360) | (width == 450) | (width == 540)) ? "ATL_0" + levels + ":ATR_0" + levels
									+ paneels : ((width == 630) | (width == 720) | (width == 810) | (width == 900))
									? "ATLR0" + levels + paneels : null;
							if (part != null)
								sb.append(part);
						}
						if (((depth == 430) | (depth == 600) | (depth == 690) | (depth == 780) | (depth == 870))
								&& ((height == 360) | (height == 720))) {
							// Only heights 360 and 720 reach this point, so the null branch is
							// never taken here.
							part = height == 360 ? "AH0004:XHL000 " : height == 720
									? "AH0044:XHl000 " : null;
							if (part != null)
								sb.append(part);
						}
						if (((depth == 430) | (depth == 600) | (depth == 690) | (depth == 780) | (depth == 870))
								&& ((height == 360) | (height == 720))) {
							part = height == 360 ? "PS0004:X00000 " : height == 720
									? "PS0044:X00000 " : null;
							if (part != null)
								sb.append(part);
						}
					}
					if (((depth == 210) | (depth == 340) | (depth == 430) | (depth == 600) | (depth == 690) | (depth == 780) | (depth == 870))) {
						// width 900 is coded as the single letter A, because 900/90 would give the
						// two digits 10. The other widths map to one digit, which keeps the code
						// at six characters before the colon, the length createComponent splits
						// on. For example, width 450, height 720 and depth 430 give Q00058:X00000.
						String widthCode = width == 900 ? "A" : Integer.valueOf((int) (width / 90f)).toString();
						String heightCode = Integer.valueOf((int) (height / 90f)).toString();
						String paneels = ((depth == 690) | (depth == 870)) ? ":X20000 " : ":X00000 ";
						sb.append("Q000" + widthCode + heightCode + paneels);
					}
					// V2 is offered only on two-part depths, and only when the module is at least
					// 270 high.
					if (!(height < 270) && ((depth == 690) | (depth == 870))) {
						String paneels = ":X00000 ";
						sb.append("V20000" + paneels);
					}
				}
			}
			// ZK and ZS chain into one token. bborder makes sure the shared X00000 tail is
			// appended only if at least one of them was added.
			boolean bborder = false;
			if (!(depth < 430) && faceFlag == 34) {
				sb.append("ZK0000:");
				bborder = true;
			}
			if (!(depth > 600) && !(width < 630) && emptySiL && emptySiR) {
				sb.append("ZS0000:");
				bborder = true;
			}
			if (bborder)
				sb.append("X00000 ");
			// The V_ option tests the opposite side's probes: a code 16 request checks the 33 and
			// 34 values, and a code 32 request checks 17 and 18.
			if (((code == 16) && emptyVwRight && emptySiR
					|| (code == 32) && emptyVwLeft && emptySiL))
				sb.append("V_0000:X00000 ");
			// __ is always offered for codes 16 and 32. createComponent clears the face for this
			// prefix and then returns without adding anything.
			sb.append("__0000:X00000 ");
		}
		// None of the appended tokens contains a space, so each array entry is exactly one option
		// chain.
		return sb.toString().split(" ");
	}

	@Override
	public boolean accepts(Component2 c) {
		// Returns true at the first existing child that clashes with c. Knot2 children and
		// children with any of face bits 1, 2, 4 or 8 are skipped. A JX candidate that meets an XJ
		// child returns false at once and ends the scan.
		Iterator childIter = getChildren();
		while (childIter.hasNext()) {
			Component2 next = (Component2) childIter.next();
			// Checking a child against c follows this order: two Positioned objects clash when
			// isSamePosition says so, and a V2 child clashes with any c carrying both 0x100 and
			// 0x200. Otherwise they clash on a shared bit inside the 0x3000, 0x300 or 0x30 group.
			// For example, c 0x110 against a child 0x210 shares only 0x10, so true is returned.
			if (!(next instanceof Knot2) && (next.faces & 15) == 0) {
				if ((c instanceof Positioned) && (next instanceof Positioned)) {
					if (((Positioned) c).isSamePosition((Positioned) next))
						return true;
				} else if ((c instanceof JX) && (next instanceof XJ)) {
					return false;
				} else if ((next instanceof V2)) {
					int mask = c.faces & 768;
					if (mask == 768)
						return true;
				} else {
					int mask = c.faces & 12288;
					if (mask != 0 && (next.faces & 12288 & mask) != 0)
						return true;
					mask = c.faces & 768;
					if (mask != 0 && (next.faces & 768 & mask) != 0)
						return true;
					mask = c.faces & 48;
					if (mask != 0 && (next.faces & 48 & mask) != 0)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prueft, ob an bestimmten Seiten bereits Bauteile sitzen.
	 * 
	 * @param surfaces
	 *            Seiten, die geprueft werden
	 * @return <code>true</code>, wenn gesperrt, <code>false</code>, wenn frei
	 */
	@Override
	public boolean isLocked(int surfaces) {
		// Only children with none of bits 1, 2, 4 and 8 count. isLocked(816) asks whether such a
		// child sits on any bit of 0x330, that is the 0x300 or 0x30 groups.
		Iterator childIter = getChildren();
		while (childIter.hasNext()) {
			Component2 next = (Component2) childIter.next();
			if ((next != part) && ((next.faces & 15) == 0) && ((next.faces & surfaces) != 0)) {
				// V_ and ZS never lock a side. The current preview in part is ignored as well.
				if (!(next instanceof V_) && !(next instanceof ZS))
					return true;
			}
		}
		return false;
	}

	@Override
	public void onCommit(CompoundEdit edit) {
		// Removes every child that has no low face bits and touches a bit of 0x330 (816), except
		// XJ and V_ children, and records each removal in edit.
		Iterator childIter = getChildren();
		while (childIter.hasNext()) {
			Component2 c = (Component2) childIter.next();
			if (((c.faces & 15) == 0) && ((c.faces & 816) != 0) && !(c instanceof XJ)) {
				if (!(c instanceof V_))
					removeC(c, edit);
			}
		}
	}

	@Override
	protected boolean hitTestKnot(int face, Point3d point) {
		// Handles a pointer hit on a knot according to the current mode string. Most handled modes
		// return true. S2 returns false, and SZ, DM, UF, LS and VV return true only after acting
		// on a face with a 0x30 bit. Unmatched modes fall through to false.
		String mode = bi.getCurrentMode();
		if (mode.equals("PP")) {
			if ((face & 48) != 0)
				AppearanceFactory.setActive(this, face);
			return true;
		}
		if (mode.equals("SZ")) {
			if ((face & 48) != 0) {
				AppearanceFactory.setActive(this, face);
				try {
					// A missing message key is swallowed, so the face still becomes active but no
					// tooltip is shown.
					String text = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_SZ");
					AppearanceFactory.showTooltip(text);
				} catch (MissingResourceException e) {
				}
				return true;
			}
		} else if (mode.equals("DM")) {
			if ((face & 48) != 0) {
				AppearanceFactory.setActive(this, face);
				try {
					String text = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_DM");
					AppearanceFactory.showTooltip(text);
				} catch (MissingResourceException e) {
				}
				return true;
			}
		} else if (mode.equals("CH")) {
			if ((face & 48) != 0)
				AppearanceFactory.setActive(this, face);
			// CH collects a row with 12 (bits 4|8) and CV, below, with 3 (bits 1|2). A null row
			// clears the tooltip instead of selecting anything.
			ArrayList list = AppearanceFactory.collectRow(this, 12);
			if (list != null) {
				AppearanceFactory.setSelection(list);
				try {
					String text = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_CH");
					AppearanceFactory.showTooltip(text);
				} catch (MissingResourceException e) {
				}
			} else {
				AppearanceFactory.showTooltip(null);
			}
			return true;
		} else if (mode.equals("CV")) {
			if ((face & 48) != 0)
				AppearanceFactory.setActive(this, face);
			ArrayList list = AppearanceFactory.collectRow(this, 3);
			if (list != null) {
				AppearanceFactory.setSelection(list);
				try {
					String text = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_CV");
					AppearanceFactory.showTooltip(text);
				} catch (MissingResourceException e) {
				}
			} else {
				AppearanceFactory.showTooltip(null);
			}
			return true;
		} else if (mode.equals("CM") | mode.equals("TX")) {
			if ((face & 48) != 0)
				AppearanceFactory.setActive(this, face);
			return true;
		} else if (mode.equals("JX")) {
			if ((face & 48) != 0) {
				// The XJ lookup shifts the face into the 0x1000/0x2000 range, so face 0x10
				// searches 0x1000. If an XJ is found only the removal hint is shown. If not,
				// tryCommand builds a JX with a null edit, as a preview.
				Component2 c = findChild(face << 8, true, XJ.class);
				if (c instanceof XJ) {
					try {
						String visName = System180.fallbackMessages.getString("SLIDER.ACC.JX");
						String text = System180.fallbackMessages.getString("TOOLTIP._REM");
						AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
					} catch (MissingResourceException e) {
					}
				} else {
					AppearanceFactory.setActive(this, face);
					tryCommand(face, point, bi.getGlobal("JX"), null);
				}
			} else {
				AppearanceFactory.showTooltip(null);
			}
			return true;
		} else if (mode.equals("UF")) {
			if ((face & 48) != 0) {
				tryCommand(face, point, bi.getGlobal("UF"), null);
				return true;
			} else {
				AppearanceFactory.showTooltip(null);
			}
		} else if (mode.equals("LS")) {
			if ((face & 48) != 0) {
				// auf existierende Ecke pruefen:
				Component2 c = findChild(face, false, LS.class);
				if (!(c instanceof LS)) {
					tryCommand(face, point, bi.getGlobal("LS"), null);
					return true;
				} else {
					try {
						String visName = System180.fallbackMessages.getString("SLIDER.ACC.LS");
						String text = System180.fallbackMessages.getString("TOOLTIP._REM");
						AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
					} catch (MissingResourceException e) {
					}
				}
			} else {
				AppearanceFactory.showTooltip(null);
			}
		} else if (mode.equals("VV")) {
			if ((face & 48) != 0) {
				tryCommand(face, point, bi.getGlobal("VV"), null);
				return true;
			} else {
				AppearanceFactory.showTooltip(null);
			}
		} else if (mode.equals("S2")) {
			if ((face & 48) != 0)
				AppearanceFactory.setActive(this, face);
			return false;
		} else if (mode.equals("FU")) {
			if ((face & 48) != 0) {
				AppearanceFactory.setActive(this, face);
				try {
					String text = System180.fallbackMessages.getString("SLIDER.ACC.CHG");
					AppearanceFactory.showTooltip(text);
				} catch (MissingResourceException e) {
				}
			}
			return true;
		} else if (mode.startsWith("E")) {
			if (mode.equals("EA")) {
				if (face == 16) {
					// For face 16 the lock mask is 0x1010, covering the face half and its shifted
					// 0x1000 bit.
					if (!isLocked(face | (face << 8))) {
						AppearanceFactory.attachToFace(this, face, null, 0);
						return true;
					}
				} else if (face == 32 && !isLocked(face | (face << 8))) {
					AppearanceFactory.attachToFace(this, face, null, 0);
					return true;
				}
			} else if (mode.startsWith("ES")) {
				if (face == 1) {
					AppearanceFactory.attachToFace(this, face, null, 0);
					return true;
				}
				if (face == 2) {
					AppearanceFactory.attachToFace(this, face, null, 0);
					return true;
				}
			}
			if (face == 4) {
				AppearanceFactory.attachToFace(this, face, null, 0);
				return true;
			}
			if (face == 8) {
				AppearanceFactory.attachToFace(this, face, null, 0);
				return true;
			}
			AppearanceFactory.clearHover();
		}
		return false;
	}

	@Override
	protected boolean acceptsFace(int code) {
		// Drops any preview left in part from its enclosing assembly and clears the reference. The
		// face is then always accepted.
		if (part != null) {
			FurnitureModule assembly = part.getEnclosingAssembly();
			if (assembly != null)
				assembly.removeC(part, null);
			part = null;
		}
		return true;
	}

	@Override
	protected boolean hitTestFace(int code, Point3d point) {
		// Stores code in the mode field before a local String mode shadows it. From here on the
		// field is reachable only as this.mode.
		this.mode = code;
		String mode = bi.getCurrentMode();
		if (mode.equals("SZ")) {
			AppearanceFactory.setCurrentSize(this);
			return true;
		} else if (mode.equals("FU")) {
			if ((code & 48) != 0) {
				// With Shift held, the stored field flips between 16 and 32 (code 16 becomes 32).
				// getOptionNames is still called with the original code.
				if (AppearanceFactory.isShiftDown())
					this.mode ^= 48;
				bi.applyToElement(this, code, point, getOptionNames(code));
				return true;
			}
		} else if (mode.equals("JX") | mode.equals("UF") | mode.equals("LS") | mode.equals("VV")) {
			if ((code & 48) != 0) {
				// The mode string is passed as the single option, so JX, UF, LS and VV each apply
				// exactly one command.
				bi.applyToElement(this, code, point, new String[] { mode });
				return true;
			}
		} else if (mode.startsWith("E")) {
			// The final argument is 1 here, while the knot path in hitTestKnot passes 0. EA needs
			// a 0x30 face that isLocked does not report. Every other E mode accepts faces 1, 2, 4
			// and 8 with no lock check.
			if (mode.equals("EA") && (code & 48) != 0) {
				if (!isLocked(code)) {
					AppearanceFactory.attachToFace(this, code, null, 1);
					return true;
				}
			} else {
				if (code == 1) {
					AppearanceFactory.attachToFace(this, code, null, 1);
					return true;
				}
				if (code == 2) {
					AppearanceFactory.attachToFace(this, code, null, 1);
					return true;
				}
				if (code == 4) {
					AppearanceFactory.attachToFace(this, code, null, 1);
					return true;
				}
				if (code == 8) {
					AppearanceFactory.attachToFace(this, code, null, 1);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean canPick(Component2 c) {
		// Picking is claimed only in UF mode, and only for a UB candidate. Its removal hint is
		// then shown.
		String mode = bi.getCurrentMode();
		if (mode.equals("UF") && (c instanceof UB)) {
			try {
				String visName = System180.fallbackMessages.getString("SLIDER.ACC.UF");
				String text = System180.fallbackMessages.getString("TOOLTIP._REM");
				AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
			} catch (MissingResourceException e) {
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onPick(Component2 c, Point3d point) {
		String mode = bi.getCurrentMode();
		// In LS, JX, UF or VV mode, picking a component of the matching type deletes it, unless it
		// is the current preview in part. That case returns false and leaves the preview alone.
		// Everything else goes to FurnitureModule.onPick.
		if (mode.equals("LS") && (c instanceof LS)) {
			if (c == part)
				return false;
			deleteComponent(c);
			return true;
		}
		if ((mode.equals("JX") && (c instanceof JX))
				| (mode.equals("UF") && (c instanceof UF))
				| (mode.equals("VV") && (c instanceof VV))) {
			// Objekt loeschen:
			if (c == part)
				return false;
			deleteComponent(c);
			return true;
		}
		return super.onPick(c, point);
	}

	@Override
	public void deleteComponent(Component2 c) {
		// Nothing happens unless canRemove allows it. The removal and, for M_, two knot toggles at
		// c.faces | 0x10 and c.faces | 0x20 are grouped in one CompoundEdit. That edit is ended
		// before it is posted, so the user can undo it as a single step.
		if (canRemove(c)) {
			AppearanceFactory.showTooltip(null);
			CompoundEdit edit = new CompoundEdit();
			removeC(c, edit);
			if (c instanceof M_) {
				toggleKnot(c.faces | 0x10, edit);
				toggleKnot(c.faces | 0x20, edit);
			}
			edit.end();
			System180.undoSupport.postEdit(edit);
			AppearanceFactory.refresh(false);
		}
	}

	@Override
	public boolean canSlide(M_ panel) {
		// Looks up the knots on both 0x30 halves of the panel's faces. Sliding is allowed when
		// either knot's countN2 is exactly 6.
		Knot2 knot10 = getKnot(panel.faces | 0x10);
		Knot2 knot20 = getKnot(panel.faces | 0x20);
		int lV = knot10.countN2();
		int rV = knot20.countN2();
		return (lV == 6) | (rV == 6);
	}

	public static ES createSlider(FurnitureModule neighbour1, FurnitureModule neighbour2, FurnitureModule neighbour4, FurnitureModule neighbour8,
			int face, float width, float height, float depth,
			AxisAngle4f rotation, Vector3f translation, int status, int type,
			boolean mount, Knot2[] knots, int flags, CompoundEdit edit) {
		// frameID records whether the new module was turned to meet an EA neighbour on side 4 or
		// 8. It stays 0 otherwise, and it later picks which EA receives labels and loses face
		// children.
		int frameID = 0;
		if (type == 1 && (neighbour4 instanceof EA) && ((face & 4) == 0)) {
			frameID = 4;
			// The width becomes the EA neighbour's depth plus 30: depth 600 gives 630. The point
			// (615, 0, 32) is rotated with the module rotation, and only its x and z are added to
			// the translation, so y is kept. The rotation then gets an extra ROTATE_MINUS_90_Y
			// turn.
			width = (neighbour4.depth + 30);
			face = 0x1f;
			Point3f point = new Point3f(width - 15, 0, 32);
			Transform3D transform = new Transform3D();
			transform.setRotation(rotation);
			transform.transform(point);
			translation = new Vector3f(translation.x + point.x, translation.y, translation.z + point.z);
			rotation = AppearanceFactory.multiplyRotations(rotation, AppearanceFactory.ROTATE_MINUS_90_Y);
		} else if (type == 1 && (neighbour8 instanceof EA) && ((face & 8) == 0)) {
			frameID = 8;
			float w = width;
			width = (neighbour8.depth + 30);
			face = 0x2f;
			// For side 8, the z offset is measured back from the original width w. With w 900 and
			// depth 430 the point is (width - 15, 0, 438).
			Point3f point = new Point3f(width - 15, 0, w - (depth + 32));
			Transform3D transform = new Transform3D();
			transform.setRotation(rotation);
			transform.transform(point);
			translation = new Vector3f(translation.x + point.x, translation.y, translation.z + point.z);
			rotation = AppearanceFactory.multiplyRotations(rotation, AppearanceFactory.ROTATE_MINUS_90_Y);
		}
		// With mount false, only a selected preview is built and registered as
		// AppearanceFactory.hoveredModule, and null is returned. A mounted module is returned and
		// all its changes go into edit.
		if (mount) {
			ES slider = new ES(width, height, depth, rotation, translation, status);
			slider.flags = flags;
			// The connection state is the low four bits not in face. For example, face 3 gives
			// 0xc, and face 0x1f gives 0x10.
			slider.setCState(0xf ^ face, edit);
			slider.add(true, edit);
			slider.setKnots(face, knots, edit);
			slider.faceAdd(face, edit);
			if (frameID != 0) {
				if (frameID == 4) {
					((EA) neighbour4).addLabels(8, edit);
					((EA) neighbour4).removeFaceChildren(8, edit);
				} else if (frameID == 8) {
					((EA) neighbour8).addLabels(4, edit);
					((EA) neighbour8).removeFaceChildren(4, edit);
				}
			}
			// Each neighbour has the opposite side's bit XOR-flipped: neighbour1 bit 2, neighbour2
			// bit 1, neighbour4 bit 8, neighbour8 bit 4. A bit that was already set would be
			// cleared.
			if (neighbour1 != null)
				neighbour1.setCState(neighbour1.connectedFaces ^ 2, edit);
			if (neighbour2 != null)
				neighbour2.setCState(neighbour2.connectedFaces ^ 1, edit);
			if (neighbour4 != null) {
				neighbour4.setCState(neighbour4.connectedFaces ^ 8, edit);
				// Only a neighbour4 780 or deeper needs its side-8 suffixes updated.
				int alignment = (neighbour4.depth < 780) ? 0 : 8;
				if (alignment != 0)
					neighbour4.updateSides(alignment, edit);
			}
			if (neighbour8 != null)
				neighbour8.setCState(neighbour8.connectedFaces ^ 4, edit);
			// Neighbours 2 and 8 are linked directly only when no EA frame turn took place.
			if (frameID == 0) {
				slider.connectNeighbours(neighbour2, neighbour8, edit);
			}
			if (neighbour8 != null && ((slider.connectedFaces & 8) != 0))
				slider.updateSliders(8, neighbour8, edit);
			if (neighbour4 != null && ((slider.connectedFaces & 4) != 0))
				neighbour4.updateSliders(8, slider, edit);
			slider.applyCommand(slider.getFaceMask(), edit);
			// Widths from 810 add both halves plus ownFaces bits 1 and 2. Depths from 780 add all of
			// ownFaces.
			int alignment = (slider.width < 810) ? 0 : 0x30 | (slider.ownFaces & 0x3);
			// Worked case: width 900, depth 780 and ownFaces 0xb give 0x30 | 0x3 = 0x33, then 0x33
			// | 0xb = 0x3b. Narrower and shallower modules give 0, and the update is skipped.
			alignment |= (slider.depth < 780) ? 0 : slider.ownFaces;
			if (alignment != 0)
				slider.updateSuffixesFor(alignment, 1, null);
			return slider;
		} else {
			// nur Vorschau:
			ES slider = new ES(width, height, depth, rotation, translation, status);
			slider.flags = flags;
			slider.setSelected(true);
			slider.add(false, null);
			AppearanceFactory.hoveredModule = slider;
			slider.faceAdd(face, null);
			slider.applyAppearanceMode(4095, 0xA210, 0, null);
			return null;
		}
	}

	@Override
	public void faceAdd(int face, CompoundEdit edit) {
		// faceXOr runs first, and the corner tests below read ownFaces afterwards. Codes 53, 54,
		// 57 and 58 are 0x30 plus one of 4|1, 4|2, 8|1, 8|2. In onFaceChange they put an M_ at
		// corner 0, 4, 1 or 5 wherever a new side meets an already owned neighbouring side.
		faceXOr(face, edit);

		if (((face & 4) != 0 && (ownFaces & 1) != 0)
				| ((face & 1) != 0 && (ownFaces & 4) != 0))
			onFaceChange(53, edit);
		if (((face & 4) != 0 && (ownFaces & 2) != 0) | ((face & 2) != 0 && (ownFaces & 4) != 0))
			onFaceChange(54, edit);
		if (((face & 8) != 0 && (ownFaces & 1) != 0)
				| ((face & 1) != 0 && (ownFaces & 8) != 0))
			onFaceChange(57, edit);
		if (((face & 8) != 0 && (ownFaces & 2) != 0) | ((face & 2) != 0 && (ownFaces & 8) != 0))
			onFaceChange(58, edit);

		if ((face & 1) == 1) {
			// Codes 49 and 50 are 0x30|1 and 0x30|2. Because both 0x30 bits are set, addDoorParts
			// adds G_ pieces on both sides plus a B_ on the bottom or the top.
			onFaceEdit(49, edit);
		}
		if ((face & 2) == 2) {
			onFaceEdit(50, edit);
		}

		// The shape command is fetched once and shared by the side-4 code 52 (0x34) and the side-8
		// code 56 (0x38).
		String command = bi.getShapeCommand();
		if ((face & 4) == 4) {
			onFaceCommand(52, command, edit);
		}
		if ((face & 8) == 8) {
			onFaceCommand(56, command, edit);
		}
	}

	/**
	 * Ermittelt die Flaechenmaske eines Bauteiltyps.
	 * 
	 * @param face
	 *            Seite
	 * @param command
	 *            Bauteiltyp
	 * @param twoParts
	 *            <code>true</code>, wenn zweiteilig
	 * @return Flaechenmaske
	 */
	private int faceTypeMask(int face, String command, boolean twoParts) {
		// Works out which face bits a component of this prefix claims. Single-part LS takes 816
		// (0x330) and two-part LS takes face << 4 | face, so face 16 gives 0x110. AH, AS, AT, PS
		// and B8 take 0x300 | face when single. B2, B3, BS and Q0 take 768, or face << 4 when
		// two-part. V_ swaps 16 and 32, and __ covers 13104 (0x3330).
		if (command.equals("LS")) {
			return twoParts ? face << 4 | face : 816;
		} else if (command.equals("AH") | command.equals("AS") | command.equals("AT") | command.equals("PS")) {
			return twoParts ? face << 4 | face : 0x300 | face;
		} else if (command.equals("B2") | command.equals("B3") | command.equals("BS") | command.equals("Q0")) {
			return twoParts ? face << 4 : 768;
		} else if (command.equals("B8")) {
			return twoParts ? face << 4 | face : 0x300 | face;
		} else if (command.equals("ZK") | command.equals("ZS")) {
			return 768;
		} else if (command.equals("V_")) {
			return face == 16 ? 32 : 16;
		} else if (command.equals("V2")) {
			return 768;
		} else if (command.equals("__")) {
			return 13104;
		}
		return face;
	}

	/**
	 * Fuegt ein neues Bauteil ein.
	 * 
	 * @param face
	 *            Seite
	 * @param command
	 *            gewuenschtes Bauteil
	 */
	@Override
	protected Component2 createComponent(int face, String command, CompoundEdit edit) {
		// The command needs at least six characters: the first two are the prefix and the last six
		// are the panel tail, searched for the digit 2. PS and AH ignore that tail and count as
		// two-part only at depth 870.
		String prefix = command.substring(0, 2);
		// A D_ is refused while any side-free child sits on the 0x330 bits.
		if (prefix.equals("D_") && isLocked(816))
			return null;
		String paneels = command.substring(command.length() - 6);
		boolean twoParts = paneels.indexOf("2") != -1;
		if (prefix.equals("PS") | prefix.equals("AH"))
			twoParts = depth == 870;
		int vface = faceTypeMask(face, prefix, twoParts);
		boolean aT = prefix.equals("AT");
		boolean b2 = prefix.equals("B2");
		boolean b3 = prefix.equals("B3");
		boolean bS = prefix.equals("BS");
		boolean b8 = prefix.equals("B8");
		boolean v2 = prefix.equals("V2");
		boolean q0 = prefix.equals("Q0");
		boolean t2 = prefix.equals("T2");
		// fixSideSliders runs before the scan, so the scan sees the children it leaves.
		fixSideSliders(edit);
		// Tueren, die anschliessend neu angeordnet werden:
		ArrayList appendings = null;
		// bestehende Bauteile dieser Seite entfernen bzw. sammeln:
		Iterator childIter = getChildren();
		while (childIter.hasNext()) {
			Component2 next = (Component2) childIter.next();
			// At height 270, Q0 and T2 replace each other. The T2 faces are shifted up four bits
			// before being compared with vface, and the Q0 faces down four. A T2 on 0x10 therefore
			// meets a single-part Q0 whose vface includes 0x100.
			if (height == 270) {
				if (q0 && next instanceof T2 && ((next.faces << 4) & vface) != 0)
					removeC(next, edit);
				else if (t2 && next instanceof Q0 && ((next.faces >> 4) & vface) != 0)
					removeC(next, edit);
			}
			// Every side-free child overlapping vface is either removed, or kept and collected in
			// appendings for layoutParts. V2 children are removed only when their 0x300 bits equal
			// those of vface.
			if ((next.faces & 15) == 0 && (next.faces & vface) != 0) {
				if (v2) {
					if ((next.faces & 0x300) == (vface & 0x300))
						removeC(next, edit);
				} else if (bS && (next.faces & 0x300) == (vface & 0x300)
						&& (next instanceof B3 && ((B3) next).partitioned)
						| (next instanceof AT)) {
					// Reached for BS when the 0x300 bits match and the child is a partitioned B3
					// or an AT; | binds tighter than &&, so the AT test sits inside that
					// condition. Matching AT children stay untouched, and the others are kept for
					// re-spacing rather than removed.
					if (!(next instanceof AT)) {
						if (appendings == null)
							appendings = new ArrayList<>();
						appendings.add(next);
					}
				} else if (b3 && (next.faces & 0x300) == (vface & 0x300)
						&& (next instanceof B3 && !((B3) next).partitioned)
						| (next instanceof B8) | (next instanceof AT)) {
					// For B3, an unpartitioned B3, a B8 or an AT with equal 0x300 bits is kept.
					// Only the non-AT ones are queued.
					if (!(next instanceof AT)) {
						if (appendings == null)
							appendings = new ArrayList<>();
						appendings.add(next);
					}
				} else if (b8 && (next.faces & 0x300) == (vface & 0x300)
						&& (next instanceof B8) | (next instanceof B3)) {
					// For B8, existing B8 and B3 children with equal 0x300 bits are queued for
					// layout.
					if (!(next instanceof AT)) {
						if (appendings == null)
							appendings = new ArrayList<>();
						appendings.add(next);
					}
				} else if (b2 && (next.faces & 0x300) == (vface & 0x300)
						&& ((next instanceof B2) && !(next instanceof B3) && !(next instanceof B8))
						| (next instanceof AT)) {
					// For B2, only plain B2 children are queued, not B3 or B8. AT children are
					// kept but not queued.
					if (!(next instanceof AT)) {
						if (appendings == null)
							appendings = new ArrayList<>();
						appendings.add(next);
					}
				} else if (aT && (next.faces & 0x300) == (vface & 0x300)
						&& (next instanceof B2) && !(next instanceof B8)) {
					// For AT, B2 children other than B8 with equal 0x300 bits are queued, so they
					// can be moved down by the 180 that layoutParts reserves for an AT.
					if (appendings == null)
						appendings = new ArrayList<>();
					appendings.add(next);
				} else if (next instanceof V2) {
					if ((next.faces & 0x300) == (vface & 0x300))
						removeC(next, edit);
				} else if ((next instanceof V_) | (next instanceof ZS)) {
					// V_ and ZS children survive only when the new command is D_. Any other
					// overlapping child reaching the last branch is removed.
					if (!prefix.equals("D_"))
						removeC(next, edit);
				} else {
					removeC(next, edit);
				}
			}
		}
		// __ only clears: the scan above has already removed the overlapping children, and nothing
		// is built.
		if (prefix.equals("__"))
			return null;
		boolean addOption = bi.getMetalMode() == 2577;
		// Face 16 parts start at corners[0] with identityRotation. Any other face starts at
		// corners[2], the far corner (depth, 0, width), with flipRotation.
		AxisAngle4f rotation = face == 16 ? identityRotation : flipRotation;
		Vector3f translation = face == 16 ? new Vector3f(corners[0]) : new Vector3f(corners[2]);
		Component2 c = null;
		if (command.startsWith("AH")) {
			// The ±width/2 offset puts both faces at the width's midpoint. With width 450, face 16
			// gives z 0 + 225 and face 32 gives 450 - 225, also 225.
			float x = face == 16 ? (width / 2) : -(width / 2);
			translation = new Vector3f(translation.x, translation.y, translation.z + x);
			c = new AH(width, height, depth, rotation, translation, appearanceCode);
			((AH) c).buildSections(vface, command, edit);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("AS")) {
			float x = face == 16 ? (width / 2) : -(width / 2);
			translation = new Vector3f(translation.x, translation.y, translation.z + x);
			c = new AS(width, height, depth, rotation, translation, appearanceCode);
			((AS) c).applyCommand(vface, command, edit);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("AT")) {
			// Outside heights 540 and 720, or below depth 340, no AT is built. c stays null, so
			// that is what this method returns.
			if (((height == 540) | (height == 720)) && !(depth < 340)) {
				float x = face == 16 ? (width / 2) : -(width / 2);
				translation = new Vector3f(translation.x, translation.y + height / 2, translation.z + x);
				c = new AT(width, height, depth, rotation, translation, appearanceCode);
				c.setFaces(vface);
				((AT) c).applyCommand(command, null);
				if (addOption)
					c.addOption(AppearanceFactory.optionPb, null);
				c.tag = command;
				addC(c, edit);
			}
		} else if (command.startsWith("T2")) {
			c = new T2(width, height, depth, rotation, translation, appearanceCode);
			c.setFaces(vface);
			// The module origin is transformed into world coordinates. If it lies at y 1400 or
			// higher, for example a module placed at 1440, the T2 is marked flipped.
			Point3f point = new Point3f(corners[0]);
			transform.transform(point);
			if (!(point.y < 1400))
				((T2) c).flipped = true;
			// The ZS suffix checks the opposite half of 0x30: vface 0x10 looks at 0x20. It becomes
			// TT when a T2 or X_ is there as well, otherwise T_.
			Component2 system = findComponent(768, ZS.class);
			if (system != null) {
				boolean tt = ((findComponent(0x30 ^ vface, T2.class) != null) | (findComponent(0x30 ^ vface,
						X_.class) != null));
				system.setSuffix(tt ? "TT" : "T_", edit);
			}
			((T2) c).applyCommand(command, edit);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("TS")) {
			Point3f point = new Point3f(corners[0]);
			transform.transform(point);
			// The sixth character of the command is read as a digit of 90-unit steps added to the
			// module height. Digit 4 on a 720 module gives a TS 1080 high.
			float y = Integer.parseInt(command.substring(5, 6)) * 90 + height;
			TS stop = new TS(width, y, depth, rotation, translation, appearanceCode);
			stop.setFaces(vface);
			// The module found on side 2 receives S2 pieces on sides 4 and 8 where none exists or
			// a D_ sits there, then an X_ coupling with the same panel tail. setMaster ties that
			// coupling to this TS, so removeC can find and remove it later.
			FurnitureModule cabinet = AppearanceFactory.findMatchingEntity(this, 2, 1);
			if (cabinet != null) {
				c = cabinet.getFaceComponent(4);
				if (c == null || (c instanceof D_))
					cabinet.createComponent(face, "S20004:X00000", edit);
				c = cabinet.getFaceComponent(8);
				if (c == null || (c instanceof D_))
					cabinet.createComponent(face, "S20008:X00000", edit);
				Component2 coupling = cabinet.createComponent(face, "X_TS00:" + paneels, edit);
				if (coupling instanceof X_) {
					((X_) coupling).setMaster(stop);
				}
				Component2 concrete = cabinet.findComponent(768, ZS.class);
				if (concrete != null) {
					boolean tt = ((cabinet.findComponent(0x30 ^ vface, T2.class) != null) | (cabinet
							.findComponent(0x30 ^ vface, X_.class) != null));
					concrete.setSuffix(tt ? "TT" : "T_", edit);
				}
			}
			// removeShelfParts clears the B_ and G_ pieces on this face before the TS is
			// configured at its world height point.y + y.
			removeShelfParts(vface, edit);
			stop.applyCommand(command, point.y + y, null);
			if (addOption)
				stop.addOption(AppearanceFactory.optionPb, null);
			addC(stop, edit);
		} else if (command.startsWith("B2")) {
			// A two-part door uses half-depth values, 340 at depth 690 and 430 at depth 870.
			// Otherwise it uses the full depth. At depth 870 and face 16, x is 430, so the door
			// centre sits 215 in from corners[0].x.
			float x = twoParts && depth == 690 ? 340 : twoParts && depth == 870 ? 430 : depth;
			float y = face == 16 ? (x / 2) : -(x / 2);
			float z = face == 16 ? (width / 2) : -(width / 2);
			translation = new Vector3f(translation.x + y, translation.y + height / 2, translation.z + z);
			c = new B2(width, x, appearanceCode);
			c.setRotation(0.0f, (face == 32 ? 180.0f : 0.0f), 0.0f);
			c.setTranslation(translation.x, translation.y, translation.z);
			c.setFaces(vface);
			((B2) c).applyCommand(command, null);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
			// When existing doors were collected, the new door joins them, so layoutParts spaces
			// all of them together.
			if (appendings != null) {
				appendings.add(c);
			}
		} else if (command.startsWith("B3")) {
			float x = twoParts && depth == 690 ? 340 : twoParts && depth == 870 ? 430 : depth;
			float y = face == 16 ? (x / 2) : -(x / 2);
			float z = face == 16 ? (width / 2) : -(width / 2);
			translation = new Vector3f(translation.x + y, translation.y + height / 2, translation.z + z);
			c = new B3(width, x, appearanceCode);
			c.setRotation(0.0f, (face == 32 ? 180.0f : 0.0f), 0.0f);
			c.setTranslation(translation.x, translation.y, translation.z);
			c.setFaces(vface);
			((B3) c).applyCommand(command, null);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
			if (appendings != null) {
				appendings.add(c);
			}
		} else if (command.startsWith("B8")) {
			// B8 halves only at depth 870, whether or not the tail asks for two parts.
			float x = depth == 870 ? 430 : depth;
			float y = face == 16 ? (x / 2) : -(x / 2);
			float z = face == 16 ? (width / 2) : -(width / 2);
			translation = new Vector3f(translation.x + y, translation.y + height / 2, translation.z + z);
			c = new B8(width, x, appearanceCode);
			c.setRotation(0.0f, (face == 32 ? 180.0f : 0.0f), 0.0f);
			c.setTranslation(translation.x, translation.y, translation.z);
			c.setFaces(vface);
			((B8) c).handleCommand(command, null);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
			if (appendings != null) {
				appendings.add(c);
			}
		} else if (command.startsWith("BS")) {
			float x = twoParts && depth == 690 ? 340 : twoParts && depth == 870 ? 430 : depth;
			float degToRad = 0.017453292f;
			// Schwenkwinkel je nach Tiefe:
			float swingAngle = x == 210 ? 53.0f : x == 340 ? 50.5f : x == 430 ? 49.0f : x == 600 ? 30.0f
					: x == 690 ? 22.0f : x == 780 ? 18.0f : x == 870 ? 15.0f : 0.0f;
			float y = face == 16 ? (x / 2) : -(x / 2);
			float z = face == 16 ? (width / 2) : -(width / 2);
			translation = new Vector3f(translation.x + y, translation.y + 180, translation.z + z);
			rotation = AppearanceFactory.multiplyRotations(flipRotation, rotation);
			rotation = AppearanceFactory.multiplyRotations(
					new AxisAngle4f(0, 0, face == 16 ? 1 : -1, degToRad * swingAngle), rotation);
			c = new B3(width, x, appearanceCode);
			c.setRotation(0.0f, (face == 32 ? 180.0f : 0.0f), swingAngle);
			c.setTranslation(translation.x, translation.y, translation.z);
			c.setFaces(vface);
			((B3) c).addFrame(command, null);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
			if (appendings != null) {
				appendings.add(c);
			}
		} else if (command.startsWith("PS")) {
			// PS takes the half-width offset in a separate vector. The shared translation keeps
			// its corner value.
			float x = face == 16 ? (width / 2) : -(width / 2);
			Vector3f translation2 = new Vector3f(translation.x, translation.y, translation.z + x);
			c = new PS(width, height, depth, rotation, translation2, appearanceCode);
			((PS) c).buildFaces(vface, command, null);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("Q0")) {
			float x = twoParts && depth == 690 ? 340 : twoParts && depth == 870 ? 430 : depth;
			float y = face == 16 ? x / 2 : -x / 2;
			float z = face == 16 ? width / 2 : -width / 2;
			translation = new Vector3f(translation.x + y, translation.y + height / 2, translation.z + z);
			c = new Q0(width, height, depth, rotation, translation, appearanceCode);
			c.setFaces(vface);
			((Q0) c).parseCommand(command, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("V_")) {
			// V_ uses the opposite corner from most parts: corner 3, (depth, 0, 0), for face 16
			// with a 180 turn, and corner 0 otherwise. This matches faceTypeMask, which swaps 16
			// and 32 for V_.
			int key = face == 16 ? 3 : 0;
			c = new V_(width, height, appearanceCode);
			c.setRotation(0.0f, (face == 16 ? 180 : 0), 0.0f);
			c.setTranslation(corners[key].x, corners[key].y + c.height / 2, corners[key].z + c.width / 2);
			c.setFaces(vface);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("V2")) {
			// Corners 0 and 3 both have z 0, so width/2 is always added. The ±depth/2 offset puts
			// both faces at x = depth/2.
			float x = face == 16 ? (depth / 2) : -(depth / 2);
			float z = face == 16 ? (width / 2) : -(width / 2);
			int localStartPoint = face == 16 ? 0 : 3;
			c = new V2(width, height, appearanceCode);
			c.setTranslation(corners[localStartPoint].x + x, corners[localStartPoint].y + height / 2,
					corners[localStartPoint].z + width / 2);
			c.setFaces(vface);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("D_")) {
			// Characters 4 and 5 give the target side, for example D_0008 gives 8. A request for
			// side 4 on a module that does not own side 4 goes to the module found with
			// findMatchingEntity(this, 4, 8) as a side-8 D_.
			int faces0 = Integer.parseInt(command.substring(4, 6));
			if (faces0 == 4 && (ownFaces & 4) == 0) {
				// Anschlag am Nachbarmodul:
				FurnitureModule cabinet = AppearanceFactory.findMatchingEntity(this, 4, 8);
				if (cabinet != null)
					cabinet.createComponent(face, "D_0008:X00000", edit);
			} else {
				Iterator iter = getChildren();
				while (iter.hasNext()) {
					Component2 next = (Component2) iter.next();
					// Each S2 on the requested side is replaced by a D_ at corner 0 (side 4) or
					// corner 1. A side-8 S2 is kept when the module matched on side 8 is locked on
					// 0x330. c ends up as the last D_ built.
					if ((next instanceof S2) && ((next.faces & faces0) != 0)) {
						if ((next.faces & 8) != 0) {
							FurnitureModule cabinet = AppearanceFactory.findMatchingEntity(this, 8, 4);
							if (cabinet != null && cabinet.isLocked(816))
								continue;
						}
						removeC(next, edit);
						int i = ((next.faces & 4) != 0) ? 0 : 1;
						c = new D_(height, depth - 4);
						c.setRotation(-90, 0, 90);
						c.setTranslation(corners[i].x + 3, corners[i].y, corners[i].z);
						c.setFaces(next.faces);
						moveComponent(c, edit);
						if (addOption)
							c.addOption(AppearanceFactory.optionPb, null);
						addC(c, edit);
					}
				}
				AppearanceFactory.refreshMode();
			}
		} else if (command.startsWith("S2")) {
			// Mirrors the D_ branch: side 4 without ownership goes to the side-4 neighbour as
			// S20008. Otherwise each D_ on the requested side becomes an S2 that is 8 deeper than
			// the module.
			int faces0 = Integer.parseInt(command.substring(4, 6));
			if (faces0 == 4 && (ownFaces & 4) == 0) {
				// Anschlag am Nachbarmodul:
				FurnitureModule cabinet = AppearanceFactory.findMatchingEntity(this, 4, 8);
				if (cabinet != null)
					cabinet.createComponent(face, "S20008:X00000", edit);
			} else {
				Iterator iter = getChildren();
				while (iter.hasNext()) {
					Component2 next = (Component2) iter.next();
					if ((next instanceof D_) && ((next.faces & faces0) != 0)) {
						removeC(next, edit);
						int i = ((next.faces & 4) != 0) ? 0 : 1;
						c = new S2(height, depth + 8, appearanceCode);
						c.setTranslation(corners[i].x + c.depth / 2, corners[i].y + c.height / 2, corners[i].z + c.width / 2);
						c.setFaces(next.faces);
						moveComponent(c, edit);
						addC(c, edit);
					}
				}
				AppearanceFactory.refreshMode();
			}
		} else if (command.startsWith("ZK")) {
			// ZK and ZS are centred at (depth/2, 0, width/2) with identityRotation, whichever face
			// was asked for.
			translation = new Vector3f(corners[0]);
			translation.x += depth / 2;
			translation.z += width / 2;
			c = new ZK(width, height, depth, identityRotation, translation);
			c.setFaces(vface);
			((ZK) c).onCommand(command, null);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("ZS")) {
			translation = new Vector3f(corners[0]);
			translation.x += depth / 2;
			translation.z += width / 2;
			c = new ZS(width, height, depth, identityRotation, translation);
			c.setFaces(vface);
			((ZS) c).shiftDown(command, null);
			// The ZS suffix reflects both sides: TT when 16 and 32 each hold a T2 or X_, T_ when
			// one does, and no suffix otherwise.
			boolean firstPart = ((findComponent(16, T2.class) != null) | (findComponent(16,
					X_.class) != null));
			boolean secondPart = ((findComponent(32, T2.class) != null) | (findComponent(32,
					X_.class) != null));
			if (firstPart && secondPart)
				c.setSuffix("TT", null);
			else if (firstPart | secondPart)
				c.setSuffix("T_", null);
			if (addOption)
				c.addOption(AppearanceFactory.optionPb, null);
			c.tag = command;
			addC(c, edit);
		} else if (command.startsWith("X_")) {
			// X_ uses corner 0 or corner 2, and takes the plain face rather than vface as its
			// faces.
			int key = face == 16 ? 0 : 2;
			c = new X_(width, height, depth);
			c.setRotation(0.0f, (face == 16 ? 0.0f : 180.0f), 0.0f);
			c.setTranslation(corners[key].x, corners[key].y, corners[key].z);
			c.setFaces(face);
			c.tag = command;
			addC(c, edit);
		}
		// Collected doors are re-spaced on face << 4: face 16 gives 256 and face 32 gives 512. The
		// returned component is the last one built, or null.
		if (appendings != null)
			layoutParts(face << 4, appendings, edit);
		return c;
	}

	@Override
	protected boolean tryCommand(int face, Point3d point, String command, CompoundEdit edit) {
		// LS needs a free, unconnected face, getFurnishFlags() equal to 34, a two-part tail only
		// at depths 690 and 870, and nothing locking vface. Every refusal returns false with no
		// child added.
		if (command.startsWith("LS")) {
			ES parent = this;
			if ((connectedFaces & face) != 0) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			int faceFlag = getFurnishFlags();
			if (faceFlag != 34) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			boolean twoParts = command.substring(command.length() - 6).indexOf("2") != -1;
			if (twoParts && (depth != 690) && (depth != 870)) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			int vface = faceTypeMask(face, "LS", twoParts);
			if (isLocked(vface))
				return false;
			// The sixth character is the section-side digit: LS0002 gives 2. Modules 720 or wider
			// add 0x20.
			int faces0 = Integer.valueOf(command.substring(5, 6));
			if (!(this.width < 720))
				faces0 |= 0x20;
			FurnitureModule neighbour = null;
			// With bit 2, an ES is needed on side 2. Failing that, the ES on side 1 is tried and
			// the roles swap, so the LS hangs from that neighbour with this module as its second
			// member. Both members need free faces, and G_ pieces as canPlaceOn checks.
			if ((faces0 & 2) != 0) {
				neighbour = AppearanceFactory.findMatchingEntity(this, 2, 1);
				if (!(neighbour instanceof ES)) {
					neighbour = AppearanceFactory.findMatchingEntity(this, 1, 2);
					if (!(neighbour instanceof ES))
						return false;
					if (neighbour.isLocked(vface))
						return false;
					// Vertauschen:
					parent = (ES) neighbour;
					neighbour = this;
				} else {
					if (neighbour.isLocked(vface))
						return false;
					if (!canPlaceOn(face & 0x30 | 1) || !((ES) neighbour).canPlaceOn(face & 0x30 | 2))
						return false;
				}
			} else if (!canPlaceOn(face & 0x30 | 3)) {
				return false;
			}
			float[] m2 = LS.findSectionHeights(parent, faces0);
			if (m2 == null)
				return false;
			// The tail is taken from the X after the last :X, so LS000L:XLSH2000000 gives
			// XLSH2000000. An A anywhere in it triggers applySeed once committed.
			String paneels = command.substring(command.lastIndexOf(":X") + 1);
			boolean copies = paneels.indexOf("A") != -1;
			LS cabinet = new LS(faces0, parent.width, m2, parent.depth, parent.appearanceCode);
			cabinet.enabled = true;
			int face2 = face == 16 ? 0 : 2;
			cabinet.setRotation(0, (face == 16 ? 0 : 180), 0.0f);
			cabinet.setTranslation(parent.corners[face2].x, 0, parent.corners[face2].z);
			cabinet.setFaces(vface);
			// rechter oder linker Schenkel:
			float x = parent.width / 2;
			// The hit point chooses the leg: on face 16, a point.z past the width's midpoint gives
			// R (128) and anything else L (64). Face 32 is mirrored. With width 900 on face 16, z
			// 600 gives R.
			int note = ((face == 16 && point.z > x) | (face == 32 && point.z < x)) ? 128 : 64;
			command = note == 64 ? "LS000L:" + paneels : "LS000R:" + paneels;
			cabinet.buildParts(face, command, neighbour == null ? new FurnitureModule[] { parent } : new FurnitureModule[] { parent, neighbour }, edit);
			if (bi.getMetalMode() == 2577)
				cabinet.addOption(AppearanceFactory.optionPb, null);
			parent.addC(cabinet, edit);
			// Shelf parts are removed only on commit, on both halves (48) for a two-part LS,
			// otherwise on this face.
			if (((faces0 & 2) != 0) && (edit != null)) {
				parent.removeShelfParts(twoParts ? 48 : face, edit);
			}
			// Without an edit this is a hover preview. It stays referenced in part so the next
			// call or acceptsFace can remove it.
			if (edit == null) {
				part = cabinet;
				try {
					String visName = System180.fallbackMessages.getString("SLIDER.ACC.LS");
					String text = System180.fallbackMessages.getString("TOOLTIP._ADD");
					AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
				} catch (MissingResourceException e) {
				}
			} else {
				// A committed LS has enabled switched back off. It was set on only while
				// buildParts ran.
				cabinet.enabled = false;
				AppearanceFactory.showTooltip(null);
				if (copies)
					bi.applySeed(cabinet, face | 2, null, edit);
			}
			return true;
		}
		// VV has the same free-face and flag-34 checks as LS. It removes any earlier preview in
		// part before adding the new one.
		if (command.startsWith("VV")) {
			if ((connectedFaces & face) != 0) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			int faceFlag = getFurnishFlags();
			if (faceFlag != 34) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			int face2 = face == 16 ? 0 : 2;
			VV cabinet = new VV(this.width, height, depth, appearanceCode);
			cabinet.setRotation(0, (face == 16 ? 0 : 180), 0.0f);
			cabinet.setTranslation(corners[face2].x, 0, corners[face2].z);
			cabinet.setFaces(face);
			if (part != null) {
				removeC(part, null);
				part = null;
			}
			cabinet.tag = command;
			addC(cabinet, edit);
			if (edit == null) {
				part = cabinet;
				try {
					String visName = System180.fallbackMessages.getString("SLIDER.ACC.VV");
					String text = System180.fallbackMessages.getString("TOOLTIP._ADD");
					AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
				} catch (MissingResourceException e) {
				}
			} else {
				AppearanceFactory.showTooltip(null);
			}
			return true;
		}
		if (command.startsWith("UF")) {
			if ((connectedFaces & face) != 0) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			int faceFlag = getFurnishFlags();
			if (faceFlag != 34) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			// Raster 30:
			int i = (int) point.y;
			// Snaps down to the 30 grid and clamps to [30, height - 30]. On a 720 module, y 700
			// becomes 690 and y 20 becomes 30. An unchanged UF preview at the same value returns
			// false, so it is not rebuilt.
			i -= i % 30;
			i = (int) Math.max(30.0f, Math.min(height - 30.0f, i));
			if ((part instanceof UF) && (((UF) part).getX() == i)) {
				return false;
			}
			if (!System180.isExpertMode()) {
				// Outside expert mode, the shelf's absolute height, the module's y plus i, must
				// lie between 360 and 1800.
				float y = translation.y + i;
				if ((y < 360.0f) | (y > 1800.0f)) {
					AppearanceFactory.showTooltip(null);
					return false;
				}
			}
			String paneels = command.substring(command.length() - 6);
			boolean twoParts = paneels.indexOf("2") != -1;
			if (twoParts && (depth != 690) && (depth != 870)) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			boolean wantSeparator = paneels.indexOf("U") != -1;
			// A U in the tail asks for a separator. On commit, for a module taller than 360 that
			// is not connected on side 2 or on both sides 4 and 8, the request is dropped when the
			// opposite half has no G_ with bit 2. For face 16 that half is 0x22.
			if (edit != null && wantSeparator && height > 360 && (connectedFaces & 2) == 0
					&& ((connectedFaces & 4) == 0 || (connectedFaces & 8) == 0)) {
				Component2 c = findChild(0x30 & ~face | 2, true, G_.class);
				if (c == null) {
					wantSeparator = false;
				}
			}
			// For face 16, a single part gives 0x10 | 0x1000 | 0x300 = 0x1310, and a two-part
			// shelf gives 0x1110.
			int uFace = face | (face << 8) | (twoParts ? face << 4 : 768);
			float x = depth;
			if (twoParts)
				x = depth == 870 ? 430 : depth == 690 ? 340 : depth;
			UF shelf = new UF(this.width, x, bi.getFinishMode());
			shelf.joined = twoParts;
			shelf.setX((float) i);
			shelf.setFaces(uFace);
			// A clash with an existing child shows the removal hint and refuses the shelf.
			if (accepts(shelf)) {
				try {
					String visName = System180.fallbackMessages.getString("SLIDER.ACC.UF");
					String text = System180.fallbackMessages.getString("TOOLTIP._REM");
					AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
				} catch (MissingResourceException e) {
				}
				return false;
			}
			if (part != null) {
				removeC(part, null);
				part = null;
			}
			ArrayList appendings = null;
			if (wantSeparator && edit != null) {
				removeShelfParts(face, edit);
			}
			// The shelf starts at corner 0 for face 16, otherwise at corner 3, (depth, 0, 0).
			int face2 = face == 16 ? 0 : 3;
			shelf.setLowerEdge(translation.y);
			shelf.setTranslation(corners[face2].x, corners[face2].y, corners[face2].z);
			shelf.build(0, command, appendings, edit);
			addC(shelf, edit);
			if (edit == null) {
				part = shelf;
				try {
					String visName = System180.fallbackMessages.getString("SLIDER.ACC.UF");
					String text = System180.fallbackMessages.getString("TOOLTIP._ADD");
					AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
				} catch (MissingResourceException e) {
				}
			} else {
				AppearanceFactory.showTooltip(null);
			}
			return true;
		}
		if (command.startsWith("JX")) {
			if ((connectedFaces & face) != 0) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			// A Z in the tail swaps the parsed width and height, and the lack of a B allows
			// spreading into a neighbour. Outside expert mode, the centre, the module's y plus
			// sh/2, must lie between 1100 and 1800: a module at 900 with sh 450 gives 1125.
			float height = JX.parseHeight(command);
			float width = JX.parseWidth(command);
			String paneels = command.substring(command.length() - 6);
			boolean horizontal = paneels.indexOf("Z") != -1;
			boolean autotype = paneels.indexOf("B") == -1;
			float sh = horizontal ? width : height;
			float sw = horizontal ? height : width;
			if (!System180.isExpertMode()) {
				// Mitte des Korpus:
				float y = translation.y + sh / 2;
				if ((y < 1100.0f) | (y > 1800.0f)) {
					AppearanceFactory.showTooltip(null);
					return false;
				}
			}
			if (part != null) {
				removeC(part, null);
				part = null;
			}
			JX cabinet = new JX(this.width, this.height);
			cabinet.setFaces(face << 8);
			ArrayList appendings = new ArrayList<>();
			int jxface = 8;
			// A result of 2 with autotype first tries the side-8 neighbour at offset this.width,
			// then, if that gives 0 or less, the side-4 neighbour. jxface stays 8 unless that
			// fallback ran, and a final result of 0 or less refuses the JX.
			int result = cabinet.fillRow(this, (face << 8), sh, sw, 0.0f, appendings, edit);
			if (result == 2 && autotype) {
				FurnitureModule neighbour = AppearanceFactory.findMatchingEntity(this, 8, 4);
				result = cabinet.fillRow(neighbour, face << 8 | jxface, sh, sw, this.width, appendings, edit);
				if (result <= 0) {
					jxface = 4;
					neighbour = AppearanceFactory.findMatchingEntity(this, 4, 8);
					result = cabinet.fillRow(neighbour, face << 8 | jxface, sh, sw, this.width, appendings, edit);
				}
			}
			if (result <= 0) {
				AppearanceFactory.showTooltip(null);
				return false;
			}
			int face2 = face == 16 ? 0 : 3;
			cabinet.setLowerEdge(translation.y);
			cabinet.setTranslation(corners[face2].x, corners[face2].y, corners[face2].z);
			cabinet.build(jxface, command, appendings, edit);
			addC(cabinet, edit);
			if (edit == null) {
				part = cabinet;
				try {
					String visName = System180.fallbackMessages.getString("SLIDER.ACC.JX");
					String text = System180.fallbackMessages.getString("TOOLTIP._ADD");
					AppearanceFactory.showView(text.replaceFirst("xxx", visName), true);
				} catch (MissingResourceException e) {
				}
			} else {
				AppearanceFactory.showTooltip(null);
			}
			return true;
		}
		return false;
	}

	/**
	 * Prueft, ob die noetigen Bauteile fuer einen Anbau vorhanden sind.
	 * 
	 * @param face
	 *            Montageseite
	 * @return <code>true</code> wenn vorhanden
	 */
	public boolean canPlaceOn(int face) {
		// The mask groups as (0x30 & face) | 2. Bit 2 needs a G_ on this half with bit 2. Bit 1
		// needs the neighbour's bit-2 G_ when side 1 is connected, otherwise this module's bit-1
		// G_. For example, face 0x13 needs 0x12 here and 0x11 here or 0x12 on the neighbour.
		Component2 c = null;
		if ((face & 2) != 0) {
			c = findChild(0x30 & face | 2, true, G_.class);
			if (c == null)
				return false;
		}
		if ((face & 1) != 0) {
			if ((connectedFaces & 1) != 0) {
				FurnitureModule neighbour = AppearanceFactory.findMatchingEntity(this, 1, 2);
				if (neighbour == null)
					return false;
				c = neighbour.findChild(0x30 & face | 2, true, G_.class);
				if (c == null)
					return false;
			} else {
				c = findChild(0x30 & face | 1, true, G_.class);
				if (c == null)
					return false;
			}
		}
		return true;
	}

	@Override
	public int getDefaultSize() {
		return vertexCount;
	}

	/**
	 * Verteilt Tueren gleichmaessig im 30er Raster ueber die Hoehe.
	 * 
	 * @param face
	 *            Seite
	 * @param appendings
	 *            Tueren
	 * @param edit
	 *            Aktionssammler oder null
	 */
	private void layoutParts(int face, ArrayList appendings, CompoundEdit edit) {
		// The mask 768 is split by the 0x100 bit into separate left (256) and right (512) layouts,
		// each handled by a recursive call.
		if (face == 768) {
			ArrayList panelsLeft = new ArrayList<>();
			ArrayList panelsRight = new ArrayList<>();
			for (int i = 0; i < appendings.size(); i++) {
				Component2 next = (Component2) appendings.get(i);
				if ((next.faces & 0x100) != 0)
					panelsLeft.add(next);
				else
					panelsRight.add(next);
			}
			if (panelsLeft.size() > 0)
				layoutParts(256, panelsLeft, edit);
			if (panelsRight.size() > 0)
				layoutParts(512, panelsRight, edit);
			return;
		}
		// An AT on this face reserves 180 at the top, and only the first AT found counts.
		int spaceTop = (int) this.height;
		Iterator childIter = getChildren();
		while (childIter.hasNext()) {
			Component2 c = (Component2) childIter.next();
			if ((c instanceof AT) && ((c.faces & face) != 0)) {
				spaceTop -= 180;
				break;
			}
		}
		int n1 = appendings.size();
		// The step is the free height over the part count plus one, rounded down to the 30 grid
		// and at least 60. Three parts on 720 give 720/30/4*30 = 180, so they go to 180, 360 and
		// 540. A part 360 high steps 180 if first and 360 otherwise. Any part whose sum passes
		// spaceTop minus its headroom is removed.
		int dY = (spaceTop / 30 / (n1 + 1)) * 30;
		dY = Math.max(dY, 60);
		int sum = 0;
		for (int i = 0; i < n1; i++) {
			Component2 c = (Component2) appendings.get(i);
			int headingTop = (c.height == 360) ? 180 : dY;
			sum += (c.height == 360) ? (sum == 0) ? 180 : 360 : dY;
			if (sum <= spaceTop - headingTop)
				c.translate(0, sum - c.translation.y, 0, null);
			else
				removeC(c, edit);
		}
	}

	@Override
	protected void onFaceChange(int code, CompoundEdit edit) {
		// Bit 4 selects corner 0 over corner 1, and bit 2 moves to the top corners. Code 54 (0x36)
		// therefore uses corner 4 at (0, height, 0), and the M_ gets faces 6.
		int cornerIndex = (code & 4) != 0 ? 0 : 1;
		if ((code & 2) != 0)
			cornerIndex += 4;
		Component2 c = new M_(depth - 8);
		c.setTranslation(corners[cornerIndex].x + 4, corners[cornerIndex].y, corners[cornerIndex].z);
		c.setFaces(code & 0xf);
		addC(c, edit);
	}

	@Override
	public void onFaceEdit(int code, CompoundEdit edit) {
		addDoorParts(code, appearanceCode, edit);
	}

	public void addDoorParts(int code, int bottomLining, CompoundEdit edit) {
		// Bit 2 switches to the top corners, 4 and 7, instead of 0 and 3. The 0x10 and 0x20 G_
		// pieces are nudged by 1 in opposite directions according to flags bit 2. A B_ is added
		// only when both or neither of 0x30 are set.
		int cornerIndex1 = (code & 2) != 0 ? 4 : 0;
		int cornerIndex2 = (code & 2) != 0 ? 7 : 3;
		if ((code & 0x10) != 0) {
			int s = (flags & 2) != 0 ? 1 : -1;
			Component2 c = new G_(width);
			c.setTranslation(corners[cornerIndex1].x + s, corners[cornerIndex1].y, corners[cornerIndex1].z);
			c.setFaces(code & 0x13);
			addC(c, edit);
		}
		if ((code & 0x20) != 0) {
			int s = (flags & 2) != 0 ? -1 : 1;
			Component2 c = new G_(width);
			c.setRotation(0, 0, 180);
			c.setTranslation(corners[cornerIndex2].x - s, corners[cornerIndex2].y, corners[cornerIndex2].z);
			c.setFaces(code & 0x23);
			addC(c, edit);
		}
		if ((code & 48) == 48 | (code & 48) == 0) {
			Component2 c = new B_(width, depth, bottomLining);
			c.setTranslation(corners[cornerIndex1].x + c.depth / 2, corners[cornerIndex1].y + c.height / 2, corners[cornerIndex1].z + c.width / 2);
			c.setFaces(code & 3);
			((B_) c).refresh(enabled ? null : AppearanceFactory.getSelectionName());
			addC(c, edit);
		}
	}

	public void addFloor(int code, int bottomLining, CompoundEdit edit) {
		System.out.println(this + ".buildSystemboden(0x" + Integer.toHexString(code) + ", 0x" + Integer.toHexString(bottomLining) + ", " + (edit == null ? "null" : "edit") + ")");
		// Adds only the B_ part of addDoorParts, using the same corner and 0x30 rules, with the G_
		// pieces left out.
		int cornerIndex1 = (code & 2) != 0 ? 4 : 0;
		if ((code & 48) == 48 | (code & 48) == 0) {
			Component2 c = new B_(width, depth, bottomLining);
			c.setTranslation(corners[cornerIndex1].x + c.depth / 2, corners[cornerIndex1].y + c.height / 2, corners[cornerIndex1].z + c.width / 2);
			c.setFaces(code & 3);
			addC(c, edit);
		}
	}

	public void addDoorLeaf(int code, boolean twodoor, CompoundEdit edit) {
		System.out.println(this + ".buildTuerblatt(0x" + Integer.toHexString(code) + ", " + twodoor + ", " + (edit == null ? "null" : "edit") + ")");
		int side = 64;
		int faces0 = 1;
		float y = height / 2;
		float z = width / 2;
		float x = depth / 2;
		// A single door's type is 0x1000 | 64 | 0x100 | 1, which is 4417. A two-door leaf uses
		// 8520.
		int doorType = twodoor ? 8520 : 0x1000 | side | 0x100 | faces0;
		T_ door = new T_(width, height, doorType, y, appearanceCode);
		door.setTranslation(0.0f, y, z);
		door.addGripChild("LS000L:XLSH2000000", edit);
		addC(door, edit);
	}

	@Override
	protected void onFaceCommand(int code, String command, CompoundEdit edit) {
		// Bit 4 uses the z=0 corners 0 and 3, and otherwise the z=width corners 1 and 2. The G_
		// uprights are offset 3 or 5 from the corner according to flags bit 1.
		int cornerIndex1 = (code & 4) != 0 ? 0 : 1;
		int cornerIndex2 = (code & 4) != 0 ? 3 : 2;
		if ((code & 16) != 0) {
			int offset = (flags & 1) != 0 ? 3 : 5;
			Component2 c = new G_(height);
			c.setRotation(-90, 0, 0);
			c.setTranslation(corners[cornerIndex1].x - offset, corners[cornerIndex1].y, corners[cornerIndex1].z);
			c.setFaces(code & 0x1c);
			addC(c, edit);
		}
		if ((code & 32) != 0) {
			int offset = (flags & 1) != 0 ? 5 : 3;
			Component2 c = new G_(height);
			c.setRotation(-90, 0, 180);
			c.setTranslation(corners[cornerIndex2].x + offset, corners[cornerIndex2].y, corners[cornerIndex2].z);
			c.setFaces(code & 0x2c);
			addC(c, edit);
		}
		// Only when both or neither 0x30 bits are set is an S2 or D_ added. A D_ on side 4 becomes
		// an S2 when a side-free child holds the 0x330 bits. An empty command adds neither.
		if ((code & 48) == 48 | (code & 48) == 0) {
			if ((code & 4) != 0 && command.startsWith("D_") && isLocked(816)) {
				command = "S20004:X00000";
			}
			if (command.startsWith("S2")) {
				Component2 c = new S2(height, depth + 8, appearanceCode);
				c.setTranslation(corners[cornerIndex1].x + c.depth / 2, corners[cornerIndex1].y + c.height / 2, corners[cornerIndex1].z + c.width / 2);
				((S2) c).setFaceSuffix(code & 12, false);
				addC(c, edit);
			} else if (command.startsWith("D_")) {
				Component2 c = new D_(height, depth - 4);
				c.setRotation(-90, 0, 90);
				c.setTranslation(corners[cornerIndex1].x + 3, corners[cornerIndex1].y, corners[cornerIndex1].z);
				c.setFaces(code & 12);
				addC(c, edit);
			}
		}
	}

	@Override
	public void cleanup() {
		// Rebuilds parts without an edit for the owned sides. The empty command and the
		// single-half codes 17, 33, 18 and 34 mean only G_ pieces are created, with no S2, D_ or
		// B_.
		if ((ownFaces & 4) == 4) {
			onFaceCommand(52, "", null);
		}
		if ((ownFaces & 8) == 8) {
			onFaceCommand(56, "", null);
		}
		if ((ownFaces & 1) == 1) {
			onFaceEdit(17, null);
			onFaceEdit(33, null);
		}
		if ((ownFaces & 2) == 2) {
			onFaceEdit(18, null);
			onFaceEdit(34, null);
		}
	}

	/**
	 * Ergaenzt fehlende Verschlusspaneele und Bodenteil.
	 * 
	 * @param direction
	 *            Seiten
	 * @param edit
	 *            Aktionssammler oder null
	 */
	protected void addMissingShelves(int direction, CompoundEdit edit) {
		// Looks for the top B_ (faces exactly 2) and the G_ pieces with faces 0x12 and 0x22,
		// stopping early once all three are found. direction is not read.
		boolean b_0x10 = false;
		boolean b_0x20 = false;
		boolean b_0x2 = false;
		Iterator childIter = getChildren();
		while (childIter.hasNext()) {
			Object next = childIter.next();
			if ((next instanceof B_) && (((Component2) next).faces == 2)) {
				b_0x2 = true;
			} else if (next instanceof G_) {
				if (((Component2) next).faces == 18)
					b_0x10 = true;
				else if (((Component2) next).faces == 34)
					b_0x20 = true;
			}
			if (b_0x2 && b_0x10 && b_0x20)
				return;
		}
		boolean addOption = !enabled && bi.getMetalMode() == 2577;
		if (!b_0x10 || !b_0x20) {
			// When both G_ pieces are missing, the option mask is 2 | 16 | 32 = 0x32.
			int faceFlag = 2 | (!b_0x10 ? 16 : 0) | (!b_0x20 ? 32 : 0);
			if (!b_0x10)
				onFaceEdit(18, edit);
			if (!b_0x20)
				onFaceEdit(34, edit);
			if (addOption)
				addOption2(faceFlag, AppearanceFactory.optionPb, null);
		}
		// Code 2 has no 0x30 bits, so addDoorParts adds only the top B_, at corner 4.
		if (!b_0x2)
			onFaceEdit(2, edit);
	}

	/**
	 * Entfernt oberes Bodenteil und obere Verschlusspaneele.
	 * 
	 * @param direction
	 *            Seiten
	 * @param edit
	 *            Aktionssammler oder null
	 */
	protected void removeShelfParts(int direction, CompoundEdit edit) {
		// Removes the top B_ and the bit-2 G_ pieces on the 0x30 halves of direction. A direction
		// of 48 clears both top G_ pieces, while 16 clears only 0x12.
		Iterator childIter = getChildren();
		while (childIter.hasNext()) {
			Object next = childIter.next();
			int faceFlags = ((Component2) next).faces;
			if ((next instanceof B_) && (faceFlags == 2))
				removeC((Component2) next, edit);
			else if ((next instanceof G_) && ((faceFlags & 2) != 0)
					&& ((faceFlags & (direction & 0x30)) != 0)) {
				removeC((Component2) next, edit);
			}
		}
	}

	@Override
	public void editOptions(Component2 c) {
		// Components with appearanceCode 2561 are never selected. An A4 is replaced by its nearest
		// AH ancestor in the scene graph, or kept when there is none.
		if (c.appearanceCode != 2561) {
			if (c instanceof A4) {
				Node parent = c.getParent();
				while (parent != null) {
					if (parent instanceof AH) {
						c = (AH) parent;
						break;
					}
					parent = parent.getParent();
				}
			}
			AppearanceFactory.addSelected(c);
		}
	}

	/**
	 * Loescht ein Teil und korrigiert ggf. mitbetroffene Elemente.
	 * 
	 * @param c
	 *            zu loeschendes Teil
	 * @param edit
	 *            Aktionssammler oder null
	 */
	@Override
	public void removeC(Component2 c, CompoundEdit edit) {
		// The linked-part cascade runs only when edit is non-null, so preview removals just detach
		// the component.
		super.removeC(c, edit);
		if (edit != null) {
			// Removing a TS also removes, from every element in AppearanceFactory.getElements(),
			// the X_ on the same faces whose master is this TS. The top shelf parts are then
			// restored with 50 (0x32).
			if (c instanceof TS) {
				int face = c.faces;
				ArrayList list = AppearanceFactory.getElements();
				for (int i = 0; i < list.size(); i++) {
					FurnitureModule neighbour = (FurnitureModule) list.get(i);
					Component2 found = neighbour.findChild(face, true, X_.class);
					if (found instanceof X_ && ((X_) found).getMaster() == c) {
						neighbour.removeC(found, edit);
					}
				}
				addMissingShelves(50, edit);
			} else if (c instanceof LS) {
				int face = c.faces;
				ArrayList list = AppearanceFactory.getElements();
				for (int i = 0; i < list.size(); i++) {
					FurnitureModule neighbour = (FurnitureModule) list.get(i);
					Component2 found = neighbour.findChild(face, true, XL.class);
					if (found instanceof XL && ((XL) found).getMaster() == c) {
						neighbour.removeC(found, edit);
					}
				}
				addMissingShelves(50, edit);
			} else if (c instanceof XL) {
				Component2 master = ((XL) c).getMaster();
				if (master != null) {
					FurnitureModule parent = master.getEnclosingAssembly();
					if (parent != null)
						parent.removeC(master, edit);
				}
			} else if (c instanceof X_) {
				// Removing a coupling removes its master from the master's own module. The ZS
				// suffix is compared by reference with the literal TT, giving T_, and otherwise
				// set to null.
				Component2 master = ((X_) c).getMaster();
				if (master != null) {
					FurnitureModule parent = master.getEnclosingAssembly();
					if (parent != null)
						parent.removeC(master, edit);
				}
				Component2 system = findComponent(768, ZS.class);
				if (system != null)
					system.setSuffix((system.suffix == "TT") ? "T_" : null, edit);
			} else if (c instanceof XJ) {
				Component2 master = ((XJ) c).getMaster();
				if (master != null) {
					FurnitureModule parent = master.getEnclosingAssembly();
					if (parent != null)
						parent.removeC(master, edit);
				}
			} else if (c instanceof JX) {
				ArrayList list = AppearanceFactory.getElements();
				for (int i = 0; i < list.size(); i++) {
					FurnitureModule neighbour = (FurnitureModule) list.get(i);
					Component2 found = neighbour.findChild(((JX) c).faces, true, XJ.class);
					if (found instanceof XJ && ((XJ) found).getMaster() == c) {
						neighbour.removeC(found, edit);
					}
				}
			} else if (c instanceof B_) {
				if (!enabled) {
					// For a disabled module, a B_ 810 or wider, or 780 or deeper, triggers a
					// suffix update. For example, width 900 and faces 2 give 0x32. Any ZS is then
					// removed.
					int alignment = (c.width < 810) ? 0 : (c.faces | 0x30);
					alignment |= (c.depth < 780) ? 0 : (c.faces | 0xc);
					if (alignment != 0)
						updateSuffixesFor(alignment, 0, edit);
					Component2 system = findComponent(768, ZS.class);
					if (system != null) {
						removeC(system, edit);
					}
				}
			} else if (c instanceof T2) {
				Component2 system = findComponent(768, ZS.class);
				if (system != null) {
					system.setSuffix((system.suffix == "TT") ? "T_" : null, edit);
				}
			}
		}
	}

	/**
	 * Entfernt ein Teil und legt es bei PS mit gleichem Befehl neu an.
	 */
	public void removeAndRestore(Component2 c, CompoundEdit edit) {
		// A PS is rebuilt on its 0x30 half from its stored tag right after removal, so it picks up
		// the module's current size.
		removeC(c, edit);
		if (c instanceof PS) {
			createComponent(c.faces & 48, c.tag, edit);
		}
	}

	@Override
	public void resize(float deltaX, float deltaY, float deltaZ, CompoundEdit edit) {
		// When no delta changes, this returns before anything runs. Otherwise the base resize and
		// adjustKnots come first, so the branches below read the updated size.
		if (deltaX == 0.0f && deltaY == 0.0f && deltaZ == 0.0f)
			return;
		super.resize(deltaX, deltaY, deltaZ, edit);
		adjustKnots();
		int userMode = System180.getUserMode();
		if (childGroup != null) {
			if (deltaX != 0.0f) {
				Iterator childIter = childGroup.getAllChildren();
				while (childIter.hasNext()) {
					Component2 c = (Component2) childIter.next();
					// On a width change, side-8 children move along z by deltaX. Side-free
					// children with a bit of 0x3333 are then rebuilt (PS), dropped (JX, LS) or
					// resized. A resized child is removed if canRotate rejects the new width.
					if ((c.faces & 8) != 0) {
						c.translate(0, 0, deltaX, null);
					}
					if ((c.faces & 0xc) == 0 && (c.faces & 0x3333) != 0) {
						if (c instanceof PS) {
							removeAndRestore(c, edit);
						} else if (c instanceof JX) {
							removeC(c, edit);
						} else if (c instanceof LS) {
							removeC(c, edit);
							addMissingShelves(50, edit);
						} else {
							c.resize(deltaX, 0, 0, edit);
							if (!c.locked && (c.faces & 0x220) != 0 && (c.faces & 15) == 0) {
								c.translate(0, 0, deltaX, null);
							}
							if (!c.canRotate(width, userMode))
								removeC(c, edit);
						}
					}
				}
			}
			if (deltaY != 0.0f) {
				ArrayList appendings = null;
				Iterator childIter = childGroup.getAllChildren();
				while (childIter.hasNext()) {
					Component2 c = (Component2) childIter.next();
					// On a height change, top (bit 2) children move up by deltaY. LS and JX
					// removals pass a null edit, which also skips removeC's cascade.
					if ((c.faces & 2) != 0) {
						c.translate(0, deltaY, 0, null);
					}
					if ((c.faces & 3) == 0) {
						if ((c.faces & 0x3300) != 0) {
							if (c instanceof LS) {
								removeC(c, null);
								addMissingShelves(50, null);
							} else if (c instanceof JX) {
								removeC(c, null);
							} else if (c instanceof AS) {
								((AS) c).setHeight(height, edit);
							} else if (c instanceof AH) {
								((AH) c).setHeight(height, edit);
							} else if (c instanceof PS) {
								removeAndRestore(c, edit);
							} else if (c instanceof B2) {
								if (appendings == null)
									appendings = new ArrayList<>();
								appendings.add(c);
							} else if (!c.canResize(height, userMode) || (height != c.height + deltaY)) {
								if (edit != null) {
									removeC(c, null);
								}
							} else
								c.resize(0, deltaY, 0, edit);
						} else if ((c.faces & 0x3c) != 0) {
							// zugehoerigen Anschlag beim Nachbarn mitziehen:
							if (c instanceof X_) {
								// An X_ on sides 4 or 8 also resizes the TS with the same faces on
								// the side-1 module. If that TS fails canScale, both the TS and
								// this X_ are removed.
								FurnitureModule nb = AppearanceFactory.findMatchingEntity(this, 1, 2);
								if (nb != null) {
									Iterator nodeIter = nb.getChildren();
									while (nodeIter.hasNext()) {
										Object nextChild = nodeIter.next();
										if (nextChild instanceof TS && ((Component2) nextChild).faces == c.faces) {
											((TS) nextChild).resize(0, deltaY, 0, edit);
											if (!((TS) nextChild).canScale(((TS) nextChild).height, userMode)) {
												nb.removeC((TS) nextChild, edit);
												removeC(c, edit);
											}
											break;
										}
									}
								}
							}
							c.resize(0, deltaY, 0, edit);
							if (!c.canScale(height, userMode))
								removeC(c, edit);
						}
					}
				}
				// Collected B2 doors are re-spaced for the new height on both halves at once.
				if (appendings != null) {
					layoutParts(768, appendings, edit);
				}
			}
			if (deltaZ != 0.0f) {
				// At most two parts on the 0x300 faces can follow a depth change for a two-part
				// depth (690 or 870), otherwise one. At 690 an AH or a PS uses up one slot.
				int freeSlots = ((depth == 690) | (depth == 870)) ? 2 : 1;
				Iterator childIter = childGroup.getAllChildren();
				while (childIter.hasNext()) {
					Component2 c = (Component2) childIter.next();
					if (c instanceof LS) {
						removeC(c, null);
						addMissingShelves(50, null);
						continue;
					}
					// Unlocked 0x200 children without a 0x30 bit, and children with 0x2020 but no
					// 0x1010 bits, follow the far face by deltaZ. Locked children on sides 4 or 8
					// move half of it.
					if (!c.locked && (c.faces & 0x200) != 0 && (c.faces & 0x30) == 0) {
						c.translate(deltaZ, 0, 0, null);
					}
					if (((c.faces & 0x2020) != 0) && ((c.faces & 0x1010) == 0)) {
						c.translate(deltaZ, 0, 0, null);
					}
					if (c.locked && (c.faces & 12) != 0) {
						c.translate(deltaZ / 2, 0, 0, null);
					}
					if ((c.faces & 0xf) != 0 && (c.faces & 0x30) == 0)
						c.resize(0, 0, deltaZ, edit);
					else if ((c.faces & 0x300) != 0) {
						// Only a 0x300 child that passes canMove, fits the new depth exactly and
						// still has a slot is resized, and each such child uses a slot. The rest
						// are removed when edit is non-null. At 690 an AH or PS spends a slot
						// first, so a second one usually cannot fit.
						if (c instanceof AH | c instanceof PS && depth == 690)
							freeSlots--;
						if (c.canMove(depth, userMode) && depth == c.depth + deltaZ && freeSlots > 0) {
							freeSlots--;
							c.resize(0, 0, deltaZ, edit);
						} else if (edit != null) {
							removeC(c, null);
						}
					}
				}
			}
			if (deltaZ != 0.0f || deltaX != 0.0f) {
				// Operator precedence makes this 0x30 | (0xc & ownFaces). Both halves 0x30 are
				// always passed, plus only those of bits 4 and 8 that are set in ownFaces.
				updateSides(0x30 | 0xc & ownFaces, edit);
			}
		}
	}

	@Override
	public boolean canMove(float size, int userMode) {
		// Delegates to the static checkDepth, so instances and static callers share the same depth
		// rules.
		return checkDepth(size, userMode);
	}

	public static boolean checkDepth(float size, int userMode) {
		// The first set tier decides, checked in order 0x10, 0x100, 0x1000. For userMode 0x110,
		// only the fixed list applies, so 500 is rejected even though the 0x100 range would allow
		// it.
		if ((userMode & 0x10) != 0) {
			if ((size == 210) | (size == 340) | (size == 430) | (size == 600) | (size == 690) | (size == 780) | (size == 870))
				return true;
		} else if ((userMode & 0x100) != 0) {
			if (!(size < 210) && !(size > 870))
				return true;
		} else if ((userMode & 0x1000) != 0 && !(size < 210) && !(size > 6000)) {
			return true;
		}
		return false;
	}

	/**
	 * Prueft, ob eine neue Hoehe zulaessig ist.
	 * 
	 * @param height
	 *            neue Hoehe
	 * @return <code>true</code> wenn ja
	 */
	@Override
	public boolean canResize(float height, int ferntype) {
		// Heights follow the same tiers: a fixed list, then 180 to 1080 on the 30 grid, then 90 to
		// 6000 on the 30 grid. Under 0x100, 990 passes and 1000 fails.
		if ((ferntype & 0x10) != 0) {
			if ((height == 180) | (height == 270) | (height == 360)
					| (height == 450) | (height == 540) | (height == 720))
				return true;
		} else if ((ferntype & 0x100) != 0) {
			if (!(height < 180) && !(height > 1080) && height % 30 == 0)
				return true;
		} else if ((ferntype & 0x1000) != 0 && !(height < 90) && !(height > 6000) && height % 30 == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Prueft, ob die Breite zulaessig ist.
	 * 
	 * @param width
	 *            gewuenschte Breite
	 * @param mode
	 *            Berechtigungen
	 * @return <code>true</code> wenn zulaessig
	 */
	@Override
	public boolean checkDimension(float width, int mode) {
		// Widths follow the same tiers, but the 0x100 range 270 to 1170 and the 0x1000 range 270
		// to 6000 have no grid check, so 500 passes there.
		if ((mode & 0x10) != 0) {
			if ((width == 360) | (width == 450) | (width == 540) | (width == 630)
					| (width == 720) | (width == 810) | (width == 900))
				return true;
		} else if ((mode & 0x100) != 0) {
			if (!(width < 270) && !(width > 1170))
				return true;
		} else if ((mode & 0x1000) != 0 && !(width < 270) && !(width > 6000)) {
			return true;
		}
		return false;
	}
}
