/*
 * Keeps the scene state in static fields that every caller shares: the mode string, the selected
 * part, the finish and series codes, an option map, grid flags and remembered sizes. It passes
 * user actions on to the canvas, its menu and the listed components. Selection changes go through
 * selectFurnishing first. returnFurnish and setFinish gather their changes into one CompoundEdit,
 * post it to System180.undoSupport and then call updateView. The setGlobal* setters record a
 * reflective MethodUndoEdit holding the old and new arguments, so undo can call the same setter
 * again with the earlier value. setSizes fills the canvas size menus for a part type, and
 * updateSizes first stores the selected part's dimensions so that setSizes shows them.
 */
package net.raltaren.system;
import java.awt.PopupMenu;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import javax.media.j3d.Appearance;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

@SuppressWarnings("deprecation")
public class bi extends JPanel {

	static SceneModel sceneModel;
	static String caption;
	static SceneCanvas canvas;
	public static System180 application;
	static ControlPanel controlPanel;

	/**
	 * Starts as "NA", which matches none of the checks in this class ("FI", "SZ", "K4" or a "K"
	 * prefix).
	 */
	static String currentMode = "NA";

	/**
	 * Holds the E parts that the height, module and finish loops walk; when it is empty,
	 * refreshSelection builds a new entity.
	 */
	private static ArrayList components = new ArrayList();
	/**
	 * Read as C objects by setFinish, for indices below getItemCount().
	 */
	private static ArrayList fixtures = new ArrayList();
	boolean modified = false;
	static boolean active = true;

	static final int STATE_0 = 0;
	static final int STATE_2 = 2;
	static final int STATE_3 = 3;
	static int primaryIndex;
	static int secondaryIndex;
	static int tertiaryIndex;
	public static int currentLevel = 0;
	static final int TYPE_0 = 0;
	static final int TYPE_1 = 1;
	static final int TYPE_6 = 6;
	static final int TYPE_9 = 9;
	static final int TYPE_10 = 10;
	static final int TYPE_11 = 11;
	public static final AxisAngle4f ROTATION_X90 = new AxisAngle4f(-1.0f, 0.0f, 0.0f, -1.5707964f);
	/**
	 * Built from the same value, 2561, that metalMode starts with.
	 */
	static final Appearance DEFAULT_APPEARANCE = createAppearance(2561);
	static PopupMenu popupMenu;

	/**
	 * Changed at run time by setGlobalM and read by getGridMode, currentSetting, setFinish and
	 * applyRenderMode.
	 */
	private static int DEFAULT_FLAGS = 258;

	public static float kWidth;
	public static float kDepth;
	public static float kHeight;
	public static float kOffsetX;
	public static float kOffsetY;
	public static float kOffsetZ;
	public static int kVariant;
	public static XKT[] gridTables = null;

	/**
	 * Characters 2 to 5 are parsed as an integer height; "F20060" gives "0060", which is 60.
	 */
	private static String codeF = "F20060";
	/**
	 * setModules checks the last six characters of this code for "XX".
	 */
	private static String codeS = "S20012:X00000";

	/**
	 * returnFurnish fills this with two-character keys and six-character values; a missing key
	 * reads as "X00000".
	 */
	private static HashMap optionsByKey = new HashMap();
	static E selected = null;
	/**
	 * Set by deselection, showFurnish and markChanged, and passed to the menu's modified flag in
	 * returnFurnish.
	 */
	static boolean changed = false;

	public static void refreshSelection() {
		// With no parts present, a new entity is built instead of a deselection; in mode "FI" the
		// items are cleared instead.
		if ( components.size() == 0 )
			buildEntity(0);
		else
			if ( currentMode.equals("FI") )
				clearItems();
			else
				selectFurnishing((E)null);
	}

	public static void selectFurnishing(E instance) {
		// Selecting the part that is already selected returns here, so no state is reset and the
		// canvas is not redrawn.
		if ( instance == selected )
			return;
		// The old selection drops to state 0 before it is replaced, so only one part ever shows a
		// selected state.
		if ( selected != null )
			selected.setSelectionState(0);
		selected = instance;
		// When user-mode bit 0x100000 is set, the new selection is stored but gets no state, and
		// the canvas is left unchanged.
		if ( (System180.getUserMode()&0x100000) != 0 )
			return;
		String mode = getMode2();
		if ( selected != null )
			selected.setSelectionState(mode.equals("SZ") ? 1 : 2);
		else {
			// Deselecting clears the canvas panel and gives it the global code table, then raises
			// update flag 8.
			canvas.setFurnishing(null, 0, getCodeTable());
			changed = true;
			applyUpdateFlags(8);
		}
	}

