/*
 * Holds the shared state behind a Java 3D view panel: the item selection list, the pending and
 * marked Cube pieces, the cursor mode, the scene root with its Background, and a fixed set of
 * Appearance objects, almost all in static fields shared by every instance. loadAppearances fills
 * the Appearance fields from classpath textures, and createScene builds the root BranchGroup whose
 * Background setBackgroundColor and getBackgroundColor later write and read. The selection methods
 * change how Component2 items and Cube pieces look through their appearance calls. The coordinate
 * getters and writeLabel pick between the cursor values and the k-values by testing user-mode bit
 * 0x100000. The required order is: camera set before setCursorMode, createScene before any
 * background colour call, and loadAppearances before selectNode, which passes appearance41488.
 */
package net.raltaren.system;

import com.sun.j3d.utils.image.TextureLoader;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.PopupMenu;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Vector4f;

public class Appearances extends JPanel
{
  static AppHost applet;
  static String cachedName;
  
  static HudCanvas canvas;
  public static System180 system;
  
  static MouseViewBehavior camera;
  /**
   * Static, so one selection list is shared by all instances. Membership is tested with contains
   * and indexOf, which compare by equals.
   */
  private static ArrayList items = new ArrayList();
  boolean myTrap = false;
  static boolean enabled = true;
  
  /**
   * Cursor and camera modes used by setCursorMode and applyCursorMode. Those methods also handle
   * 20 and 11 as literal values, and every other value falls through to the default cursor.
   */
  static final int MODE_NONE = 0;
  static final int MODE_ONE = 1;
  static final int MODE_TWO = 2;
  static final int MODE_THREE = 3;
  
  /**
   * Per-instance view mode, starting at MODE_NONE. Any change through setViewMode empties the
   * shared selection list.
   */
  private int secondaryIndex = MODE_NONE;


  static int currentIndex;
  static int lastMetalFinish;
  static int lastFinish;
  static int lastFunction;
   
  final static int BORDER_SIZE = 10;
  final static int ALIGN_6 = 6;
  
  /**
   * Each Appearance field below is null until loadAppearances assigns it. Most are textured and
   * built by createAppearance. The last eight are built by createUntexturedAppearance from the
   * number each one's name or slot carries.
   */
  static Appearance appearance;
  static Appearance appearanceAlt;
  static Appearance appearanceSlot3;
  static Appearance appearanceSlot4;
  static Appearance appearanceSlot5;
  static Appearance appearanceSlot6;
  static Appearance appearanceSlot7; 
  static Appearance appearanceSlot8;
  static Appearance appearanceSlot9;
  static Appearance appearanceSlot10;
  static Appearance appearanceSlot11;
  static Appearance appearanceSlot12;
  static Appearance appearanceSlot13;
  static Appearance appearanceSlot14;
  static Appearance appearanceSlot15;
  static Appearance appearanceSlot16;
  static Appearance appearanceSlot17;
  static Appearance appearanceSlot18;
  static Appearance appearanceSlot19;
  static Appearance appearanceSlot20;
  static Appearance appearanceSlot21;
  static Appearance appearanceSlot22;
  static Appearance appearanceSlot23;
  static Appearance appearanceSlot24;
  static Appearance appearanceSlot25;
  static Appearance appearanceSlot26;
  static Appearance appearanceSlot27;
  static Appearance appearanceSlot28;
  static Appearance appearanceSlot29;
  static Appearance appearanceSlot30;
  static Appearance appearanceSlot31;
  static Appearance appearanceSlot32;
  static Appearance appearanceSlot33;
  static Appearance appearanceSlot34;
  static Appearance appearanceSlot35;
  static Appearance appearanceSlot36;
  static Appearance appearanceSlot37;
  static Appearance appearanceSlot38;
  static Appearance appearanceSlot39;
  static Appearance appearanceSlot40;
  static Appearance appearance41488;
  static Appearance appearance2824;
  static Appearance appearance3080;
  static Appearance appearance2;
  static Appearance appearanceSlot44;
  static Appearance appearance40976;
  static Appearance appearance1179648;
  static Appearance appearanceSlot47;
  
  /**
   * Coordinates returned by getSceneX/Y/Z and passed by writeLabel when user-mode bit 0x100000 is
   * clear.
   */
  static float cursorX = 0;
  static float cursorY = 0;
  static float cursorZ = 0;

