/*
 * Keeps shared size settings for the cell kinds ES, EL, EE, EA and EC and for a K model, and
 * applies changes to them according to the string currentMode. Entries such as "W_720" go through
 * parseProperty into the size group for the current mode, are persisted to System180.settings by
 * saveSizes and are read back by loadSizes. applyPreset and applyEdit chain these steps and then
 * either rebuild the K model between stopRenderer and startRenderer or resize the selected cell.
 * removeCell and applyEdit post their changes to System180.undoSupport as one CompoundEdit each,
 * while layoutCells records into an edit supplied by its caller.
 */
package net.raltaren.system;

import java.awt.PopupMenu;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A JPanel subclass whose state, apart from modified, is static, so every instance and caller
 * shares one set of sizes, one mode and one selection.
 */
public class Appearances extends JPanel {

	public static System180 system;
	
	static final int MODE_NONE = 0;
	static final int MODE_TWO = 2;
	static int status;

	/**
	 * Mode string that the size methods branch on: ES, EA, EC and SZ are matched exactly, EE, EL
	 * and K by prefix, and the initial "NA" matches none of them.
	 */
	static String currentMode = "NA";
	/**
	 * Starts equal to currentMode; applyPreset and applyEdit pass it to setMode when getMode2()
	 * returns "FI".
	 */
	static String activeMode = currentMode;
	static String cachedName;
	
	static final int CODE_6	= 6;
	static final int CODE_13	= 13;
	
	static final int ALIGN_0 = 0;
	
	/**
	 * A rotation of -90 degrees about the negative x axis, which is the same as +90 degrees about
	 * +x.
	 */
	public static final AxisAngle4f ROTATE_LEFT  = new AxisAngle4f(-1, 0,  0, -1.5707964f);
	
	static MouseViewBehavior camera;
	static HudCanvas canvas;
	static AppHost applet;

	boolean modified = false;
	
	static PopupMenu popupMenu;
	/**
	 * Flags handed to EK.addModel whenever the K model is rebuilt.
	 */
	private static int DEFAULT_FLAGS = 258;
	
	/**
	 * These starting sizes equal the fallback strings in loadSizes, so a key missing from the
	 * settings leaves each group at its initial value.
	 */
	private static float esWidth  = 720f;
	private static float esHeight = 720f;
	private static float esDepth  = 690f;
	
	private static float elWidth  = 290f;
	private static float elHeight = 720f;
	private static float elDepth  = 430f;
	
	private static float eeWidth  = 413.1f;
	private static float eeHeight = 720f;
	private static float eeDepth  = 430f;
	
	private static float eaWidth  = 1080f;
	private static float eaHeight = 720f;
	private static float eaDepth  = 690f;
	
	private static float ecWidth  = 409f;
	private static float ecHeight = 720f;
	private static float ecDepth  = 690f;
	
	/**
	 * K model dimensions: an H_ entry writes kDepth and a D_ entry writes kHeight, and saveSizes
	 * and loadSizes keep the same pairing through the keys ekH and ekD, so the values round-trip.
	 */
	public static float kWidth;
	public static float kDepth;
	public static float kHeight;
	
	/**
	 * Offsets for the K model, set by R_, A_ and B_ entries whatever the current mode.
	 */
	public static float kOffsetX;
	public static float kOffsetY;
	public static float kOffsetZ;
	/**
	 * Persisted under the key ekF by applyPreset and read back as an int by loadSizes.
	 */
	public static int kVariant;
	
	/**
	 * Passed unchanged to EK.addModel on each rebuild.
	 */
	public static XKT[] gridTables = null;

	/**
	 * Cell used in SZ mode: parseProperty picks the size group from its class, and applyEdit
	 * resizes it.
	 */
	static E selected = null;
	
