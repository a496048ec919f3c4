/*
 * Handles one click that asks for a new piece next to an existing one: placePiece checks the
 * clicked piece and its neighbours, collects the corner knots the new piece must share with them,
 * and passes everything to the create method of the chosen piece class. The entityType value picks
 * the branch. Values 2 and 1 build a piece of the clicked piece's own class, at the given location
 * or one level lower. Values 4 and 8 add a piece sideways, and 16 or 32 add only an EA piece. The
 * static sizes, the flip flags and DEFAULT_FLAGS supply defaults to every branch, and a call with
 * doIt set ends by marking the model modified.
 */
package net.raltaren.system;
import java.awt.PopupMenu;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Appearances extends JPanel {
	static Model model;
	static MenuActions menuActions;
	static final int CODE_6 = 6;
	static final int CODE_9 = 9;
	/**
	 * Rotations about the Y axis by π/2 and π in float precision. ROTATE_Y_90 uses the negative Y
	 * axis, so it turns the opposite way to ROT_Y_90. placePiece adds one of these to the incoming
	 * angle when an EL or EE piece is built on a flipped side.
	 */
	public static final AxisAngle4f ROT_Y_90 = new AxisAngle4f(0.0F, 1.0F, 0.0F, 1.5707964F);
	public static final AxisAngle4f ROT_Y_180 = new AxisAngle4f(0.0F, 1.0F, 0.0F, 3.1415927F);
	public static final AxisAngle4f ROTATE_Y_90 = new AxisAngle4f(0.0F, -1.0F, 0.0F, 1.5707964F);
	
	/**
	 * Passed unchanged as the flags argument to every create call in placePiece.
	 */
	private static int DEFAULT_FLAGS = 258;
	
	static PopupMenu popupMenu;
	
	// Default dimensions of each piece type.
	private static float esWidth = 720;
	private static float esHeight = 720;
	private static float elWidth = 290;
	private static float elHeight = 720;
	private static float eeWidth = 413.1f;
	private static float eeHeight = 720;
	/**
	 * The heights give the starting clearance in branches 1 and 2, and the widths give the default
	 * pieceWidth in branches 4 and 8 when no neighbour sets one.
	 */
	private static float eaWidth = 1080;
	private static float eaHeight = 720;
	private static float ecWidth = 409;
	private static float ecHeight = 720;
	
	// Used to keep track of currently selected installation objects.
	static E pendingPiece = null;

	/**
	 * When the selected type is EL or EE and no neighbour has fixed the piece class, these choose
	 * sideIndex 1 (true) or 0 (false).
	 */
	static boolean elFlipped = true;
	static boolean eeFlipped = false;
	
	/**
	 * Parameter roles depend on the branch. In branches 1 and 2, side is passed on as the side
	 * argument. In branches 16 and 32 it is passed in the height position. In branches 4 and 8,
	 * width must equal the span of any diagonal corner piece, and the EA path can add to it. The
	 * EA paths also lower location.y in place, which changes the caller's vector. doIt is
	 * forwarded to create. Any early return skips the final setModified call.
	 */
	public static void placePiece(E clicked, int entityType, float side, float width, float height, AxisAngle4f angle, Vector3f location, boolean doIt) {
		// If no installation object selected, don't do anything.
		if (clicked == null) {
			return;
		}
		
		// Get currently selected mode (level).
		int mode = System180.getUserMode();
		
		// Clear selected object, if any.
		if (pendingPiece != null) {
			// This runs before any validity check, so the selection is cleared even when the
			// placement is later refused.
			setSelection((E) null);
		}

		// Get the piece's real type and the side it is on.
		Class type = clicked.getClass();
		// type and clickedSide let E.knotIndex turn a face number into a slot in keys for a piece
		// shaped like the clicked one.
		int clickedSide = clicked.side;
		
		// Each branch first tests the state bit whose value equals entityType, and refuses the
		// placement if that bit is set on the clicked piece.
		if (entityType == 2) {
			if ((clicked.state & 2) != 0) {
				return;
			}
			// Only ES, EL and EE pieces are accepted here; any other clicked class returns.
			// filterMask starts at 14 (binary 1110) for ES or 254 for EL and EE, and bits 4, 2 and
			// 8 are cleared below for each side a neighbour already covers.
			Knot2[] keys;
			int filterMask;
			if (clicked instanceof ES) {
				keys = new Knot2[ES.KNOTS];
				filterMask = 14;
			} else if (clicked instanceof EL) {
				keys = new Knot2[EL.KNOTS];
				filterMask = 254;
			} else {
				if (!(clicked instanceof EE)) {
					return;
				}
				keys = new Knot2[EE.KNOTS];
				filterMask = 254;
			}
			// Clearance starts from the clicked class's default height and is replaced by the span
			// of any adjacent piece found.
			float clearance = clicked instanceof ES ? esHeight
					: clicked instanceof EA ? eaHeight : clicked instanceof EC ? ecHeight : clicked instanceof EL ? elHeight : clicked instanceof EE ? eeHeight : width;
			E farPiece = null;
			E leftAdjacent = null;
			// findNeighbor is called with paired codes (4,8), (8,4), (2,1) or (1,2). Here it first
			// steps sideways from the clicked piece and then by code 2 from that neighbour, which
			// reaches the pieces diagonal to it.
			E leftNeighbor = findNeighbor(clicked, 4, 8);
			if (leftNeighbor != null) {
				leftAdjacent = findNeighbor(leftNeighbor, 2, 1);
			}
			E rightAdjacent = null;
			E rightNeighbor = findNeighbor(clicked, 8, 4);
			if (rightNeighbor != null) {
				rightAdjacent = findNeighbor(rightNeighbor, 2, 1);
			}
			// The adjacent pieces must have the same height.
			if (leftAdjacent != null && rightAdjacent != null && leftAdjacent.span != rightAdjacent.span) {
				return;
			}
			// The left adjacent piece supplies the knots of its faces 26 and 42 for the new
			// piece's faces 22 and 38, so the shared edge uses the same knots. Example: an ES with
			// only a left adjacent piece ends with mask 14 & ~4 = 10.
			if (leftAdjacent != null) {
				clearance = leftAdjacent.span;
				filterMask &= ~4;
				keys[E.knotIndex(22, type, clickedSide)] = leftAdjacent.getCornerForFace(26);
				keys[E.knotIndex(38, type, clickedSide)] = leftAdjacent.getCornerForFace(42);
				// The far piece, two steps from the adjacent one, must match the clicked piece's
				// width and exact class, or the whole placement is dropped. EL and EE far pieces
				// also fill slot 7, and EE fills slot 10 as well.
				E temp = findNeighbor(leftAdjacent, 2, 1);
				if (temp != null) {
					farPiece = findNeighbor(temp, 8, 4);
					if (farPiece != null) {
						if (farPiece.width != clicked.width) {
							return;
						}
						if (farPiece.getClass() != clicked.getClass()) {
							return;
						}
						filterMask &= ~2;
						keys[E.knotIndex(26, type, clickedSide)] = farPiece.getCornerForFace(25);
						keys[E.knotIndex(42, type, clickedSide)] = farPiece.getCornerForFace(41);
						if (farPiece instanceof EL) {
							keys[7] = farPiece.corners[3];
						}
						if (farPiece instanceof EE) {
							keys[7] = farPiece.corners[1];
							keys[10] = farPiece.corners[4];
						}
					}
				}
			}
			// This mirrors the left side, with faces 22 and 38 feeding slots 26 and 42. A far
			// piece is searched for here only when the left side found none. If both sides set the
			// clearance, the check above has already made their spans equal.
			if (rightAdjacent != null) {
				clearance = rightAdjacent.span;
				filterMask &= ~8;
				keys[E.knotIndex(26, type, clickedSide)] = rightAdjacent.getCornerForFace(22);
				keys[E.knotIndex(42, type, clickedSide)] = rightAdjacent.getCornerForFace(38);
				if (farPiece == null) {
					E temp = findNeighbor(rightAdjacent, 2, 1);
					if (temp != null) {
						farPiece = findNeighbor(temp, 4, 8);
						if (farPiece != null) {
							if (farPiece.width != clicked.width) {
								return;
							}
							if (farPiece.getClass() != clicked.getClass()) {
								return;
							}
							filterMask &= ~2;
							keys[E.knotIndex(22, type, clickedSide)] = farPiece.getCornerForFace(21);
							keys[E.knotIndex(38, type, clickedSide)] = farPiece.getCornerForFace(37);
							if (farPiece instanceof EL) {
								keys[7] = farPiece.corners[3];
							}
							if (farPiece instanceof EE) {
								keys[7] = farPiece.corners[1];
								keys[10] = farPiece.corners[4];
							}
						}
					}
				}
			}
			// The clicked piece's corners fill the leading slots: ES corners 4–7 go to slots 0–3,
			// EL corners 5–9 to 0–4, and EE corners 6–11 to 0–5. The clicked piece is passed as
			// the first neighbour, and XOR 1 flips bit 0 of its orientation (0↔1, 2↔3).
			if (clicked instanceof ES) {
				keys[0] = clicked.corners[4];
				keys[1] = clicked.corners[5];
				keys[2] = clicked.corners[6];
				keys[3] = clicked.corners[7];
				ES.create(clicked, farPiece, leftAdjacent, rightAdjacent, filterMask, side, clearance, height, angle, location, DEFAULT_FLAGS, doIt, keys, clicked.orientation ^ 1);
			} else if (clicked instanceof EL) {
				keys[0] = clicked.corners[5];
				keys[1] = clicked.corners[6];
				keys[2] = clicked.corners[7];
				keys[3] = clicked.corners[8];
				keys[4] = clicked.corners[9];
				EL.create(clicked, farPiece, leftAdjacent, rightAdjacent, filterMask, side, clearance, height, angle, location, DEFAULT_FLAGS, clicked.side, doIt, keys, clicked.orientation ^ 1);
			} else if (clicked instanceof EE) {
				keys[0] = clicked.corners[6];
				keys[1] = clicked.corners[7];
				keys[2] = clicked.corners[8];
				keys[3] = clicked.corners[9];
				keys[4] = clicked.corners[10];
				keys[5] = clicked.corners[11];
				EE.create(clicked, farPiece, leftAdjacent, rightAdjacent, filterMask, side, clearance, height, angle, location, DEFAULT_FLAGS, clicked.side, doIt, keys, clicked.orientation ^ 1);
			} else if (clicked instanceof EA) {}
		} else if (entityType == 1) {
			// Characters 2 to 5 of the finish code are parsed as the lower level. A shorter or
			// non-numeric code throws instead of returning.
			float lowerLevel = Integer.parseInt(getFinishCode().substring(2, 6));
			if (!(location.y > lowerLevel)) {
				return;
			}
			
			// Is installation below allowed?
			if (!System180.isExpertMode()) {
				return;
			}

			// Bit 1 guards this branch, the counterpart of bit 2 above.
			if ((clicked.state & 1) != 0) {
				return;
			}
			Knot2[] keys;
			int filterMask;
			// Masks 13 (1101) and 253 start with bit 2 cleared and bit 1 set, the reverse of
			// branch 2.
			if (clicked instanceof ES) {
				keys = new Knot2[ES.KNOTS];
				filterMask = 13;
			} else if (clicked instanceof EL) {
				keys = new Knot2[EL.KNOTS];
				filterMask = 253;
			} else {
				if (!(clicked instanceof EE)) {
					return;
				}
				keys = new Knot2[EE.KNOTS];
				filterMask = 253;
			}
			float clearance = clicked instanceof ES ? esHeight
					: clicked instanceof EA ? eaHeight : clicked instanceof EC ? ecHeight : clicked instanceof EL ? elHeight : clicked instanceof EE ? eeHeight : width;
			E farPiece = null;
			E leftAdjacent = null;
			E leftNeighbor = findNeighbor(clicked, 4, 8);
			if (leftNeighbor != null) {
				// Adjacent pieces are found with codes (1,2), the opposite of branch 2, and their
				// faces 25 and 41 feed slots 21 and 37.
				leftAdjacent = findNeighbor(leftNeighbor, 1, 2);
			}
			E rightAdjacent = null;
			E rightNeighbor = findNeighbor(clicked, 8, 4);
			if (rightNeighbor != null) {
				rightAdjacent = findNeighbor(rightNeighbor, 1, 2);
			}
			if (leftAdjacent != null && rightAdjacent != null && leftAdjacent.span != rightAdjacent.span) {
				return;
			}
			if (leftAdjacent != null) {
				clearance = leftAdjacent.span;
				filterMask &= ~4;
				keys[E.knotIndex(21, type, clickedSide)] = leftAdjacent.getCornerForFace(25);
				keys[E.knotIndex(37, type, clickedSide)] = leftAdjacent.getCornerForFace(41);
				// A far piece is searched for only when the adjacent piece stands above the lower
				// level, so no search runs from the lowest level.
				if (leftAdjacent.location.y > lowerLevel) {
					E temp = findNeighbor(leftAdjacent, 1, 2);
					if (temp != null) {
						farPiece = findNeighbor(temp, 8, 4);
						if (farPiece != null) {
							if (farPiece.width != clicked.width) {
								return;
							}
							if (farPiece.getClass() != clicked.getClass()) {
								return;
							}
							// A matching far piece clears bit 1 and supplies its faces 26 and 42.
							// An EL far piece fills slot 3, and an EE far piece fills slots 1 and
							// 4.
							filterMask &= ~1;
							keys[E.knotIndex(25, type, clickedSide)] = farPiece.getCornerForFace(26);
							keys[E.knotIndex(41, type, clickedSide)] = farPiece.getCornerForFace(42);
							if (farPiece instanceof EL) {
								keys[3] = farPiece.corners[7];
							}
							if (farPiece instanceof EE) {
								keys[1] = farPiece.corners[7];
								keys[4] = farPiece.corners[10];
							}
						}
					}
				}
			}
			if (rightAdjacent != null) {
				clearance = rightAdjacent.span;
				filterMask &= ~8;
				keys[E.knotIndex(25, type, clickedSide)] = rightAdjacent.getCornerForFace(21);
				keys[E.knotIndex(41, type, clickedSide)] = rightAdjacent.getCornerForFace(37);
				if (rightAdjacent.location.y > lowerLevel) {
					E temp = findNeighbor(rightAdjacent, 1, 2);
					if (temp != null) {
						farPiece = findNeighbor(temp, 4, 8);
						if (farPiece != null) {
							if (farPiece.width != clicked.width) {
								return;
							}
							if (farPiece.getClass() != clicked.getClass()) {
								return;
							}
							filterMask &= ~1;
							keys[E.knotIndex(21, type, clickedSide)] = farPiece.getCornerForFace(22);
							keys[E.knotIndex(37, type, clickedSide)] = farPiece.getCornerForFace(38);
							if (farPiece instanceof EL) {
								keys[3] = farPiece.corners[7];
							}
							if (farPiece instanceof EE) {
								keys[1] = farPiece.corners[7];
								keys[4] = farPiece.corners[10];
							}
						}
					}
				}
			}
			// Place the new piece in the same location one level down.
			if (clicked instanceof ES) {
				// Here the clicked piece's low corners fill the upper slots (for ES, 0–3 go to
				// 4–7). The clicked piece is the second neighbour argument.
				keys[4] = clicked.corners[0];
				keys[5] = clicked.corners[1];
				keys[6] = clicked.corners[2];
				keys[7] = clicked.corners[3];
				// The new piece sits one clearance lower. Example: location.y 1440 with clearance
				// 720 gives y 720.
				ES.create(farPiece, clicked, leftAdjacent, rightAdjacent, filterMask, side, clearance, height, angle, new Vector3f(location.x, location.y - clearance, location.z), DEFAULT_FLAGS,
						doIt, keys, clicked.orientation ^ 1);
			} else if (clicked instanceof EL) {
				keys[5] = clicked.corners[0];
				keys[6] = clicked.corners[1];
				keys[7] = clicked.corners[2];
				keys[8] = clicked.corners[3];
				keys[9] = clicked.corners[4];
				EL.create(farPiece, clicked, leftAdjacent, rightAdjacent, filterMask, side, clearance, height, angle, new Vector3f(location.x, location.y - clearance, location.z), DEFAULT_FLAGS,
						clicked.side, doIt, keys, clicked.orientation ^ 1);
			} else if (clicked instanceof EE) {
				keys[6] = clicked.corners[0];
				keys[7] = clicked.corners[1];
				keys[8] = clicked.corners[2];
				keys[9] = clicked.corners[3];
				keys[10] = clicked.corners[4];
				keys[11] = clicked.corners[5];
				EE.create(farPiece, clicked, leftAdjacent, rightAdjacent, filterMask, side, clearance, height, angle, new Vector3f(location.x, location.y - clearance, location.z), DEFAULT_FLAGS,
						clicked.side, doIt, keys, clicked.orientation ^ 1);
			}
		} else if (entityType == 4) {
			// Branch 4 adds a piece sideways. The selected type code is cut to two characters, and
			// EC may only sit beside an EC or EA piece.
			if ((clicked.state & 4) != 0) {
				return;
			}
			String typeCode = getSelectedType();
			if (typeCode.length() > 2) {
				typeCode = typeCode.substring(0, 2);
			}
			if (typeCode.equals("EC") && !(clicked instanceof EC | clicked instanceof EA)) {
				return;
			}
			Class pieceType = E.class;
			int sideIndex = 0;
			// The keys array starts with 8 slots, but remapKnots of an EL or EE neighbour can
			// replace it. filterMask 7 starts with bit 8 cleared.
			Knot2[] keys = new Knot2[8];
			int filterMask = 7;
			keys[1] = clicked.getCornerForFace(21);
			keys[2] = clicked.getCornerForFace(37);
			keys[5] = clicked.getCornerForFace(22);
			keys[6] = clicked.getCornerForFace(38);
			float groundLevel = Integer.parseInt(getFinishCode().substring(2, 6));
			// This is the default width for the selected code; any code other than ES, EC, EL or
			// EE takes eaWidth.
			float pieceWidth = typeCode.equals("ES") ? esWidth : typeCode.equals("EC") ? ecWidth : typeCode.equals("EL") ? elWidth : typeCode.equals("EE") ? eeWidth : eaWidth;
			E lowerPiece = null;
			E upperPiece = null;
			E cornerPiece = null;
			// A piece found below and then sideways fixes the class, side and width of the new
			// piece, clears bit 1, and shares its faces 22 and 38.
			E belowNeighbor = findNeighbor(clicked, 1, 2);
			if (belowNeighbor != null) {
				lowerPiece = findNeighbor(belowNeighbor, 4, 8);
				if (lowerPiece != null) {
					filterMask &= ~1;
					if (lowerPiece instanceof EL) {
						keys = ((EL) lowerPiece).remapKnots(keys);
						keys[3] = lowerPiece.corners[8];
					} else if (lowerPiece instanceof EE) {
						keys = ((EE) lowerPiece).remapKnots(keys);
						keys[1] = lowerPiece.corners[7];
						keys[4] = lowerPiece.corners[10];
					}
					pieceWidth = lowerPiece.width;
					pieceType = lowerPiece.getClass();
					sideIndex = lowerPiece.side;
					keys[E.knotIndex(21, pieceType, sideIndex)] = lowerPiece.getCornerForFace(22);
					keys[E.knotIndex(37, pieceType, sideIndex)] = lowerPiece.getCornerForFace(38);
					E temp = findNeighbor(lowerPiece, 4, 8);
					if (temp != null) {
						cornerPiece = findNeighbor(temp, 2, 1);
						if (cornerPiece != null) {
							// A diagonal corner piece must have a span equal to the width
							// argument, or nothing is placed.
							if (cornerPiece.span != width) {
								return;
							}
							filterMask &= ~4;
							keys[E.knotIndex(22, pieceType, sideIndex)] = cornerPiece.getCornerForFace(26);
							keys[E.knotIndex(38, pieceType, sideIndex)] = cornerPiece.getCornerForFace(42);
						}
					}
				} else if (location.y != groundLevel && !System180.isExpertMode() && !typeCode.equals("EA")) {
					return;
				}
			}
			E aboveNeighbor = findNeighbor(clicked, 2, 1);
			if (aboveNeighbor != null) {
				upperPiece = findNeighbor(aboveNeighbor, 4, 8);
				if (upperPiece != null) {
					// Upper and lower pieces must agree in width and class, because either one
					// would set the new piece's shape.
					if (lowerPiece != null && (lowerPiece.width != upperPiece.width || !lowerPiece.getClass().equals(upperPiece.getClass()))) {
						return;
					}
					filterMask &= ~2;
					if (upperPiece instanceof EL) {
						// The remap runs only when the class is not already EL, so keys already
						// laid out for EL are not remapped twice.
						if (pieceType != EL.class) {
							keys = ((EL) upperPiece).remapKnots(keys);
						}
						keys[8] = upperPiece.corners[3];
					} else if (upperPiece instanceof EE) {
						if (pieceType != EE.class) {
							keys = ((EE) upperPiece).remapKnots(keys);
						}
						keys[7] = upperPiece.corners[1];
						keys[10] = upperPiece.corners[4];
					}
					// When an upper piece is found, its class, side and width override those taken
					// from the lower piece.
					pieceType = upperPiece.getClass();
					sideIndex = upperPiece.side;
					pieceWidth = upperPiece.width;
					keys[E.knotIndex(22, pieceType, sideIndex)] = upperPiece.getCornerForFace(21);
					keys[E.knotIndex(38, pieceType, sideIndex)] = upperPiece.getCornerForFace(37);
					E temp = findNeighbor(upperPiece, 4, 8);
					// A corner piece above is looked for only when none was found below.
					if (temp != null && cornerPiece == null) {
						cornerPiece = findNeighbor(temp, 1, 2);
						if (cornerPiece != null) {
							if (cornerPiece.span != width) {
								return;
							}
							filterMask &= ~4;
							keys[E.knotIndex(21, pieceType, sideIndex)] = cornerPiece.getCornerForFace(25);
							keys[E.knotIndex(37, pieceType, sideIndex)] = cornerPiece.getCornerForFace(41);
						}
					}
				}
			}
			// No neighbour decided the type, so use the selected one.
			if (pieceType == E.class) {
				// Example: selected "EL" with elFlipped true gives sideIndex 1 and loads class
				// net.raltaren.system.EL. An unknown code ends the placement.
				sideIndex = typeCode.equals("EL") ? elFlipped ? 1 : 0 : typeCode.equals("EE") ? eeFlipped ? 1 : 0 : 0;
				try {
					pieceType = Class.forName("net.raltaren.system." + typeCode);
				} catch (ClassNotFoundException ex) {
					return;
				}
			}
			if (pieceType == ES.class) {
				// The new piece is shifted by -pieceWidth along the rotated Z axis, and y is kept.
				// With angle ROT_Y_90 and ES width 720, the offset (0,0,-720) becomes (-720,0,0).
				Point3f offset = new Point3f(0.0F, 0.0F, -pieceWidth);
				Transform3D rotation = new Transform3D();
				rotation.setRotation(angle);
				rotation.transform(offset);
				ES.create(lowerPiece, upperPiece, cornerPiece, clicked, filterMask, pieceWidth, width, height, angle,
						new Vector3f(location.x + offset.x, location.y, location.z + offset.z), DEFAULT_FLAGS, doIt, keys,
						clicked.orientation ^ 2);
			} else if (pieceType == EC.class) {
				Point3f offset = new Point3f(0.0F, 0.0F, -pieceWidth);
				Transform3D rotation = new Transform3D();
				rotation.setRotation(angle);
				rotation.transform(offset);
				// EC adds bit 0x10 to the mask, while EL and EE below add 0xf0.
				EC.create(lowerPiece, upperPiece, cornerPiece, clicked, 0x10 | filterMask, pieceWidth, width, height, angle,
						new Vector3f(location.x + offset.x, location.y, location.z + offset.z), DEFAULT_FLAGS, doIt, keys,
						clicked.orientation ^ 2);
			} else if (pieceType == EL.class) {
				// The EL piece is built only if EL.canPlace accepts the height in the current
				// mode. Side 0 moves by (-w,0,-w) and turns 90°; side 1 moves by (height,0,0) and
				// turns 180°.
				if (EL.canPlace(height, mode)) {
					if (sideIndex == 0) {
						Point3f offset = new Point3f(-pieceWidth, 0.0F, -pieceWidth);
						Transform3D rotation = new Transform3D();
						rotation.setRotation(angle);
						rotation.transform(offset);
						location = new Vector3f(location.x + offset.x, location.y, location.z + offset.z);
						angle = combineRotations(angle, ROT_Y_90);
					} else if (sideIndex == 1) {
						Point3f offset = new Point3f(height, 0.0F, 0.0F);
						Transform3D rotation = new Transform3D();
						rotation.setRotation(angle);
						rotation.transform(offset);
						location = new Vector3f(location.x + offset.x, location.y, location.z + offset.z);
						angle = combineRotations(angle, ROT_Y_180);
					}
					EL.create(lowerPiece, upperPiece, cornerPiece, clicked, 0xf0 | filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, sideIndex, doIt, keys, clicked.orientation ^ 2);
				}
			} else if (pieceType == EE.class) {
				if (EE.canPlace(height, mode)) {
					if (sideIndex == 0) {
						Point3f offset = new Point3f(-pieceWidth, 0.0F, -pieceWidth);
						Transform3D rotation = new Transform3D();
						rotation.setRotation(angle);
						rotation.transform(offset);
						location = new Vector3f(location.x + offset.x, location.y, location.z + offset.z);
						angle = combineRotations(angle, ROT_Y_90);
					} else if (sideIndex == 1) {
						Point3f offset = new Point3f(height, 0.0F, 0.0F);
						Transform3D rotation = new Transform3D();
						rotation.setRotation(angle);
						rotation.transform(offset);
						location = new Vector3f(location.x + offset.x, location.y, location.z + offset.z);
						angle = combineRotations(angle, ROT_Y_180);
					}
					// An EE piece on side 0 keeps the clicked orientation; on side 1 it flips bit
					// 1.
					EE.create(lowerPiece, upperPiece, cornerPiece, clicked, 0xf0 | filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, sideIndex, doIt, keys,
							sideIndex == 0 ? clicked.orientation : clicked.orientation ^ 2);
				}
			} else if (pieceType == EA.class && EA.canPlace(entityType, height)) {
				// Extend the height down to the ground.
				if (width < 720.0F) {
					// While the width is under 720, spans of the pieces below are added and
					// location.y is lowered to match. Example: width 360 over one piece of span
					// 360 gives width 720, with y lowered by 360.
					for (E temp = findNeighbor(clicked, 1, 2); temp != null; temp = findNeighbor(temp, 1, 2)) {
						width += temp.span;
						location.y -= temp.span;
					}
				}
				// Exact float equality is required, so the chain must reach 720 and the ground
				// level exactly.
				if (width == 720.0F && location.y == groundLevel) {
					EA.create(lowerPiece, upperPiece, cornerPiece, clicked, filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, doIt, keys, clicked.orientation ^ 2);
				}
			}
		} else if (entityType == 8) {
			// Branch 8 mirrors branch 4 with codes 8 and 4 swapped. Its mask 11 (1011) starts with
			// bit 4 cleared, and corner pieces clear bit 8 instead of 4.
			if ((clicked.state & 8) != 0) {
				return;
			}
			String typeCode = getSelectedType();
			if (typeCode.length() > 2) {
				typeCode = typeCode.substring(0, 2);
			}
			if (typeCode.equals("EC") && !(clicked instanceof EC | clicked instanceof EA)) {
				return;
			}
			Class pieceType = E.class;
			int sideIndex = 0;
			Knot2[] keys = new Knot2[8];
			int filterMask = 11;
			keys[0] = clicked.getCornerForFace(25);
			keys[3] = clicked.getCornerForFace(41);
			keys[4] = clicked.getCornerForFace(26);
			keys[7] = clicked.getCornerForFace(42);
			float groundLevel = Integer.parseInt(getFinishCode().substring(2, 6));
			float pieceWidth = typeCode.equals("ES") ? esWidth : typeCode.equals("EC") ? ecWidth : typeCode.equals("EL") ? elWidth : typeCode.equals("EE") ? eeWidth : eaWidth;
			E lowerPiece = null;
			E upperPiece = null;
			E cornerPiece = null;
			E belowNeighbor = findNeighbor(clicked, 1, 2);
			if (belowNeighbor != null) {
				lowerPiece = findNeighbor(belowNeighbor, 8, 4);
				if (lowerPiece != null) {
					filterMask &= ~1;
					if (lowerPiece instanceof EL) {
						if (pieceType != EL.class) {
							keys = ((EL) lowerPiece).remapKnots(keys);
						}
						keys[3] = lowerPiece.corners[8];
					} else if (lowerPiece instanceof EE) {
						if (pieceType != EE.class) {
							keys = ((EE) lowerPiece).remapKnots(keys);
						}
						keys[1] = lowerPiece.corners[7];
						keys[4] = lowerPiece.corners[10];
					}
					pieceType = lowerPiece.getClass();
					sideIndex = lowerPiece.side;
					pieceWidth = lowerPiece.width;
					keys[E.knotIndex(25, pieceType, sideIndex)] = lowerPiece.getCornerForFace(26);
					keys[E.knotIndex(41, pieceType, sideIndex)] = lowerPiece.getCornerForFace(42);
					E temp = findNeighbor(lowerPiece, 8, 4);
					if (temp != null) {
						cornerPiece = findNeighbor(temp, 2, 1);
						if (cornerPiece != null) {
							if (cornerPiece.span != width) {
								return;
							}
							filterMask &= ~8;
							keys[E.knotIndex(26, pieceType, sideIndex)] = cornerPiece.getCornerForFace(22);
							keys[E.knotIndex(42, pieceType, sideIndex)] = cornerPiece.getCornerForFace(38);
						}
					}
				} else if (location.y != groundLevel && !System180.isExpertMode() && !typeCode.equals("EA")) {
					return;
				}
			}
			E aboveNeighbor = findNeighbor(clicked, 2, 1);
			if (aboveNeighbor != null) {
				upperPiece = findNeighbor(aboveNeighbor, 8, 4);
				if (upperPiece != null) {
					if (lowerPiece != null && (lowerPiece.width != upperPiece.width || !lowerPiece.getClass().equals(upperPiece.getClass()))) {
						return;
					}
					filterMask &= ~2;
					if (upperPiece instanceof EL) {
						if (pieceType != EL.class) {
							keys = ((EL) upperPiece).remapKnots(keys);
						}
						keys[8] = upperPiece.corners[3];
					} else if (upperPiece instanceof EE) {
						if (pieceType != EE.class) {
							keys = ((EE) upperPiece).remapKnots(keys);
						}
						keys[7] = upperPiece.corners[1];
						keys[10] = upperPiece.corners[4];
					}
					pieceType = upperPiece.getClass();
					sideIndex = upperPiece.side;
					pieceWidth = upperPiece.width;
					keys[E.knotIndex(26, pieceType, sideIndex)] = upperPiece.getCornerForFace(25);
					keys[E.knotIndex(42, pieceType, sideIndex)] = upperPiece.getCornerForFace(41);
					E temp = findNeighbor(upperPiece, 8, 4);
					if (temp != null && cornerPiece == null) {
						cornerPiece = findNeighbor(temp, 1, 2);
						if (cornerPiece != null) {
							if (cornerPiece.span != width) {
								return;
							}
							filterMask &= ~8;
							keys[E.knotIndex(25, pieceType, sideIndex)] = cornerPiece.getCornerForFace(21);
							keys[E.knotIndex(41, pieceType, sideIndex)] = cornerPiece.getCornerForFace(37);
						}
					}
				}
			}
			// No neighbour decided the type, so use the selected one.
			if (pieceType == E.class) {
				sideIndex = typeCode.equals("EL") ? elFlipped ? 1 : 0 : typeCode.equals("EE") ? eeFlipped ? 1 : 0 : 0;
				try {
					pieceType = Class.forName("net.raltaren.system." + typeCode);
				} catch (ClassNotFoundException ex) {
					return;
				}
			}
			// A clicked EE keeps its orientation; other classes flip bit 1. ES and EC are created
			// at the unshifted location.
			int orientation = clicked instanceof EE ? clicked.orientation : clicked.orientation ^ 2;
			if (pieceType == ES.class) {
				ES.create(lowerPiece, upperPiece, clicked, cornerPiece, filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, doIt, keys, orientation);
			} else if (pieceType == EC.class) {
				EC.create(lowerPiece, upperPiece, clicked, cornerPiece, 0x10 | filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, doIt, keys, orientation);
			} else if (pieceType == EL.class) {
				if (EL.canPlace(height, mode)) {
					// Only side 1 moves, by (w+height,0,w) rotated by angle, and turns by
					// ROTATE_Y_90.
					if (sideIndex == 1) {
						Point3f offset = new Point3f(pieceWidth + height, 0.0F, pieceWidth);
						Transform3D rotation = new Transform3D();
						rotation.setRotation(angle);
						rotation.transform(offset);
						location = new Vector3f(location.x + offset.x, location.y, location.z + offset.z);
						angle = combineRotations(angle, ROTATE_Y_90);
					}
					EL.create(lowerPiece, upperPiece, clicked, cornerPiece, 0xf0 | filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, sideIndex, doIt, keys, orientation);
				}
			} else if (pieceType == EE.class) {
				if (EE.canPlace(height, mode)) {
					if (sideIndex == 1) {
						Point3f offset = new Point3f(pieceWidth + height, 0.0F, pieceWidth);
						Transform3D rotation = new Transform3D();
						rotation.setRotation(angle);
						rotation.transform(offset);
						location = new Vector3f(location.x + offset.x, location.y, location.z + offset.z);
						angle = combineRotations(angle, ROTATE_Y_90);
					}
					EE.create(lowerPiece, upperPiece, clicked, cornerPiece, 0xf0 | filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, sideIndex, doIt, keys,
							sideIndex == 0 ? orientation : orientation ^ 2);
				}
			} else if (pieceType == EA.class && EA.canPlace(entityType, height)) {
				// Extend the height down to the ground.
				if (width < 720.0F) {
					for (E temp = findNeighbor(clicked, 1, 2); temp != null; temp = findNeighbor(temp, 1, 2)) {
						width += temp.span;
						location.y -= temp.span;
					}
				}
				if (width == 720.0F && location.y == groundLevel) {
					EA.create(lowerPiece, upperPiece, clicked, cornerPiece, filterMask, pieceWidth, width, height, angle, location, DEFAULT_FLAGS, doIt, keys, orientation);
				}
			}
		} else if (entityType == 16 | entityType == 32) {
			// Branches 16 and 32 create only EA pieces and pass entityType as the mask. Their keys
			// array has ES.KNOTS empty slots.
			if (entityType == 16 && (clicked.state & 0x10) != 0) {
				return;
			}
			if (entityType == 32 && (clicked.state & 0x20) != 0) {
				return;
			}
			Knot2[] keys = new Knot2[ES.KNOTS];
			String typeCode = getSelectedType();
			Face face = clicked.getFace(entityType);
			// The piece found by findByFaces from face 1 and the clicked face decides the first
			// path. If it is an EA and EA is selected, an EA is created at the unchanged location
			// and the method returns, so setModified is not reached on this path.
			E belowPiece = findByFaces(new Face[]{clicked.getFace(1), face}, new int[]{2, 4});
			if (belowPiece instanceof EA && "EA".equals(typeCode)) {
				float belowWidth = belowPiece.width;
				EA.create(null, null, null, null, entityType, eaWidth, width, side, angle, location, DEFAULT_FLAGS, doIt, keys, clicked.orientation ^ 2);
				return;
			}
			// Otherwise EA must be selected and accepted by EA.canPlace. It then needs the same
			// 720-wide chain down to the ground level as the other EA paths.
			if (typeCode.equals("EA") && EA.canPlace(entityType, side)) {
				// Extend the height down to the ground.
				if (width < 720.0F) {
					for (E temp = findNeighbor(clicked, 1, 2); temp != null; temp = findNeighbor(temp, 1, 2)) {
						width += temp.span;
						location.y -= temp.span;
					}
				}
				float groundLevel = Integer.parseInt(getFinishCode().substring(2, 6));
				if (width == 720.0F && location.y == groundLevel) {
					EA.create(null, null, null, null, entityType, eaWidth, width, side, angle, location, DEFAULT_FLAGS, doIt, keys, clicked.orientation ^ 2);
				}
			}
		}
		
		// Reached only when no early return occurred, and only calls with doIt set mark the model
		// modified.
		if (doIt) {
			setModified(true);
		}
	}
}
