/*
 * Models an eight-cornered box element in a 3D scene, together with the child components it places
 * on its faces. updateShape fills the corner array with x along depth, y along height and z along
 * width, and most placements below offset one of those corners. Face and layer bit masks drive the
 * rest. faceAdd and reset create the default parts, and createChild turns a textual code into a
 * child after removing colliding ones. getNames lists the codes offered for a side face, and
 * resize moves, resizes or drops children to match new dimensions. Steps given a non-null
 * CompoundEdit are collected into that edit.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Node;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class ES extends E implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	/**
	 * Corner count shared by every instance; it sizes the vertex and corner arrays and bounds the
	 * corner loop in resize.
	 */
	protected static int vertexCount = 8;

	/**
	 * No-argument constructor, which Externalizable needs to instantiate the class before reading
	 * its state.
	 */
	public ES() {}
	
	/**
	 * Passes size and placement to E with a trailing 0; width, height and depth then drive the
	 * corner layout in updateShape.
	 */
	public ES(float width, float height, float depth,
			AxisAngle4f rotation, Vector3f position, int appearanceCode) {
		super(width, height, depth, rotation, position, appearanceCode, 0);
	}

	@Override
	protected void createShape() {
		// Builds the wireframe from corner indices in the numbering of updateShape, where corners
		// 0 to 3 lie at y = 0 and corners 4 to 7 at y = height.
		shapeGroup = new SceneGroup(12);
		// Six quads: bottom, top, the z = 0 side, the z = width side, the x = 0 side and the x =
		// depth side; for example {0, 3, 2, 1} is the y = 0 face.
		shapeGroup.addLineShape(new int[]{0, 3, 2, 1});
		shapeGroup.addLineShape(new int[]{4, 5, 6, 7});
		shapeGroup.addLineShape(new int[]{0, 4, 7, 3});
		shapeGroup.addLineShape(new int[]{1, 2, 6, 5});
		shapeGroup.addLineShape(new int[]{0, 1, 5, 4});
		shapeGroup.addLineShape(new int[]{2, 3, 7, 6});
		shapeGroup.applyAppearance(null, 1.0F);

		// Point markers use codes 0x20, 0x10 and 0x30, and arrows use 4, 1 and 2; the 0x20 set
		// lies on the x = depth side, and the 0x10 and 0x30 sets lie on the x = 0 side.
		shapeGroup.addPointShape(0x20, new int[]{3, 2, 7, 6});
		shapeGroup.addPointShape(0x10, new int[]{0, 1, 4, 5});
		shapeGroup.addPointShape(0x30, new int[]{0, 1, 4, 5});
		shapeGroup.addArrowShape(4, new int[]{0, 1, 3, 4});
		shapeGroup.addArrowShape(1, new int[]{0, 1, 3, 4});
		shapeGroup.addArrowShape(2, new int[]{0, 1, 3, 4});

		// Starts with the first registered shape selected, then attaches the group below
		// innerGroup.
		shapeGroup.setSelectedIndex(0);
		innerGroup.addChild(shapeGroup);
	}

	@Override
	protected void updateShape(boolean withCorners) {
		// The array is allocated once and reused, but the points are rebuilt on every call, so a
		// size change shows up as new coordinates with corner 0 at the local origin.
		if (vertices == null) vertices = new Point3f[vertexCount];
		vertices[0] = new Point3f(0, 0, 0);
		vertices[1] = new Point3f(0, 0, width);
		vertices[2] = new Point3f(depth, 0, width);
		vertices[3] = new Point3f(depth, 0, 0);
		vertices[4] = new Point3f(0, height, 0);
		vertices[5] = new Point3f(0, height, width);
		vertices[6] = new Point3f(depth, height, width);
		vertices[7] = new Point3f(depth, height, 0);
		
		// Pushes the new coordinates into the wireframe, relying on shapeGroup having been set up
		// by createShape.
		shapeGroup.updatePoints(vertices);
		
		// Corner objects are allocated only when requested and only once; an existing array is
		// kept.
		if (withCorners && corners == null) corners = new Knot2[vertexCount];
	}

	@Override
	public void onUpdate(float y, int allcodes) {
		// Reacts only when this box sits exactly at the given height, because float equality
		// requires y to match the stored value exactly.
		if (position.y == y) {
			Enumeration children = getComponents();
			while (children.hasMoreElements()) {
				Object child = children.nextElement();
				// Forwards the update to B_ children whose layer carries bit 1 and leaves all
				// other children untouched.
				if (child instanceof B_ && (((B_)child).layer & 1) != 0) {
					((B_)child).onUpdate(y, allcodes);
				}
			}
		}
	}

	@Override
	public String[] getNames(int mode) {
        // Collects the codes offered for side face 0x10 or 0x20. Each group is one or more tokens
        // joined by ':' and closed by a space, so splitting on spaces yields one array entry per
        // group. For any other mode the buffer stays empty, and the split returns a single empty
        // string.
        StringBuffer sb = new StringBuffer();
        
        // Size mode from System180, passed to the B2 depth test below.
        int thinv = System180.getSizeMode();
        
        boolean forbottom = mode == 0x10 | mode == 0x20;

        if (forbottom) {
	        // A side counts as locked when its bit is set in state; locked sides skip several of
	        // the groups below.
	        boolean locked = forbottom && ( (state & mode) != 0);
	
	        int oskeley = getConnectionBits();
	        
	        // Each flag combines a side bit (0x10 or 0x20) with the bottom (0x01) or top (0x02)
	        // bit. The combined checks below need both bottom and top of the requested side; for
	        // example, mode 0x10 uses a4 and c4.
	        boolean a4 = isFaceSet(0x11);
	        boolean b4 = isFaceSet(0x21);
	        boolean c4 = isFaceSet(0x12);
	        boolean d4 = isFaceSet(0x22);
	        
	        // Most groups are offered only when the connection bits equal exactly 0x22.
	        if (oskeley == 0x22) {
	        	if (B2.isValidDepth(width, thinv)) sb.append("B20000:");
	
	        	// The first group always contains B30000 and closes with X20000 for depth 690 or
	        	// 870, otherwise X00000. B2, BS and B8 tokens join it only when their size tests
	        	// pass.
	        	sb.append("B30000:");
	
	        	if (!(height < 360)) sb.append("BS0000:");
	        	
	        	if (depth == 430 | depth == 870) sb.append("B80000:");
	        	
	        	sb.append(depth == 690 | depth == 870 ? "X20000 " : "X00000 ");
	        	
	        	if (!locked && ((mode == 0x10 && a4 && c4) | (mode == 0x20 && b4 && d4))
	        			&& !(height < 270)) {
		        	// Height in units of 90 becomes a digit, so height 540 gives j = 6. Widths 360
		        	// to 540 yield a left/right pair such as T2L_06:T2R_06:XHL000, widths 630 to
		        	// 900 yield a single T2LR06 token, and any other width adds nothing.
		        	int j = (int)height / 90;
		        	String F = ":XHL000 ";
		        	String FF = (width == 360 | width == 450 | width == 540
		        			? ("T2L_0" + j + ":T2R_0" + j + F)
	        				: (width == 630 | width == 720 | width == 810 | width == 900
	        						? new StringBuilder()
	        								.append("T2LR0").append(j).append(F)
	        								.toString()
	        						: null));
	        		if (FF != null) sb.append(FF);
	        	}
	        	
	        	// At height 720, a neighbour found through 0x02/0x01 that is 360 or 720 high makes
	        	// TS.buildCode produce a code for the combined height, for example 720 + 360 =
	        	// 1080. A null result adds nothing.
	        	if (!locked && height == 720) {
	        		E rc = appearances.getNeighbor(this, 0x02, 0x01);
	        		if (rc != null
	        				&& (rc.height == 360 | rc.height == 720)) {
	        			String s = TS.buildCode(width, height +
	        					rc.height, 3, true, true);
	        			if (s != null) {
	        				sb.append(s);
	        				sb.append(" ");
	        			}
	       			}
	        	}
	        	
	           	if ((mode == 0x10 && a4 && c4) | (mode == 0x20 && b4 && d4)) {
		        	// The following groups need both faces of the side and an unlocked side.
		        	if (!locked) {
		            	String FF = AS.rotationFromDegrees(width, height, depth);
		            	if (FF != null) sb.append(FF);
		        		
			        	// Uses the same left/right versus single-token split as the T2 group, but
			        	// the closing token becomes XHL200 for depth 690 or 870. Only heights 540
			        	// and 720 with depth of at least 340 qualify, which matches the condition
			        	// createChild uses to build AT.
			        	if (height == 540 | height == 720) {
			    			if (!(depth < 340)) {
			    	        	int j = (int)height / 90;
			    	        	String F = (depth == 690 | depth == 870) ? ":XHL200 " : ":XHL000 ";
			    	        	FF = (width == 360 | width == 450 | width == 540
			        					? ("ATL_0" + j + ":ATR_0" + j + F)
				        				: (width == 630 | width == 720 | width == 810 | width == 900
				        						? new StringBuilder()
				        								.append("ATLR0").append(j).append(F)
				        								.toString()
				        						: null));
			    	        	if (FF != null) sb.append(FF);
			    			}
			    		}
			    		
			    		// The AH and PS groups accept the same depth set and heights of 360 or
			    		// 720, with a different token for each height.
			    		if ((depth == 430 | depth == 600 | depth == 690 | depth == 780| depth == 870)
			    				&& (height == 360 | height == 720)) {
			    			FF = (height == 360 ? "AH0004:XHL000 " :
			    				(height == 720 ? "AH0044:XHl000 " : null));
			    			if (FF != null) sb.append(FF);
			    		}
			    		
			    		if ((depth == 430 | depth == 600 | depth == 690 | depth == 780| depth == 870)
			    				&& (height == 360 | height == 720)) {
			    			FF = (height == 360 ? "PS0004:X00000 " :
			    				(height == 720 ? "PS0044:X00000 " : null));
			    			if (FF != null) sb.append(FF);
			    		}
		        	}
		        	
			    	// Q0 code built from width and height in units of 90, with width 900 written
			    	// as A to keep one character. For example, width 720 and height 540 give
			    	// Q00086:X00000.
			    	if (depth == 210 | depth == 340 | depth == 430 | depth == 600
			    			| depth == 690 | depth == 780 | depth == 870) {
			        	String FF = (width == 900 ? "A" : new Integer((int)(width / 90)).toString())
			        		+ new Integer((int)(height / 90)).toString()
			        		+ (depth == 690 | depth == 870 ? ":X20000 " : ":X00000 ");
			        	sb.append("Q000" + FF);
			    	}
			    	
			    	// Fixed V2 group for heights of at least 270 at depth 690 or 870.
			    	if (!(height < 270) && (depth == 690 | depth == 870)) {
				    	// Width
			        	String ww = (width == 900 ? "A" : (new Integer((int)(width / 90)).toString()));
	
			    		// Height
			    		String hh = new Integer((int)(height / 90)).toString();
	
			    		String FF = "V20000"
			        	+ ":X00000 ";
			    		sb.append(FF);
			    	}
	        	}
	        }
        	
        	// ZK and ZS share one group; sv records whether either was added, so the group is
        	// closed with X00000 exactly once.
        	boolean sv = false;
        	if (!(depth < 430) && oskeley == 0x22) {
	        	sb.append("ZK0000:");
	        	sv = true;
        	}
        	// ZS needs depth of at most 600, width of at least 630 and both top faces c4 and d4.
        	if (!(depth > 600) && !(width < 630) && c4 && d4) {
	        	sb.append("ZS0000:");
        		sv = true;
        	}
        	if (sv) sb.append("X00000 ");
        	
        	// V_ is offered when the other side's faces are set: mode 0x10 looks at b4 and d4,
        	// which belong to side 0x20.
        	if ((mode == 0x10 && b4 && d4) | (mode == 0x20 && a4 && c4)) {
        		sb.append("V_0000:X00000 ");
        	}
        	
        	sv = false;
        	String F;
	        // Connection bit 0x20 offers D_ for face 0x04, and bit 0x10 offers S2 otherwise; bits
	        // 0x02 and 0x01 do the same for face 0x08. The digits 0004 and 0008 are the face
	        // numbers that createChild reads back.
	        F = (oskeley & 0x20) != 0 ? "D_0004:" :
	        	((oskeley & 0x10) != 0 ? "S20004:" : null);
        	if (F != null) { sb.append(F); sv = true; }
        	
        	F = (oskeley & 0x02) != 0 ? "D_0008:" :
        		((oskeley & 0x01) != 0 ? "S20008:" : null);
        	if (F != null) { sb.append(F); sv = true; }

        	if (sv) sb.append("X00000 ");
		    
        	// The __ group always comes last; createChild handles it by clearing the side and
        	// adding nothing.
        	sb.append("__0000:X00000 ");
        }
        
		return sb.toString().split(" ");
	}
	
	@Override
	public boolean hasFace(int facecode) {
		// True when some child without low-nibble layer bits lies on any bit of facecode. V_ and
		// ZS children do not count, so they are ignored by the insert checks and by the D_ test in
		// createChild.
		Enumeration children = getComponents();
		while (children.hasMoreElements()) {
			C c2 = (C)children.nextElement();
			if ((c2.layer & 0x0f) == 0
					&& (c2.layer & facecode) != 0
					&& !(c2 instanceof V_)
					&& !(c2 instanceof ZS)
					) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onEdit(CompoundEdit ce) {
		// Removes every child that hasFace(0x330) would count, using the same filter.
		Enumeration children = getComponents();
		while (children.hasMoreElements()) {
			C c2 = (C)children.nextElement();
			if ((c2.layer & 0x0f) == 0
					&& (c2.layer & 0x330) != 0
					&& !(c2 instanceof V_)
					&& !(c2 instanceof ZS)) {
				removeC(c2, ce);
			}
		}
	}
	
	@Override
	protected void applyFace(int facecode) {
		// Handles a click on a face according to the current tool code. SZ and DM only select side
		// faces 0x10/0x20 and set a status text; tool codes starting with E open insert dialogs or
		// select faces.
		String n = appearances.getToolCode();
		if (n.equals("SZ")) {
			if ((facecode & 0x30) != 0) {
				appearances.selectFace(this, facecode);
				appearances.setStatusText(
						"Systemma\u00df \u00e4ndern");
			}
		} else if (n.equals("DM")) {
			if ((facecode & 0x30) != 0) {
				appearances.selectFace(this, facecode);
				appearances.setStatusText("Modul l\u00f6schen");
			}
		} else if (n.startsWith("E")) {
			
			// EA inserts only on a side with no part yet. The dialog is anchored at corner 0 for
			// 0x10 or corner 2 for 0x20.
			if (n.equals("EA")) {
				if (facecode == 0x10) {
					if (!hasFace(facecode)) {
						Point3f wv = new Point3f(vertices[0]);
						// transform maps a copy of the local corner into world space, so vertices
						// stays unchanged.
						transform.transform(wv);
						Vector3f wl = new Vector3f(wv);
						appearances.showInsertDialog(this, facecode,
								width, height, depth, rotation,
								wl, false);
					}
				} else if (facecode == 0x20) {
					if (!hasFace(facecode)) {
						Point3f wv = new Point3f(vertices[2]);
						transform.transform(wv);
						Vector3f wl = new Vector3f(wv);
						appearances.showInsertDialog(this, facecode,
								width, height, depth, rotation,
								wl, false);
					}
				}
			} else if (facecode == 0x10 | facecode == 0x20) {
				// Other E tools select a side face for editing after clearing the element
				// selection.
				appearances.select((E)null);
				appearances.selectFace(this, facecode);
				appearances.setStatusText(
						"Zubeh\u00f6r \u00e4ndern");
			} else {
				// Bottom face 1 and top face 2 open the dialog at corners 0 and 4, after clearing
				// any face selection.
				appearances.selectFace((E)null, 0);
				appearances.setStatusText(null);

				if (facecode == 1) {
					Point3f wv = new Point3f(vertices[0]);
					transform.transform(wv);
					Vector3f wl = new Vector3f(wv);
					appearances.showInsertDialog(this, facecode,
							width, height, depth, rotation,
							wl, false);
				} else if (facecode == 2) {
					Point3f wv = new Point3f(vertices[4]);
					transform.transform(wv);
					Vector3f wl = new Vector3f(wv);
					appearances.showInsertDialog(this, facecode,
							width, height, depth, rotation,
							wl, false);
				}
			}

			// Faces 4 and 8 open the dialog for every E tool, EA included, because this check sits
			// outside the chain above. The anchors are corner 0 (z = 0) and corner 1 (z = width).
			if (facecode == 4) {
				Point3f wv = new Point3f(vertices[0]);
				transform.transform(wv);
				Vector3f wl = new Vector3f(wv);
				appearances.showInsertDialog(this, facecode,
						width, height, depth, rotation,
						wl, false);
			} else if (facecode == 8) {
				Point3f wv = new Point3f(vertices[1]);
				transform.transform(wv);
				Vector3f wl = new Vector3f(wv);
				appearances.showInsertDialog(this, facecode,
						width, height, depth, rotation,
						wl, false);
			}
		}
	}

	@Override
	protected boolean canRemoveFace(int facecode) {
		// Stores the face in the mode field, which the side-face menu below may flip and pass on.
		// Returns true when an action was started; the dialogs here get true as their last
		// argument, unlike in applyFace.
		mode = facecode;
		
		Vector3f wl;
		
		String n = appearances.getToolCode();
		if (n.equals("SZ")) {
			appearances.editSize(this);
			return true;
		}
		
		if (n.startsWith("E")) {
			// With EA on a side that already has a part, nothing happens and the method returns
			// false.
			if (n.equals("EA") && (facecode & 0x30) != 0) {
				if (!hasFace(facecode)) {
					Point3f wv = new Point3f(vertices[facecode == 0x10 ? 0 : 2]);
					transform.transform(wv);
					wl = new Vector3f(wv);
					appearances.showInsertDialog(this, facecode,
							width, height, depth, rotation,
							wl, true);
					return true;
				}
			} else {
				if (facecode == 1) {
					Point3f wv = new Point3f(vertices[0]);
					transform.transform(wv);
					wl = new Vector3f(wv);
					appearances.showInsertDialog(this, facecode,
							width, height, depth, rotation,
							wl, true);
					return true;
				} else if (facecode == 2) {
					Point3f wv = new Point3f(vertices[4]);
					transform.transform(wv);
					wl = new Vector3f(wv);
					appearances.showInsertDialog(this, facecode,
							width, height, depth, rotation,
							wl, true);
					return true;
				}

				if (facecode == 4) {
					Point3f wv = new Point3f(vertices[0]);
					transform.transform(wv);
					wl = new Vector3f(wv);
					appearances.showInsertDialog(this, facecode,
							width, height, depth, rotation,
							wl, true);
					return true;
				} else if (facecode == 8) {
					Point3f wv = new Point3f(vertices[1]);
					transform.transform(wv);
					wl = new Vector3f(wv);
					appearances.showInsertDialog(this, facecode,
							width, height, depth, rotation,
							wl, true);
					return true;
				} else if (facecode == 0x10 | facecode == 0x20) {
					// When appearances reports swapped sides, XOR with 0x30 exchanges 0x10 and
					// 0x20, so the menu lists the other side's codes.
					if (appearances.isSwapped()) mode ^= 0x30;
					appearances.showMenu(this, mode, getNames(mode));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Factory for a new box. In editor mode every step goes into one CompoundEdit, which is posted
	 * to System180.undoManager at the end, so the box and its neighbour updates form one edit.
	 * Otherwise the box is built without edits, locked and stored in appearances.loadedElement.
	 */
	public static ES create(E crtwb, E crtpb,
			E crtcb, E crtab,
			int operand,
			float cx, float cy, float cz,
			AxisAngle4f wfa, Vector3f wl,
			int appearance, boolean editor,
			Knot2[] ak, int flags) {
		ES kmod;
		if (editor) {
			CompoundEdit ce = new CompoundEdit();
			kmod = new ES(cx, cy, cz, wfa, wl, appearance);
			kmod.flags = flags;
			// The state is the complement of operand within the low nibble; for example, operand
			// 0x03 gives 0x0c.
			kmod.setCState(0x0f ^ operand, ce);
			kmod.add(ce, true);
			kmod.setCorners(operand, ak, ce);
			kmod.faceAdd(operand, ce);

			// Each given neighbour toggles one state bit (0x02, 0x01, 0x08 or 0x04), so the four
			// neighbour arguments are position-dependent.
			if (crtwb != null) crtwb.setCState(crtwb.state ^ 0x02, ce);
			if (crtpb != null) crtpb.setCState(crtpb.state ^ 0x01, ce);
			if (crtcb != null) crtcb.setCState(crtcb.state ^ 0x08, ce);
			if (crtab != null) crtab.setCState(crtab.state ^ 0x04, ce);

			// connectSides runs first; the 0x08 and 0x04 neighbour links are made only when the
			// new box's state has the matching bit.
			kmod.connectSides(crtpb, crtab, ce);
			if (crtab != null && (kmod.state & 0x08) != 0) {
				kmod.connectNeighbor(0x08, crtab, ce);
			}
			if (crtcb != null && (kmod.state & 0x04) != 0) {
				crtcb.connectNeighbor(0x08, kmod, ce);
			}

			kmod.addPiece(kmod.getFaceCount(), ce);
			
			// Closes the compound edit before it is posted.
			ce.end();
			System180.undoManager.postEdit(ce);
		} else {
			kmod = new ES(cx, cy, cz, wfa, wl, appearance);
			kmod.flags = flags;
			kmod.setLocked2(true);
			kmod.add(null, false);
			appearances.loadedElement = kmod;

			kmod.faceAdd(operand, null);

			kmod.setFaceAppearance(0xfff, 41488, 0, null);

			// Clearing the reference makes this path return null; callers reach the box through
			// appearances.loadedElement.
			kmod = null;
		}
		return kmod;
	}
	
	@Override
	public void faceAdd(int f, CompoundEdit ce) {
		// Toggles the face bits first, then builds default parts from codes of 0x30 plus face
		// bits. Each side/bottom-top pair goes to onFaceAdded, bottom and top go to onFaceCleared,
		// and faces 4 and 8 go to onLabelSet with the pole code. For example, f = 0x05 gives
		// onFaceAdded(0x35), onFaceCleared(0x31) and onLabelSet(0x34).
		faceXOr(f, ce);
		
		if ((f & 0x4) != 0 && (f & 0x1) != 0) onFaceAdded(0x35, ce);
		if ((f & 0x4) != 0 && (f & 0x2) != 0) onFaceAdded(0x36, ce);
		if ((f & 0x8) != 0 && (f & 0x1) != 0) onFaceAdded(0x39, ce);
		if ((f & 0x8) != 0 && (f & 0x2) != 0) onFaceAdded(0x3a, ce);
		
		if ((f & 0x1) == 0x1) onFaceCleared(0x31, ce);
		if ((f & 0x2) == 0x2) onFaceCleared(0x32, ce);

		String s = appearances.getPoleCode();
		
		if ((f & 0x4) == 0x4) onLabelSet(0x34, s, ce);
		if ((f & 0x8) == 0x8) onLabelSet(0x38, s, ce);
	}
	
	/**
	 * Maps a two-letter code to the layer mask used for the new child and for collision checks.
	 * For AH with code 0x10, auxiliary gives 0x110, otherwise 0x310; B2-type codes give 0x100 or
	 * 0x300. ZK, ZS and V2 map to 0x300, V_ to the other side, __ to 0x330, and unknown codes to
	 * code itself.
	 */
	private int encodeFlags(int code, String s2, boolean auxiliary) {
		if (s2.equals("AH") | s2.equals("AS") | s2.equals("AT") | s2.equals("PS"))
			return (auxiliary) ? (code << 4 | code) : (0x300 | code);
		if (s2.equals("B2") | s2.equals("B3") | s2.equals("BS") | s2.equals("Q0"))
			return (auxiliary) ? (code << 4) : (0x300);
		if (s2.equals("B8"))
			return (auxiliary) ? (code << 4 | code) : (0x300 | code);
		if (s2.equals("ZK") | s2.equals("ZS"))
			return (0x300);
		if (s2.equals("V_")) return (code == 0x10 ? 0x20 : 0x10);
		if (s2.equals("V2")) return (0x300);
		if (s2.equals("__")) return (0x330);
		return code;
	}

	/**
	 * Removes the children that collide with the given code on the given face and adds
	 * the child described by the code. Returns the new child or null.
	 */
	@Override
	protected C createChild(int facecode, String appearance, CompoundEdit ce) {
		System.out.println(this + ".faceSet(0x" + Integer.toHexString(facecode) + ", "
				+ (appearance) + ", " + (ce == null ? "null" : "edit") + ")");
		
		// The first two characters select the child type and the last six form the closing token,
		// for example X20000.
		String code2 = appearance.substring(0, 2);
	
		// Refuses D_ while a side part exists, returning null before anything is removed.
		if (code2.equals("D_") && hasFace(0x330)) return null;

		String bs2 = appearance.substring(appearance.length() - 6);
	
		// snm is set when the closing token contains a 2, as in X20000; for PS and AH it depends
		// only on depth being 870.
		boolean snm = bs2.indexOf("2") != -1;
		if (code2.equals("PS") | code2.equals("AH")) snm = depth == 870;
		
		int md2 = encodeFlags(facecode, code2, snm);

		boolean t2 = code2.equals("T2");
		boolean at = code2.equals("AT");
		
		boolean b2 = code2.equals("B2");
		boolean b3 = code2.equals("B3");
		boolean bs = code2.equals("BS");
		boolean b8 = code2.equals("B8");
		boolean v2 = code2.equals("V2");
		boolean q0 = code2.equals("Q0");

		ArrayList shapeB = null;

		C kmod = null;

		// Remove colliding children first
		Enumeration children = getComponents();
		while (children.hasMoreElements()) {
			C child = (C)children.nextElement();
			
			// At height 270 a new Q0 removes T2 children and a new T2 removes Q0 children. Layers
			// are compared shifted by four bits, so a T2 on 0x10 matches a Q0 on 0x100.
			if (height == 270) {
				if (q0 && child instanceof T2
						&& (child.layer << 4 & md2) != 0) {
					removeC(child, ce);
				} else if (t2 && child instanceof Q0
						&& (child.layer >> 4 & md2) != 0) {
					removeC(child, ce);
				}
			}
			
			// Children carrying low-nibble bits, such as the M_, G_ and B_ parts from faceAdd, are
			// left alone, as are children on no bit of md2.
			if ((child.layer & 0x0f) != 0
					|| (child.layer & md2) == 0) continue;
			
			// A new V2 removes only children on the same 0x300 half; other children are left
			// alone.
			if (v2) {
				if ((child.layer & 0x300) == (md2 & 0x300)) removeC(child, ce);
				continue;
			}
			// For B-type codes, compatible existing children are kept and collected into shapeB
			// for a joint re-layout instead of being removed. AT children are kept but not
			// collected.
			if (bs && (child.layer & 0x300) == (md2 & 0x300)
					&& ((child instanceof B3 && ((B3)child).extended) | child instanceof AT)) {
				if (!(child instanceof AT)) {
					if (shapeB == null) shapeB = new ArrayList();
					shapeB.add(child);
				}
				continue;
			}
			if (b3 && (child.layer & 0x300) == (md2 & 0x300)
					&& ((child instanceof B3 && !((B3)child).extended) |
					child instanceof B8 |
					child instanceof AT)) {
				if (!(child instanceof AT)) {
					if (shapeB == null) shapeB = new ArrayList();
					shapeB.add(child);
				}
				continue;
			}
			if (b8 && (child.layer & 0x300) == (md2 & 0x300)
					&& (child instanceof B8 | child instanceof B3)) {
				if (!(child instanceof AT)) {
					if (shapeB == null) shapeB = new ArrayList();
					shapeB.add(child);
				}
				continue;
			}
			if (b2 && (child.layer & 0x300) == (md2 & 0x300)
					&& ((child instanceof B2 && !(child instanceof B3) && !(child instanceof B8))
							| child instanceof AT)) {
				if (!(child instanceof AT)) {
					if (shapeB == null) shapeB = new ArrayList();
					shapeB.add(child);
				}
				continue;
			}
			// A new AT keeps B2-type children other than B8 and lays them out again.
			if (at && (child.layer & 0x300) == (md2 & 0x300)
					&& child instanceof B2 && !(child instanceof B8)) {
				if (shapeB == null) shapeB = new ArrayList();
				shapeB.add(child);
				continue;
			}
			// Remaining V2 children are removed only on the same 0x300 half, V_ and ZS are removed
			// unless a D_ is being placed, and any other child on the mask is removed.
			if (child instanceof V2) {
				if ((child.layer & 0x300) == (md2 & 0x300)) removeC(child, ce);
				continue;
			}
			if (child instanceof V_ | child instanceof ZS) {
				if (!code2.equals("D_")) removeC(child, ce);
				continue;
			}
			removeC(child, ce);
		}

		// __ has no further components.
		if (code2.equals("__")) return kmod;
		
		// View mode 0xa11 makes most new children also receive appearances.roomOption.
		boolean room = appearances.getViewMode() == 0xa11;

		// Side 0x10 is anchored at corner 0 without rotation and side 0x20 at corner 2 with
		// flipRotation, so the offsets below change sign with the side.
		AxisAngle4f wfa = facecode == 0x10 ? identityRotation : flipRotation;

		Vector3f wl = facecode == 0x10 ? (new Vector3f(vertices[0]))
			: (new Vector3f(vertices[2]));

			if (appearance.startsWith("AH")) {
				// Moves the anchor to mid-width. For width 720, z becomes 360 on side 0x10, and
				// 720 - 360 = 360 from corner 2 on side 0x20.
				float dir = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x, wl.y, wl.z + dir);
				kmod = new AH(width, height, depth, wfa, wl, appearanceCode);
				((AH)kmod).buildChildren(md2, appearance, ce);
				
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);
				
			} else if (appearance.startsWith("AS")) {
				float dir = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x, wl.y, wl.z + dir);
				kmod = new AS(width, height, depth, wfa, wl, appearanceCode);
				((AS)kmod).buildFromCode(md2, appearance, ce);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

			} else if (appearance.startsWith("AT")) {
				// AT is built only for heights 540 or 720 and depth of at least 340; otherwise
				// kmod stays null after the removals.
				if ((height == 540 | height == 720)
						&& !(depth < 340)) {
					float dir = facecode == 0x10 ? (width / 2) : (-width / 2);
					wl = new Vector3f(wl.x, wl.y + (height / 2), wl.z + dir);
					kmod = new AT(width, height, depth, wfa, wl, appearanceCode);
					kmod.setLayer(md2);
					((AT)kmod).parseCode(appearance, null);
					if (room) kmod.addOption(appearances.roomOption, null);
					kmod.tag = appearance;
					addC(kmod, ce);
				}

			} else if (appearance.startsWith("T2") | appearance.startsWith("TS")) {
				if (appearance.startsWith("T2")) {
					kmod = new T2(width, height, depth, wfa, wl, appearanceCode);
					kmod.setLayer(md2);
					((T2)kmod).buildFromCode(appearance, ce);
					if (room) kmod.addOption(appearances.roomOption, null);
					kmod.tag = appearance;
					addC(kmod, ce);

					// After adding, T2 is flipped when the box's corner 0 lies at a world height
					// of 1400 or more.
					Point3f wv = new Point3f(vertices[0]);
					transform.transform(wv);
					if (!(wv.y < 1400))
					((T2)kmod).setFlipped(true);
					
				} else {
					Point3f wv = new Point3f(vertices[0]);
					transform.transform(wv);

					// TS also updates the neighbour found through 0x02/0x01. That neighbour gets
					// S2 parts on faces 0x04 and 0x08 where it has none or a D_, then an X_
					// carrying this code's closing token. removeC and resize later use that X_ to
					// find the matching TS.
					E wa = appearances.getNeighbor(this, 0x02, 0x01);
					if (wa != null) {
						C c1 = wa.getFaceChild(0x04);
						if (c1 == null | c1 instanceof D_)
						wa.createChild(facecode, "S20004:X00000", ce);
						c1 =wa.getFaceChild(0x08);
						if (c1 == null | c1 instanceof D_)
						wa.createChild(facecode, "S20008:X00000", ce);
						wa.createChild(facecode, "X_TS00:" + bs2, ce);
					}
					
					// The sixth character counts 90-unit steps added to the height; for example, 4
					// with height 720 gives 1080. A non-digit there throws NumberFormatException.
					float high = height + Integer.parseInt(appearance.substring(5, 6)) * 90;
					kmod = new TS(width, high, depth, wfa, wl, appearanceCode);
					kmod.setLayer(md2);
					
					// Clears the B_ on layer 2 and the G_ on layer 2 | md2 before adding; these
					// are the parts that removeC restores when this TS is removed.
					removeLinkedParts((TS)kmod, ce);
					
					((TS)kmod).applyCode(appearance, wv.y + high, null);
					if (room) kmod.addOption(appearances.roomOption, null);
					addC(kmod, ce);
				}

			} else if (appearance.startsWith("B2")) {
				// With snm, depths 690 and 870 count as 340 and 430. The anchor moves half that
				// depth inward, half the width along z and half the height up. For example, side
				// 0x10 with depth 870, snm, width 720 and height 540 gives (215, 270, 360).
				float odepth = depth == 690 && snm ? 340 : (snm && depth == 870 ? 430 : depth);
				float cx = facecode == 0x10 ? (odepth / 2) : (-odepth / 2);
				float cz = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x + cx, wl.y + (height / 2), wl.z + cz);
				// Created 30 high; when shapeB exists, layoutList sets its final vertical place.
				kmod = new B2(width, 30, depth, wfa, wl, appearanceCode);
				kmod.setLayer(md2);
				((B2)kmod).parseCode(appearance, null);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

				// The new child joins the collected ones, so layoutList spaces them together.
				if (shapeB != null) shapeB.add(kmod);

			} else if (appearance.startsWith("B3")) {
				float odepth = depth == 690 && snm ? 340 : (snm && depth == 870 ? 430 : depth);
				float cx = facecode == 0x10 ? (odepth / 2) : (-odepth / 2);
				float cz = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x + cx, wl.y + (height / 2), wl.z + cz);
				kmod = new B3(width, 30, depth, wfa, wl, appearanceCode);
				kmod.setLayer(md2);
				((B3)kmod).parseCode(appearance, null);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

				if (shapeB != null) shapeB.add(kmod);

			} else if (appearance.startsWith("B8")) {
				// B8 uses 430 at depth 870 whatever snm is.
				float odepth = depth == 870 ? 430 : depth;
				float cx = facecode == 0x10 ? (odepth / 2) : (-odepth / 2);
				float cz = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x + cx, wl.y + (height / 2), wl.z + cz);
				kmod = new B8(width, 30, depth, wfa, wl, appearanceCode);
				kmod.setLayer(md2);
				((B8)kmod).parseCode(appearance, null);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

				if (shapeB != null) shapeB.add(kmod);

			} else if (appearance.startsWith("BS")) {
				// Tilt angle in degrees for each effective depth, converted with rad; for example,
				// 430 gives 49 degrees, about 0.855 rad. Any other depth keeps angle 0.
				float effectiveDepth = depth == 690 && snm ? 340 : (snm && depth == 870 ? 430 : depth);
				float alpha = 0;
				float rad = (float)(Math.PI / 180);
				if (effectiveDepth == 210) alpha = 53;
				else if (effectiveDepth == 340) alpha = 50.5f;
				else if (effectiveDepth == 430) alpha = 49;
				else if (effectiveDepth == 600) alpha = 30;
				else if (effectiveDepth == 690) alpha = 22;
				else if (effectiveDepth == 780) alpha = 18;
				else if (effectiveDepth == 870) alpha = 15;
				float cx = facecode == 0x10 ? (effectiveDepth / 2) : (-effectiveDepth / 2);
				float cz = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x + cx, wl.y + 180, wl.z + cz);
				// appearances.combine is applied first to flipRotation and the side rotation, then
				// to the tilt about z, whose sign follows the side.
				AxisAngle4f wa = appearances.combine(flipRotation, wfa);
				wa = appearances.combine(
						new AxisAngle4f(0,  0, (facecode == 0x10 ? 1 : -1),
								rad * alpha), wa);
				// Extended B3, 360 high, placed 180 above the base.
				kmod = new B3(width, 360, depth, wa, wl, appearanceCode);
				kmod.setLayer(md2);
				((B3)kmod).parseExtendedCode(appearance, null);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

				if (shapeB != null) shapeB.add(kmod);

			} else if (appearance.startsWith("PS")) {
				float cz = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x, wl.y, wl.z + cz);
				kmod = new PS(width, height, depth, wfa, wl, appearanceCode);
				((PS)kmod).buildSegments(md2, appearance, null);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

			} else if (appearance.startsWith("Q0")) {
				float odepth = depth == 690 && snm ? 340 : (snm && depth == 870 ? 430 : depth);
				float cx = facecode == 0x10 ? (odepth / 2) : (-odepth / 2);
				float cz = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x + cx, wl.y + (height / 2), wl.z + cz);
				kmod = new Q0(width, height, depth, wfa, wl, appearanceCode);
				kmod.setLayer(md2);
				((Q0)kmod).applyCode(appearance, null);
				kmod.tag = appearance;
				addC(kmod, ce);
				
			} else if (appearance.startsWith("V_")) {
				// V_ sits at the other corner with the other rotation, compared with the rest of
				// the side children.
				wfa = facecode == 0x10 ? flipRotation : identityRotation;
				wl = facecode == 0x10 ? (new Vector3f(vertices[2]))
					: (new Vector3f(vertices[0]));
				kmod = new V_(width, height, depth, wfa, wl, appearanceCode);
				kmod.setLayer(md2);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

			} else if (appearance.startsWith("V2")) {
				float cx = facecode == 0x10 ? (depth / 2) : (-depth / 2);
				float cz = facecode == 0x10 ? (width / 2) : (-width / 2);
				wl = new Vector3f(wl.x + cx, wl.y + (height / 2), wl.z + cz);
				// V2 uses identityRotation on either side.
				kmod = new V2(width, height, depth, identityRotation, wl, appearanceCode);
				kmod.setLayer(md2);
				kmod.tag = appearance;
				addC(kmod, ce);
				
			} else if (appearance.startsWith("D_")) {
				// Characters 5 and 6 are parsed as a decimal number, so 04 and 08 give 4 and 8,
				// equal to face bits 0x04 and 0x08.
				int ll = Integer.parseInt(appearance.substring(4, 6));
				// Without its own 0x04 face, the request is passed to the neighbour found through
				// 0x04/0x08 as that box's face 0x08.
				if (ll == 0x04 && (faces & 0x04) == 0) {
					// Redirect
					E rc = appearances.getNeighbor(this, 0x04, 0x08);
					if (rc != null) {
						rc.createChild(facecode, "D_0008:X00000", ce);
					}
				
				} else {
					Enumeration children1 = getComponents();
					while (children1.hasMoreElements()) {
						C c2 = (C)children1.nextElement();
						// Each S2 on that face is replaced by a D_ at its position and layer. An
						// S2 that also carries 0x08 is kept when the neighbour across 0x08 has a
						// side part.
						if (c2 instanceof S2
							&& (c2.layer & ll) != 0) {
	
							if ((c2.layer & 0x08) != 0) {
								E wa = appearances.getNeighbor(
										this, 0x8, 0x4);
								if (wa != null
										&& wa.hasFace(0x330))
									continue;
								}
							removeC(c2, ce);
							kmod = new D_(height, depth - 4);
							kmod.setRotationDegrees(-90, 0, 90);
							kmod.setPosition(c2.position.x, c2.position.y, c2.position.z);
							kmod.setLayer(c2.layer);
							setSide(kmod, ce);
							if (room) kmod.addOption(appearances.roomOption, null);
							addC(kmod, ce);
						}
					}

					// refresh runs after the swap loop even when nothing matched.
					appearances.refresh();
				}
				
			} else if (appearance.startsWith("S2")) {
				int ll = Integer.parseInt(appearance.substring(4, 6));
				if (ll == 0x04 && (this.faces & 0x04) == 0) {
					// Redirect
					E rc = appearances.getNeighbor(this, 0x04, 0x08);
					if (rc != null) {
						rc.createChild(facecode, "S20008:X00000", ce);
					}
				} else {
					Enumeration children1 = getComponents();
					while (children1.hasMoreElements()) {
						C c2 = (C)children1.nextElement();
						// Reverse swap: each D_ on that face becomes an S2 at the D_'s position,
						// 12 deeper than the D_.
						if (!(c2 instanceof D_)
								|| (c2.layer & ll) == 0) continue;
						removeC(c2, ce);
						kmod = new S2(0, c2.height, c2.depth + 12,
							identityRotation, c2.position, appearanceCode);
						kmod.setLayer(c2.layer);
						setSide(kmod, ce);
						if (room) kmod.addOption(appearances.roomOption, null);
						addC(kmod, ce);
					}
					
					appearances.refresh();
				}

			} else if (appearance.startsWith("ZK")) {
				// ZK and ZS are centred on the bottom at depth/2 and width/2 with code 0xa01,
				// which refreshChild ignores.
				wl = new Vector3f(vertices[0]);
				wl.x += depth / 2;
				wl.z += width / 2;
				kmod = new ZK(width, height, depth, identityRotation, wl, 0xa01);
				kmod.setLayer(md2);
				((ZK)kmod).shiftDown(appearance, null);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);
				
			} else if (appearance.startsWith("ZS")) {
				wl = new Vector3f(vertices[0]);
				wl.x += depth / 2;
				wl.z += width / 2;
				kmod = new ZS(width, height, depth, identityRotation, wl, 0xa01);
				kmod.setLayer(md2);
				((ZS)kmod).adjustVertical(appearance, null);
				if (room) kmod.addOption(appearances.roomOption, null);
				kmod.tag = appearance;
				addC(kmod, ce);

			} else if (appearance.startsWith("X_")) {
				// X_ keeps the raw face code as its layer, equal to the TS layer, so removeC and
				// resize can pair them.
				kmod = new X_(width, height, depth, wfa, wl);
				kmod.setLayer(facecode);
				kmod.tag = appearance;
				addC(kmod, ce);
			}
		
		// Align shapeB children
		if (shapeB != null) layoutList(facecode << 4, shapeB, ce);
		
		// Collected B children have been laid out on facecode << 4, so 0x10 becomes 0x100. The
		// result is the child created last (for D_ and S2 the last swapped one), or null when
		// nothing was built.
		return kmod;
	}

	@Override
	public int getVertexCount() {
		return vertexCount;
	}
	
	/**
	 * Spaces the children evenly on one side mask and removes those that no longer fit. Mask 0x300
	 * is split by bit 0x100, and each half is laid out on its own.
	 */
	private void layoutList(int facecode, ArrayList shapeB,CompoundEdit ce) {
		if (facecode == 0x300) {
			ArrayList shapeB1 = new ArrayList();
			ArrayList shapeB2 = new ArrayList();
			for (int i = 0; i < shapeB.size(); i++) {
				C child = (C)shapeB.get(i);
				if ((child.layer & 0x100) != 0) {
					shapeB1.add(child);
				} else {
					shapeB2.add(child);
				}
			}
			if (shapeB1.size() > 0) layoutList(0x100, shapeB1, ce);
			if (shapeB2.size() > 0) layoutList(0x200, shapeB2, ce);
			return;
		}

		// Available height, reduced when an AT child is on this face
		int cheight = (int)height;
		Enumeration e = getComponents();
		while (e.hasMoreElements()) {
			C child = (C)e.nextElement();
			if (child instanceof AT) {
				if ((child.layer & facecode) != 0) {
					cheight-= 180;
					break;
				}
			}
		}
		
		int size = shapeB.size();

		// The usable height is divided into size + 1 steps, rounded down to a multiple of 30 and
		// at least 60. For example, height 720 with three children gives 720 / 30 = 24, 24 / 4 = 6
		// and 6 * 30 = 180.
		int dist = Math.max((cheight / 30) / (size + 1) * 30, 60);
		
		int jj = 0;

		for (int j = 0; j < size; j++) {
			C child = (C)shapeB.get(j);
			
			// A child 360 high advances 180 if it is first and 360 otherwise, and needs 180
			// clearance; other children advance and need dist. With dist 180 and cheight 720,
			// three children land at 180, 360 and 540, and the limit is 720 - 180 = 540.
			int ddelta = child.height == 360 ? 180 : dist;
			jj += child.height == 360 ? (jj == 0 ? 180 : 360) : dist;

			if (jj <= cheight - ddelta) {
				// Moves the child so its y equals jj; children past the limit are removed with ce.
				child.translate(0, jj - child.position.y, 0, null);
			} else {
				removeC(child, ce);
			}
		}
	}
	
	@Override
	protected void onFaceAdded(int facecode, CompoundEdit ce) {
		boolean room = appearances.getViewMode() == 0xa11;
		
		// Places one M_ of length depth - 8 at a corner chosen by the face bits. Bit 4 picks
		// corner 0, otherwise corner 1, and bit 2 adds 4; for example, 0x3a gives corner 5. The M_
		// sits 4 in from x = 0 and keeps only the low-nibble bits as its layer.
		int j1 = (facecode & 4) != 0 ? 0 : 1;
		int j2 = (facecode & 4) != 0 ? 3 : 2;

		if ((facecode & 2) != 0) {
			j1+= 4;
			j2+= 4;
		}

		C kmod = new M_(depth - 8);
		kmod.setPosition(vertices[j1].x + 4, vertices[j1].y, vertices[j1].z);
		kmod.setLayer(facecode & 0x0f);
		addC(kmod, ce);
	}
	
	@Override
	public void onFaceCleared(int facecode, CompoundEdit ce) {
		// Rebuilds the bottom or top parts with the box's own appearance code.
		addRails(facecode, appearanceCode, ce);
	}

	public void addRails(int facecode, int appearanceCode, CompoundEdit ce) {
		// Works along the bottom (corners 0 and 3), or along the top (corners 4 and 7) with bit
		// 0x02. Bit 0x10 adds a G_ at the start corner and bit 0x20 a G_ turned 180 degrees at the
		// end corner; both bits or neither add a B_. So 0x31 yields two G_ and a B_, while 0x11
		// yields one G_.
		int ss = (facecode & 0x02) != 0 ? 4 : 0;
		int ee = (facecode & 0x02) != 0 ? 7 : 3;
		
		if ((facecode & 0x10) != 0) {
			// Flags bit 2 picks the sign; the second G_ subtracts a mirrored value, so both G_
			// shift by 1 in the same x direction.
			int mod = (int)((flags & 2) != 0 ? 1 : -1);
			C kmod = new G_(width);
			kmod.setPosition(vertices[ss].x + mod, vertices[ss].y, vertices[ss].z);
			// The layer keeps the 0x10 side and the bottom/top bits, for example 0x12 on the top,
			// which removeLinkedParts and removeC match.
			kmod.setLayer(facecode & 0x13);
			addC(kmod, ce);
		}

		if ((facecode & 0x20) != 0) {
			int mod = (int)((flags & 2) != 0 ? -1 : 1);
			C kmod = new G_(width);
			kmod.setRotationDegrees(0, 0, 180);
			kmod.setPosition(vertices[ee].x - mod, vertices[ee].y, vertices[ee].z);
			kmod.setLayer(facecode & 0x23);
			addC(kmod, ce);
		}

		if ((facecode & 0x30) == 0x30 | (facecode & 0x30) == 0) {
	        C kmod3 = new B_(this.width, this.depth, appearanceCode);
	        // The B_ is centred from the start corner using its own depth, height and width.
	        kmod3.setPosition(vertices[ss].x + kmod3.depth / 2,
	        		vertices[ss].y + kmod3.height / 2,
	        		vertices[ss].z + kmod3.width / 2);
			kmod3.setLayer(facecode & 3);
			((B_)kmod3).rebuild(locked2 ? null : appearances.getRailStyle());
			addC(kmod3, ce);
			// Sets suffix 1 unless locked2 is set or both width is below 810 and depth below 780;
			// removeC sets it back to 0 when an unlocked B_ is removed.
			if (!this.locked2 && !(width < 810 && depth < 780)) setFaceSuffix(kmod3.layer, 1, ce);
		}
	}
	
	@Override
	protected void onLabelSet(int facecode, String n, CompoundEdit ce) {
		// Works on face 0x04 (corners 0 and 3, z = 0) or face 0x08 (corners 1 and 2, z = width).
		// It adds a G_ of box height at each selected end, offset 3 or 5 in x by flags bit 1. With
		// both side bits or neither, it adds an S2 or a D_ chosen by n.
		int m1 = (facecode & 4) != 0 ? 0 : 1;
		int m2 = (facecode & 4) != 0 ? 3 : 2;
		
		if ((facecode & 0x10) != 0) {
			int mod = (int)((flags & 1) != 0 ? 3 : 5);
			C kmod = new G_(height);
			kmod.setRotationDegrees(-90, 0, 0);
			kmod.setPosition(vertices[m1].x - mod, vertices[m1].y, vertices[m1].z);
			kmod.setLayer(facecode & 0x1c);
			addC(kmod, ce);
		}

		if ((facecode & 0x20) != 0) {
			int mod = (int)((flags & 1) != 0 ? 5 : 3);
			C kmod = new G_(height);
			kmod.setRotationDegrees(-90, 0, 180);
			kmod.setPosition(vertices[m2].x + mod, vertices[m2].y, vertices[m2].z);
			kmod.setLayer(facecode & 0x2c);
			addC(kmod, ce);
		}
		
		if ((facecode & 0x30) == 0x30 | (facecode & 0x30) == 0) {

			// On face 0x04, D_ becomes S2 while a side part exists, matching the refusal in
			// createChild.
			if ((facecode & 0x04) != 0) {
				if (n.startsWith("D_") && hasFace(0x330))
					n = "S20004:X00000";
			}
	
			// Any other code, including the empty one from reset, adds neither S2 nor D_.
			if (n.startsWith("S2")) {
				S2 kmod3 = new S2(0, this.height, this.depth + 8,
					identityRotation, new Vector3f(vertices[m1]), appearanceCode);
				kmod3.setVariant(facecode & 0x0c, false);
				addC(kmod3, ce);
			} else if (n.startsWith("D_")) {
				C kmod3 = new D_(this.height, this.depth - 4);
				kmod3.setRotationDegrees(-90, 0, 90);
				kmod3.setPosition(vertices[m1].x + 3, vertices[m1].y, vertices[m1].z);
				kmod3.setLayer(facecode & 0x0c);
				addC(kmod3, ce);
			}
		}
	}
	
	@Override
	public void reset() {
        // Rebuilds the default parts from the current face bits without an edit. Faces 4 and 8
        // pass an empty code, so no S2 or D_ is added. Bottom and top use 0x11 and 0x21
        // separately, so only G_ parts result and no B_.
        if ((faces & 0x04) == 0x04) { onLabelSet(0x34, "", null); }
        if ((faces & 0x08) == 0x08) { onLabelSet(0x38, "", null); }
        if ((faces & 0x01) == 0x01) {
        	onFaceCleared(0x11, null);
        	onFaceCleared(0x21, null);
		}
        if ((faces & 0x02) == 0x02) {
        	onFaceCleared(0x12, null);
        	onFaceCleared(0x22, null);
		}
	}
	
	/**
	 * Removes the B_ on layer 2 and the G_ on layer 2 | table2.layer, for example 0x12 for side
	 * 0x10.
	 */
	private void removeLinkedParts(TS table2, CompoundEdit ce) {
		Enumeration children = getComponents();
		while (children.hasMoreElements()) {
			Object child = children.nextElement();
			if (child instanceof B_
					&& ((C)child).layer == 2) {
				removeC((C)child, ce);
			} else if (child instanceof G_
					&& ((C)child).layer == (2 | table2.layer)) {
				removeC((C)child, ce);
			}
		}
	}

	@Override
	public void refreshChild(C c2) {
		// Children with code 0xa01 are not selected. An A4 is replaced by its nearest enclosing AH
		// in the scene graph; without one, the A4 itself is selected.
		if (c2.appearanceCode == 0xa01) return;
		
		if (c2 instanceof A4) {
			Node p = c2.getParent();
			while (p != null) {
				if (p instanceof AH) {
					c2 = (AH)p;
					break;
				}
				p = p.getParent();
			}
		}
		appearances.selectComponent(c2);
	}
	
	@Override
	public void removeC(C c2, CompoundEdit ce) {
		super.removeC(c2, ce);
		
		// The follow-up steps run only when ce is non-null, so removals without an edit skip them.
		if (ce != null) {
			if (c2 instanceof TS) {
				int layer = c2.layer;
				// Scans the remaining children. overlap marks the B_ on layer 2, color1st the G_
				// on this TS side and color2nd the G_ on the other side; layer 0x10 checks 0x12
				// and 0x22.
				boolean color1st = false,
						color2nd = false,
						overlap = false;
				int layer2 = layer == 0x10 ? 0x20 : 0x10;	// The other layer

				Enumeration children = getComponents();
				while (children.hasMoreElements()) {
					Object child = children.nextElement();
					if (child instanceof B_
							&& ((C)child).layer == 2) {
						overlap = true;
					} else if (child instanceof G_) {
						if (((C)child).layer == (2 | layer)) {
							color1st = true;
						} else if (((C)child).layer == (2 | layer2)) {
							color2nd = true;
						}
					}
				}
				
				boolean snm = !locked2 && appearances.getViewMode() == 0xa11;
	
				// Restores the G_ for this side, and adds the B_ when the other side's G_ exists
				// and no B_ does. Room options are added only in view mode 0xa11 when locked2 is
				// not set.
				if (!color1st) {
					onFaceCleared(0x02 | layer, ce);
					if (snm) addOptionToFaces(0x02 | layer, appearances.roomOption, null);
				}
				
				if (!overlap && color2nd) {
					onFaceCleared(0x02, ce);
					if (snm) addOptionToFaces(0x02, appearances.roomOption, null);
				}
			
			} else if (c2 instanceof X_) {
				int layer = c2.layer;
				// corresponding TS
	            E wa = appearances.getNeighbor(this, 0x01, 0x02);
	    		Enumeration children;
				if (wa != null) {
					children = wa.getComponents();
					while (children.hasMoreElements()) {
						Object child = children.nextElement();
						if ((child instanceof TS)
								&& ((C)child).layer == layer) {
							wa.removeC((C)child, ce);
							break;
						}
					}
				}
			
			} else if (c2 instanceof B_ && !locked2) {
				// Sets the suffix that addRails set to 1 back to 0.
				setFaceSuffix(c2.layer, 0, ce);
			}
		}
	}
	
	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit ce) {
		// Does nothing when all deltas are zero. dx changes width (z), dy height (y) and dz depth
		// (x). After the superclass resize, the corners are refreshed and children are moved,
		// resized or dropped for each axis.
		if (dx == 0 && dy == 0 && dz == 0) return;

		super.resize(dx, dy, dz, ce);
		
		for(int j = 0; j < vertexCount; j++) {
			updateCorner(j);
		}
		
		int thinv = System180.getSizeMode();

		if (childGroup != null) {
			if (dx != 0) {
				C c2;
				Enumeration children = childGroup.getAllChildren();
				while (children.hasMoreElements()) {
					c2 = (C)children.nextElement();

			        // Children on face 0x08 sit at z = width and follow dx.
			        if ((c2.layer & 0x08) != 0) {
			        	c2.translate(0, 0, dx, null);
			        }

			        // Only children on a 0x333 bit without 0x04/0x08 are resized in width.
			        // Unselected side-0x20 children without low-nibble bits also shift, since
			        // corner 2 lies at z = width.
			        if ((c2.layer & 0x0c) != 0 || (c2.layer & 0x333) == 0) continue;
					c2.resize(dx, 0, 0);
			        if (!c2.selected && (c2.layer & 0x220) != 0
			        		&& (c2.layer & 0x0f) == 0) {
			        	c2.translate(0, 0, dx, null);
			        }
					// Children that fail canDetach for the new width under the size mode are
					// removed.
					if (!c2.canDetach(width, thinv)) removeC(c2, ce);
				}
			}

			if (dy != 0) {
				C c2; 
				ArrayList shapeB = null;

				Enumeration children = childGroup.getAllChildren();
			    while (children.hasMoreElements()) {
			        c2 = (C)children.nextElement();

			        // Children on the top (bit 0x02) move up with it; any child on bit 0x01 or
			        // 0x02 is then skipped.
			        if ((c2.layer & 0x02) != 0) {
			        	c2.translate(0, dy, 0, null);
			        }
			        
			        if ((c2.layer & 0x03) != 0) continue;
			        
			        // On side masks, AS, AH and PS adapt to the new height, and B2 children are
			        // collected for layoutList. Other children stretch only when they filled the
			        // old height and canAttach accepts the new one; for example, old 540, dy 180
			        // and a child 540 high give 720. Otherwise they are dropped while editing,
			        // without an edit record.
			        if ((c2.layer & 0x300) != 0) {
			        	if (c2 instanceof AS) {
			        		((AS)c2).setDepth(height, ce);
				        } else if (c2 instanceof AH) {
			        		((AH)c2).setLength(height, ce);
				        } else if (c2 instanceof PS) {
			        		((PS)c2).setHeight(height, ce);
				        } else if (c2 instanceof B2) {
				        	if (shapeB == null) shapeB = new ArrayList();
				        	shapeB.add(c2);
				        } else if (c2.canAttach(height, thinv) && height == c2.height + dy) {
				        	c2.resize(0, dy, 0);
				        } else {
				        	if (ce != null) {
				        		System.out.println("0xA300");
				        		removeC(c2, null);
				        	}
				        }
			        } else if ((c2.layer & 0x3c) != 0) {
			            // For an X_, the matching TS on the neighbour is resized too; if that TS
			            // cannot move at its new height, both it and the X_ are removed.
			            if (c2 instanceof X_) {
				            // corresponding TS
				            E wa = appearances.getNeighbor(this, 0x01, 0x02);
				    		if (wa != null) {
				    			Enumeration children2 = wa.getComponents();
				    			Object child2;
				    			while (children2.hasMoreElements()) {
				    				child2 = children2.nextElement();
				    				if ((child2 instanceof TS)
				    						&& ((C)child2).layer == c2.layer) {
				    					((TS)child2).resize(0, dy, 0);
				    	        		if (!((TS)child2).canMove(((TS)child2).height, thinv)) {
				    	        			wa.removeC((TS)child2, ce);

				    	    	        	removeC(c2, ce);
										}
				    					break;
				    				}
				    			}
				    		}
			        	}
			        	
						c2.resize(0, dy, 0);
			        	// Children on bits 0x3c are resized in height and dropped when canMove
			        	// rejects the new height.
			        	if (!c2.canMove(height, thinv)) removeC(c2, ce);
				    }
			    }

			    if (shapeB != null) {
			    	layoutList(0x300, shapeB, ce);
			    }
			}

			if (dz != 0) {
				// n limits how many side children may follow a depth change: two for depth 690 or
				// 870, otherwise one. At depth 690 an AH or PS spends one extra, so the first
				// full-depth AH uses both and a later full-depth child is dropped.
				int n = ((depth == 690|depth == 870) ? 2 : 1);
				C c2;
				Enumeration children = childGroup.getAllChildren();
			    while (children.hasMoreElements()) {
			        c2 = (C)children.nextElement();

			        // Unselected side-0x20 children move by dz along x, since corner 2 lies at x =
			        // depth.
			        if (!c2.selected && (c2.layer & 0x220) != 0
			        		&& (c2.layer & 0x10) == 0) {
			        	c2.translate(dz, 0, 0, null);
			        }
			        
			        // Children with low-nibble bits and no side bit are resized in depth.
			        if ((c2.layer & 0x0f) != 0 && (c2.layer & 0x30) == 0) {
						c2.resize(0, 0, dz);
			        } else if ((c2.layer & 0x300) != 0) {
			        	if ((c2 instanceof AH | c2 instanceof PS)
			        			&& depth == 690) {
			        		n--;
						}
			        	if (c2.canAccept(depth, thinv) && depth == c2.depth + dz && n > 0) {
							n--;
				        	c2.resize(0, 0, dz);
			        	} else {
			        		if (ce != null) {
			        			System.out.println("0xB300");
			        			removeC(c2, null);
			        		}
			        	}
			        }
			    }
			}
			
			if (dz != 0 || dx != 0) {
				// Width and depth changes update the suffixes on all four low face bits.
				updateGroupSuffix(0x0f, ce);
			}
		}
	}

	@Override
	public boolean canAccept(float d, int type) {
		return isValidSize(d, type);
	}

	/**
	 * Depth rule by size mode. Bit 0x10 allows only the seven listed depths, 0x100 any depth from
	 * 210 to 870, and 0x1000 from 210 to 6000. The bits are tested in that order, and no bit means
	 * false.
	 */
	public static boolean isValidSize(float d, int type) {
		if ((type & 0x10) != 0) {
			if (d == 210
					| d == 340
					| d == 430
					| d == 600
					| d == 690
					| d == 780
					| d == 870) {
				return true;
			}
		} else if ((type & 0x100) != 0) {
		    if (!(d < 210) && !(d > 870)) return true;
		} else if ((type & 0x1000) != 0) {
	        if (!(d < 210) && !(d > 6000)) return true;
		}
		return false;
	}
	
	@Override
	public boolean canAttach(float d, int type) {
		// Height rule. Bit 0x10 allows the fixed set, 0x100 allows 180 to 1080 and 0x1000 allows
		// 90 to 6000, both ranges in steps of 30; for example, 1050 passes 0x100 but 1060 does
		// not.
		if ((type & 0x10) != 0) {
			if (d == 180
					| d == 270
					| d == 360
					| d == 450
					| d == 540
					| d == 720) {
				return true;
			}
		} else if ((type & 0x100) != 0) { // multiples of 30 only
		    if (!(d < 180) && !(d > 1080) && (d % 30) == 0) return true;
		} else if ((type & 0x1000) != 0) { // multiples of 30 only
	        if (!(d < 90) && !(d > 6000) && (d % 30) == 0) return true;
		}
		return false;
	}

	@Override
	public boolean isInside(float d, int type) {
		// Width rule. Bit 0x10 allows 360 to 900 in steps of 90, 0x100 allows 270 to 1170 and
		// 0x1000 allows 270 to 6000, with no step requirement in the ranges.
		if ((type & 0x10) != 0) {
			if (d == 360
					| d == 450
					| d == 540
					| d == 630
					| d == 720
					| d == 810
					| d == 900) {
				return true;
			}
		} else if ((type & 0x100) != 0) {
		    if (!(d < 270) && !(d > 1170)) return true;
		} else if ((type & 0x1000) != 0) {
	        if (!(d < 270) && !(d > 6000)) return true;
		}
		return false;
	}
}
