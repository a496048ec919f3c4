/*
 * Holds the editor's global design state in static fields and applies user choices from sliders
 * and menus to the scene. That state covers the section codes F, S, CM, LK, TW, JX and UF, the
 * finish and metal values, per-swatch option codes and default module sizes. Callbacks such as
 * applyCode, applyEntryOption and setFinishSelection open a CompoundEdit, route the choice by its
 * code prefix to setters like setGlobal, setFrontCode or setSideCode, end the edit, post it to
 * System180.undoSupport and refresh the scene. Each setGlobal-style setter registers a
 * ReflectiveEdit holding the setter and its old and new arguments. setMode tears down what the
 * previous mode set before storing the new mode, and most methods expect canvas to be set already.
 */
package net.raltaren.system;

import java.awt.PopupMenu;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;

import net.raltaren.system.slider.AccSliderPanel;
import net.raltaren.system.slider.BasePanel;
import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class bi extends JPanel {
  static final int KIND_NONE = 0;
  static final int MODE_FIRST = 1;
  static final int KIND_THREE = 3;
  static int lastKind;
  static int lastMode;
  static int lastCount;
  static final int SIDE_ZERO = 0;
  static final int SIDE_ONE = 1;
  static final int KIND_SIX = 6;
  static final int KIND_NINE = 9;
  static final int FACE_BACK = 10;
  static final int ELEVEN = 11;
  static final int DEPTH_LIMIT = 13;
  static final int FACE_FRONT = 3;
  static final float HALF_PI = 1.5707964f;
  /**
   * Rotation of HALF_PI, a quarter turn, about the Y axis.
   */
  public static final AxisAngle4f QUARTER_TURN_Y = new AxisAngle4f(0, 1, 0, HALF_PI);
  static AppHost selection = null;
  static String label;
  static HelpCanvas canvas = null;
  public static System180 app = null;
  /**
   * Entries that setFrontCode, setSideCode and refreshEntries cast to Face without checking, so
   * only Face objects may be stored here.
   */
  private static ArrayList items = new ArrayList();
  /**
   * Read as ShapeNode by setFinishSelection, which applies a finish to the first getItemCount()
   * elements.
   */
  private static ArrayList appearances = new ArrayList();
  boolean dirty = false;
  /**
   * Built from 0x0a01, the same value that currentS starts with.
   */
  static final Appearance defaultAppearance = createDefaultAppearance(0x0a01);
  static Appearance highlightAppearance = null;
  static PopupMenu popupMenu = null;
  static ViewMouseBehavior behavior = null;
  static String currentKind = "NA";
  /**
   * Global finish value; 0x0102 is also the value applyFinish falls back to when the stored finish
   * is not among the visible keys.
   */
  private static int currentX = 0x0102;
  /**
   * Global metal value; setGlobalMetalM raises the section host's metal flag only when this equals
   * 2577.
   */
  private static int currentS = 0x0a01;
  /**
   * Default width, height and depth per module code, passed by applySizeSet to
   * setMainMenuPosition.
   */
  private static float esWidth = 720.0f, esHeight = 720.0f, esDepth = 690.0f;
  private static float elWidth = 290.0f, elHeight = 720.0f, elDepth = 430.0f;
  private static float eeWidth = 413.1f, eeHeight = 720.0f, eeDepth = 430.0f;
  private static float eaWidth = 1080.0f, eaHeight = 720.0f, eaDepth = 690.0f;
  private static float ecWidth = 409.0f, ecHeight = 720.0f, ecDepth = 690.0f;
  public static float ekWidth, ekHeight, ekDepth, ekRadius, ekAngleA, ekAngleB;
  public static int ekFlags;
  public static XKT[] kOptions = null;
  /**
   * Global codes read through getCodeFor and written through setGlobal; setFrontCode and
   * refreshEntries parse characters 2 to 5 of fCode as an integer, so that part must stay numeric.
   */
  private static String fCode = "F20060";
  private static String sCode = "S20012:X00000";
  private static String cmCode = "CM0000:XK0000";
  private static String lkCode = "LK000A:XG0000";
  private static String twCode = "TW0000:X00000";
  private static String jxCode = "JX6E01:X00000";
  private static String ufCode = "UF0000:X00000";
  /**
   * Maps a two-character swatch prefix to a six-character option code; a missing key reads as
   * "X00000" in getOptionValue and setGlobalOptions.
   */
  private static HashMap optionMap = new HashMap();
  static boolean fileUpdated = false;
  static boolean enabled = true;
  private static Vector3d cachedOffset = null;

  /**
   * Applies the selected element to the listed faces.
   */
  public static void applyEntryOption(
      Face face, int index, Point3d point, String[] codes) {
    // The face, possibly null, is passed to setEntries as a one-element list before any branch
    // runs, so K modes still record it before returning early.
    ArrayList faceList = new ArrayList(1);
    faceList.add(face);
    setEntries(faceList);
    // K modes return here, skipping the section-state changes, fileUpdated and applyUpdateFlags
    // below.
    if (currentKind.startsWith("K")) {
      return;
    } else if (face != null && codes != null && codes[0].startsWith("JX")) {
      // The JX and UF branches act only on a face with an owner: the owner is removed and a child
      // built from the current global JX code is inserted at index and point. Both steps go into
      // one compound edit, so a single undo step covers them.
      if (face.owner != null) {
        face.removeC(face.owner, null);
        face.owner = null;
        CompoundEdit edit = new CompoundEdit();
        face.addChildAt(index, point, getCodeFor("JX"), edit);
        edit.end();
        System180.undoSupport.postEdit(edit);
        refreshScene(true);
      }
    } else if (face != null && codes != null && codes[0].startsWith("UF")) {
      if (face.owner != null) {
        face.removeC(face.owner, null);
        face.owner = null;
        CompoundEdit edit = new CompoundEdit();
        face.addChildAt(index, point, getCodeFor("UF"), edit);
        edit.end();
        System180.undoSupport.postEdit(edit);
        refreshScene(true);
      }
    } else if (face != null) {
      // Other codes go to the main menu, and a null face shows the preset codes with KIND_NONE.
      canvas.setMainMenuSelection(face, index, codes);
    } else {
      canvas.setMainMenuSelection(null, KIND_NONE, getPresetCodes());
    }
    // Turns the DIM section off and the ACC section on, then marks the file updated and passes
    // flag 8 to applyUpdateFlags.
    canvas.sectionHost.setSectionState("DIM", false, false);
    canvas.sectionHost.setSectionState("ACC", true, false);
    fileUpdated = true;
    applyUpdateFlags(8);
  }

  /**
   * Applies an option value to the given LK element.
   */
  public static void applyLkOption(LK link, String code) {
    // Any change setOptionLK records goes into this edit, which is posted as one undo step; the
    // scene is refreshed with false.
    CompoundEdit edit = new CompoundEdit();
    link.setOptionLK(code, edit);
    edit.end();
    System180.undoSupport.postEdit(edit);
    refreshScene(false);
  }

  public static int getFinishMode() {
    return currentX;
  }

  /**
   * Applies a TX option value to the given node.
   */
  public static void applyTxOption(ShapeNode node, String code) {
    CompoundEdit edit = new CompoundEdit();
    // Only XKTW nodes receive the TX code; for any other node the edit is still ended and posted,
    // just with nothing in it.
    if (node instanceof XKTW) {
      ((XKTW) node).setOptionTX(code, edit);
    }
    edit.end();
    System180.undoSupport.postEdit(edit);
    refreshScene(false);
  }

  /**
   * Stores the given K factor and rebuilds the cabinet panel.
   */
  public static void setKFactor(int kFactor) {
    // Everything except the final refreshScene runs only when user-mode bit 0x100000 is set; in
    // other modes the call just refreshes the scene.
    if ((System180.getUserMode() & 0x100000) != 0) {
      ekFlags = kFactor;
      // The flags are stored in the settings under "ekF" before validation, so they persist even
      // if checkDimensions rejects them.
      System180.settings.setProperty("ekF", Integer.valueOf(ekFlags).toString());
      // A failed dimension check returns before the renderer is touched and skips refreshScene
      // too.
      if (!EK.checkDimensions(ekAngleA, ekAngleB, ekRadius, (int)ekWidth, ekDepth, currentX, ekFlags)){
        return;
      }
      // The renderer is stopped around clearAll and the rebuild and restarted afterwards; the
      // rebuild uses zero rotation and zero offset with the stored ek dimensions, currentX and
      // kOptions.
      canvas.stopRenderer();
      clearAll();
      EK.build(ekRadius, (int)ekWidth, ekAngleA, ekAngleB, ekHeight, ekDepth, new AxisAngle4f(),
          new Vector3f(), currentX, true, ekFlags, kOptions);
      if (cachedOffset == null) {
        System180.exitAction.actionPerformed(null);
      }
      canvas.startRenderer();
    }
    refreshScene(true);
  }

  /**
   * Applies a value from the slider panel.
   */
  public static void applyCode(Face face, int styleValue, String name) {
    CompoundEdit edit = new CompoundEdit();
    // Only the first space-separated token of name is used as the code.
    String[] codes = name.split(" ");
    boolean updateFaces = false;
    boolean globalFlag = false;
    // With a face, styleValue 0 removes that face's children with the code. Otherwise the code's
    // last six characters are stored as the option for its two-character prefix before the child
    // is created; "S20012:X00000" stores "X00000" under "S2".
    if (face != null) {
      if (styleValue == 0) {
        face.removeChildrenByCode(codes[0], edit);
      } else {
        setGlobalOptions(codes[0].substring(0, 2), codes[0].substring(codes[0].length() - 6),
            edit);
        face.createChild(styleValue, codes[0], edit);
      }
    } else if (codes[0].startsWith("F")) {
      setFrontCode(codes[0], edit);
      updateFaces = true;
    } else if (codes[0].startsWith("S") | codes[0].startsWith("D")) {
      setSideCode(codes[0], edit);
      setMode(codes[0].substring(0, 2));
    } else if (codes[0].startsWith("CM")) {
      globalFlag = true;
      setMode("CM");
      setGlobal("CM", codes[0], edit);
    } else if (codes[0].startsWith("TW")) {
      globalFlag = true;
      setMode("TX");
      setGlobal("TW", codes[0], edit);
      // ":X48" is tested before ":X4" because a code containing ":X48" also contains ":X4";
      // "TW0000:X48..." gives "TW00MC" and "TW0000:X4..." gives "TW00M4".
      String typeName =
          (codes[0].indexOf(":X48") != -1) ? "TW00MC" : (codes[0].indexOf(":X4") != -1) ? "TW00M4"
              : (codes[0].indexOf(":X8") != -1) ? "TW00M8" : "TW0000";
      BasePanel panel = canvas.sectionHost.getSection("ACC");
      if (panel instanceof AccSliderPanel) {
        panel.setButtonText(0, typeName);
      }
    } else if (codes[0].startsWith("J")) {
      globalFlag = true;
      setMode("JX");
      setGlobal("JX", codes[0], edit);
    } else if (codes[0].startsWith("UF")) {
      globalFlag = true;
      setMode("UF");
      setGlobal("UF", codes[0], edit);
    } else if (codes[0].startsWith("LK")) {
      // The new LK key comes from applyPrefixOption; this branch also refreshes the scene itself
      // with false, because the global branches skip the refresh at the end.
      String old = getCodeFor("LK");
      globalFlag = true;
      String newKey = applyPrefixOption(codes[0], edit);
      setMode("LK");
      setGlobal("LK", newKey, edit);
      refreshScene(false);
    }
    // Global branches (CM, TW, J, UF, LK) skip both setDirty and the final refresh; the edit is
    // still ended and posted in every case.
    if (!globalFlag) {
      canvas.sectionHost.setDirty(fileUpdated);
    }
    edit.end();
    System180.undoSupport.postEdit(edit);
    if (!globalFlag) {
      // Only a change to the F code refreshes with true, because it moved and rebuilt the faces.
      refreshScene(updateFaces);
    }
  }

  /**
   * Marks the file as updated.
   */
  public static void requestRefresh() {
    fileUpdated = true;
  }

  /**
   * Returns the type code of the global finish.
   */
  public static String getFinishName() {
    return System180.getTypeCode(currentX);
  }

  /**
   * Sets the global F code and moves the entries by the change of its value.
   */
  public static void setFrontCode(String code, CompoundEdit edit) {
    // The old value is characters 2 to 5 of the current F code parsed as an integer: "F20060"
    // gives 60.
    float old = Integer.parseInt(getFCode().substring(2, 6));
    float shift = old;
    if (code != null) {
      setGlobal("F", code, edit);
      // Changing "F20060" to "F20090" gives shift 90, so each face is translated by 90 - 60 = 30
      // on Y. With a null code, shift equals old, the translation is 0 and the faces are just
      // rebuilt with the current code.
      shift = Integer.parseInt(code.substring(2, 6));
    } else {
      code = getFCode();
    }
    for (int t = 0; t < items.size(); t++) {
      Face face = (Face) items.get(t);
      face.translate(0, shift - old, 0, edit);
      face.buildFaces(code, edit);
    }
    // After the translation, every face's height is adjusted from the new F value.
    refreshEntries(edit);
  }

  /**
   * Sets the global S code.
   */
  public static void setSideCode(String code, CompoundEdit edit) {
    setGlobal("S", code, edit);
    // Only when the last six characters contain "XX" does each face get a type-12 child:
    // "S20012:XX0000" does, while the default "S20012:X00000" does not.
    if (code.substring(code.length() - 6).indexOf("XX") != -1) {
      for (int i = 0; i < items.size(); i++) {
        Face face = (Face) items.get(i);
        face.createChild(12, code, edit);
      }
    }
  }

  /**
   * Updates the entries from the value of the current F code.
   */
  public static void refreshEntries(CompoundEdit edit) {
    // Parses the F value the same way as setFrontCode ("F20060" gives 60) and passes it with 1 to
    // each face's adjustHeight; the edit argument is not used.
    float shift = Integer.parseInt(getFCode().substring(2, 6));
    for (int t = 0; t < items.size(); t++) {
      Face face = (Face) items.get(t);
      face.adjustHeight(shift, 1);
    }
  }

  /**
   * Returns the global F code.
   */
  public static String getFCode() {
    return fCode;
  }

  /**
   * Returns the global S code.
   */
  public static String getSCode() {
    return sCode;
  }

  /**
   * Returns the current mode.
   */
  public static String getMode() {
    return currentKind;
  }

  /**
   * Switches to the given mode, cleaning up what the previous mode left.
   */
  public static void setMode(String tf) {
    // currentKind still holds the previous mode until the last line, so these tests compare old
    // and new. Leaving TX resets the appearance. Leaving LK sets every LK segment to 0, and
    // entering LK sets them to 1 and syncs the global LK code.
    if (currentKind.equals("TX") && !tf.equals("TX")) {
      resetAppearance(null);
    }
    if (currentKind.equals("LK") && !tf.equals("LK")) {
      setAllLks(0);
    } else if (tf.equals("LK") && !currentKind.equals("LK")) {
      setAllLks(1);
      syncLk();
    }
    // Except for PP, the mode is saved in settings under a "K_" or "B_" prefix, chosen by
    // user-mode bit 0x100000. PP saves nothing and resets the appearance instead.
    if (!tf.equals("PP")) {
      boolean cad = (System180.getUserMode() & 0x100000) != 0;
      String parameterKey = cad ? "K_" : "B_";
      System180.settings.setProperty(parameterKey + "slider.function.select", "MODE_" + tf);
      if (!cad) {
        // Outside that mode, modes starting with "E" and "SZ" are also saved as the module
        // selection.
        if (tf.startsWith("E") | tf.equals("SZ")) {
          System180.settings.setProperty(parameterKey + "slider.function.select.module", "MODE_" + tf);
        }
        // Entering UF shows the full key list, including L1 to L3, and shows the current finish.
        // Leaving UF calls applyFinish with the same list minus L1 to L3.
        if (!currentKind.equals("UF") && tf.equals("UF")) {
          if (canvas != null && canvas.sectionHost != null) {
            canvas.sectionHost.setVisibleKeys("MW:M3:M1:M2:MS:L1:L2:L3:WN:WE:M4:M5:M6:M7:M8:M9");
            setItemValue("FINISH", System180.getTypeCode(getFinishMode()));
          }
        } else if (currentKind.equals("UF") && !tf.equals("UF")) {
          applyFinish("MW:M3:M1:M2:MS:WN:WE:M4:M5:M6:M7:M8:M9");
        }
      }
    } else {
      resetAppearance(null);
    }
    currentKind = tf;
  }

  /**
   * Shows the given finish keys and selects a global finish among them.
   */
  public static void applyFinish(String code) {
    if (canvas != null && canvas.sectionHost != null) {
      canvas.sectionHost.setVisibleKeys(code);
      int val = KIND_NONE;
      // The finish candidate comes from the last entry when it is a Face, otherwise from the saved
      // "slider.finish.select" setting, defaulting to "MW". KIND_NONE stays when the last entry is
      // not a Face.
      if (items.size() > 0) {
        Object obj = items.get(items.size() - 1);
        if (obj instanceof Face) {
          val = ((Face) obj).finishType;
        }
      } else {
        boolean cad = (System180.getUserMode() & 0x100000) != 0;
        String parameterKey = cad ? "K_" : "B_";
        val = System180.getTypeValue(System180.settings
            .getProperty(parameterKey + "slider.finish.select", "MW"));
      }
      // This is a substring test on the colon-separated key list; if the candidate's type code is
      // absent, 0x0102 is used instead.
      if (code.indexOf(System180.getTypeCode(val)) == -1) {
        val = 0x0102;
      }
      // A null edit means this finish change is not recorded for undo.
      bi.setGlobalM(val, null);
      setItemValue("FINISH", System180.getTypeCode(getFinishMode()));
    }
  }

  public static void setGlobalM(int finish, CompoundEdit edit) {
    // Setting the same value does nothing and records nothing.
    if (currentX != finish) {
      if (edit != null) {
        try {
          Class[] classes = new Class[] { int.class, CompoundEdit.class };
          // The recorded argument arrays carry a null edit, so calling this method again with
          // either array adds no further edit.
          Object[] values = new Object[] { finish, null };
          Object[] oldValues = new Object[] { currentX, null };
          Class cls = Class.forName("net.raltaren.system.bi");
          Method method = cls.getMethod("setGlobalM", classes);
          edit.addEdit(new ReflectiveEdit(cls, method, oldValues, values));
        } catch (Exception exe) {
          exe.printStackTrace();
        }
      }
      currentX = finish;
    }
  }

  public static int getGlobalMetalM() {
    return currentS;
  }

  public static void setGlobalMetalM(int metal, CompoundEdit edit) {
    if (currentS != metal) {
      if (edit != null) {
        try {
          Class[] classes = new Class[] { int.class, CompoundEdit.class };
          Object[] values = new Object[] { metal, null };
          Object[] oldValues = new Object[] { currentS, null };
          Class cls = Class.forName("net.raltaren.system.bi");
          Method method = cls.getMethod("setGlobalMetalM", classes);
          edit.addEdit(new ReflectiveEdit(cls, method, oldValues, values));
        } catch (Exception exe) {
          exe.printStackTrace();
        }
      }
      currentS = metal;
      // canvas itself must not be null here; only sectionHost is checked.
      if (canvas.sectionHost != null) {
        canvas.sectionHost.setMetalFlag(metal == 2577 ? 1 : 0);
      }
    }
  }

  /**
   * Matches by prefix in a fixed order, and the first match wins: any key starting with "F" or "S"
   * maps to fCode or sCode. An unknown prefix returns null.
   */
  public static String getCodeFor(String codeName) {
    if (codeName.startsWith("F")) {
      return fCode;
    } else if (codeName.startsWith("S")) {
      return sCode;
    } else if (codeName.startsWith("CM")) {
      return cmCode;
    } else if (codeName.startsWith("LK")) {
      return lkCode;
    } else if (codeName.startsWith("TW")) {
      return twCode;
    } else if (codeName.startsWith("JX")) {
      return jxCode;
    } else if (codeName.startsWith("UF")) {
      return ufCode;
    }
    return null;
  }

  /**
   * Returns without change when the key or code is null, when getCodeFor does not know the key, or
   * when the code is unchanged.
   */
  public static void setGlobal(String key, String code, CompoundEdit edit) {
    if ((key == null || code == null)) {
      return;
    }
    String old = getCodeFor(key);
    if (old == null) {
      return;
    }
    if (!old.equals(code)) {
      // With an edit, the change is recorded as a reflective call to this method with old and new
      // codes. Without an edit, the section host is marked dirty instead, which happens in syncLk
      // and when a recorded call runs again.
      if (edit != null) {
        try {
          Class[] classes = new Class[] { String.class, String.class, CompoundEdit.class };
          Object[] values = new Object[] { key, code, null };
          Object[] oldValues = new Object[] { key, old, null };
          Class cls = Class.forName("net.raltaren.system.bi");
          Method method = cls.getMethod("setGlobal", classes);
          edit.addEdit(new ReflectiveEdit(cls, method, oldValues, values));
        } catch (Exception exe) {
          exe.printStackTrace();
        }
      }
      // Uses the same prefix order as getCodeFor, so a key always writes the field it was read
      // from.
      if (key.startsWith("F")) {
        fCode = code;
      } else if (key.startsWith("S")) {
        sCode = code;
      } else if (key.startsWith("CM")) {
        cmCode = code;
      } else if (key.startsWith("LK")) {
        lkCode = code;
      } else if (key.startsWith("TW")) {
        twCode = code;
      } else if (key.startsWith("JX")) {
        jxCode = code;
      } else if (key.startsWith("UF")) {
        ufCode = code;
      }
      if (edit == null) {
        canvas.sectionHost.setDirty(true);
      }
    }
  }

  /**
   * Returns "X00000" for a swatch with no stored code.
   */
  public static String getOptionValue(String swatch) {
    String code = (String) optionMap.get(swatch);
    return (code == null) ? "X00000" : code;
  }

  public static void setGlobalOptions(String swatch, String code, CompoundEdit edit) {
    // A missing entry counts as "X00000", so storing "X00000" for a new swatch changes nothing and
    // records no edit.
    String old = (String) optionMap.get(swatch);
    if (old == null) {
      old = "X00000";
    }
    if (!old.equals(code)) {
      if (edit != null) {
        try {
          Class[] classes = new Class[] { String.class, String.class, CompoundEdit.class };
          Object[] values = new Object[] { swatch, code, null };
          Object[] oldValues = new Object[] { swatch, old, null };
          Class cls = Class.forName("net.raltaren.system.bi");
          Method method = cls.getMethod("setGlobalOptions", classes);
          edit.addEdit(new ReflectiveEdit(cls, method, oldValues, values));
        } catch (Exception exe) {
          exe.printStackTrace();
        }
      }
      optionMap.put(swatch, code);
    }
  }

  /**
   * Stores the selected finish and applies it to the faces or to the selected appearances.
   */
  public static void setFinishSelection(String code) {
    // The finish code is saved under the "K_" or "B_" prefix chosen by user-mode bit 0x100000, and
    // the mode is switched to MODE_FI.
    boolean cad = (System180.getUserMode() & 0x100000) != 0;
    String parameterKey = cad ? "K_" : "B_";
    System180.settings.setProperty(parameterKey + "slider.finish.select", code);
    handleMode("MODE_FI");
    CompoundEdit edit = new CompoundEdit();
    // With no items, the global finish is set first so every Face in items is styled with the new
    // currentX on FACE_FRONT. Otherwise only the first getItemCount() appearances get the finish
    // value, and the item selection is cleared afterwards.
    if (getItemCount() == 0) {
      bi.setGlobalM(System180.getTypeValue(code), edit);
      for (int i = 0; i < items.size(); i++) {
        Object obj = items.get(i);
        if (obj instanceof Face) {
          Face face = (Face) obj;
          face.setStyle(0xffff, currentX, FACE_FRONT, edit);
        }
      }
    } else {
      int val = System180.getTypeValue(code);
      for (int i = 0; i < getItemCount(); i++) {
        ShapeNode appearance = (ShapeNode) appearances.get(i);
        appearance.setAppearance(val, FACE_FRONT, edit);
      }
      clearItems();
    }
    edit.end();
    System180.undoSupport.postEdit(edit);
    refreshScene(false);
  }

  /**
   * Sets the selected index of the editor; index 0 also resets the appearance.
   */
  public static void applyModuleState(
      SelectionEditor editor, int selection) {
    // Index 0 also resets the appearance.
    editor.setSelectedIndex(selection);
    if (selection == 0) {
      resetAppearance(null);
    }
  }

  /**
   * Fills the size menus for the given module code.
   */
  public static void applySizeSet(String codeName) {
    // Each module code gets three colon-separated lists for width, height and depth. When
    // user-mode-mask bit 0x100 is set, finer lists replace them: 30-unit steps from 90 for width
    // and height, and 10-unit steps from 180 to 900 for depth.
    if (codeName.equals("ES")) {
      String set1 = "360:450:540:630:720:810:900";
      String set2 = "180:270:360:450:540:720";
      String set3 = "210:340:430:600:690:780:870";
      if ((System180.getUserModeMask() & 0x100) != 0) {
        set1 = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
        set2 = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
        set3 = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
      }
      canvas.setMainMenuOptions(new String[] { set1, set2, set3 }, new String[] { "W_", "H_",
          "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
      canvas.setMainMenuPosition(esWidth, esHeight, esDepth);
    } else if (codeName.startsWith("EE")) {
      // Any code starting with "EE" or "EL" matches here, while "ES", "EA" and "EC" must match
      // exactly.
      String set1 = "*M*413.1:*L*667.7";
      String set2 = "180:270:360:450:540:720";
      String set3 = "210:340:430:600:690";
      if ((System180.getUserModeMask() & 0x100) != 0) {
        set2 = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
        set3 = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
      }
      canvas.setMainMenuOptions(new String[] { set1, set2, set3 }, new String[] { "W_", "H_",
          "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
      canvas.setMainMenuPosition(eeWidth, eeHeight, eeDepth);
    } else if (codeName.startsWith("EL")) {
      String set1 = "*S*30:*M*290:*L*470";
      String set2 = "180:270:360:450:540:720";
      String set3 = "210:340:430:600:690";
      if ((System180.getUserModeMask() & 0x100) != 0) {
        set2 = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
        set3 = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
      }
      canvas.setMainMenuOptions(new String[] { set1, set2, set3 }, new String[] { "W_", "H_",
          "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
      canvas.setMainMenuPosition(elWidth, elHeight, elDepth);
    } else if (codeName.equals("EA")) {
      String set1 = "360:450:540:630:720:810:900:990:1080:1170:1260:1350:1440:1530:1620:1710:1800";
      String set2 = "720";
      String set3 = "600:690:780:870";
      if ((System180.getUserModeMask() & 0x100) != 0) {
        set1 = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200:1230:1260:1290:1320:1350:1380:1410:1440:1470:1500:1530:1560:1590:1620:1650:1680:1710:1740:1770:1800";
        set2 = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
        set3 = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
      }
      canvas.setMainMenuOptions(new String[] { set1, set2, set3 }, new String[] { "W_", "H_",
          "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
      canvas.setMainMenuPosition(eaWidth, eaHeight, eaDepth);
    } else if (codeName.equals("EC")) {
      // EC offers one fixed width and height with no finer lists.
      String set1 = "409";
      String set2 = "720";
      String set3 = "600:690:780:870";
      canvas.setMainMenuOptions(new String[] { set1, set2, set3 }, new String[] { "W_", "H_",
          "D_" }, new String[] { "WIDTH", "HEIGHT", "DEPTH" });
      canvas.setMainMenuPosition(ecWidth, ecHeight, ecDepth);
    } else if (codeName.startsWith("K") && currentKind.equals("K4")) {
      String set1 = "2:3:4:5:6:7:8:9:10:11:12";
      String set2 = "750:1070";
      if ((System180.getUserModeMask() & 0x200000) != 0) {
        set2 = "750:1070:730";
      }
      String set3 = "810:900:990:1080:1170:1260:1350:1440:1530:1620";
      String set4 = "630:720:810:900:1080";
      String set5 = "90:360:810";
      String set6 = "90:360:810";
      canvas.setMainMenuOptions(new String[] { set1, set2, set3, set4, set5, set6 }, new String[] {
          "W_", "H_", "D_",
          "R_", "A_",
          "B_" }, new String[] { "Anzahl Rasterbreiten",
          "HEIGHT", "DEPTH",
          "Rasterbreite",
          "Anbaubreite Links",
          "Anbaubreite Rechts" });
      canvas.setMainMenuBounds(ekWidth, ekHeight, ekDepth, ekRadius, ekAngleA, ekAngleB);
    }
  }

  /**
   * Shows the hint for adding or removing the given option.
   */
  static void showTooltip(Option option, Point3d point, boolean rem) {
    // For a KD option or a TA option, the hint text is looked up by rem and its first "xxx" is
    // replaced with the option's name or the XKT type label. A null option with rem shows the TX
    // tooltip, and anything else resets the hint.
    if (option instanceof OptionKD) {
      try {
        String name = ((OptionKD) option).getName();
        setHint(System180.fallbackMessages.getString(rem ? "TOOLTIP._ADD" : "TOOLTIP._REM")
            .replaceFirst("xxx", name), true);
      } catch (MissingResourceException noTip) {
      }
    } else if (option instanceof OptionTA) {
      try {
        String name = System180.labels.getString("TYPE.XKT");
        setHint(System180.fallbackMessages.getString(rem ? "TOOLTIP._ADD" : "TOOLTIP._REM")
            .replaceFirst("xxx", name), true);
      } catch (MissingResourceException noTip) {
      }
    } else if (option == null && rem) {
      try {
        setHint(System180.fallbackMessages.getString("TOOLTIP" + ".TX"), true);
      } catch (MissingResourceException noTip) {
      }
    } else {
      resetHint(null);
    }
  }

  /**
   * Clears hint content from the screen
   */
  static void clearTooltip(int code) {
    // The code argument is not used; the hint is always cleared.
    setHint((String) null, true);
  }

  /**
   * Sets the global LK code from the selected LK elements.
   */
  public static void syncLk() {
    ArrayList lks = getSelectedLKs();
    // With no selected LK, 0x0a is used. If all selected LKs share one option code, that code is
    // used, and if any differ the result is 0. For example, codes 3, 3, 3 give 3, while 3, 5 give
    // 0.
    int kCode = 0x0a;
    if (lks.size() > 0) {
      kCode = ((LK) lks.get(0)).getOptionLK().code;
      for (int h = 1; h < lks.size(); h++) {
        if (kCode != ((LK) lks.get(h)).getOptionLK().code) {
          kCode = 0;
          break;
        }
      }
    }
    // The null edit means this is not recorded for undo and marks the section host dirty when the
    // code changes.
    setGlobal("LK", LK.formatKey(kCode), null);
    applyUpdateFlags(0);
  }

  /**
   * Passes the given value to each LK segment.
   * 
   * @param value
   */
  public static void setAllLks(int value) {
    // Non-LK children returned by collectSegments are skipped; setMode calls this with 1 on
    // entering LK and 0 on leaving it.
    ArrayList children = collectSegments();
    int t = 0;
    while (t < children.size()) {
      if (children.get(t) instanceof LK) {
        LK lk = (LK) children.get(t);
        lk.setLinkCode(value);
      }
      t++;
    }
  }
}