  /**
   * Despite its name, this is the value getMode returns and setMode stores.
   */
  private static int frameCount = 0;
  
  /**
   * Scaled group created in createScene, holding the scene content under the root.
   */
  static TransformGroup sceneGroup;
  static Background background;
 
  Bounds applicationBounds;

  static PopupMenu popupMenu;

  /**
   * Used in place of the cursor coordinates when user-mode bit 0x100000 is set. X is computed as
   * kWidth * kOffsetX + kOffsetY + kOffsetZ, and Y and Z are kDepth and kHeight.
   */
  public static float kWidth;
  public static float kDepth;
  public static float kHeight;
  public static float kOffsetX;
  public static float kOffsetY;
  public static float kOffsetZ;

  /**
   * pendingPiece is dropped by clearSelection. selectedNode and selectedIndex record the marked
   * piece and the appearance number it was given, so selectNode can restore it with that same
   * number later.
   */
  static Cube pendingPiece = null;  
  static Cube selectedNode = null;
  static int selectedIndex = 0;
  static boolean finished = false;
  
  public static boolean isFinished()
  {
    return finished;
  }
  
  /**
   * Starts at 10, which matches none of the specific branches. A first call with 10 therefore does
   * nothing, and any other value passes the guard.
   */
  static int cursorMode = 10;
  
  /**
   * Switches the cursor mode, enabling the matching camera interaction
   */
  public void setCursorMode(int viewMode_)
  {
    // The guard compares against the static field. After applyCursorMode(2), a later
    // setCursorMode(2) returns early and leaves the camera flags unchanged.
    if (cursorMode != viewMode_)
    {
      cursorMode = viewMode_;
      Cursor c = null;
      
      // Orbit mode locks the camera and turns off pan and zoom. Modes 2 and 3 unlock it and enable
      // only pan or only zoom. Modes 20, 11 and the default unlock it with both pan and zoom off.
      if (viewMode_ == MODE_ONE)
      {
        camera.setLocked(true);
        camera.setPanEnabled(false);
        camera.setZoomEnabled(false);
        c = System180.orbitCursor;
      }
      else if (viewMode_ == MODE_TWO)
      {
        camera.setLocked(false);
        camera.setPanEnabled(true);
        camera.setZoomEnabled(false);
        c = System180.moveCursor;
      }
      else if (viewMode_ == MODE_THREE)
      {        
        camera.setLocked(false);
        camera.setPanEnabled(false);
        camera.setZoomEnabled(true);
        c = System180.zoomCursor;        
      }
      else if(viewMode_ == 20)
      {
        camera.setLocked(false);
        camera.setPanEnabled(false);
        camera.setZoomEnabled(false);
        c = System180.samplerCursor;
      }
      else if(viewMode_ == 11)
      {
        camera.setLocked(false);
        camera.setPanEnabled(false);
        camera.setZoomEnabled(false);
        c = System180.groupCursor;
      }
      else
      {        
        camera.setLocked(false);
        camera.setPanEnabled(false);
        camera.setZoomEnabled(false);
        c = Cursor.getDefaultCursor();   	  
      }
  
      // Runs only when the mode changed. It sets the cursor on this panel, although cursorMode is
      // shared by all instances.
      setCursor(c);
    }
  }
  
  
  /**
   * Switches the cursor mode without touching the camera
   */
  public void applyCursorMode(int viewMode_)
  {
    // Shares cursorMode with setCursorMode and picks the same cursor for each mode, but leaves the
    // camera's lock, pan and zoom flags as they are.
    if (cursorMode != viewMode_)
    {
      cursorMode = viewMode_;
      Cursor c = null;
      
      if (viewMode_ == MODE_ONE)
      {
        c = System180.orbitCursor;
      }
      else if (viewMode_ == MODE_TWO)
      {
        c = System180.moveCursor;
      }
      else if (viewMode_ == MODE_THREE)
      {        
        c = System180.zoomCursor;        
      }
      else if(viewMode_ == 20)
      {
        c = System180.samplerCursor;
      }
      else if(viewMode_ == 11)
      {
        c = System180.groupCursor;
      }
      else
      {        
        c = Cursor.getDefaultCursor();
      }
  
      setCursor(c);
    }

  }

  
  /**
   * Returns true when item is part of the (selection)set
   * @param item Component2
   * @return boolean
   */
  public boolean containsItem(Component2 item)
  {
    // indexOf uses equals, so an equal but distinct object also counts as contained.
    return (items.indexOf(item) != -1);
  }

