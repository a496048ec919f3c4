package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class AppearanceFactory extends JPanel {
	
	static Marker viewContainer;
	static HudCanvas renderer;
	
	public static System180 system;
	static CameraMouseBehavior helper;

	boolean dirty = false;

	static final int KIND_NONE = 0, FLAG_ALTERNATE = 1, MODE_TWO = 2;	
	static int cachedMode;
	static int maxY;

	static final int FACE_LEFT = 4, FACE_BOTH = 6;
	static final float PI = 3.1415927F;

	static String currentMode = "NA";
	/**
	 * Starts as "NA", the same as currentMode; applyCommands and applyFaceCommand restore this
	 * mode when leaving FI.
	 */
	static String currentMode2 = currentMode;
	
	private static int codeCi = 0x0102;
	
	// default component dimensions per mode
	private static float esWidth = 1440/2, esHeight = 720, esDepth = 1380/2,
		elWidth = 580/2, elHeight = 720, elDepth = 860/2,
		eeWidth = 413.1f, eeHeight = 720, eeDepth = 860/2,
		eaWidth = 2160/2, eaHeight = 720, eaDepth = 1380/2;
	/**
	 * 818/2f gives 409.0; the other defaults use integer halves, e.g. 1440/2 = 720 and 580/2 =
	 * 290, which match the defaults in loadSizes.
	 */
	private static float ecWidth = 818/2f, ecHeight = 720, ecDepth = 1380/2;
	
	public static float kCount, kHeight, kDepth;
	public static float kFirst, kAngleA, kAngleB;
	public static int faceFlags;

	public static XKT[] kSelection = null;
	
	private static String codeDd = "CM0000:XK0000";
	private static String codeDh = "JX6E01:X00000";

	private static Vector3d lastCommand = null;

	// action with an optional keyboard shortcut
	public class AcceleratedAction extends AbstractAction {
		public AcceleratedAction(String name, Icon icon, KeyStroke shortcut) {
			super(name, icon);
			if (shortcut != null) {
				// "AcceleratorKey" is the key Swing uses for Action.ACCELERATOR_KEY, which menus
				// read to show the shortcut.
				putValue("AcceleratorKey", shortcut);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {}
	}

	// action with an optional keyboard shortcut
	public class ShortcutAction extends AbstractAction {
		public ShortcutAction(String name, Icon icon, KeyStroke shortcut) {
			super(name, icon);
			if (shortcut != null) {
				putValue("AcceleratorKey", shortcut);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {}
	}
	
	// parse one size token (W_, H_, D_, R_, A_, B_) into the sizes of the current mode
	private static void applyCommand2( String token ) {
		if (token.length() < 2) { return; }
		
		String command = token.substring(0, 2);
		
		if (command.equals("W_")) {
			int receive = token.lastIndexOf('*');
			// Width keeps only the text after the last '*', so "W_2*720" sets 720 and "W_720" also
			// sets 720; width is the only size parsed as a float, so "W_413.1" works but "H_413.1"
			// throws NumberFormatException.
			float width = Float.valueOf(token.substring(receive == -1 ? 2 : receive+1)).floatValue();
			if (currentMode.startsWith("ES")) {
				esWidth = width ;
			} else if (currentMode.equals("EA")){
				eaWidth = width;
			} else if (currentMode.equals("EC")){
				ecWidth = width;
			} else if (currentMode.startsWith("EE")){
				eeWidth = width;
			} else if (currentMode.startsWith("EL")){
				elWidth = width;
			} else if (currentMode.startsWith("K")){
				kCount = width;
			} else if (currentMode.equals("SZ")){
				// In SZ mode the width goes to the sizes of the type of getNode(0); a null node or
				// another type matches no branch and nothing is stored.
				E module = getNode(0);
				if (module instanceof ES) { esWidth = width; }
				else if (module instanceof EA) { eaWidth = width; }
				else if (module instanceof EC) { ecWidth = width; }
				else if (module instanceof EE) { eeWidth = width; }
				else if (module instanceof EL) { elWidth = width; }
			}
		} else if (command.equals("H_")) {
			// Height, depth and both angles parse the whole rest as an int, so a '*' or a decimal
			// point here throws NumberFormatException.
			int height5 = Integer.parseInt(token.substring(2));
			if (currentMode.startsWith("ES")) {
				esHeight = height5;
			} else if (currentMode.equals("EA")){
				eaHeight = height5;
			} else if (currentMode.equals("EC")){
				ecHeight = height5;
			} else if (currentMode.startsWith("EE")){
				eeHeight = height5;
			} else if (currentMode.startsWith("EL")){
				elHeight = height5;
			} else if (currentMode.startsWith("K")){
				kHeight = height5;
			} else if (currentMode.equals("SZ")){
				E module = getNode(0);
				if (module instanceof ES) { esHeight = height5; }
				else if (module instanceof EA) { eaHeight = height5; }
				else if (module instanceof EC) { ecHeight = height5; }
				else if (module instanceof EE) { eeHeight = height5; }
				else if (module instanceof EL) { elHeight = height5; }
			}
		} else if (command.equals("D_")) {
			int depth5 = Integer.parseInt(token.substring(2));
			if (currentMode.startsWith("ES")) {
				esDepth = depth5;
			} else if (currentMode.equals("EA")){
				eaDepth = depth5;
			} else if (currentMode.equals("EC")){
				ecDepth = depth5;
			} else if (currentMode.startsWith("EE")){
				eeDepth = depth5;
			} else if (currentMode.startsWith("EL")){
				elDepth = depth5;
			} else if (currentMode.startsWith("K")){
				kDepth = depth5;
			} else if (currentMode.equals("SZ")){
				E module = getNode(0);
				if (module instanceof ES) { esDepth = depth5; }
				else if (module instanceof EA) { eaDepth = depth5; }
				else if (module instanceof EC) { ecDepth = depth5; }
				else if (module instanceof EE) { eeDepth = depth5; }
				else if (module instanceof EL) { elDepth = depth5; }
			}
		} else if (command.equals("R_")) {
			int at = token.lastIndexOf('*');
			kFirst = Integer.parseInt(token.substring(at == -1 ? 2 : at+1));
		} else if (command.equals("A_")) {
			int angle5 = Integer.parseInt(token.substring(2));
			kAngleA = angle5;
		} else if (command.equals("B_")) {
			int angle5 = Integer.parseInt(token.substring(2));
			kAngleB = angle5;
		} 
	}
	
	// store the sizes of the current mode in the settings
	public static void saveSizes() {
		// Only the sizes of the current mode are stored; SZ and any other mode store nothing.
		if (currentMode.startsWith("ES")) {
			System180.settings.setProperty("esW", Float.valueOf(esWidth).toString());
			System180.settings.setProperty("esH", Float.valueOf(esHeight).toString());
			System180.settings.setProperty("esD", Float.valueOf(esDepth).toString());
		} else if (currentMode.startsWith("EE")){
			System180.settings.setProperty("eeW", Float.valueOf(eeWidth).toString());
			System180.settings.setProperty("eeH", Float.valueOf(eeHeight).toString());
			System180.settings.setProperty("eeD", Float.valueOf(eeDepth).toString());
		} else if (currentMode.startsWith("EL")){
			System180.settings.setProperty("elW", Float.valueOf(elWidth).toString());
			System180.settings.setProperty("elH", Float.valueOf(elHeight).toString());
			System180.settings.setProperty("elD", Float.valueOf(elDepth).toString());
		} else if (currentMode.equals("EA")){
			System180.settings.setProperty("eaW", Float.valueOf(eaWidth).toString());
			System180.settings.setProperty("eaH", Float.valueOf(eaHeight).toString());
			System180.settings.setProperty("eaD", Float.valueOf(eaDepth).toString());
		} else if (currentMode.equals("EC")){
			System180.settings.setProperty("ecW", Float.valueOf(ecWidth).toString());
			System180.settings.setProperty("ecH", Float.valueOf(ecHeight).toString());
			System180.settings.setProperty("ecD", Float.valueOf(ecDepth).toString());
		} else if (currentMode.startsWith("K")){
			System180.settings.setProperty("ekW", Float.valueOf(kCount).toString());
			System180.settings.setProperty("ekH", Float.valueOf(kHeight).toString());
			System180.settings.setProperty("ekD", Float.valueOf(kDepth).toString());
			System180.settings.setProperty("ekR", Float.valueOf(kFirst).toString());
			System180.settings.setProperty("ekA", Float.valueOf(kAngleA).toString());
			System180.settings.setProperty("ekB", Float.valueOf(kAngleB).toString());
		}
	}

	public static void loadSizes() {
		// Missing keys fall back to the field defaults; a malformed stored value throws
		// NumberFormatException.
		esWidth = Float.parseFloat(System180.settings.getProperty("esW", "720"));
		esHeight = Float.parseFloat(System180.settings.getProperty("esH", "720"));
		esDepth = Float.parseFloat(System180.settings.getProperty("esD", "690"));	
		elWidth = Float.parseFloat(System180.settings.getProperty("elW", "290"));
		elHeight = Float.parseFloat(System180.settings.getProperty("elH", "720"));
		elDepth = Float.parseFloat(System180.settings.getProperty("elD", "430"));	
		// Float.parseFloat accepts the trailing f, so this default parses to 413.1.
		eeWidth = Float.parseFloat(System180.settings.getProperty("eeW", "413.1f"));
		eeHeight = Float.parseFloat(System180.settings.getProperty("eeH", "720"));
		eeDepth = Float.parseFloat(System180.settings.getProperty("eeD", "430"));	
		eaWidth = Float.parseFloat(System180.settings.getProperty("eaW", "1080"));
		eaHeight = Float.parseFloat(System180.settings.getProperty("eaH", "720"));
		eaDepth = Float.parseFloat(System180.settings.getProperty("eaD", "690"));			
		ecWidth = Float.parseFloat(System180.settings.getProperty("ecW", "409"));
		ecHeight = Float.parseFloat(System180.settings.getProperty("ecH", "720"));
		ecDepth = Float.parseFloat(System180.settings.getProperty("ecD", "690"));			
		kCount = Float.parseFloat(System180.settings.getProperty("ekW", "4"));
		kHeight = Float.parseFloat(System180.settings.getProperty("ekH", "750"));
		kDepth = Float.parseFloat(System180.settings.getProperty("ekD", "1440"));			
		kFirst = Float.parseFloat(System180.settings.getProperty("ekR", "720"));
		kAngleA = Float.parseFloat(System180.settings.getProperty("ekA", "360"));
		kAngleB = Float.parseFloat(System180.settings.getProperty("ekB", "360"));	
		faceFlags = Integer.parseInt(System180.settings.getProperty("ekF", "1"));	
	}

	// apply colon separated size tokens and rebuild a K unit
	public static void applyCommands(String command, int flags) {
				
		// leave mode FI first
		if (getMode2().equals("FI")) {
			setMode(currentMode2);
		}
		
		String[] split = command.split(":");
		for (int i = 0; i < split.length; i++) {
			applyCommand2(split[i]);
		}
		
		saveSizes();
		// The face flags are stored on every call, even when the mode is not K.
		faceFlags = flags;
		System180.settings.setProperty("ekF", Integer.valueOf(faceFlags).toString());
		
		if (currentMode.startsWith("K")) {
			// Validation runs before the renderer is stopped, so a rejected size returns with
			// rendering still running and no refresh, although the new sizes are already saved;
			// (int) truncates a count such as 4.7 to 4.
			if (!EK.validateSize(kAngleA, kAngleB, kFirst, (int)kCount, kDepth, codeCi, faceFlags)) {
				return;
			}

			// suspend rendering while the unit is rebuilt
			renderer.stopRenderer();
			resetScene(false);
			
			EK.buildWithEdit(kFirst, (int)kCount, kAngleA, kAngleB, 
				kHeight, kDepth, new AxisAngle4f(), new Vector3f(), codeCi, true, faceFlags, kSelection);

			if (lastCommand == null) {
				System180.action2.actionPerformed(null);
			}
				
			// resume rendering
			renderer.startRenderer();
		}
		// Refreshes in every mode, unless a K size was rejected above.
		refresh(true);
		return;
	}
	
	// apply one size token, then rebuild a K unit or resize the selected element
	public static void applyFaceCommand(int receive, String command) {
		
		// leave mode FI first
		if (getMode2().equals("FI")) {
			setMode(currentMode2);
		}
		applyCommand2(command);
		
		saveSizes();
		
		if (currentMode.startsWith("K")) {
			
			// "__" is two characters long but matches no prefix in applyCommand2, so in K mode it
			// only saves the sizes and skips the rebuild.
			if (!command.equals("__")) {
				if (!EK.validateSize(kAngleA, kAngleB, kFirst, (int)kCount, kDepth, codeCi, faceFlags)) {
					return;
				}

				// suspend rendering while the unit is rebuilt
				renderer.stopRenderer();
				resetScene(false);
				
				EK.buildWithEdit(kFirst, (int)kCount, kAngleA, 
					kAngleB, kHeight, kDepth, new AxisAngle4f(), new Vector3f(), 
					codeCi, true, faceFlags, kSelection);

				if (lastCommand == null) {
					System180.action2.actionPerformed(null);
				}
					
				// resume rendering
				renderer.startRenderer();
				refresh(true);
			}
		
		// resize the selected element
		} else if (currentMode.equals("SZ")) {
			E module = getNode(0);
			if (module != null) {
				float deltaWidth = 0, deltaHeight = 0, deltaDepth = 0;
				
				// An element of none of these types keeps all deltas at 0, so nothing is resized
				// or posted.
				if (module instanceof ES) {
					deltaWidth = esWidth - module.width;
					deltaHeight = esHeight - module.height;
					deltaDepth = esDepth - module.depth;
				} else if (module instanceof EA) {
					deltaWidth = eaWidth - module.width;
					deltaHeight = eaHeight - module.height;
					deltaDepth = eaDepth - module.depth;
				} else if (module instanceof EC) {
					deltaWidth = ecWidth - module.width;
					deltaHeight = ecHeight - module.height;
					deltaDepth = ecDepth - module.depth;
				} else if (module instanceof EL) {
					deltaWidth = elWidth - module.width;
					deltaHeight = elHeight - module.height;
					deltaDepth = elDepth - module.depth;
				} else if (module instanceof EE) {
					deltaWidth = eeWidth - module.width;
					deltaHeight = eeHeight - module.height;
					deltaDepth = eeDepth - module.depth;
				}
				
				// reject width changes of EE and EL elements
				if (deltaWidth != 0) { if (module instanceof EE | module instanceof EL) return; }

				if (deltaWidth != 0 || deltaHeight != 0 || deltaDepth != 0) {
					// Resize and base adjustment share one compound edit, ended before posting, so
					// a single undo reverts both.
					CompoundEdit compound = new CompoundEdit();
					resizeElement(module, 63, deltaWidth, deltaHeight, deltaDepth, compound);
					applyBaseY(compound);
					compound.end();
					System180.undoSupport.postEdit(compound);
					refresh(true);
				}
			}
		}
	}
	
	// collect the row of equally sized ES elements through the given element, or null
	static ArrayList collectRow(E module, int receive) {
		ArrayList grid = new ArrayList<Object>();
		
		// Bits 1 and 2 select a horizontal row and are checked before bits 4 and 8, so a mask with
		// both groups is treated as horizontal.
		if ((receive & 3) != 0) {
			
			// only ES elements are collected
			if (!(module instanceof ES)) return null;

			grid.add(module);				
			float width = module.width;
			// Only widths 720, 810 and 900 form a row; widths are compared exactly, and any
			// neighbour of another width makes the whole result null.
			if ( width == 720 | width == 810 | width == 900) {
				
				E element = findMatchingEntity(module, 2, 1);
				while (element != null) { 
					if (element.width != width) return null;
					grid.add(element);
					element = findMatchingEntity(element, 2, 1); 
				}
				// Neighbours on side 1 are inserted at index 0, so the list runs in order from the
				// side-1 end to the side-2 end.
				element = findMatchingEntity(module, 1, 2);
				while (element != null) { 
					if (element.width != width) return null;
					grid.add(0, element);
					element = findMatchingEntity(element, 1, 2); 
				}
				return grid;
			}
		} else if ((receive & 0xc) != 0)
		{
			// only ES elements are collected
			if (!(module instanceof ES)) return null;

			grid.add(module);				
			float height = module.height;
			if ( height == 360 | height == 450 | height == 540 | height == 720) {
				
				// a chain stops at an EA element
				E element = findMatchingEntity(module, 8, 4);
				// An EA element ends a vertical chain without being added; any other non-ES
				// element, or one of another height, returns null.
				while (element != null && !(element instanceof EA)) { 
					if (element.height != height || !(element instanceof ES)) return null;
					grid.add(element);
					element = findMatchingEntity(element, 8, 4); 
				}
				element = findMatchingEntity(module, 4, 8);
				while (element != null && !(element instanceof EA)) { 
					if (element.height != height || !(element instanceof ES)) return null;
					grid.add(0, element);
					element = findMatchingEntity(element, 4, 8); 
				}
				return grid;
			}
		}
		return null;
	}
	
	// split each element of a row into two halves along the given face direction
	static boolean rebuildFaces(E module, int receive) {
		CompoundEdit compound = new CompoundEdit();
		
		if ((receive & 3) != 0) {
			
			// An 810 row splits unevenly into 450 + 360; any other width halves, e.g. 720 gives
			// 360 + 360.
			float slaveWidth = (module.width == 810) ? 450 : module.width/2;
			float masterWidth = (module.width == 810) ? 360 : module.width/2;
			
			ArrayList faces = new ArrayList<Object>();
			ArrayList squares = new ArrayList<Object>();
			E north = null, upper = null, lower = null;
			
			// collect the row and remove its elements
			while (module != null) {
				faces.add(module);
				removeAndReconnect(module, compound);
				module = findMatchingEntity(module, 2, 1);
			}
			
			// first halves
			for (int i = 0; i < faces.size(); i++) {
				module = (E)faces.get(i);
				upper = findMatchingEntity(module, 4, 8);

				int appearance = module.appearanceCode;
				int flags = module.flags;

				Knot2[] knots = new Knot2[8];
				// State starts with bits 1, 2, 4 and 8 set and clears the bit of each face that
				// gets a neighbour's knots.
				int state = 15;
				if (upper != null) {
					state &= ~4;		
					knots[0] = upper.getKnot(25);
					knots[3] = upper.getKnot(41);
					knots[4] = upper.getKnot(26);
					knots[7] = upper.getKnot(42);
				}
							
				if (north != null) {
					state &= ~1;
					knots[1] = north.knots[5];
					knots[2] = north.knots[6];
				}
				north = ES.createSlider(north, null, upper, null, 
					state, slaveWidth, module.height, module.depth, module.rotation, 
					new Vector3f(module.translation.x, 
						module.translation.y, module.translation.z),
					appearance, 0, true, knots, flags, compound);
				squares.add(north);
			}
			
			// second halves, placed beside the first ones
			north = null;
			for (int i = 0; i < squares.size(); i++) {
				module = (E)faces.get(i);
				upper = (E)squares.get(i);
				
				lower = findMatchingEntity(module, 8, 4);
				int flags = 0, state = 15;
				Knot2[] knots = new Knot2[8];

				if (upper != null) {
					state &= ~4;		
					knots[0] = upper.getKnot(25);
					knots[3] = upper.getKnot(41);
					knots[4] = upper.getKnot(26);
					knots[7] = upper.getKnot(42);
					// Each second half takes the flags of its first half with bit 2 toggled; in
					// the vertical split bit 1 is toggled instead.
					flags = upper.flags ^ 2;
				}
				if (lower != null) {
					// The chain below is shifted before its knots are taken, so the new half fits
					// between the first half and that chain.
					shiftFaceChain(8, lower, compound);
					state &= ~8;		
					knots[1] = lower.getKnot(21);
					knots[2] = lower.getKnot(37);
					knots[5] = lower.getKnot(22);
					knots[6] = lower.getKnot(38);
				}
				if (north != null) {
					state &= ~1;
				}
				
				Point3f vector = new Point3f(0, 0, slaveWidth);
				module.roundPoint(vector);
				
				north = ES.createSlider(north, null, upper, lower, 
					state, masterWidth, module.height, module.depth, module.rotation, 
					new Vector3f(module.translation.x + vector.x, 
						module.translation.y, module.translation.z + vector.z),
					module.appearanceCode, 0, true, knots, flags, compound);
			}
		} else if ((receive & 0xc) != 0) {
			// A 450 column splits into 270 below and 180 above; other heights halve, e.g. 720
			// gives 360 + 360.
			float slaveHeight = (module.height == 450) ? 270 : module.height/2;
			float masterHeight = (module.height == 450) ? 180 : module.height/2;
			
			ArrayList faces = new ArrayList<Object>();
			ArrayList squares = new ArrayList<Object>();
			
			E north = null, south = null;
			E lower = findMatchingEntity(module, 4, 8);
			// An EA element next to the start loses its face 8 connection because the split column
			// does not reach it.
			if (lower instanceof EA) {
				lower.faceRemove(8, compound);
			}
			
			// collect the column and remove its elements, stopping at an EA element
			while (module != null) {
				faces.add(module);
				removeAndReconnect(module, compound);

				module = findMatchingEntity(module, 8, 4);
				// The column ends at an EA element: its face 4 is detached and it is not added to
				// the list.
				if (module instanceof EA) {
					module.faceRemove(4, compound);
					break;
				}
			}

			// lower halves
			lower = null;
			for (int i = 0; i < faces.size(); i++) {
				module = (E)faces.get(i);

				north = findMatchingEntity(module, 1, 2);
				
				int appearance = module.appearanceCode;
				int flags = module.flags;

				Knot2[] knots = new Knot2[8];
				int state = 15;
				if (north != null) {
					state &= ~1;		
					knots[0] = north.knots[4];
					knots[1] = north.knots[5];
					knots[2] = north.knots[6];
					knots[3] = north.knots[7];						
				}
				if (lower != null) {
					state &= ~4;
					knots[4] = lower.knots[5];
					knots[7] = lower.knots[6];
				}
				
				lower = ES.createSlider(north, south, lower, null, 
					state, module.width, slaveHeight, module.depth, module.rotation, 
					new Vector3f(module.translation.x, 
						module.translation.y, module.translation.z),
					appearance, 0, true, knots, flags, compound);
				squares.add(lower);
			}
			lower = null;
			
			// upper halves, placed above the lower ones
			for (int i = 0; i < squares.size(); i++) {
				module = (E)faces.get(i);
				north = (E)squares.get(i);

				int flags = 0;
				Knot2[] knots = new Knot2[8];
				int state = 15;
				
				if (north != null) {
					state &= ~1;
					knots[0] = north.knots[4];
					knots[1] = north.knots[5];
					knots[2] = north.knots[6];
					knots[3] = north.knots[7];
					flags = north.flags ^ 1;
				}
				south = findMatchingEntity(module, 2, 1);
				if (south != null) {
					shiftFaceChain(2, south, compound);
					state &= ~2;		
					knots[4] = south.knots[0];
					knots[5] = south.knots[1];
					knots[6] = south.knots[2];
					knots[7] = south.knots[3];						
				}
				if (lower != null) {
					state &= ~4;
				}
				lower = ES.createSlider(north, south, lower, null, 
					state, module.width, masterHeight, module.depth, module.rotation, 
					new Vector3f(module.translation.x, 
						module.translation.y + slaveHeight, module.translation.z),
					module.appearanceCode, 0, true, knots, flags, compound);
			}
		}
		compound.end();
		System180.undoSupport.postEdit(compound);
		refresh(true);
		return true;
	}

	// shift every element of the chain that starts at the given element in the face direction
	static void shiftFaceChain(int receive, E module, CompoundEdit compound) {
		
		while (module != null) {
			// Horizontal faces shift along axis 1 and vertical faces along axis 2; the xor gives
			// the opposite face, e.g. 8 ^ 12 = 4 and 2 ^ 3 = 1.
			module.shift((receive & 3) != 0 ? 1 : 2, compound);
			module = findMatchingEntity(module, receive, (receive & 3) != 0 ? 
				(receive ^ 3) : (receive ^ 12));
		}
	}
	
	// remove an element as a single undoable edit
	static boolean removeElement(E doomedHole) {
		// All removal and reconnection steps go into one compound edit, so they undo as one step.
		CompoundEdit compound = new CompoundEdit();

		boolean result = removeAndReconnect(doomedHole, compound);
		
		compound.end();
		System180.undoSupport.postEdit(compound);
		refresh(true);
		return result;
	}
	
	// remove an element and reconnect the faces of its neighbours
	static boolean removeAndReconnect(E doomedHole, CompoundEdit compound) {
		E sideP = null, sideT = null, nextU = null, nextL = null, nextLp = null, nextLt = null;
		// With no connected faces there are no knots to hand over, so the element is removed
		// directly.
		if (doomedHole.cState == 0) {
			doomedHole.remove(compound);
			return true;
		}
		
		// Knots are moved to each neighbour before removal so the neighbour keeps the shared
		// knots.
		if ((doomedHole.cState & 8) != 0) {
			nextU = findMatchingEntity(doomedHole, 8, 4);
			if (nextU != null) doomedHole.moveKnotsTo(8, nextU, compound);
		}
		if ((doomedHole.cState & 4) != 0) {
			nextL = findMatchingEntity(doomedHole, 4, 8);
			if (nextL != null) doomedHole.moveKnotsTo(4, nextL, compound);
			
			// an EA element may have neighbours on faces 16 and 32 instead
			else if (doomedHole instanceof EA) {
				nextLp = findMatchingEntity(doomedHole, 4, 16);
				nextLt = findMatchingEntity(doomedHole, 4, 32);
			}
		}
		if ((doomedHole.cState & 2) != 0) {
			sideP = findMatchingEntity(doomedHole, 2, 1);
			if (sideP != null) doomedHole.moveKnotsTo(2, sideP, compound);
		}
		if ((doomedHole.cState & 1) != 0) {
			sideT = findMatchingEntity(doomedHole, 1, 2);
			if (sideT != null) doomedHole.moveKnotsTo(1, sideT, compound);
		}
		
		doomedHole.remove(compound);
		
		// After removal the neighbours regain a face and are reconnected; this step needs the
		// neighbours found above.
		if (nextU != null) {
			nextU.faceAdd(4, compound);
			doomedHole.faceConnect(8, compound);
			nextU.faceConnect(4, compound);
			nextU.applyCommand(nextU.getFaceMask(), compound);
		}

		if (nextL != null) {
			doomedHole.faceConnect(4, compound);
			nextL.faceConnect(8, compound);
			nextL.updateSliders(8, (E) null, compound);
		}
		if (doomedHole instanceof EA) {
			if (nextLp != null) {
				doomedHole.faceConnect(4, compound);
				nextLp.faceConnect(16, compound);
			}
			if (nextLt != null) {
				doomedHole.faceConnect(4, compound);
				nextLt.faceConnect(32, compound);
			}
		}

		if (sideP != null) {
			sideP.faceAdd(1, compound);
			doomedHole.faceConnect(2, compound);
			sideP.faceConnect(1, compound);
			sideP.applyCommand(sideP.getFaceMask(), compound);
		}

		if (sideT != null) {
			doomedHole.faceConnect(1, compound);
			sideT.faceConnect(2, compound);
		}
		// Returns true on every path, including when no neighbour is found.
		return true;
	}
}