	// parses one "X_value" entry and stores the value for the current mode
	private static void parseProperty(String s) {
		
		// Entries shorter than two characters, including an empty one, are ignored; a
		// two-character entry with an unknown prefix, such as "__", matches no branch and changes
		// nothing.
		if (s.length() < 2)
			return;
		
		String prefix = s.substring(0, 2);
		
		if ( prefix.equals("W_")) {
			// Only the text after the last '*' is parsed, so "W_3*413.1" gives 413.1 and "W_600"
			// gives 600.
			int i = s.lastIndexOf('*');
			float f = Float.parseFloat(s.substring( i == -1 ? 2 : i+1));
			if (currentMode.equals("ES")) {
				esWidth = f;
				System.out.println("esW:" + esWidth);
			} else if (currentMode.equals("EA")) {
				eaWidth = f;
			} else if (currentMode.equals("EC")) {
				ecWidth = f;
			} else if (currentMode.startsWith("EE")) {
				eeWidth = f;
			} else if (currentMode.startsWith("EL")) {
				elWidth = f;
			} else if (currentMode.startsWith("K")) {
				kWidth = f;
			} else if (currentMode.equals("SZ")) {
				E cube = selected;
				if (cube instanceof ES) {
					esWidth = f;
				} else if (cube instanceof EA) {
					eaWidth = f;
				} else if (cube instanceof EC) {
					ecWidth = f;
				} else if (cube instanceof EE) {
					eeWidth = f;
				} else if (cube instanceof EL) {
					elWidth = f;
				}
			}
		}
		else if ( prefix.equals("H_")) {
			// Heights and depths go through Integer.parseInt, so "H_720.5" throws
			// NumberFormatException, whereas widths accept decimals.
			int f = Integer.parseInt( s.substring(2));
			if (currentMode.equals("ES")) {
				esHeight = f;
			} else if (currentMode.equals("EA")) {
				eaHeight = f;
			} else if (currentMode.equals("EC")) {
				ecHeight = f;
			} else if (currentMode.startsWith("EE")) {
				eeHeight = f;
			} else if (currentMode.startsWith("EL")) {
				elHeight = f;
			} else if (currentMode.startsWith("K")) {
				kDepth = f;
			} else if (currentMode.equals("SZ")) {
				E cube = selected;
				if (cube instanceof ES) {
					esHeight = f;
				} else if (cube instanceof EA) {
					eaHeight = f;
				} else if (cube instanceof EC) {
					ecHeight = f;
				} else if (cube instanceof EE) {
					eeHeight = f;
				} else if (cube instanceof EL) {
					elHeight = f;
				}
			}
		}
		else if (s.startsWith("D_")) {
			int f = Integer.parseInt( s.substring(2));
			if (currentMode.equals("ES")) {
				esDepth = f;
			} else if (currentMode.equals("EA")) {
				eaDepth = f;
			} else if (currentMode.equals("EC")) {
				ecDepth = f;
			} else if (currentMode.startsWith("EE")) {
				eeDepth = f;
			} else if (currentMode.startsWith("EL")) {
				elDepth = f;
			} else if (currentMode.startsWith("K")) {
				kHeight = f;
			} else if (currentMode.equals("SZ")) {
				E cube = selected;
				if (cube instanceof ES) {
					esDepth = f;
				} else if (cube instanceof EA) {
					eaDepth = f;
				} else if (cube instanceof EC) {
					ecDepth = f;
				} else if (cube instanceof EE) {
					eeDepth = f;
				} else if (cube instanceof EL) {
					elDepth = f;
				}
			}
		}
		else if (s.startsWith("R_")) {
			// R_ handles '*' the same way W_ does; A_ and B_ must be plain integers.
			int i = s.lastIndexOf('*');
			kOffsetX = Float.parseFloat( s.substring(i == -1 ? 2 : i+1));
		} else if (s.startsWith("A_")) {
			kOffsetY = Integer.parseInt( s.substring(2));
		} else if (s.startsWith("B_")) {
			kOffsetZ = Integer.parseInt( s.substring(2));
		} 
	}
	