  public static int getMode()
  {
    // Reads frameCount, the same field setMode writes.
    return frameCount;
  }

  public static void setMode(int mode)
  {
    frameCount = mode;
  }

  /**
   * Returns the collection of selected items
   * @return ArrayList
   */
  public static ArrayList getItems()
  {
    // Returns the live list itself. Anything added through it skips the appearance change that
    // addItem applies.
    return items;
  }

  /**
   * Returns the selected item at index i, or null when there is none
   *
   * @return Component2
   */
  public static Component2 getItem(int i)
  {
    // Needs i >= 0. A negative index passes this size check, and ArrayList.get then throws
    // IndexOutOfBoundsException. An index at or past the end returns null.
    if (items.size() > i)
    {
      return (Component2)items.get(i);
    }
    return null;
  }
 
  /**
   * Returns the number of items in the selection
   *
   * @return int
   */
  public static int getItemCount()
  {
    return items.size();
  }


  /**
   * Adds an item to the set of selected items
   * @param item_ Component2
   */
  public static void addItem(Component2 item_)
  {
    // A duplicate is ignored, so it gets no second appearance call. 40976 equals 0xa010, the same
    // number appearance40976 is built from.
    if (!items.contains(item_))
    {
      items.add(item_);
      item_.setAppearance(40976,0,null);
    }

  }
  /**
   * clear item set
   */
  public static void clearItems()
  {
    // Each item is restored by its own refreshAppearance before the list is emptied, because after
    // clear the references are gone. An empty list only clears.
    for(int i=0; i<items.size(); i++)
    {
      ((Component2)items.get(i)).refreshAppearance();
    }
    items.clear();
  }
 
  /**
   * Sets the view mode; a change clears the item set
   *
   * @param modeCode_ int
   */
  public void setViewMode(int modeCode_)
  {
    // Only a real change clears the selection, so setting the same mode twice keeps the selected
    // items.
    if (secondaryIndex != modeCode_)
    {
      secondaryIndex = modeCode_;
      clearItems();
    }
  }

  /**
   * Gets the view mode
   *
   * @return int
   */
  public int getViewMode()
  {
    return secondaryIndex;
  }