	public static void showFurnish(E instance, int modeFlags, String[] codes) {
		selectFurnishing(instance);
		// In any mode starting with "K", only the selection changes; the canvas and menu stay as
		// they are.
		if ( currentMode.startsWith("K") )
			return;
		if ( instance != null )
			canvas.setFurnishing(instance, modeFlags, codes);
		else
			canvas.setFurnishing(null, 0, getCodeTable());
		// Menu entry 2 is disabled while a part is shown; updateSizes turns it back on when it
		// gets null.
		canvas.menu.setEnabled(2, false, false);
		canvas.menu.setEnabled(3, true, false);
		changed = true;
		applyUpdateFlags(8);
	}

	public static void applyRenderMode(int newMode) {
		// Only with user-mode bit 0x100000 set is the model rebuilt; otherwise the call only
		// refreshes the view.
		if ( (System180.getUserMode()&0x100000) != 0 ) {
			kVariant = newMode;
			System180.settings.setProperty("ekF", new Integer(kVariant).toString());
			// When the check fails, the method returns before updateView, and kVariant and the
			// saved "ekF" setting already hold the new value.
			if ( !EK.validateDimensions(kOffsetY, kOffsetZ, kOffsetX, (int)kWidth, kHeight, kVariant) )
				return;
			// The renderer is stopped while reset2 and EK.addModel replace the scene, and started
			// again afterwards.
			canvas.stopRenderer();
			reset2();
			EK.addModel(kOffsetX, (int)kWidth, kOffsetY, kOffsetZ, kDepth, kHeight, new AxisAngle4f(), new Vector3f(), DEFAULT_FLAGS, true, kVariant, gridTables);
			canvas.startRenderer();
		}
		updateView(true);
	}

	public static void returnFurnish(E instance, int modeFlags, String mod) {
		System.out.println("P3D.returnFurnish("+instance+", 0x"+Integer.toHexString(modeFlags)+", "+mod+")");
		CompoundEdit edit = new CompoundEdit();
		// Only the first space-separated token of mod is used below.
		String kvs[] = mod.split(" ");
		boolean redraw = false;
		if ( instance != null ) {
			// A flag value of 0 removes children whose code starts with the token. Otherwise the
			// token's first two characters become an option key and its last six the value, e.g.
			// "ABCDEFGH" sets option "AB" to "CDEFGH". This needs a token of at least six
			// characters.
			if ( modeFlags == 0 ) {
				instance.removeByPrefix(kvs[0], edit);
			} else {
				setGlobalOptions(kvs[0].substring(0,2), kvs[0].substring(kvs[0].length()-6), edit);
				instance.createChild(modeFlags, kvs[0], edit);
			}
		} else {
			// With no part given, an "F" token changes the global height, and only that path asks
			// updateView for a redraw; "S" and "D" tokens change the modules.
			if ( kvs[0].startsWith("F") ) {
				setHeight(kvs[0], edit);
				redraw = true;
			} else
				if ( kvs[0].startsWith("S")|kvs[0].startsWith("D") )
					setModules(kvs[0], edit);
		}
		canvas.menu.setModified(changed);
		// The edit is ended and posted even if no step added anything to it.
		edit.end();
		System180.undoSupport.postEdit(edit);
		updateView(redraw);
	}

	public static void markChanged() { changed = true; }

	public static void setModuleSelection(String types, String path) {
		if ( types != null )
			canvas.menu.setTypes(types);
		if ( path != null )
			canvas.menu.setText(1, path);
	}

	public static String defaultFor(String scheme) {
		if ( scheme.startsWith("F") )
			return codeF;
		if ( scheme.startsWith("S") )
			return codeS;
		return null;
	}

	public static String currentSetting() {
		return System180.getMaterialName(DEFAULT_FLAGS);
	}

	public static void setHeight(String hx, CompoundEdit edit) {
		// The old height is read from codeF before setGlobalF can replace it. For example, going
		// from "F20060" to "F20090" moves every part up by 90 - 60 = 30.
		float scale = Integer.parseInt(getFinishCode().substring(2,6));
		float newScale = scale;
		if ( hx != null ) {
			bi.setGlobalF(hx, edit);
			newScale = Integer.parseInt(hx.substring(2,6));
		} else
			hx = getFinishCode();
		for ( int i=0; i<components.size(); i++ ) {
			E ei = (E)components.get(i);
			ei.translate(0,newScale-scale,0, edit);
			ei.applyBaseCode(hx, edit);
		}
		// Runs after the loop, when codeF already holds the new code, so onUpdate gets the new
		// height.
		applyHeight();
	}

