package net.raltaren.system;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector4f;

/**
 * All appearance, selection and hover state is static, so every instance and every static caller
 * shares it.
 */
public class AppearanceFactory extends JPanel {

   static Marker viewContainer;
   static HudCanvas renderer;
   public static System180 system;
   private static ArrayList<FurnitureModule> elements = new ArrayList<>();
   boolean dirty2 = false;
   static final int KIND_NONE = 0;
   static final int FLAG_ALTERNATE = 1;
   static final int KIND_THREE = 3;
   static int lastLevel;
   static int clipOffset;
   static int cachedMode;
   static int maxZ;
   public static int renderFlags = 0;
   static final int FACE_BACK = 3;
   static final int FACE_BOTH = 6;
   static final int DEFAULT_CURSOR = 10;
   static final int FLAG_GHOST = 17;
   static final int FACE_NONE = 6;
   static Appearance appearanceWNClassA;
   static Appearance appearanceWNClassB;
   static Appearance appearanceWNDefault;
   static Appearance appearanceWEClassA;
   static Appearance appearanceWEClassB;
   static Appearance appearanceWEDefault;
   static Appearance appearanceF1ClassA;
   static Appearance appearanceF1ClassB;
   static Appearance appearanceF1Default;
   static Appearance appearanceMWClassA;
   static Appearance appearanceMWClassB;
   static Appearance appearanceMWDefault;
   static Appearance appearanceM1ClassA;
   static Appearance appearanceM1ClassB;
   static Appearance appearanceM1Default;
   static Appearance appearanceM2ClassA;
   static Appearance appearanceM2ClassB;
   static Appearance appearanceM2Default;
   static Appearance appearanceM3ClassA;
   static Appearance appearanceM3ClassB;
   static Appearance appearanceM3Default;
   static Appearance appearanceM4ClassA;
   static Appearance appearanceM4ClassB;
   static Appearance appearanceM4Default;
   static Appearance appearanceM5ClassA;
   static Appearance appearanceM5ClassB;
   static Appearance appearanceM5Default;
   static Appearance appearanceM6ClassA;
   static Appearance appearanceM6ClassB;
   static Appearance appearanceM6Default;
   static Appearance appearanceM7ClassA;
   static Appearance appearanceM7ClassB;
   static Appearance appearanceM7Default;
   static Appearance appearanceM8ClassA;
   static Appearance appearanceM8ClassB;
   static Appearance appearanceM8Default;
   static Appearance appearanceM9ClassA;
   static Appearance appearanceM9ClassB;
   static Appearance appearanceM9Default;
   static Appearance appearanceMAClassA;
   static Appearance appearanceMAClassB;
   static Appearance appearanceMADefault;
   static Appearance appearanceL1;
   static Appearance appearanceL2;
   static Appearance appearanceL3;
   static Appearance appearanceMode514;
   static Appearance appearanceMode2824;
   static Appearance appearanceMode3080;
   static Appearance appearanceMode2;
   static Appearance appearanceMode256;
   static Appearance appearanceF2S;
   static Appearance appearanceMode42000;
   static Appearance appearanceMode43024;
   static Appearance appearanceMode40976;
   static Appearance appearanceMode41232;
   static Appearance appearanceHighlight;
   static float fallbackWidth = 0.0F;
   static float fallbackHeight = 0.0F;
   static float fallbackDepth = 0.0F;
   static String currentMode = "NA";
   public static float kCount;
   public static float kHeight;
   public static float kDepth;
   public static float kFirst;
   public static float kAngleA;
   public static float kAngleB;
   static ArrayList selectedModules = new ArrayList<>();
   static FurnitureModule hoverEntry = null;
   static FurnitureModule activeNode = null;
   static int activeFace = 0;
   static boolean dirty = false;

   public class ShortcutAction extends AbstractAction {