  private void printCapabilities(VirtualUniverse vu, Canvas3D canvas3D)
  {
    try
    {
      // Logs the Java 3D universe properties, then the canvas properties. A key missing from
      // either map prints as "null" through string concatenation.
      Map vuProperties = VirtualUniverse.getProperties();

      System.out.println(
        "j3d.version:" + vuProperties.get("j3d.version"));
      System.out.println(
        "j3d.vendor:" + vuProperties.get("j3d.vendor"));
      System.out.println(
        "j3d.specification.version:" + vuProperties.get("j3d.specification.version"));
      System.out.println(
        "j3d.specification.vendor:" + vuProperties.get("j3d.specification.vendor"));
      System.out.println(
        "j3d.renderer:" + vuProperties.get("j3d.renderer"));
      Map properties = canvas3D.queryProperties();


      System.out.println(
        "native.version:" + properties.get("native.version"));
      System.out.println(
        "shadingLanguageCg:" + properties.get("shadingLanguageCg"));
      System.out.println(
        "shadingLanguageGLSL:" + properties.get("shadingLanguageGLSL"));
      System.out.println(
        "doubleBufferAvailable:" + properties.get("doubleBufferAvailable"));
      System.out.println(
        "stereoAvailable:" + properties.get("stereoAvailable"));
      System.out.println(
        "sceneAntialiasingAvailable:" + properties.get("sceneAntialiasingAvailable"));
      System.out.println(
        "sceneAntialiasingNumPasses:" + properties.get("sceneAntialiasingNumPasses"));
      System.out.println(
        "textureColorTableSize:" + properties.get("textureColorTableSize"));
      System.out.println(
        "textureEnvCombineAvailable:" + properties.get("textureEnvCombineAvailable"));
      System.out.println(
        "textureCombineDot3Available:" + properties.get("textureCombineDot3Available"));
      System.out.println(
        "textureCombineSubtractAvailable:" + properties.get("textureCombineSubtractAvailable"));
      System.out.println(
        "texture3DAvailable:" + properties.get("texture3DAvailable"));
      System.out.println(
        "textureCubeMapAvailable:" + properties.get("textureCubeMapAvailable"));
      System.out.println(
        "textureSharpenAvailable:" + properties.get("textureSharpenAvailable"));
      System.out.println(
        "textureDetailAvailable:" + properties.get("textureDetailAvailable"));
      System.out.println(
        "textureFilter4Available:" + properties.get("textureFilter4Available"));
      System.out.println(
        "textureAnisotropicFilterDegreeMax:" + properties.get("textureAnisotropicFilterDegreeMax"));
      System.out.println(
        "textureBoundaryWidthMax:" + properties.get("textureBoundaryWidthMax"));
      System.out.println(
        "textureCoordSetsMax:" + properties.get("textureCoordSetsMax"));
      System.out.println(
        "textureUnitStateMax:" + properties.get("textureUnitStateMax"));
      System.out.println(
        "textureImageUnitsVertexMax:" + properties.get("textureImageUnitsVertexMax"));
      System.out.println(
        "textureImageUnitsCombinedMax:" + properties.get("textureImageUnitsCombinedMax"));
      System.out.println(
        "textureNonPowerOfTwoAvailable:" + properties.get("textureNonPowerOfTwoAvailable"));
      System.out.println(
        "vertexAttrsMax:" + properties.get("vertexAttrsMax"));
      System.out.println(
        "textureWidthMax:" + properties.get("textureWidthMax"));
      System.out.println(
        "textureHeightMax:" + properties.get("textureHeightMax"));
      System.out.println(
        "textureLodOffsetAvailable:" + properties.get("textureLodOffsetAvailable"));
      System.out.println(
        "textureLodRangeAvailable:" + properties.get("textureLodRangeAvailable"));
      System.out.println(
        "textureUnitStateMax:" + properties.get("textureUnitStateMax"));
      System.out.println(
        "compressedGeometry.majorVersionNumber:" + properties.get("compressedGeometry.majorVersionNumber"));
      System.out.println(
        "compressedGeometry.minorVersionNumber:" + properties.get("compressedGeometry.minorVersionNumber"));
      System.out.println(
        "compressedGeometry.minorMinorVersionNumber:" + properties.get("compressedGeometry.minorMinorVersionNumber"));

    }
    catch(Exception w)
    {
      // Any exception while querying or printing is only logged, so a failure here never stops the
      // caller.
      w.printStackTrace();
    }
  }

  public BranchGroup createScene()
  {
    BranchGroup objRoot = new BranchGroup();
    // Capability bits are set before the node goes live. Without them, adding, reading or
    // replacing children and reading bounds on a live graph would throw a
    // CapabilityNotSetException.
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    objRoot.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
    sceneGroup = new TransformGroup();
    // Transform write and child extend/write let the scale and the contents change after the scene
    // is live.
    sceneGroup.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
    sceneGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    sceneGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    sceneGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
    sceneGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
    sceneGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

    Transform3D scale = new Transform3D();
    // A uniform scale of 0.002 shrinks everything under sceneGroup. A length of 500 model units
    // becomes 1.0 in view space.
    scale.setScale(0.002);
    sceneGroup.setTransform(scale);
    objRoot.addChild(sceneGroup);

    // With backgroundBrightness at its initial 1.0, all three channels are 1.0, giving a white
    // background.
    Color3f bgColor = new Color3f(backgroundBrightness, backgroundBrightness, backgroundBrightness);
    background = new Background(bgColor);
    // Colour read and write capabilities are what let setBackgroundColor and getBackgroundColor
    // work once the scene is live.
    background.setCapability(Background.ALLOW_COLOR_WRITE);
    background.setCapability(Background.ALLOW_COLOR_READ);
    background.setApplicationBounds(applicationBounds);
    objRoot.addChild(background);

    return objRoot;
  }

  /**
   * Releases the pending piece and the marked node
   * @param piece Cube
   */
  static void clearSelection(Cube piece)
  {
    // Acts only when piece is null; a non-null argument is ignored. It drops the pending piece and
    // resets the marked node with appearance 48, leaving selectedIndex unchanged.
    if(piece == null)
    {
    	if(pendingPiece != null)
    	{
    	  pendingPiece.remove(null);
    	  pendingPiece = null;
    	}
    	if(selectedNode != null)
    	{
          selectedNode.applyAppearance(48,15,(Appearance)null);
          selectedNode = null;
      	}
    }
  }