	/**
	 * Writes only the group for the current mode, as Float strings; in SZ or NA mode no branch
	 * matches and nothing is persisted, so sizes changed through selected are kept in memory only.
	 */
	public static void saveSizes() {
		
		if (currentMode.equals("ES")) {
			System180.settings.setProperty("esW", new Float(esWidth).toString());
			System180.settings.setProperty("esH", new Float(esHeight).toString());
			System180.settings.setProperty("esD" , new Float(esDepth).toString());
		}
		else if (currentMode.startsWith("EE")) {
			System180.settings.setProperty("eeW", new Float(eeWidth).toString());
			System180.settings.setProperty("eeH", new Float(eeHeight).toString());
			System180.settings.setProperty("eeD" , new Float(eeDepth).toString());
		} else if (currentMode.startsWith("EL")) {
			System180.settings.setProperty("elW", new Float(elWidth).toString());
			System180.settings.setProperty("elH", new Float(elHeight).toString());
			System180.settings.setProperty("elD" , new Float(elDepth).toString());
		} else if (currentMode.equals("EA")) {
			System180.settings.setProperty("eaW", new Float(eaWidth).toString());
			System180.settings.setProperty("eaH", new Float(eaHeight).toString());
			System180.settings.setProperty("eaD" , new Float(eaDepth).toString());
		} else if (currentMode.equals("EC")) {
			System180.settings.setProperty("ecW", new Float(ecWidth).toString());
			System180.settings.setProperty("ecH", new Float(ecHeight).toString());
			System180.settings.setProperty("ecD" , new Float(ecDepth).toString());
		} else if (currentMode.startsWith("K")) {
			System180.settings.setProperty("ekW", new Float(kWidth).toString());
			System180.settings.setProperty("ekH", new Float(kDepth).toString());
			System180.settings.setProperty("ekD" , new Float(kHeight).toString());
			System180.settings.setProperty("ekR" , new Float(kOffsetX).toString());
			System180.settings.setProperty("ekA" , new Float(kOffsetY).toString());
			System180.settings.setProperty("ekB" , new Float(kOffsetZ).toString());
		}
	}
	
	public static void loadSizes() {
		
		// Each value falls back to its field's initial default when the key is absent, and a
		// stored value that is not a number makes parseFloat throw.
		esWidth  = Float.parseFloat(System180.settings.getProperty("esW", "720"));
		esHeight = Float.parseFloat(System180.settings.getProperty("esH", "720"));
		esDepth  = Float.parseFloat(System180.settings.getProperty("esD", "690"));
		
		elWidth  = Float.parseFloat(System180.settings.getProperty("elW", "290"));
		elHeight = Float.parseFloat(System180.settings.getProperty("elH", "720"));
		elDepth  = Float.parseFloat(System180.settings.getProperty("elD", "430"));
	
		// Float.parseFloat accepts the trailing f type suffix, so this default parses as 413.1.
		eeWidth  = Float.parseFloat(System180.settings.getProperty("eeW", "413.1f"));
		eeHeight = Float.parseFloat(System180.settings.getProperty("eeH", "720"));
		eeDepth  = Float.parseFloat(System180.settings.getProperty("eeD", "430"));
		
		eaWidth  = Float.parseFloat(System180.settings.getProperty("eaW", "1080"));
		eaHeight = Float.parseFloat(System180.settings.getProperty("eaH", "720"));
		eaDepth  = Float.parseFloat(System180.settings.getProperty("eaD", "690"));
		
		ecWidth  = Float.parseFloat(System180.settings.getProperty("ecW", "409"));
		ecHeight = Float.parseFloat(System180.settings.getProperty("ecH", "720"));
		ecDepth  = Float.parseFloat(System180.settings.getProperty("ecD", "690"));
		
		kWidth  = Float.parseFloat(System180.settings.getProperty("ekW", "4"));
		kDepth  = Float.parseFloat(System180.settings.getProperty("ekH", "750"));
		kHeight = Float.parseFloat(System180.settings.getProperty("ekD", "1440"));
		
		kOffsetX = Float.parseFloat(System180.settings.getProperty("ekR", "720"));
		kOffsetY = Float.parseFloat(System180.settings.getProperty("ekA", "360"));
		kOffsetZ = Float.parseFloat(System180.settings.getProperty("ekB", "360"));
		
		kVariant = Integer.parseInt(System180.settings.getProperty("ekF", "1"));

	}
	
