/*
 * Keeps default sizes per element kind (width, height and depth for ES, EL, EE, EA and EC, plus EK
 * width, height, depth, radius, angles and flags) in static fields that are loaded from and saved
 * to System180.settings. Size tokens such as "W_720" are parsed into the fields chosen by
 * currentKind. applyRenderSettings and applyEditValue then save them and either rebuild K entities
 * through EK.build while the canvas renderer is stopped, or resize the first SZ entry under one
 * CompoundEdit posted to System180.undoSupport. The class also gathers LK entities, sorts their
 * options, finds the next free level from 10 upward and applies keys to the current LK selection.
 */
package net.raltaren.system;

import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;

import net.raltaren.system.slider.BasePanel;
import net.raltaren.system.slider.OptionSlider;
import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class Appearances extends JPanel {

 /**
  * Initial sizes per kind; they equal the fallbacks used by loadSizeProperties, so the values are
  * the same whether or not settings were loaded.
  */
 private static float esWidth = 720;
 private static float esHeight = 720;
 private static float esDepth = 690;
 private static float elWidth = 290;
 private static float elHeight = 720;
 private static float elDepth = 430;
 private static float eeWidth = 413.1f;
 private static float eeHeight = 720;
 private static float eeDepth = 430;
 private static float eaWidth = 1080;
 private static float eaHeight = 720;
 private static float eaDepth = 690;
 private static float ecWidth = 409;
 private static float ecHeight = 720;
 private static float ecDepth = 690;

 /**
  * EK values have no initializer; loadSizeProperties gives them 4, 750, 1440, 720, 360, 360 and
  * flags 1 when settings hold no entry.
  */
 static public float ekWidth;
 static public float ekHeight;
 static public float ekDepth;
 static public float ekRadius;
 static public float ekAngleA;
 static public float ekAngleB;
 static public int ekFlags;

 /**
  * LKs added through addLKToSelection; while this list is empty, getSelectedLKs falls back to
  * every LK among the segments.
  */
 private static java.util.ArrayList<LK> lkItems;

 boolean active = false;

 static final int NA = 0;

 static int lastCode;
 static int lastIndex;

 /**
  * Passed unchanged to EK.checkDimensions and EK.build on each K rebuild.
  */
 private static int currentX = 258;
 /**
  * Degrees to radians, pi / 180; PI_VALUE and HALF_PI are float forms of pi and pi / 2.
  */
 static final double DEG_TO_RAD = 0.017453292519943295d;
 static final float PI_VALUE = 3.1415927F;
 static final float HALF_PI = 1.5707964F;

 /**
  * Zero angle about a zero axis; QUARTER_TURN_Y turns HALF_PI about the Y axis.
  */
 public static final AxisAngle4f IDENTITY_ROTATION = new AxisAngle4f(0.0f, 0.0f, 0.0f, 0.0f);
 public static final AxisAngle4f QUARTER_TURN_Y = new AxisAngle4f(0.0f, 1.0f, 0.0f, HALF_PI);
 public static XKT kOptions[]=null;

 static final int DEPTH_LIMIT = 13;
 static final int FACE_FRONT = 3;
 static final int FACE_BACK = 10;

 static final int MODE_FIRST = 1;

 static final int KIND_TWO = 2;
 static final int KIND_SIX = 6;

 static final int KIND_KEYS = 2;

 static String label;
 /**
  * Chooses which size fields parseSizeToken writes and saveSizeProperties stores; "ES", "EA", "EC"
  * and "SZ" are matched exactly, "EE", "EL" and "K" by prefix.
  */
 static String currentKind;
 static String currentKindCode;
 /**
  * After a K rebuild, a null value here makes the code invoke System180.exitAction.
  */
 static private Vector3d cachedOffset;
 static Appearance highlightAppearance;
 static SceneModel sceneModel;
 static SystemCallbacks selection;
 static PopupMenu popupMenu;
 static HelpCanvas canvas;
 static public System180 app;

 static {
	 lkItems = new java.util.ArrayList<LK>();
	 cachedOffset = null;
	 // "NA" matches none of the kind branches, so W_, H_ and D_ tokens change nothing until a real
	 // kind is set; R_, A_ and B_ tokens apply for any kind.
	 currentKind="NA";
	 currentKindCode=currentKind;
}

	/** Sets the selected index of every UB and BA entity from its option flags */
 public static void setFlagsForEditables(int flags) {
  ArrayList entities = collectSegments();
  for (Object o : entities)
  if ((o instanceof UB) | (o instanceof BA))
  {
   // Stays 0 when flags is NA or when the entity's option flags have neither bit of 0x30 set; e.g.
   // option flags 0x20 give 0x20 & 0x30 = 0x20, so the index becomes 0x10000.
   int orientation=0;
   if (flags != NA)
   {
    int tellerFlags=((SelectionEditor)o).getOptionFlags();
    Option nodes[]=((C)o).getOptions();
    if (nodes!=null)
     for (int j=0;j<nodes.length;j++)
      if (nodes[j] instanceof OptionTA) {}

    if (((tellerFlags&0x30)!=NA))
     orientation=0x10000;
   }
   ((SelectionEditor)o).setSelectedIndex(orientation);
  }
 }

 /** Sets the given LK option on every LK entity */
 public static void setOptionOnAllLK(String id, CompoundEdit undoableEdit) {
  ArrayList entities = collectSegments();
  for (Object o : entities)
   if (o instanceof LK) ((LK)o).setOptionLK(id, undoableEdit);
 }

 /**
  * Keeps collectSegments order and holds only LK instances.
  */
 public static ArrayList getLKList() {
  ArrayList theList = new ArrayList();
  ArrayList entities = collectSegments();
  for (Object o : entities)
	if (o instanceof LK) theList.add((LK)o);
  return theList;
 }

 /**
  * Holds the OptionLK of each LK rather than the LK itself; computeNextLevel reads this list as
  * ordered by level.
  */
 public static ArrayList getSortedLKs() {
  ArrayList theList = new ArrayList();
  ArrayList lkList = getLKList();
  for (Object o : lkList)
   theList.add(((LK)o).getOptionLK());
  Collections.sort(theList, new OptionComparator(NA));
  return theList;
 }

 /** Returns the lowest free LK level, starting at 10 */
 public static int computeNextLevel() {
  int theLevel=10;

  ArrayList list = getSortedLKs();
  OptionLK lk;
  int s=list.size();

   for (int i=0;i<list.size();i++) 
   {
	lk=(OptionLK)list.get(i);
	if (lk.level==theLevel)
	{
	 if ((i)<(s-1))
	 {
	  if (((OptionLK)list.get(i+1)).level>lk.level)
	  {
	   theLevel++;
	   continue;
	  }
	  continue;
	 }
	 theLevel++;
	 continue;
	}
	if (lk.level > theLevel) return theLevel;
   }

  return theLevel;
 }

 /**
  * Expects an ascending list of Integer; returns the last value of the consecutive run that starts
  * at pivot. For [3, 4, 5, 7] and pivot 3 the result is 5. If pivot is absent, indexOf gives -1
  * and the scan starts at index 0.
  */
 public static int findRunEnd(int pivot, ArrayList sorted)
 {
  int stricol=pivot;
  int i=sorted.indexOf(pivot)+1;
  while(true)
  {
   if (i>=sorted.size()) return stricol;
   if (((Integer)sorted.get(i)).intValue()==stricol+1)
   {
    stricol++;
    i++;
    continue;
   }
   return stricol;
  }
 }

 /**
  * Mirror of findRunEnd toward lower values: for [3, 4, 5, 7] and pivot 5 the result is 3. An
  * absent pivot gives index -2, so pivot is returned unchanged.
  */
 public static int findRunStart(int pivot, ArrayList sorted)
 {
  int stricol=pivot;
  int i=sorted.indexOf(pivot)-1;
  while(true)
  {
   if (i<0) return stricol;
   if (((Integer)sorted.get(i)).intValue()==stricol-1)
   {
    stricol--;
    i--;
    continue;
   }
   return stricol;
  }
 }

	public static ArrayList getSelectedLKs()
	{
		// Always a new list, so callers can change it without affecting lkItems.
		java.util.ArrayList selectedItems=new java.util.ArrayList();
		if (lkItems.size()==0)
		{
			ArrayList segments=collectSegments();
			for (Object s : segments)
			if (s instanceof LK) 
				selectedItems.add((LK)s);
		} else
			selectedItems.addAll(lkItems);
		return selectedItems;

	}

 public static String applyPrefixOption(String theID, CompoundEdit undoableEdit)
 {
  // theID must contain ':'; otherwise lastIndexOf returns -1 and substring throws. The suffix
  // includes the ':' itself.
  String teller = theID.substring(theID.lastIndexOf(':'));
  boolean gflag=(teller.indexOf('G')!=-1);
  ArrayList selection = getSelectedLKs();

 // With 'G' in the suffix, a parsed key below 10 is replaced by the next free level and a key of
 // 10 or more is kept. Without 'G', the key becomes formatKey(0). The returned ID is the one
 // written to every selected LK.
 if (gflag)
 {
  int old=LK.parseKey(theID);
  if (old<10) theID=LK.formatKey(computeNextLevel());
 } else
  theID=LK.formatKey(0);
 for (LK linkKey : (ArrayList<LK>)selection)
  linkKey.setOptionLK(theID, undoableEdit);

  return theID;
 }

 public static void handleLKUpdate(LK lk, int mode) 
 {}

  public static void showMessage(String localizedMessage) {
	  // Needs canvas to be set; it is a plain static field.
	  canvas.updatePopupSelection(localizedMessage);
  }

 /**
  * A null node hides the popup and clears its items. An XKTW node replaces the items with one
  * OptionSlider named "OPTIONTX" without changing visibility. Any other node leaves the popup as
  * it is.
  */
 public static void resetAppearance(C node)
 {
  if (node==null)
  {
   canvas.setPopupVisible(false);
   canvas.setPopupItems((BasePanel[])null);
   return;
  }
  if (node instanceof XKTW) 
  {
	 OptionSlider ss = new OptionSlider(new java.awt.Point(0,0));
	 ss.name = "OPTIONTX";
	 ss.setOptions((XKTW)node);
   canvas.setPopupItems(new BasePanel[]{ss});
   return;
  }
 }

 public static void addLKToSelection(C newItem, int mode, boolean direction)
 {
  // Non-LK items are ignored. An LK is given link code 3 before it is added, and adding the same
  // LK twice gives two entries in lkItems.
  if (newItem instanceof LK)
  {
   ((LK)newItem).setLinkCode(3);
   lkItems.add(((LK)newItem));
   syncLk();
  }
 }

 public static void applySelectionEdit(SelectionEditor theEditor, int mode, String msg)
 {
  // All changes made by selectCM go into one CompoundEdit so a single undo reverts them. It is
  // ended before posting, because an edit still in progress cannot be undone.
  CompoundEdit teller=new CompoundEdit();
  // Clears the popup before the selection changes.
  resetAppearance(null);
  theEditor.selectCM(mode, getCodeFor(msg), teller);
  teller.end();
  System180.undoSupport.postEdit(teller);
  setHint((String)null, false);
  refreshScene(false);
 }

 public static void updateSizeProperties(E selectionObj) {
  // The list is passed to setEntries even when selectionObj is null; only the size update is
  // skipped for null.
  ArrayList elementLst = new ArrayList(1);
  elementLst.add(selectionObj);
  setEntries(elementLst);
  if (selectionObj != null) {
	// Class.toString gives "class" plus the qualified name; cutting after the last '.' leaves the
	// simple class name, e.g. "ES".
	String kind=((Object)selectionObj).getClass().toString();
   kind=kind.substring(kind.lastIndexOf(".")+1);

   // ES and EA must match exactly while EL and EE match by prefix; any other kind, EC included,
   // keeps its stored sizes but is still passed to applySizeSet.
   if (kind.equals("ES")) {
	esWidth = selectionObj.width;
	esHeight = selectionObj.height;
	esDepth = selectionObj.depth;
   } else if (kind.equals("EA")) {
	eaWidth = selectionObj.width;
	eaHeight = selectionObj.height;
	eaDepth = selectionObj.depth;
   } else if (kind.startsWith("EL")) {
	elWidth = selectionObj.width;
	elHeight = selectionObj.height;
	elDepth = selectionObj.depth;
   } else if (kind.startsWith("EE")) {
	eeWidth = selectionObj.width;
	eeHeight = selectionObj.height;
	eeDepth = selectionObj.depth;
   }

   applySizeSet(kind);
  }
  // Menu states are set whether or not an object was given.
  canvas.mainMenu.setItemState("ACC", false, true);
  canvas.mainMenu.setItemState("DIM", true, true);
 }

 /**
  * Reads a token made of a two-character prefix and a number. W_ is parsed as float, and H_, D_,
  * R_, A_ and B_ as int, so "H_720.5" throws NumberFormatException. Tokens shorter than two
  * characters or with another prefix change nothing.
  */
 private static void parseSizeToken(String widget) 
 {
  if (widget.length() < 2) return;
  String aSetting;
  int theValue;
  int i;
  E e;

  aSetting = widget.substring(0,2);
  if (aSetting.equals("W_")) {
   // A '*' may come before the value; only the text after the last '*' is parsed, e.g. "W_2*450"
   // sets 450.
   if (widget.lastIndexOf('*')==-1) i=2;
    else i=widget.lastIndexOf('*')+1;
   float teller = (float)Float.parseFloat(widget.substring(i));
    if (currentKind.equals("ES")) esWidth = teller;
    else if (currentKind.equals("EA"))eaWidth = teller;
    else if (currentKind.equals("EC"))ecWidth = teller;
    else if (currentKind.startsWith("EE")) eeWidth = teller;
    else if (currentKind.startsWith("EL")) elWidth = teller;
    else if (currentKind.startsWith("K"))ekWidth = teller;
    else if (currentKind.equals("SZ"))
	{
     // For "SZ" the target set is chosen by the class of the first entry; a null entry matches no
     // instanceof test, so nothing is stored.
     e=getEntry(NA);
     if (e instanceof ES) esWidth = teller;
     else if (e instanceof EA) eaWidth = teller;
     else if (e instanceof EC)ecWidth = teller;
     else if (e instanceof EE) eeWidth = teller;
     else if (e instanceof EL) elWidth = teller;
    }
  } else if (aSetting.equals("H_")) 
  {
   theValue = Integer.parseInt(widget.substring(2));
    if (currentKind.equals("ES")) esHeight = theValue;
    else if (currentKind.equals("EA"))eaHeight = theValue;
    else if (currentKind.equals("EC"))ecHeight = theValue;
    else if (currentKind.startsWith("EE")) eeHeight = theValue;
    else if (currentKind.startsWith("EL")) elHeight = theValue;
    else if (currentKind.startsWith("K"))ekHeight = theValue;
    else if (currentKind.equals("SZ"))
	{
     e=getEntry(NA);
     if (e instanceof ES) esHeight = theValue;
     else if (e instanceof EA) eaHeight = theValue;
     else if (e instanceof EC)ecHeight = theValue;
     else if (e instanceof EE) eeHeight = theValue;
     else if (e instanceof EL) elHeight = theValue;
	}
  } else if (aSetting.equals("D_")) 
  {
   theValue = Integer.parseInt(widget.substring(2));
    if (currentKind.equals("ES")) esDepth = (float)theValue;
    else if (currentKind.equals("EA"))eaDepth = theValue;
    else if (currentKind.equals("EC"))ecDepth = theValue;
    else if (currentKind.startsWith("EE")) eeDepth = (float)theValue;
    else if (currentKind.startsWith("EL")) elDepth = theValue;
    else if (currentKind.startsWith("K"))ekDepth = (float)theValue;
    else if (currentKind.equals("SZ"))
	{
     e=getEntry(NA);
     if (e instanceof ES) esDepth = theValue;
     else if (e instanceof EA) eaDepth = theValue;
     else if (e instanceof EC)ecDepth = theValue;
	 else if (e instanceof EE) eeDepth = theValue;
     else if (e instanceof EL) elDepth = theValue;
	}
  }
  else if (aSetting.equals("R_"))
  {
   // Same '*' rule as W_, but the value is parsed as int.
   i=widget.lastIndexOf('*');
   if (i==-1)
    theValue = Integer.parseInt(widget.substring(2));
   else
    theValue = Integer.parseInt(widget.substring(widget.lastIndexOf('*')+1));
   ekRadius = (float)theValue;
  }
  else if (aSetting.equals("A_"))
  {
   theValue = Integer.parseInt(widget.substring(2));
   ekAngleA = (float)theValue;
  }
  else if (aSetting.equals("B_"))
  {
   theValue = Integer.parseInt(widget.substring(2));
   ekAngleB = (float)theValue;
  }
 }

 /** Stores default dimension properties */
 public static void saveSizeProperties() {
   // Stores only the set chosen by currentKind, written as Float strings such as "720.0"; K also
   // stores radius and angles. The K flags are stored by applyRenderSettings instead.
   if (currentKind.equals("ES")) {
	   System180.settings.setProperty("esW", new Float(esWidth).toString());
	   System180.settings.setProperty("esH", new Float(esHeight).toString());
	   System180.settings.setProperty("esD", new Float(esDepth).toString());
	  } else if (currentKind.startsWith("EE")) {
	   System180.settings.setProperty("eeW", new Float(eeWidth).toString());
	   System180.settings.setProperty("eeH", new Float(eeHeight).toString());
	   System180.settings.setProperty("eeD", new Float(eeDepth).toString());
	  } else if (currentKind.startsWith("EL")) {
	   System180.settings.setProperty("elW", new Float(elWidth).toString());
	   System180.settings.setProperty("elH", new Float(elHeight).toString());
	   System180.settings.setProperty("elD", new Float(elDepth).toString());
	  } else if (currentKind.equals("EA")) {
	   System180.settings.setProperty("eaW", new Float(eaWidth).toString());
	   System180.settings.setProperty("eaH", new Float(eaHeight).toString());
	   System180.settings.setProperty("eaD", new Float(eaDepth).toString());
	  } else if (currentKind.equals("EC")) {
	   System180.settings.setProperty("ecW", Float.valueOf(ecWidth).toString());
	   System180.settings.setProperty("ecH", Float.valueOf(ecHeight).toString());
	   System180.settings.setProperty("ecD", Float.valueOf(ecDepth).toString());
	  } else if (currentKind.startsWith("K")) {
	   System180.settings.setProperty("ekW", Float.valueOf(ekWidth).toString());
	   System180.settings.setProperty("ekH", Float.valueOf(ekHeight).toString());
	   System180.settings.setProperty("ekD", Float.valueOf(ekDepth).toString());
	   System180.settings.setProperty("ekR", Float.valueOf(ekRadius).toString());
	   System180.settings.setProperty("ekA", Float.valueOf(ekAngleA).toString());
	   System180.settings.setProperty("ekB", Float.valueOf(ekAngleB).toString());
	  }
 }

 /** Loads default dimension properties */
 public static void loadSizeProperties() 
 {
    esWidth = (float)Float.parseFloat(System180.settings.getProperty("esW", "720"));
    esHeight = (float)Float.parseFloat(System180.settings.getProperty("esH", "720"));
    esDepth = (float)Float.parseFloat(System180.settings.getProperty("esD", "690"));

    elWidth = (float)Float.parseFloat(System180.settings.getProperty("elW", "290"));
    elHeight = (float)Float.parseFloat(System180.settings.getProperty("elH", "720"));
    elDepth = (float)Float.parseFloat(System180.settings.getProperty("elD", "430"));

    // Float.parseFloat accepts the trailing 'f' in "413.1f", so this fallback parses to 413.1.
    eeWidth = (float)Float.parseFloat(System180.settings.getProperty("eeW", "413.1f"));
    eeHeight = (float)Float.parseFloat(System180.settings.getProperty("eeH", "720"));
    eeDepth = (float)Float.parseFloat(System180.settings.getProperty("eeD", "430"));

    eaWidth = (float)Float.parseFloat(System180.settings.getProperty("eaW", "1080"));
    eaHeight = (float)Float.parseFloat(System180.settings.getProperty("eaH", "720"));
    eaDepth = (float)Float.parseFloat(System180.settings.getProperty("eaD", "690"));

    ecWidth = (float)Float.parseFloat(System180.settings.getProperty("ecW", "409"));
    ecHeight = (float)Float.parseFloat(System180.settings.getProperty("ecH", "720"));
    ecDepth = (float)Float.parseFloat(System180.settings.getProperty("ecD", "690"));

    ekWidth = (float)Float.parseFloat(System180.settings.getProperty("ekW", "4"));
    ekHeight = (float)Float.parseFloat(System180.settings.getProperty("ekH", "750"));
    ekDepth = (float)Float.parseFloat(System180.settings.getProperty("ekD", "1440"));
    ekRadius = (float)Float.parseFloat(System180.settings.getProperty("ekR", "720"));
    ekAngleA = (float)Float.parseFloat(System180.settings.getProperty("ekA", "360"));
    ekAngleB = (float)Float.parseFloat(System180.settings.getProperty("ekB", "360"));
	// Parsed as int; applyRenderSettings writes it with Integer.toString, so stored values keep
	// this form.
	ekFlags=Integer.parseInt(System180.settings.getProperty("ekF", "1"));
 }

 /** Applies a ':'-separated list of size tokens and the K flags; K entities are rebuilt */ 
 public static void applyRenderSettings(String edit, int aFlags) 
 {
  // "FI" mode is replaced by the kind's own mode before any tokens are applied.
  if (getMode().equals("FI")) setMode(currentKindCode);
  int i;

  // Tokens are applied in order, so with "W_700:W_720" the later 720 is kept.
  String[] entries=edit.split(":");
  for (i=0;i<entries.length;i++)
  {
   parseSizeToken(entries[i]);
  }
  saveSizeProperties();

  ekFlags=aFlags;
  System180.settings.setProperty("ekF", java.lang.Integer.valueOf(ekFlags).toString());

  if (currentKind.startsWith("K"))
  {
	// A failed dimension check returns before refreshScene, so settings are already saved but the
	// scene is not rebuilt or refreshed.
	if (!EK.checkDimensions(ekAngleA, ekAngleB, ekRadius, (int)ekWidth, ekDepth, currentX, ekFlags))
		return;
	// Rendering is stopped while the old entities are cleared and new ones are built, then
	// restarted.
	canvas.stopRenderer();
    clearAll();
	 EK.build(ekRadius, (int)ekWidth, ekAngleA, ekAngleB, ekHeight, ekDepth
	  , new AxisAngle4f(), new Vector3f(), currentX, true, ekFlags, kOptions);
	 if (cachedOffset==null)
	 {
      System180.exitAction.actionPerformed(null);
	 }
	canvas.startRenderer();
  }

  refreshScene(true);
 }

 /** Applies one size token; for SZ the first entry is resized to the stored size */ 
 public static void applyEditValue(int mode, String code) 
 {
  if (getMode().equals("FI")) setMode(currentKindCode);
  E focused;

  // The token "__" has no known prefix, so it changes no size and skips the K rebuild below, but
  // the scene is still refreshed.
  parseSizeToken(code);
  saveSizeProperties();
  
  if (currentKind.startsWith("K"))
  {
   if (!code.equals("__"))
   {
	if (!EK.checkDimensions(ekAngleA, ekAngleB, ekRadius, (int)ekWidth, ekDepth, currentX, ekFlags))
		return;
    canvas.stopRenderer();
    clearAll();
    EK.build(ekRadius, (int)ekWidth, ekAngleA, ekAngleB, ekHeight, ekDepth
     , new AxisAngle4f(), new Vector3f(), currentX, true, ekFlags, kOptions);
    if (cachedOffset==null)
    {
     System180.exitAction.actionPerformed(null);
    }
    canvas.startRenderer();
   }
  } else if (currentKind.equals("SZ")) 
  {
   focused=getEntry(NA);
   if (focused != null) 
   {
    // Each delta is the stored size minus the entry's current size; e.g. an ES 600 wide with
    // esWidth 720 gives dX = 120.
    float dX = 0.0f;
    float dY = 0.0f;
    float dZ = 0.0f;
    if (focused instanceof ES) 
    {
	 dX = esWidth - focused.width;
     dY = esHeight - focused.height;
	 dZ = esDepth - focused.depth;
    } else if (focused instanceof EA) {
     dX = eaWidth - focused.width;
     dY = eaHeight - focused.height;
     dZ = eaDepth - focused.depth;
    } else if (focused instanceof EC) 
    {
     dX = ecWidth - focused.width;
     dY = ecHeight - focused.height;
     dZ = ecDepth - focused.depth;
    } else if (focused instanceof EL) 
    {
     dX = elWidth - focused.width;
     dY = elHeight - focused.height;
     dZ = elDepth - focused.depth;
    } else if (focused instanceof EE) 
    {
     dX = eeWidth - focused.width;
     dY = eeHeight - focused.height;
     dZ = eeDepth - focused.depth;
	}

	// Width changes for EE and EL entries are refused, and the method returns before the scene
	// refresh.
	if ((dX!=0.0f))  
	{
     if (focused instanceof EE | focused instanceof EL)
     {
      return;
     } 
	}

	// An undo step is posted only when some delta is nonzero. refreshEntries runs before end() so
	// its changes join the same edit.
	if ((dX!=0.0f) || (dY!=0.0f) || (dZ!=0.0f))
	{
	 CompoundEdit telly = new CompoundEdit();
	 resizeElement(focused, 63, dX, dY, dZ, telly);
	 refreshEntries(telly);
	 telly.end();
	 System180.undoSupport.postEdit(telly);
    }
   }
  }
  refreshScene(true);
 }

 /** Collects the ES run aligned with the given element along the masked axis, or null */
 static ArrayList collectAlignedRun(E current,int mode)
 {
  java.util.ArrayList selection=new java.util.ArrayList();
  if ((mode&3)!=0)
  {
   if (!(current instanceof ES)) return null;
   selection.add(current);
   float dimension=current.width;
   // Only these widths form a run; any other width, or a neighbour of a different width, gives
   // null.
   if ((dimension==720)|(dimension==810)|(dimension==900))
   {
    E other=findMatchingElement(current, 2, 1);
    while (other!=null)
    {
      if (other.width!=dimension) return null;
      selection.add(other);
      other=findMatchingElement(other, 2, 1);
    }
    other=findMatchingElement(current, 1, 2);
    while (other!=null)
    {
      if (other.width!=dimension) return null;
      selection.add(0,other);
      other=findMatchingElement(other, 1, 2);
    }
    return selection;
   }
  } else if  ((mode&0xc)!=0)
  {
   if (!(current instanceof ES)) return null;
   selection.add(current);
   float dimension=current.height;
   // In a height run, an EA neighbour ends the walk in that direction, while any other non-ES
   // neighbour or a different height gives null.
   if ((dimension==360)|(dimension==450)|(dimension==540)|(dimension==720))
   {
    E other=findMatchingElement(current, 8, 4);
    while (other!=null)
    {
     if (other instanceof EA) break;
      if ((other.height!=dimension)||(!(other instanceof ES))) return null;
      selection.add(other);
      other=findMatchingElement(other, 8, 4);
    }
    other=findMatchingElement(current, 4, 8);
    while (other!=null)
    {
     if (other instanceof EA) break;
      if ((other.height!=dimension)|(!(other instanceof ES))) return null;
      selection.add(0,other);
      other=findMatchingElement(other, 4, 8);
    }
    return selection;
   }
  }
  // Also reached when neither mask bit is set or when the width or height is not in the allowed
  // set.
  return null;
 }

 }