  /**
   * Marks a node with the given appearance number, restoring the previously marked one
   */
  public static void selectNode(Cube piece, int appearanceNr)
  {
    // Selecting the already marked piece returns early and reapplies nothing. Passing null while
    // nothing is marked also returns here.
    if(piece == selectedNode)
    {
      return;
    }
    if(selectedNode != null)
    {
      // The previous piece is restored with the number it was marked with. For example,
      // selectNode(a,5) followed by selectNode(b,7) calls a.applyAppearance(5,15,null), then
      // b.applyAppearance(7,15,appearance41488), and selectedIndex becomes 7.
      selectedNode.applyAppearance(selectedIndex,15,(Appearance)null);
      selectedNode = null;
      selectedIndex = 0;
    }
    if(piece != null)
    {
      // appearance41488 is null until loadAppearances has run.
      piece.applyAppearance(appearanceNr,15,appearance41488);
      selectedNode = piece;
      selectedIndex = appearanceNr;
    }
  }
  
  /**
   * Read only by createScene, so changing it later does not affect a Background that already
   * exists.
   */
  static float backgroundBrightness = 1.0f;

  public static void setBackgroundColor(Color backgroundColor)
  {
    // Scales the 0–255 AWT components to the 0–1 range Java 3D uses. For example,
    // Color(128,64,255) becomes about (0.502, 0.251, 1.0). This needs createScene to have run, or
    // background is null.
    background.setColor(backgroundColor.getRed() /
                        255.0f,
                        backgroundColor.getGreen() /
                        255.0f,
                        backgroundColor.getBlue() /
                        255.0f);
  }

  public static Color getBackgroundColor()
  {
    Color3f backColor = new Color3f();
    background.getColor(backColor);
    // Converts the float colour back to an AWT Color, so a value set through setBackgroundColor
    // comes back after a round trip through floats.
    return backColor.get();
  }
 

  public void loadAppearances()
  {
    // Shown on the status label before any texture is loaded.
    system.statusLabel.setText("...creating appearances");         

    URL url = System180.class.getResource("/models/textures/WN.jpg");
    // Each block follows the same steps: find the image on the classpath, load it with this panel
    // as the image observer, and size a single-level RGB Texture2D from the image's own width and
    // height. Then level 0 is set, and the texture is shared by every appearance built from it.
    TextureLoader textureLoader_ = new TextureLoader(url, this);
    ImageComponent2D image = textureLoader_.getImage();
    Texture2D wall1Texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, image.getWidth(), image.getHeight());
    wall1Texture.setImage(0, image);