      /**
       * A null accelerator leaves AcceleratorKey unset, so no key binding is shown.
       */
      public ShortcutAction(String text, Icon icon, KeyStroke accelerator) {
         super(text, icon);
         if(accelerator != null) {
            this.putValue("AcceleratorKey", accelerator);
         }
      }

      @Override
      public void actionPerformed(ActionEvent e) {}
   }

   public class AcceleratorAction extends AbstractAction {

      /**
       * A null accelerator leaves AcceleratorKey unset, so no key binding is shown.
       */
      public AcceleratorAction(String text, Icon icon, KeyStroke accelerator) {
         super(text, icon);
         if(accelerator != null) {
            this.putValue("AcceleratorKey", accelerator);
         }
      }

      @Override
      public void actionPerformed(ActionEvent e) {

      }
   }

   public void createAppearances() {
      // The status text is set before the slow texture loading so the label shows progress while
      // it runs.
      system.statusLabel.setText("...creating appearances");
      TextureLoader loader = null;
      ImageComponent2D image = null;
      Texture2D textureData = null;

      // The panel is passed to TextureLoader as the image observer. Each texture is loaded once
      // and shared by its ClassA, ClassB and Default appearances.
      loader = new TextureLoader(System180.class.getResource("/models/textures/WN.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("WN.jpg");
      // ClassA and Default pass their color in the first vector slot with the second null; ClassB
      // uses the second slot instead.
      appearanceWNClassA = createAppearance(4100, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceWNClassB = createAppearance(4100, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceWNDefault = createAppearance(4100, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/WE.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("WE.jpg");
      appearanceWEClassA = createAppearance(4612, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceWEClassB = createAppearance(4612, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceWEDefault = createAppearance(4612, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/F1.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("F1.jpg");
      appearanceF1ClassA = createAppearance(8192, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceF1ClassB = createAppearance(8192, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceF1Default = createAppearance(8192, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      // Unlike the other textures, L1, L2 and L3 get no user-data file name and only one
      // appearance each.
      loader = new TextureLoader(System180.class.getResource("/models/textures/L1.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      appearanceL1 = createAppearance(264, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/L2.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      appearanceL2 = createAppearance(520, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/L3.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      appearanceL3 = createAppearance(776, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/MW.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("MW.jpg");
      appearanceMWClassA = createAppearance(258, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceMWClassB = createAppearance(258, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceMWDefault = createAppearance(258, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M1.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M1.jpg");
      appearanceM1ClassA = createAppearance(770, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM1ClassB = createAppearance(770, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM1Default = createAppearance(770, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M2.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M2.jpg");
      appearanceM2ClassA = createAppearance(1026, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM2ClassB = createAppearance(1026, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM2Default = createAppearance(1026, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M3.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M3.jpg");
      appearanceM3ClassA = createAppearance(1282, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM3ClassB = createAppearance(1282, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM3Default = createAppearance(1282, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M4.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M4.jpg");
      appearanceM4ClassA = createAppearance(5122, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM4ClassB = createAppearance(5122, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM4Default = createAppearance(5122, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M5.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M5.jpg");
      appearanceM5ClassA = createAppearance(5378, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM5ClassB = createAppearance(5378, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM5Default = createAppearance(5378, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M6.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M6.jpg");
      appearanceM6ClassA = createAppearance(5634, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM6ClassB = createAppearance(5634, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM6Default = createAppearance(5634, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M7.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M7.jpg");
      appearanceM7ClassA = createAppearance(5890, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM7ClassB = createAppearance(5890, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM7Default = createAppearance(5890, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M8.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M8.jpg");
      appearanceM8ClassA = createAppearance(6146, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM8ClassB = createAppearance(6146, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM8Default = createAppearance(6146, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M9.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M9.jpg");
      appearanceM9ClassA = createAppearance(6402, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceM9ClassB = createAppearance(6402, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM9Default = createAppearance(6402, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/MA.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("MA.jpg");
      appearanceMAClassA = createAppearance(6690, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), (Vector4f)null, textureData);
      appearanceMAClassB = createAppearance(6690, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceMADefault = createAppearance(6690, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), (Vector4f)null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/F2S.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(1, 5, image.getWidth(), image.getHeight());
      // Boundary modes are set before the image here, and this texture's appearance uses only the
      // second vector slot.
      textureData.setBoundaryModeS(2);
      textureData.setBoundaryModeT(2);
      textureData.setImage(0, image);
      textureData.setUserData("F2S.jpg");
      appearanceF2S = createAppearance(301989888, (Vector4f)null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      // The mode appearances come after all textured ones and load no image; appearanceHighlight,
      // used by setActive, is built last.
      appearanceMode514 = appearanceForMode(514);
      appearanceMode2824 = appearanceForMode(2824);
      appearanceMode3080 = appearanceForMode(3080);
      appearanceMode2 = appearanceForMode(2);
      appearanceMode256 = appearanceForMode(256);
      appearanceMode40976 = appearanceForMode(40976);
      appearanceMode42000 = appearanceForMode(42000);
      appearanceMode43024 = appearanceForMode(43024);
      appearanceMode41232 = appearanceForMode(41232);
      appearanceHighlight = appearanceForMode(41488);
   }

   public void onResized() {}


   public static float getTotalWidth() {

      // Bit 0x100000 of the user mode selects the K-series totals; otherwise the fallback
      // dimensions are returned unchanged. With kCount 3, kFirst 0.5 and kAngleA and kAngleB 0.2
      // each, the width is 3 * 0.5 + 0.2 + 0.2 = 1.9.
      boolean kserie = (System180.getUserMode() & 0x100000) != 0;
      if(kserie) {
         // An empty element list gives 0 whatever the k fields still hold.
         return elements.size() == 0?0.0F:(kCount * kFirst + kAngleA + kAngleB);
      } else {
         return fallbackWidth;
      }
   }

   public static float getTotalHeight() {
      boolean kserie = (System180.getUserMode() & 0x100000) != 0;
      if(kserie) {
         // As with the width, an empty element list reports 0 rather than a stale kHeight.
         return elements.size() == 0?0.0F:kHeight;
      } else {
         return fallbackHeight;
      }
   }

   public static float getTotalDepth() {
      boolean kserie = (System180.getUserMode() & 0x100000) != 0;
      if(kserie) {
         // As with the width, an empty element list reports 0 rather than a stale kDepth.
         return elements.size() == 0?0.0F:kDepth;
      } else {
         return fallbackDepth;
      }
   }

   /**
    * Order: the selection is dropped first, then hover and active highlight, then the view and the
    * picked part.
    */
   public static synchronized void clearAll() {

      setSelection((ArrayList)null);
      clearHover();
      showView((String)null, false);
      handleSelection((ModelPart)null, (Point3d)null);
   }


   public static void updateTotals(String weight, String total, String vat, String vatPercentage) {
      // The dimensions are recomputed at each call, so they follow the current mode and element
      // count; the text arguments pass through unchanged.
      renderer.setReceiptText(getTotalWidth(), getTotalHeight(), getTotalDepth(), weight, total, vat, vatPercentage);
   }



   static void clearHover() {
      // Passing null removes the hover marking from the whole module before the reference is
      // forgotten.
      if(hoverEntry != null) {
         hoverEntry.remove((ModelPart)null);
         hoverEntry = null;
      }

      if(activeNode != null) {
         // Going through setActive restores the released node's appearance rather than only
         // nulling the field.
         setActive((FurnitureModule)null, 0);
      }

   }

   public static void setActive(FurnitureModule ins, int faces) {

      // This compares the incoming faces before any mirroring, against the mask stored by the
      // previous call.
      if(ins == activeNode && faces == activeFace) {
         return;
      }

      // Bit 0 of the render mode swaps the roles of null and appearanceHighlight. In that mode the
      // active node gets null and the node being released gets the highlight back.
      boolean pictogram = (getRenderMode() & 1) != 0;

      int faceMask;
      // The previous node is restored before the new one is applied, so only one node is marked at
      // a time, even when ins is the same node with new faces.
      if(activeNode != null) {
         if(pictogram) {
            activeNode.applyAppearance(activeFace, 15, appearanceHighlight);
         } else {
            activeNode.applyAppearance(activeFace, 15, (Appearance)null);
         }

         activeNode = null;
         activeFace = 0;
      }

      if(ins != null) {
         // faces in bits 0x30 are mirrored into the next byte
         faceMask = faces & 48;
         if(faceMask != 0) {
            // The whole value is shifted, not only bits 0x30: faces 0x11 becomes 0x1111.
            faces |= faces << 8;
         }

         activeFace = faces;
         if(pictogram) {
            ins.applyAppearance(activeFace, 15, (Appearance)null);
         } else {
            ins.applyAppearance(activeFace, 15, appearanceHighlight);
         }

         activeNode = ins;
      }

   }

   public static FurnitureModule getNode(int i1) {
      // An index past the end gives null. A negative index still reaches get and throws
      // IndexOutOfBoundsException.
      return selectedModules.size() > i1?(FurnitureModule)selectedModules.get(i1):null;
   }

   public static void setSelection(ArrayList list) {

      // In K-series mode the selection is left untouched, so clearAll and refreshMode do not empty
      // it either.
      if((System180.getUserMode() & 0x100000) != 0) {
         return;
      }

      Iterator it;
      FurnitureModule next;
      // The update clause runs after the body has assigned next, so every previously selected
      // module is reset to mode 0 before the list is cleared.
      for(it = selectedModules.iterator(); it.hasNext(); next.setMode(0)) {
         next = (FurnitureModule)it.next();
      }

      selectedModules.clear();
      // A null or empty list leaves the selection empty. Entries that are not FurnitureModule are
      // dropped silently.
      boolean present = list != null && list.size() > 0;
      if(present) {
         it = list.iterator();
         while(it.hasNext()) {
            Object obj = it.next();
            if(obj instanceof FurnitureModule) {
               selectedModules.add(obj);
            }
         }
      }

      // present reflects the input list, so a list holding no modules still reads getMode2 and may
      // apply the SZ flags with an empty selection.
      if(present) {
         String mode2 = getMode2();
         // Mode mapping: CV 512, CH 256, SZ 2, FU 16, anything else 0.
         for(Iterator cycle = selectedModules.iterator(); cycle.hasNext(); next.setMode(mode2.equals("CV")?512:(mode2.equals("CH")?256:(mode2.equals("SZ")?2:(mode2.equals("FU")?16:0))))) {
            next = (FurnitureModule)cycle.next();
         }

         // SZ also sets flag 256 globally, after every module has its mode.
         if(mode2.equals("SZ")) {
            applyModeFlags(256);
         }

      }
   }

   public static void refreshMode() {
      // With no elements the shape is rebuilt instead; the selection and mode handling below are
      // skipped.
      if(elements.size() == 0) {
         buildShape(0);
      } else {
         // The selection is cleared first for every mode, so LK needs no branch work of its own.
         setSelection((ArrayList)null);

         if(currentMode.equals("FI")) {
            clearSelected();
         } else if(currentMode.equals("FU")) {
            // FU clears the face commands, pushes the global TX value to the menu and marks the
            // state dirty before mode flag 8 is applied.
            renderer.setFaceCommands((FurnitureModule)null, 0, getCommandTable());
            HudCanvas.menuPanel.setValue("ACC", "TX", getGlobal("TX"));
            dirty = true;
            applyModeFlags(8);
         } else if(currentMode.equals("LK")) {
         }
      }

   }
}