	public static void setModules(String mod, CompoundEdit edit) {
		System.out.println("P3D.setModulesS("+mod+", "+(edit==null ? "null" : "edit")+")");
		// The series code is updated before any children are created, so the undo record comes
		// first in the edit.
		setGlobalS(mod, edit);
		if ( mod.substring(mod.length()-6).indexOf("XX") != -1 ) // fuer alle
			for ( int i=0; i<components.size(); i++ )
				((E)components.get(i)).createChild(12, mod, edit);
	}

	public static void applyHeight() {
		// Parses the same characters 2 to 5 of codeF as setHeight; "F20060" gives 60.
		float sy = Integer.parseInt(getFinishCode().substring(2,6));
		for ( int i=0; i<components.size(); i++ ) {
			E et = (E)components.get(i);
			et.onUpdate(sy, 1);
		}
	}

	public static String getFinishCode() { return codeF; }
	public static String getSeriesCode() { return codeS; }
	public static String getMode2() { return currentMode; }
	public static void setMode(String id) {
		currentMode = id;
		// The setting key gets the prefix "K_" when user-mode bit 0x100000 is set, otherwise "B_".
		String gg = (System180.getUserMode()&0x100000) != 0 ? "K_" : "B_";
		System180.settings.setProperty(gg+"slider.function.select", "MODE_"+currentMode);
	}
	public static int getGridMode() { return DEFAULT_FLAGS; }
	public static void setGlobalM(int aFlags, CompoundEdit edit) {
		// An unchanged value returns without an undo record. The recorded argument arrays pass
		// null for the edit, so calling the setter with them adds no new record.
		if ( DEFAULT_FLAGS != aFlags ) {
			if ( edit != null )
				try {
					Class names[] = new Class[] { int.class, CompoundEdit.class };
					Object aArgs[] = new Object[] { aFlags, null };
					Object dArgs[] = new Object[] { DEFAULT_FLAGS, null };
					// If the reflective lookup fails, the stack trace is printed and the value
					// still changes, only without an undo entry.
					Class x = Class.forName("net.raltaren.system.bi");
					Method y = x.getMethod("setGlobalM", names);
					edit.addEdit(new MethodUndoEdit(x, y, dArgs, aArgs));
				} catch ( Exception e ) { e.printStackTrace(); }
			DEFAULT_FLAGS = aFlags;
		}
	}

	private static int metalMode = 2561;

	public static int getMetalMode() { return metalMode; }
	public static void setGlobalMetalM(int mode, CompoundEdit edit) {
		if ( metalMode != mode ) {
			if ( edit != null )
				try {
					Class names[] = new Class[] { int.class, CompoundEdit.class };
					Object aArgs[] = new Object[] { mode, null };
					Object dArgs[] = new Object[] { metalMode, null };
					Class x = Class.forName("net.raltaren.system.bi");
					Method y = x.getMethod("setGlobalMetalM", names);
					edit.addEdit(new MethodUndoEdit(x, y, dArgs, aArgs));
				} catch ( Exception e ) { e.printStackTrace(); }
			metalMode = mode;
			// The menu gloss state is 1 only for mode 2577 and 0 for every other mode.
			if ( canvas.menu != null )
				canvas.menu.setMetalGloss(mode==2577?1:0);
		}
	}

	public static void setGlobalF(String aCode, CompoundEdit edit) {
		// A null code is ignored, which lets setHeight pass its argument through unchecked.
		if ( aCode == null ) return;
		if ( !codeF.equals(aCode) ) {
			if ( edit != null )
				try {
					Class names[] = new Class[] { String.class, CompoundEdit.class };
					Object aArgs[] = new Object[] { aCode, null };
					Object dArgs[] = new Object[] { codeF, null };
					Class x = Class.forName("net.raltaren.system.bi");
					Method y = x.getMethod("setGlobalF", names);
					edit.addEdit(new MethodUndoEdit(x, y, dArgs, aArgs));
				} catch ( Exception e ) { e.printStackTrace(); }
			codeF = aCode;
		}
	}