	/**
	 * Applies a colon-separated list of entries. For example, "W_600:H_720:D_430" in mode EL sets
	 * elWidth to 600, elHeight to 720 and elDepth to 430. The sizes and the variant are then
	 * persisted before any rebuild.
	 */
	public static void applyPreset( String modeParam, int iVariant) {

		// When getMode2() returns "FI", setMode(activeMode) is called before any entry is parsed.
		if (getMode2().equals("FI"))
			setMode(activeMode);
			
		String s[] = modeParam.split(":");
		
		for (int i = 0; i < s.length; i++) {
			parseProperty(s[i]);
		}

		// Sizes are saved before validation, so values that EK.validateDimensions rejects below
		// are still persisted.
		saveSizes();

		kVariant = iVariant;
		System180.settings.setProperty("ekF", new Integer( kVariant).toString());
		if (currentMode.startsWith("K")) {
			 // On failed validation the method returns without rebuilding and without calling
			 // updateView.
			 if (!EK.validateDimensions( kOffsetY, kOffsetZ, kOffsetX, (int) kWidth, kHeight, kVariant) )
				return;
			 // The rebuild is bracketed by stopRenderer and startRenderer. kWidth is truncated to
			 // an int on the way in, so 4.7 becomes 4.
			 canvas.stopRenderer();
			 reset2();
			 EK.addModel( kOffsetX,  (int) kWidth, kOffsetY, kOffsetZ,
					kDepth, kHeight, new AxisAngle4f(), new Vector3f(), DEFAULT_FLAGS, 
					true, kVariant, gridTables);
			 canvas.startRenderer();
		}
		updateView(true);
	}


	/**
	 * Applies a single entry rather than a list and leaves kVariant untouched.
	 */
	public static void applyEdit(int mode, String prop) {
		
		if (getMode2().equals("FI"))
			setMode(activeMode);

		parseProperty(prop);
		saveSizes();
		
		if (currentMode.startsWith("K")) {
			// "__" changes no size, so it skips the rebuild but still reaches updateView.
			if ( !prop.equals("__")) {
				if ( !EK.validateDimensions( kOffsetY, kOffsetZ, kOffsetX, (int) kWidth, kHeight, kVariant))
					return;
				 canvas.stopRenderer();
				 reset2();
				 EK.addModel( kOffsetX,  (int) kWidth, kOffsetY, kOffsetZ,
						kDepth, kHeight, new AxisAngle4f(), new Vector3f(), DEFAULT_FLAGS, 
						true, kVariant, gridTables);
				 canvas.startRenderer();	
			}
		} else if (currentMode.equals("SZ") && selected != null) {
			
			// Each delta is the target size minus the selected cell's current size; for example,
			// esWidth 720 against a width of 700 gives w = 20.
			float w = 0;
			float h = 0;	// height
			float d = 0;	// depth

			if (selected instanceof ES) {
				w = esWidth - selected.width;
				h = esHeight - selected.height;
				d = esDepth - selected.depth;
			} else if (selected instanceof EA) {
				w = eaWidth - selected.width;
				h = eaHeight - selected.height;
				d = eaDepth - selected.depth;
			} else if (selected instanceof EC) {
				w = ecWidth - selected.width;
				h = ecHeight - selected.height;
				d = ecDepth - selected.depth;
			} else if (selected instanceof EL) {
				w = elWidth - selected.width;
				h = elHeight - selected.height;
				d = elDepth - selected.depth;
			} else if (selected instanceof EE) {
				w = eeWidth - selected.width;
				h = eeHeight - selected.height;
				d = eeDepth - selected.depth;
			}
			
			// Returning here skips the resize and updateView, although parseProperty has already
			// stored the new width in eeWidth or elWidth.
			if (w != 0) {			
				// width changes are refused for EE and EL
				if (selected instanceof EE
						| selected instanceof EL)
					return;
			}
	
			// The resize and applyHeight share one CompoundEdit that is ended before it is posted,
			// so a single undo reverts both; when all sizes already match, nothing is posted.
			if (w != 0 || h != 0 || d != 0) {
				CompoundEdit edit = new CompoundEdit();
				resizeSelection( selected, 63, w, h, d, edit);
				applyHeight();
				edit.end();
				System180.undoSupport.postEdit( edit);
			}
		}
		updateView(true);
	}
	
