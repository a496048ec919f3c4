/*
 * Builds an assembly from a command string and a list of modules. It creates a JB board, a JR rail
 * at the bottom and top of each column, and, when an edit is given, an XJ object on each module;
 * without an edit it adds marks with a height label instead. fillRow collects modules sideways and
 * upward into a list until a target width and height are filled, using checkFit on XJ objects
 * already present. The assembly's own geometry refresh, resize and setAppearance do nothing.
 * Options, appearance resets and applied appearances are passed to its children, and board sizes,
 * lower edge and orientation are saved under state keys 169 to 173.
 */
package net.raltaren.system;

import java.awt.Font;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * This class defines a cabinet, which consists of 
 * a board, rails and panels.
 * 
 */
public class JX extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Passed as the size to initGroups and restoreState; it is 0 here.
	 */
	protected int mode = 0;
	/**
	 * boardLength stretches y and boardWidth stretches z. build fills them from the parsed height
	 * and width, swapped when rotated.
	 */
	protected float boardLength;
	protected float boardWidth;
	/**
	 * Pushes low vertices further down when face bit 0x1000 is set, and is added into the height
	 * label.
	 */
	protected float lowerEdge; 
	protected boolean rotated;
	protected boolean reversed;

	/**
	 * No-argument constructor for externalization.
	 */
	public JX() {
		super();
	}
	
	/**
	 * Create a cabinet.
	 * 
	 * @param widthMM width in mm
	 * @param heightMM height in mm
	 */
	public JX(float widthMM, float heightMM) {
		super();
		this.locked = true;
		this.individual = false;
		this.width = widthMM;
		this.height = heightMM;
		initGroups(this.mode);
	}
	
	/**
	 * Parse the height of a cabinet.
	 * 
	 * @param cmd
	 * @return height
	 */
	public static float parseHeight(String cmd) {
		float h = 0.0f;
		if (cmd != null && cmd.length() > 4) {
			// Reads the fourth character as a hex digit n and returns n*90+180, so A gives 1080. A
			// string of four characters or fewer gives 0, and a non-hex character throws
			// NumberFormatException.
			int n = Integer.valueOf(cmd.substring(3, 4), 16).intValue();
			h = n * 90 + 180;
		}
		return h;
	}

	/**
	 * Parse the width of a cabinet.
	 * 
	 * @param cmd
	 * @return width
	 */
	public static float parseWidth(String cmd) {
		float w = 0.0f;
		if (cmd != null && cmd.length() > 3) {
			// Same rule on the third character: 6 gives 720, and three characters or fewer give 0.
			int n = Integer.valueOf(cmd.substring(2, 3), 16).intValue();
			w = n * 90 + 180;
		}
		return w;
	}
	
	public void setLowerEdge(float y) {
		this.lowerEdge = y;
	}

	public int fillRow(FurnitureModule e, int faces, float cH, float cW, float w, ArrayList es, CompoundEdit edit) {
		ArrayList tempList = new ArrayList();
		float h = 0f;
		int flags = 0;
		// w is the width already covered. Columns are added until a module is not an ES, there is
		// no neighbour, or w reaches cW.
		while (e instanceof ES && w < cW) {
			if (e.hasComponent(faces >> 8, TS.class)) {
				return -1;
			}
			if (e.accepts(this)) {
				return -1;
			}
			h = e.height;
			// Flags mark the module's place in a column: 3 when it alone matches cH, 1 at the
			// bottom of a taller column, and 2 for each module stacked above it.
			flags = (h == cH) ? 3 : 1;
			int result = checkFit(e, faces, cW - w, flags);
			if (result < 0) {
				return -1;
			} else {
				FurnitureModule below = AppearanceFactory.findMatchingEntity(e, 1, 2);
				if (below != null) {
					if ((below.connectedFaces & faces >> 8) != 0) {
						return -1;
					}
					if (below.hasComponent(faces >> 8, TS.class)) {
						return -1;
					}
					if (below.hasComponent(faces & 0x3000, XJ.class)) {
						return -1;
					}
				}
				// Modules are gathered in tempList and copied to es only on success, so a rejected
				// row leaves es untouched.
				tempList.add(e);
				FurnitureModule above = AppearanceFactory.findMatchingEntity(e, 2, 1);
				// Climbs while the stacked height differs from cH. For example, with cH 1080 and
				// two 540 modules, h reaches 1080 after one step.
				while (above instanceof ES && h != cH) {
					flags = 2;
					if (above.accepts(this)) {
						return -1;
					}
					result = checkFit(above, faces, cW - w, flags);
					if (result < 0) {
						return -1;
					} else {
						tempList.add(above);
					}
					h += above.height;
					above = AppearanceFactory.findMatchingEntity(above, 2, 1);
				}
				if (above != null && above.hasComponent(faces & 0x3000, XJ.class)) {
					return -1;
				}
				w += e.width;
				// continue with the neighbour on the side given by the faces
				int side = faces & 0xc;
				// side ^ 0xc gives the opposite side, so 8 looks for a neighbour whose side 4
				// matches.
				e = (side == 0) ? null : AppearanceFactory.findMatchingEntity(e, side, side ^ 0xc);
			}
		}
		// h is the height of the last column only. The method returns 1 when the width reached cW,
		// 2 when it fell short of cW but equals this assembly's width, and -1 in every other case.
		if (w < cW && h == cH && w == this.width) {
			es.addAll(tempList);
			return 2;
		} else if (h == cH && !(w < cW)) {
			es.addAll(tempList);
			return 1;
		}
		return -1;
	}
	
	public int checkFit(FurnitureModule e, int faces, float w, int flags) {
		// Returns 0 when the module has no XJ. Returns flags when an existing XJ has the same
		// flags and its cell can hold w: on side 8, w must not exceed cellX; on side 4, it must
		// not exceed width minus cellStart. Otherwise returns -1.
		if (e != null && e.hasComponent(faces & 0x3000, XJ.class)) {
			Component2 cell = e.findChild(faces, true, XJ.class);
			if (cell instanceof XJ) {
				if (((XJ)cell).flags == flags) {
					int side = faces & 0xc;
					// When an XJ exists, a side other than 4 or 8 in faces & 0xc also leads to -1.
					if (side == 8) {
						if (!(w > ((XJ)cell).cellX)) {
							return flags;
						}
					} else if (side == 4) {
						if (!(w > ((XJ)cell).width - ((XJ)cell).cellY)) {
							return flags;
						}
					}
				} 
			}
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Create the board, rails and panels of a cabinet. 
	 */
	public void build(int faces, String cmd, ArrayList es, CompoundEdit edit) {
		// cmd must be non-null and at least six characters long, because its sixth character and
		// last six characters are read.
		this.tag = cmd;
		float w = parseWidth(cmd);
		float h = parseHeight(cmd);
		this.appearanceCode = 8192;
		// The last six characters are style letters. Without R a board is built, and with Z the
		// part is rotated, so a width of 720 and a height of 1080 give boardLength 720 and
		// boardWidth 1080.
		String styleCode = cmd.substring(cmd.length() - 6);
		boolean withBoard = (styleCode.indexOf("R") == -1);
		// This reads the field faces. The parameter faces, when it is 4, makes columns advance
		// toward negative z below.
		boolean isFront = (this.faces & 0x1000) != 0;
		this.rotated = (styleCode.indexOf("Z") != -1);
		this.boardLength = (this.rotated) ? w : h;
		this.boardWidth = (this.rotated) ? h : w;
		// Half the board length and width are added to the translation to place the board, the XJ
		// objects and the marks.
		float xAdjustY = this.boardLength / 2f;
		float xAdjustZ = this.boardWidth / 2f;

		if (withBoard) {
			
			// reversed starts as the opposite of isFront and flips again when the sixth character
			// is 0; it gives the board a 180 in its second rotation angle.
			this.reversed = !isFront;
			String reverse = cmd.substring(5, 6);
			if (reverse.equals("0"))
				this.reversed = !this.reversed;

			JB jb = new JB(w, h, 8192);
			jb.setRotation(this.rotated ? 90 : 0, this.reversed ? 180 : 0, 0f);
			float x = isFront ? -24f : 24f;
			jb.setTranslation(x, this.translation.y + xAdjustY, this.translation.z + xAdjustZ);
			jb.setFaces(this.faces);
			jb.setCommand(cmd, null);
			addC(jb, edit);
			// With faces 4, the board shifts along z by width minus boardWidth. For example, 720
			// and 1080 give -360, and adjustOffset records this for saving.
			if (faces == 4) {
				jb.adjustOffset(this.width - this.boardWidth, edit);
			}
		}

		/* Add rails and panels in a cabinet */
		float zR = 0f;
		// zR is the current column's z position and yR the height stacked in it. bW is the board
		// width not yet used, reduced by the last module's width each time a column starts.
		float yR = 0f;
		int bW = (int)this.boardWidth;
		int s = es.size();

		// Modules are read as bottom-to-top columns, the order fillRow gathers them. The module at
		// yR 0 gets flag 1 and a D rail. The one that brings yR to boardLength gets flag 2 and a U
		// rail and starts a new column, and a single full-height module gets 3.
		for (int i = 0; i < s; i++) {
			int flags = 0;
			FurnitureModule e = (FurnitureModule) es.get(i);
			if (yR == 0f) {
				flags |= 1;
				addRail(e, yR, zR, "D", edit);
				if (i != 0) {
					bW -= (int)((FurnitureModule) es.get(i - 1)).width;
				}
			}

			yR += e.height;
			if (yR == this.boardLength) {
				flags |= 2;
				addRail(e, yR, zR, "U", edit);
				// After the last module, zR and yR stay as they are. With faces 4 the next column
				// moves by minus the next module's width; otherwise it moves by plus this module's
				// width.
				if (i < s - 1) {
					if (faces == 4) {
						FurnitureModule eN = (FurnitureModule)es.get(i+1);
						zR -= eN.width; 
					} else {
						zR += e.width;
					}
					yR = 0f;
				}
			} 
															
			if (edit != null) {
				XJ c = new XJ(e.width, e.height);
				c.setTranslation(0, this.translation.y + xAdjustY, this.translation.z
						+ xAdjustZ);
				c.setFaces(this.faces);
				c.setMaster(this);
				c.setFlags(flags);
				// The cell covers the part of the module over the remaining board width. With
				// faces 4, module width 720 and bW 360 give (360, 720); otherwise they give (0,
				// 360).
				if (faces == 4) {
					c.setCell((int)e.width - Math.min(bW, (int)e.width),
							(int)e.width);
				} else {
					c.setCell(0, Math.min(bW, (int)e.width));
				}
				e.addC(c, edit);
			}
		}
		
		if (edit == null) { // marks are only created without an edit
			// With faces 4, the marks move along z by width minus boardWidth, the same shift
			// applied to the board.
			float wd = this.boardWidth - this.width;
			if (faces == 4) {
				xAdjustZ -= wd;
			}
			Shape3D mark = new Shape3D(AppearanceFactory.getGeometry("JXM1",
					4100, this), AppearanceFactory.markAppearance);
			mark.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			mark.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);						

			Transform3D t = new Transform3D();
			t.setTranslation(new Vector3f(isFront ? -50f : 50f, xAdjustY, xAdjustZ));
			TransformGroup g = new TransformGroup(t);
			g.addChild(mark);
			addMark(g);

			// The label shows (lowerEdge + boardLength / 2) / 10, so lowerEdge 400 and boardLength
			// 1080 give 94.0 cm.
			float heightCm = (this.lowerEdge + xAdjustY) / 10f;
			float adjust = 180f;
			t = new Transform3D();
			t.rotY(isFront ? -Math.PI/2 : Math.PI/2);
			// The label sits 180 below the first mark and is turned 90 degrees about y, its
			// direction depending on isFront.
			t.setTranslation(new Vector3f(0f, -adjust, isFront ? 20f : -20f));
			TransformGroup labelGroup = new TransformGroup(t);
			Text2D text = new Text2D(heightCm + " cm ", new Color3f(1f, 0.2f, 0.2f),
					"SansSerif", 36, Font.PLAIN);
			text.setRectangleScaleFactor(1f);
			labelGroup.addChild(text);
			g.addChild(labelGroup);
			
			mark = new Shape3D(AppearanceFactory.getGeometry("JXM2", 7, this), AppearanceFactory.markAppearance);

			t = new Transform3D();
			t.setTranslation(new Vector3f(isFront ? -40f : 40f, xAdjustY, xAdjustZ));
			g = new TransformGroup(t);
			g.addChild(mark);
			addMark(g);
		}
	}

	/**
	 * Places a JR as wide as module e at height y, centred on the module along z. It uses the
	 * field faces, and adds AppearanceFactory.optionPb when bi.getMetalMode() returns 2577.
	 */
	public void addRail(FurnitureModule e, float y, float z, String suffix, CompoundEdit edit) { 
		boolean isFront = (faces & 0x1000) != 0;
		float x = isFront ? -6f : 6f;
		Component2 c = new JR(e.width, suffix);
		c.setRotation(0f, isFront ? 0f : 180f, 0f);
		c.setTranslation(x, this.translation.y + y, this.translation.z + z + e.width / 2f);
		c.setFaces(faces);
		addC(c, edit);
		if (bi.getMetalMode() == 2577) {
			c.addOption(AppearanceFactory.optionPb, edit);
		}
	}
	
	@Override
	public void removeC(Component2 c, CompoundEdit edit) {
		super.removeC(c, edit);
	}
	
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Only PB0301 is forwarded, and only to JR children; the assembly keeps no option list of
		// its own.
		if (this.childGroup != null) {
			String id = option.getId();
			if (id.equals("PB0301")) {
				for (Iterator i=this.childGroup.getAllChildren(); i.hasNext(); ) {
					Component2 c = (Component2)i.next();
					if (c instanceof JR) {
						c.addOption(option, edit);
					}
				}
			}
		}
	}
	
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		// Mirrors addOption, passing a PB0301 removal to every JR child.
		if (this.childGroup != null) {
			String id = option.getId();
			if (id.equals("PB0301")) {
				Component2 c;
				for (Iterator i=this.childGroup.getAllChildren(); i.hasNext(); ) {
					c = (Component2)i.next();
					if (c instanceof JR) {
						c.removeOption(option, edit);
					}
				}
			}
		}
	}

	/**
	 * Does nothing as a cabinet is not resized.
	 * 
	 * @param w width adjustment
	 * @param h height adjustment
	 * @param d depth adjustment
	 * @param edit undoable edit
	 */
	@Override
	public void resize(float w, float h, float d, CompoundEdit edit) {
	}
	
	@Override
	public void resetAppearance() {
		if (this.childGroup != null) {
			Component2 c;
			for (Iterator i=this.childGroup.getAllChildren(); i.hasNext(); ) {
				c = (Component2)i.next();
				c.resetAppearance();
			}
		}
	}
	
	@Override
	public void setAppearance(int newCode, int applyFlags, CompoundEdit edit) {
	}

	@Override
	public void applyCoordinateList(ArrayList coordList, int faces) {

		float hl = (this.boardLength - 720f) / 2f;
		// The parameter faces hides the field. Bit 0x2000 stretches z by width instead of
		// boardWidth, and bit 0x1000 also pushes low vertices down by lowerEdge. For example,
		// boardLength 1080 with lowerEdge 400 moves y -100 to -680.
		float wl = ((faces & 0x2000) != 0) ? (this.width - 720f) / 2f : (this.boardWidth - 720f) / 2f;

		for (int i = 0; i < coordList.size(); i++) {
			Point3f p = (Point3f) coordList.get(i);
			if (p.y > 90f) {
				p.y += hl;
			} else if (p.y < -90f) {
				p.y -= ((faces & 0x1000) != 0) ? hl + lowerEdge : hl;
			}
			if (p.z > 65f) {
				p.z += wl;
			} else if (p.z < -65f) {
				p.z -= wl;
			}
		}
	}

	@Override
	public void applyAppearance(Appearance ap, int faceCode) {
		if (this.childGroup != null) {
			Component2 c;
			for (Iterator i = this.childGroup.getAllChildren(); i.hasNext(); ) {
				c = (Component2)i.next();
				c.applyAppearance(ap, faceCode);
			}
		}
	}
	
	@Override
	public String getNameWithIndex(int idx) {
		return null;
	}
	
	@Override
	public void refreshAllGeometries() {
	}

	@Override
	public String getLocalizedName(Locale l) {
		return "JX"; 
	}

	@Override
	public String getPrefix() {
		if (this.key == null) {
			StringBuilder keyBuf = new StringBuilder("JX");
			// The key uses board width and length, so a rotated assembly's key shows the swapped
			// sizes.
			keyBuf.append(padToFourDigits(this.boardWidth));
			keyBuf.append(padToFourDigits(this.boardLength));
			padUnderscores(keyBuf, 14);
			keyBuf.append(System180.getProductCode(this.appearanceCode));
			this.key = keyBuf.toString();
		}
		return this.key;
	}
	
	@Override
	protected HashMap getStateMap() {
		HashMap props = super.getStateMap();
		// Keys 169 to 173 must match those read in restoreState.
		props.put(new Integer(169), new Float(this.boardLength));
		props.put(new Integer(170), new Float(this.boardWidth));
		props.put(new Integer(171), new Float(this.lowerEdge));
		props.put(new Integer(172), new Boolean(this.rotated));
		props.put(new Integer(173), new Boolean(this.reversed));
		return props;
	}
	
	@Override
	protected void restoreState(HashMap props, int k) {
		// Each field is set only when its entry is present with the expected type; otherwise it
		// keeps its value. The superclass receives mode, not k.
		Object value = props.get(new Integer(169));	
		if (value instanceof Float) {
			this.boardLength = ((Float)value).floatValue();
		}
		value = props.get(new Integer(170));	
		if (value instanceof Float) {
			this.boardWidth = ((Float)value).floatValue();
		}
		value = props.get(new Integer(171));
		if (value instanceof Float) {
			this.lowerEdge = ((Float)value).floatValue();
		}	
		value = props.get(new Integer(172));
		if (value instanceof Boolean) {
			this.rotated = ((Boolean)value).booleanValue();
		}	
		value = props.get(new Integer(173));
		if (value instanceof Boolean) {
			this.reversed = ((Boolean)value).booleanValue();
		}	
		super.restoreState(props, this.mode);
	}

}