	public static void setGlobalS(String aCode, CompoundEdit edit) {
		// Follows the same undo pattern as setGlobalF.
		if ( !codeS.equals(aCode) ) {
			if ( edit != null )
				try {
					Class names[] = new Class[] { String.class, CompoundEdit.class };
					Object aArgs[] = new Object[] { aCode, null };
					Object dArgs[] = new Object[] { codeS, null };
					Class x = Class.forName("net.raltaren.system.bi");
					Method y = x.getMethod("setGlobalS", names);
					edit.addEdit(new MethodUndoEdit(x, y, dArgs, aArgs));
				} catch ( Exception e ) { e.printStackTrace(); }
			codeS = aCode;
		}
	}

	public static String getOption(String key) {
		String v = (String)optionsByKey.get(key);
		// Uses the same default as setGlobalOptions, so setting a missing key to "X00000" adds no
		// entry.
		return v == null ? "X00000" : v;
	}

	public static void setGlobalOptions(String key, String nValue, CompoundEdit edit) {
		String oValue = (String)optionsByKey.get(key);
		// A missing key is treated as "X00000". The undo record stores that default, so undo
		// writes it back as an explicit entry.
		if ( oValue == null ) oValue = "X00000";
		if ( !oValue.equals(nValue) ) {
			if ( edit != null ) {
				try {
					Class names[] = new Class[] { String.class, String.class, CompoundEdit.class };
					Object aArgs[] = new Object[] { key, nValue, null };
					Object dArgs[] = new Object[] { key, oValue, null };
					Class x = Class.forName("net.raltaren.system.bi");
					Method y = x.getMethod("setGlobalOptions", names);
					edit.addEdit(new MethodUndoEdit(x, y, dArgs, aArgs));
				} catch ( Exception e ) { e.printStackTrace(); }
			}
			optionsByKey.put(key, nValue);
		}
	}

	public static void setFinish(String keyName) {
		String gg = (System180.getUserMode()&0x100000) != 0 ? "K_" : "B_";
		System180.settings.setProperty(gg+"slider.finish.select", keyName);
		CompoundEdit edit = new CompoundEdit();
		// With no items, the material becomes the global grid flags and is applied to all faces
		// (mask 0xffff) of each E part. Otherwise only the items get the material, and the item
		// list is then cleared.
		if ( getItemCount() == 0 ) {
			bi.setGlobalM(System180.getMaterialCode(keyName), edit);
			for ( int i=0; i<components.size(); i++ ) {
				Object sp3 = components.get(i);
				if ( sp3 instanceof E )
					((E)sp3).setFaceAppearance(0xffff, DEFAULT_FLAGS, 3, edit);
			}
		} else {
			int kFinish = System180.getMaterialCode(keyName);
			for ( int i=0; i<getItemCount(); i++ )
				((C)fixtures.get(i)).setAppearance(kFinish, 3, edit);
			clearItems();
		}
		edit.end();
		System180.undoSupport.postEdit(edit);
		updateView(false);
	}

	/**
	 * The remembered sizes per part type, used as menu spacing by setSizes and overwritten by
	 * updateSizes; EC is never overwritten.
	 */
	private static float esWidth = 720.0f;
	private static float esHeight = 720.0f;
	private static float esDepth = 690.0f;

	private static float elWidth = 290.0f;
	private static float elHeight = 720.0f;
	private static float elDepth = 430.0f;

	private static float eeWidth = 413.1f;
	private static float eeHeight = 720.0f;
	private static float eeDepth = 430.0f;

	private static float eaWidth = 1080.0f;
	private static float eaHeight = 720.0f;
	private static float eaDepth = 690.0f;

	private static float ecWidth = 409.0f;
	private static float ecHeight = 720.0f;
	private static float ecDepth = 690.0f;