	/**
	 * When state has any of the face bits 8, 4, 2 or 1 set, the item first hands its corners to
	 * the neighbour found on each set face. It is then removed and its neighbours are rewired.
	 * Every step goes into one CompoundEdit that is posted as a single undo step. Always returns
	 * true.
	 */
	static boolean removeCell( E item) {
		E left = null;
		E right = null;
		E back = null;
		E front = null;
		E slotA = null;
		E slotB = null;

		CompoundEdit edit = new CompoundEdit();
		// A state of 0 has no face bits, so there is nothing to hand over and the item is simply
		// removed.
		if (item.state == 0) {
			item.remove( edit);
		} else {
			// face 8
			if ((item.state & 8) != 0) {
				// Each search pairs a face with its opposite: 8 with 4, 4 with 8, 2 with 1 and 1
				// with 2.
				front = findMatchingEntity( item, 8, 4);
				if (front != null)
					item.moveCornersTo( 8, front, edit);
			}
			// face 4
			if ((item.state & 4) != 0) {
				back = findMatchingEntity( item, 4, 8);
				if (back != null)
					item.moveCornersTo( 4, back, edit);
				else
					if (item instanceof EA) {
						
						slotA = findMatchingEntity( item, 4, 16);
						slotB = findMatchingEntity( item, 4, 32);
						
					}
				
			}
			// face 2
			if ((item.state & 2) != 0) {
				right = findMatchingEntity( item, 2, 1);
				if (right != null)
					item.moveCornersTo( 2, right, edit);
			}
			// face 1
			if ((item.state & 1) != 0) {
				left = findMatchingEntity( item, 1, 2);
				if (left != null)
					item.moveCornersTo( 1, left, edit);
			}
			
			// delete the item
			item.remove( edit);

			// re-connect the cell found on face 8
			if (front != null) {
				// Front and right neighbours also receive faceAdd on the face that met the item,
				// whereas back and left neighbours only receive faceConnect.
				front.faceAdd( 4, edit);
				item.faceConnect( 8, edit);
				front.faceConnect( 4, edit);
			}
			
			// re-connect the cell found on face 4
			if (back != null) {
				item.faceConnect( 4, edit);
				back.faceConnect( 8, edit);	
				// The back neighbour also has its face-8 neighbour link set to null.
				back.connectNeighbor( 8, (E) null, edit);
				
			}

			
			if (item instanceof EA) {
				if (slotA != null) {
					item.faceConnect( 4, edit);
					slotA.faceConnect( 16, edit);
				}
				if (slotB != null) {
						item.faceConnect( 4, edit);
						slotB.faceConnect( 32, edit);
				}
			
			}
			
			
			// re-connect the cell found on face 2
			if (right != null) {
				right.faceAdd( 1, edit);
				item.faceConnect( 2, edit);
				right.faceConnect( 1, edit);
	
			}
			// re-connect the cell found on face 1
			if (left != null) {
				item.faceConnect( 1, edit);
				left.faceConnect( 2, edit);
			}
			
			
		}

		// A CompoundEdit undoes its parts in reverse order, so undoing this first reverts the
		// reconnections and then the removal.
		edit.end();
		System180.undoSupport.postEdit( edit);
		updateView( true);

		return true;
	}
	
	/**
	 * Linear scan that returns the first cell in group whose corner for face equals p exactly,
	 * component by component, so any float rounding difference is a miss; returns null for an
	 * empty group or when nothing matches.
	 */
	public static E findCellAt( Point3f p, int face, ArrayList group) {
		
		E cube;
		for (int i = 0; i < group.size(); i++) {
			cube = (E) group.get(i);
			if (p.equals( cube.getCornerPoint( face)))
				return cube;
		}		
		return null;
	}
	
	
	// moves every cell connected to the neighbour on the given face by delta
	static private void translateChain( ES item, int face, Vector3f delta, CompoundEdit edit) {
		// Only the neighbour met on face 4 is followed. Every cell that collectConnected puts in
		// the queue is moved by the same delta, recorded in edit; with no such neighbour nothing
		// moves.
		E connected2 = findMatchingEntity( item, face, 4);
		if (connected2 != null) {
			ArrayList queue = new ArrayList();
			connected2.collectConnected( 10, true, queue);
			for (int j = 0; j < queue.size(); j++) {
				( (E) queue.get( j)).translate( delta.x, delta.y, delta.z, edit);
			}
		}
	}
	