    // The image file name is stored as user data on this texture. The floor, ceiling and insides
    // textures below get none.
    wall1Texture.setUserData("WN.jpg");
    // Each wall and material texture is used for three appearances: the Vector4f (0,0,1,0) as the
    // second argument, then as the third, then (1,0,0,0) as the second. All three share one code
    // per texture.
    appearance = createAppearance(4100, new Vector4f(0,0,1,0), null,
                                  wall1Texture);
    appearanceAlt = createAppearance(4100, null, new Vector4f(0,0,1,0),
                                     wall1Texture);
    appearanceSlot3 = createAppearance(4100, new Vector4f(1,0,0,0), null, 
                                              wall1Texture);
    URL url2 = System180.class.getResource("/models/textures/WE.jpg");
    TextureLoader textureLoader_2 = new TextureLoader(url2, this);
    ImageComponent2D image2 = textureLoader_2.getImage();
    Texture2D wall2Texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, image2.getWidth(), image2.getHeight());
    wall2Texture.setImage(0, image2);
    wall2Texture.setUserData("WE.jpg");
    appearanceSlot4 = createAppearance(4612, new Vector4f(0,0,1,0), null,
                                              wall2Texture);
    appearanceSlot5 = createAppearance(4612, null, new Vector4f(0,0,1,0),
                                       wall2Texture);
    appearanceSlot6 = createAppearance(4612, new Vector4f(1,0,0,0), null,
                                              wall2Texture);

    URL url3 = System180.class.getResource("/models/textures/L1.jpg");
    TextureLoader textureLoader_3 = new TextureLoader(url3, this);
    ImageComponent2D image3 = textureLoader_3.getImage();
    Texture2D floorTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, image3.getWidth(), image3.getHeight());
    floorTexture.setImage(0, image3); 
    // The floor, ceiling and insides textures each get a single appearance, and they carry no user
    // data.
    appearanceSlot37 = createAppearance(264, new Vector4f(0,0,1,0), null,
                                        floorTexture);
    URL url38 = System180.class.getResource("/models/textures/L2.jpg");
    TextureLoader textureLoader38_ = new TextureLoader(url38, this);
    ImageComponent2D image38 = textureLoader38_.getImage();
    Texture2D ceilingTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, image38.getWidth(), image38.getHeight());
    ceilingTexture.setImage(0, image38); 
    appearanceSlot38 = createAppearance(520, new Vector4f(0,0,1,0), null,
                                        ceilingTexture);    

    URL url39 = System180.class.getResource("/models/textures/L3.jpg");
    TextureLoader textureLoader39_ = new TextureLoader(url39, this);
    ImageComponent2D image39 = textureLoader39_.getImage();
    Texture2D insidesTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, image39.getWidth(), image39.getHeight());
    insidesTexture.setImage(0, image39);
    appearanceSlot39 = createAppearance(776, new Vector4f(0,0,1,0), null,
                                        insidesTexture);    

    URL url4 = System180.class.getResource("/models/textures/MW.jpg");
    TextureLoader textureLoader3_ = new TextureLoader(url4, this);
    ImageComponent2D image4 = textureLoader3_.getImage();
    Texture2D metalTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, image4.getWidth(), image4.getHeight());
    metalTexture.setImage(0, image4); 
    metalTexture.setUserData("MW.jpg");
    appearanceSlot7 = createAppearance(258, new Vector4f(0,0,1,0), null,
                                       metalTexture);
    appearanceSlot8 = createAppearance(258, null, new Vector4f(0,0,1,0),
                                       metalTexture);
    appearanceSlot9 = createAppearance(258, new Vector4f(1,0,0,0), null,
                                       metalTexture);
    
    URL urlm1 = System180.class.getResource("/models/textures/M1.jpg");
    TextureLoader textureLoaderm1 = new TextureLoader(urlm1, this);
    ImageComponent2D imagem1 = textureLoaderm1.getImage();
    Texture2D cherryTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem1.getWidth(), imagem1.getHeight());
    cherryTexture.setImage(0, imagem1); 
    cherryTexture.setUserData("M1.jpg");
    appearanceSlot10 = createAppearance(770, new Vector4f(0,0,1,0), null,
                                        cherryTexture);
    appearanceSlot11 = createAppearance(770, null, new Vector4f(0,0,1,0),
                                        cherryTexture);    
    appearanceSlot12 = createAppearance(770, new Vector4f(1,0,0,0), null,
                                        cherryTexture);

    URL urlm2 = System180.class.getResource("/models/textures/M2.jpg");
    TextureLoader textureLoaderm2 = new TextureLoader(urlm2, this);
    ImageComponent2D imagem2 = textureLoaderm2.getImage();
    Texture2D woodTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem2.getWidth(), imagem2.getHeight());
    woodTexture.setImage(0, imagem2); 
    woodTexture.setUserData("M2.jpg");
    appearanceSlot13 = createAppearance(1026, new Vector4f(0,0,1,0), null,
                                        woodTexture);
    appearanceSlot14 = createAppearance(1026, null, new Vector4f(0,0,1,0),
                                        woodTexture);    
    appearanceSlot15 = createAppearance(1026, new Vector4f(1,0,0,0), null,
                                        woodTexture);    
    
    URL urlm3 = System180.class.getResource("/models/textures/M3.jpg");
    TextureLoader textureLoaderm3 = new TextureLoader(urlm3, this);
    ImageComponent2D imagem3 = textureLoaderm3.getImage();
    Texture2D richTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem3.getWidth(), imagem3.getHeight());
    richTexture.setImage(0, imagem3); 
    richTexture.setUserData("M3.jpg");
    appearanceSlot16 = createAppearance(1282, new Vector4f(0,0,1,0), null,
                                        richTexture);
    appearanceSlot17 = createAppearance(1282, null, new Vector4f(0,0,1,0),
                                        richTexture);    
    appearanceSlot18 = createAppearance(1282, new Vector4f(1,0,0,0), null,
                                        richTexture);
    URL urlm4 = System180.class.getResource("/models/textures/M4.jpg");
    TextureLoader textureLoaderm4 = new TextureLoader(urlm4, this);
    ImageComponent2D imagem4 = textureLoaderm4.getImage();
    Texture2D verdureTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem4.getWidth(), imagem4.getHeight());
    verdureTexture.setImage(0, imagem4); 
    verdureTexture.setUserData("M4.jpg");
    appearanceSlot19 = createAppearance(5122, new Vector4f(0,0,1,0), null,
                                        verdureTexture);
    appearanceSlot20 = createAppearance(5122, null, new Vector4f(0,0,1,0),
                                        verdureTexture);    
    appearanceSlot21 = createAppearance(5122, new Vector4f(1,0,0,0), null,
                                        verdureTexture);
    URL urlm5 = System180.class.getResource("/models/textures/M5.jpg");
    TextureLoader textureLoaderm5 = new TextureLoader(urlm5, this);
    ImageComponent2D imagem5 = textureLoaderm5.getImage();
    Texture2D natureTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem5.getWidth(), imagem5.getHeight());
    natureTexture.setImage(0, imagem5); 
    natureTexture.setUserData("M5.jpg");
    appearanceSlot22 = createAppearance(5378, new Vector4f(0,0,1,0), null,
                                        natureTexture);
    appearanceSlot23 = createAppearance(5378, null, new Vector4f(0,0,1,0),
                                        natureTexture);    
    appearanceSlot24 = createAppearance(5378, new Vector4f(1,0,0,0), null,
                                        natureTexture);    
    URL urlm6 = System180.class.getResource("/models/textures/M6.jpg");
    TextureLoader textureLoaderm6 = new TextureLoader(urlm6, this);
    ImageComponent2D imagem6 = textureLoaderm6.getImage();
    Texture2D ravenTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem6.getWidth(), imagem6.getHeight());
    ravenTexture.setImage(0, imagem6); 
    ravenTexture.setUserData("M6.jpg");
    appearanceSlot25 = createAppearance(5634, new Vector4f(0,0,1,0), null,
                                        ravenTexture);
    appearanceSlot26 = createAppearance(5634, null, new Vector4f(0,0,1,0),
                                        ravenTexture);   
    appearanceSlot27 = createAppearance(5634, new Vector4f(1,0,0,0), null,
                                        ravenTexture);
    URL urlm7 = System180.class.getResource("/models/textures/M7.jpg");
    TextureLoader textureLoaderm7 = new TextureLoader(urlm7, this);
    ImageComponent2D imagem7 = textureLoaderm7.getImage();
    Texture2D magicTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem7.getWidth(), imagem7.getHeight());
    magicTexture.setImage(0, imagem7);
    magicTexture.setUserData("M7.jpg");
    appearanceSlot28 = createAppearance(5890, new Vector4f(0,0,1,0), null,
                                        magicTexture);
    appearanceSlot29 = createAppearance(5890, null, new Vector4f(0,0,1,0),
                                        magicTexture);    
    appearanceSlot30 = createAppearance(5890, new Vector4f(1,0,0,0), null,
                                        magicTexture);    
    URL urlm8 = System180.class.getResource("/models/textures/M8.jpg");
    TextureLoader textureLoaderm8 = new TextureLoader(urlm8, this);
    ImageComponent2D imagem8 = textureLoaderm8.getImage();
    Texture2D layerTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem8.getWidth(), imagem8.getHeight());
    layerTexture.setImage(0, imagem8); 
    layerTexture.setUserData("M8.jpg");
    appearanceSlot31 = createAppearance(6146, new Vector4f(0,0,1,0), null,
                                        layerTexture);
    appearanceSlot32 = createAppearance(6146, null, new Vector4f(0,0,1,0),
                                        layerTexture);    
    appearanceSlot33 = createAppearance(6146, new Vector4f(1,0,0,0), null,
                                        layerTexture);  
    
    URL urlm9 = System180.class.getResource("/models/textures/M9.jpg");
    TextureLoader textureLoaderm9 = new TextureLoader(urlm9, this);
    ImageComponent2D imagem9 = textureLoaderm9.getImage();
    Texture2D pastelTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagem9.getWidth(), imagem9.getHeight());
    pastelTexture.setImage(0, imagem9); 
    pastelTexture.setUserData("M9.jpg");
    appearanceSlot34 = createAppearance(6402, new Vector4f(0,0,1,0), null,
                                        pastelTexture);
    appearanceSlot35 = createAppearance(6402, null, new Vector4f(0,0,1,0),
                                        pastelTexture);    
    appearanceSlot36 = createAppearance(6402, new Vector4f(1,0,0,0), null,
                                        pastelTexture);      
    URL urlf2s = System180.class.getResource("/models/textures/F2S.jpg");
    TextureLoader textureLoaderf2s = new TextureLoader(urlf2s, this);
    ImageComponent2D imagef2s = textureLoaderf2s.getImage();
    Texture2D focusTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imagef2s.getWidth(), imagef2s.getHeight());
    // This is the only texture that gets explicit S and T boundary modes. They are set before its
    // image, and it feeds a single appearance.
    focusTexture.setBoundaryModeS(2);
    focusTexture.setBoundaryModeT(2);
    focusTexture.setImage(0, imagef2s); 
    focusTexture.setUserData("F2S.jpg");
    appearance1179648 = createAppearance(1179648, null, new Vector4f(0,0,1,0),
                                        focusTexture);  
    

    // The untextured appearances are built last. Their codes are written partly in hex: 0xa010 is
    // 40976 and 0xa210 is 41488, which matches the field names that addItem and selectNode depend
    // on.
    appearanceSlot40 = createUntexturedAppearance(514);
    appearance2824 = createUntexturedAppearance(2824);
    appearance3080 = createUntexturedAppearance(3080);
    
    appearance2 = createUntexturedAppearance(0x0002);
    appearanceSlot44 = createUntexturedAppearance(0x0100);
    appearance40976 = createUntexturedAppearance(0xa010);
    appearanceSlot47 = createUntexturedAppearance(0xa110);
    appearance41488 = createUntexturedAppearance(0xa210);
    
  }
 
  public void onLoaded()
  {
  }

 
  /**
   * X coordinate; derived from the bounding values when user mode flag 0x100000 is set
   *
   * @return float
   */
  public static float getSceneX()
  {
    // The bit test uses the current user mode on every call. With the bit set, for example kWidth
    // 2, kOffsetX 3, kOffsetY 1 and kOffsetZ 0.5 give 2*3 + 1 + 0.5 = 7.5, because multiplication
    // binds first.
    if ((System180.getUserMode() & 0x100000)!=0)
    {
      return kWidth * kOffsetX + kOffsetY + kOffsetZ;
    }
    else
    {
      return cursorX;
    }
  }

  /**
   * Y coordinate; taken from kDepth when user mode flag 0x100000 is set
   *
   * @return float
   */
  public static float getSceneY()
  {
    // Follows the same bit test as getSceneX, returning kDepth in place of cursorY.
    if ((System180.getUserMode() & 0x100000)!=0)
    {
      return kDepth;
    }
    else
    {
      return cursorY;
    }
  }

  /**
   * Z coordinate; taken from kHeight when user mode flag 0x100000 is set
   *
   * @return float
   */
  public static float getSceneZ()
  {
    // Follows the same bit test as getSceneX, returning kHeight in place of cursorZ.
    if ((System180.getUserMode() & 0x100000)!=0)
    {
      return kHeight;
    }
    else
    {
      return cursorZ;
    }
  }

  /**
   * Synchronized on the class, so two resets never interleave. clearSelection(null) runs before
   * selectNode(null,0), which leaves selectedNode null, so that call hits its early return.
   */
  public synchronized static void reset()
  {
    selectFurnishing((Cube)null);
    clearSelection((Cube)null);
    selectNode((Cube)null,0);
    setLayerShown((String)null,false);
    detachNode((Component2)null,false);
  }

  /**
   * Sets coordinate label
   */
  public static void writeLabel(String label_, String suffix_,
                                  String tag_)
  {
    // Uses the same bit test and formulas as getSceneX/Y/Z, so the label shows the coordinates
    // those getters would return. This needs canvas to be set.
    if ((System180.getUserMode() & 0x100000)!=0)
    {
      canvas.setMenuStyle(kWidth * kOffsetX + kOffsetY + kOffsetZ,
                          kDepth,
                          kHeight,
                          label_,
                          suffix_,
                          tag_);
    }
    else
    {
      // With the bit clear, the raw cursor coordinates are passed through unchanged, together with
      // the three strings.
      canvas.setMenuStyle(cursorX,
                          cursorY,
                          cursorZ,
                          label_,
                          suffix_,
                          tag_);
    }
  }

}