	public static void setSizes(String mode) {
		if ( mode.equals("ES") ) {
			// Each menu list is a colon-separated set of values; the three lists fill the W_, H_
			// and D_ menus in that order.
			String widths = "360:450:540:630:720:810:900";
			String heights = "180:270:360:450:540:720";
			String depths = "210:340:430:600:690:780:870";
			// With mask bit 0x100 set, the lists switch to finer steps: 30 for width and height
			// from 90 to 1200, and 10 for depth from 180 to 900.
			if ( (System180.getUserModeMask()&0x100) != 0 ) {
				widths = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				heights = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				depths = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			canvas.setMenuData(new String[] { widths, heights, depths }, new String[] { "W_", "H_", "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
			canvas.setMenuSpacing(esWidth, esHeight, esDepth);
		} else if ( mode.startsWith("EE") ) {
			// These width entries carry "*M*" and "*L*" prefixes, unlike the plain numbers used
			// for ES.
			String widths = "*M*413.1:*L*667.7";
			String height = "180:270:360:450:540:720";
			String depths = "210:340:430:600:690";
			if ( (System180.getUserModeMask()&0x100) != 0 ) {
				height = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				depths = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			canvas.setMenuData(new String[] { widths, height, depths }, new String[] { "W_", "H_", "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
			canvas.setMenuSpacing(eeWidth, eeHeight, eeDepth);
		} else if ( mode.startsWith("EL") ) {
			String widths = "*S*30:*M*290:*L*470";
			String height = "180:270:360:450:540:720";
			String depths = "210:340:430:600:690";
			if ( (System180.getUserModeMask()&0x100) != 0 ) {
				height = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				depths = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			canvas.setMenuData(new String[] { widths, height, depths }, new String[] { "W_", "H_", "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
			canvas.setMenuSpacing(elWidth, elHeight, elDepth);
		} else if ( mode.equals("EA") ) {
			String widths = "360:450:540:630:720:810:900:990:1080:1170:1260:1350:1440:1530:1620:1710:1800";
			String height = "720";
			String depths = "600:690:780:870";
			if ( (System180.getUserModeMask()&0x100) != 0 ) {
				widths = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200:1230:1260:1290:1320:1350:1380:1410:1440:1470:1500:1530:1560:1590:1620:1650:1680:1710:1740:1770:1800";
				height = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				depths = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			canvas.setMenuData(new String[] { widths, height, depths }, new String[] { "W_", "H_", "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
			canvas.setMenuSpacing(eaWidth, eaHeight, eaDepth);
		} else if ( mode.equals("EC") ) {
			// EC has fixed width and height lists and no finer variant.
			canvas.setMenuData(new String[] { "409", "720", "600:690:780:870" }, new String[] { "W_", "H_", "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
			canvas.setMenuSpacing(ecWidth, ecHeight, ecDepth);
		} else if ( mode.startsWith("K") ) {
			// The test is on currentMode, not on the argument, so a "K" mode gets menus only while
			// the current mode is "K4".
			if ( currentMode.equals("K4") ) {
				String heights = "750:1070";
				// Mask bit 0x200000 adds 730 as a third height choice.
				if ( (System180.getUserModeMask()&0x200000) != 0 )
					heights = "750:1070:730";
				// Six lists here, in contrast to the three-list layout of the E modes, with
				// spacing replaced by the k* bounds.
				canvas.setMenuData(new String[] { "2:3:4:5:6:7:8:9:10:11:12", heights, "810:900:990:1080:1170:1260:1350:1440:1530:1620", "630:720:810:900:1080", "90:360:810", "90:360:810" }, new String[] { "W_", "H_", "D_", "R_", "A_", "B_" }, new String[] { "numberGridWidths", "HEIGHT", "DEPTH", "gridWidth", "leftTableEnd", "rightTableEnd" });
				canvas.setMenuBounds(kWidth, kDepth, kHeight, kOffsetX, kOffsetY, kOffsetZ);
			}
		}
	}

	/**
	 * The simple class name selects which size set is remembered. For example, "class
	 * net.raltaren.system.ES" gives "ES". The remembered sizes become the menu spacing on the
	 * next setSizes call. EC sizes are never stored, so EC always keeps its initial sizes.
	 */
	public static void updateSizes(E p3) {
		// Runs first, so the selection state is updated even when the class name matches no size
		// set.
		selectFurnishing(p3);
		if ( p3 != null ) {
			String mode = p3.getClass().toString();
			mode = mode.substring(mode.lastIndexOf(".")+1);
			if ( mode.equals("ES") ) {
				esWidth = p3.width; esHeight = p3.height; esDepth = p3.depth;
			} else if ( mode.equals("EA") ) {
				eaWidth = p3.width; eaHeight = p3.height; eaDepth = p3.depth;
			} else if ( mode.startsWith("EL") ) {
				elWidth = p3.width; elHeight = p3.height; elDepth = p3.depth;
			} else if ( mode.startsWith("EE") ) {
				eeWidth = p3.width; eeHeight = p3.height; eeDepth = p3.depth;
			}
			// Called with the short class name, so a class named ES, EE, EL, EA or EC refreshes
			// its own menus.
			setSizes(mode);
		} else
			canvas.menu.setEnabled(2, true, true);
	}

}