	/**
	 * Works outward from the cells in row, one column at a time in direction, drawing matches from
	 * the pool all. Each match is removed from all, so every cell is placed at most once and the
	 * loop ends when a pass finds nothing. Each placed cell keeps a copy of rowOffset taken when
	 * it was found. All translations happen at the end, so findCellAt compares corners at unmoved
	 * positions. The caller's row, all and rowOffset are modified, and row ends empty.
	 */
	private static void layoutCells( int direction, float startX, Vector3f rowOffset, ArrayList row, ArrayList all, CompoundEdit edit) {
		
		new Point3f();
		// shift applied once the current column is done
		Point3f toCenter = new Point3f();
		// Allows at most one side-1 adjustment per column; the flag is reset once the column is
		// finished.
		boolean compensation = false;

		ArrayList cells = new ArrayList();
		ArrayList delta = new ArrayList();

		while (row.size() > 0) {

			ArrayList column = new ArrayList();

			for (int i = 0; i < row.size(); i++) {
				// neighbour on the opposite face (direction ^ 12 swaps 4 and 8)
				E top = findCellAt( ((E) row.get(i)).getCornerPoint( direction), direction ^ 12, all);

				if (top != null) {
					
					// For an ES cell, the chains off faces 32 and 16 are moved right away; the
					// face-32 chain gets the rounded startX step added to rowOffset.
					if (top instanceof ES) {
						Point3f vec = new Point3f( startX, 0, 0);
						top.roundPoint( vec);
						ES branch = (ES) top;
						translateChain( branch, 32, new Vector3f( rowOffset.x + vec.x, 0f, rowOffset.z + vec.z), edit);
						translateChain( branch, 16, new Vector3f( rowOffset.x, 0f, rowOffset.z), edit);
					} else if (compensation == false && top.side == 1) {
						compensation = true;
						Point3f vec = new Point3f( direction == 4 ? -startX : 0f, 0f, direction == 4 ? 0f	: -startX);
						top.roundPoint( vec);
						rowOffset.x += vec.x;
						rowOffset.z += vec.z;
						toCenter = new Point3f( direction == 4 ? 0f : startX, 0f, direction == 4 ? startX : 0f);
						top.roundPoint( toCenter);
					}
					// remove from list
					all.remove( top);

					column.add( top);
					cells.add( top);
					// A new Vector3f copies rowOffset at this moment, so later changes to
					// rowOffset do not alter deltas already recorded.
					delta.add( new Vector3f( rowOffset.x,  0f, rowOffset.z));

					// follow the chain from face 2 to face 1
					while (top != null) {
						// Cells chained from face 2 to face 1 join the same column with the same
						// offset.
						top = findCellAt( top.getCornerPoint( 2), 1, all);
						if (top != null) {
							
							if (top instanceof ES) {
								Point3f vec = new Point3f( startX, 0, 0);
								top.roundPoint( vec);
								ES branch = (ES) top;
								translateChain( branch, 32, new Vector3f( rowOffset.x + vec.x, 0f, rowOffset.z + vec.z), edit);
								translateChain( branch, 16, new Vector3f( rowOffset.x, 0f, rowOffset.z), edit);

							}
							all.remove( top);
							column.add( top);
							cells.add( top);
							delta.add( new Vector3f( rowOffset.x, 0f, rowOffset.z));
						}

					}
				}

			}
			
			if (compensation) {
				compensation = false;
				rowOffset.x += toCenter.x;
				rowOffset.z += toCenter.z;
			}

			// The column just found becomes the next row; an empty column ends the loop.
			row.clear();
			row.addAll(0, column);
		}
		// translate everything
		for (int i = 0; i < cells.size(); i++) {
			Vector3f v = (Vector3f) delta.get( i);
			E cell = (E) cells.get( i);
			cell.translate( v.x, v.y, v.z, edit);
		}
	}
	
}
