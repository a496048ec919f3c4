/*
 * Static helpers behind the 3D assembly panel: they load model geometry from .obj files through
 * ModelLoader or from VRML files, build Java 3D Appearance objects from integer codes, and keep an
 * axis-aligned bounding box of every SceneRoot in shared static int fields. recomputeBounds fills
 * those fields, and centerView and moveView use them to aim the camera, so updateView(true) must
 * run before the camera is centred on new content. fitView sets the camera distance from the scene
 * group's bounding sphere and the view's field of view, so sceneGroup, view and universe must
 * already be set. Other helpers walk the shared components list to reset, propagate flags,
 * highlight or collect data from each SceneRoot.
 */
package net.raltaren.system;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.applet.Applet;
import java.awt.PopupMenu;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import net.raltaren.loader.ModelLoader;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;

public class Appearances extends JPanel {

    static final int CODE_2 = 2;
    static final int CODE_3 = 3;
    static final int CODE_4 = 4;
    static final int CODE_5 = 5;
    static final int BORDER_SIZE = 10;
    static final int CODE_15 = 15;
    static final int CODE_17 = 17;
    static final int ALIGN_1 = 1;
    /**
     * Radians per degree (π/180).
     */
    static final double DEG_TO_RAD = 0.017453292519943295;
    static final float PI_F = 3.1415927f;
    /**
     * A zero angle about a zero axis, so the rotation does nothing.
     */
    public static final AxisAngle4f NO_ROTATION = new AxisAngle4f(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * One shared instance that createAppearance hands to every appearance it builds, so changing
     * it affects all of them at once.
     */
    static PolygonAttributes polygonAttributes = new PolygonAttributes();
    /**
     * Shared red coloring attributes, given to every appearance just as polygonAttributes is.
     */
    static ColoringAttributes coloringAttributes = new ColoringAttributes(1.0f, 0.0f, 0.0f, 1);
    static final Color3f RED = new Color3f(1.0f, 0.0f, 0.0f);
    static final Color3f GREEN = new Color3f(0.0f, 1.0f, 0.0f);
    static HudCanvas canvas;
    public static System180 system;
    static ServiceClient applet;
    static CameraController camera;
    static String cachedName = null;
    /**
     * Scene components. Most loops filter for SceneRoot with instanceof, but recomputeBounds casts
     * every element to SceneRoot and showAllTransparent casts every element to Component2.
     */
    private static ArrayList components = new ArrayList();
    boolean ready = false;
    static boolean enabled = true;
    // bounds of all scene objects: lastCount/lastMetalFinish/currentIndex are the minimum x/y/z,
    // bottomOffset/lastFunction/lastFinish the maximum x/y/z
    static int currentIndex;
    static int lastMetalFinish = 0;
    static int lastCount = 0;
    static int lastFinish;
    static int lastFunction;
    static int bottomOffset = 0;
    /**
     * Extents plus margins set by recomputeBounds. cursorX holds the z extent and cursorZ holds
     * the x extent.
     */
    static float cursorX = 0.0f;
    static float cursorY = 0.0f;
    static float cursorZ = 0.0f;
    /**
     * Either 0 or 2. It is 2 once the help hint has been shown, so the hint is not shown again
     * until a recompute finds it no longer applies.
     */
    private static int frameCount = 0;
    /**
     * Maps cache keys to loaded geometry, so every hit returns the same shared Geometry instance.
     */
    private static HashMap geometryCache = new HashMap();
    protected static SimpleUniverse universe = null;
    static TransformGroup sceneGroup;
    static View view;
    /**
     * Created on first VRML load and reused after that.
     */
    private static VrmlLoader vrmlLoader;
    static PopupMenu popupMenu;

    /**
     * Loads a model geometry, preferring the .obj resource and falling back to VRML.
     * Geometries are cached under a key derived from the source component.
     */
    static Geometry loadGeometry(String filename, int i, Object source) {
        String filename2;
        if (filename == null) {
            return null;
        }
        Geometry output = null;
        String cacheKey = null;
        if (source != null) {
            // These types are keyed by the component key alone, so a component gets one geometry
            // whatever file is asked for.
            if ((source instanceof AngledPanel) || (source instanceof BentBar) || (source instanceof Disc)) {
                Component2 component = (Component2) source;
                filename2 = filename;
                cacheKey = component.getKey();
            } else if ((source instanceof Keycap) || (source instanceof MemberItem)) {
                Component2 component2 = (Component2) source;
                filename2 = filename;
                cacheKey = component2.getKey() + filename;
            } else if (source instanceof Component2) {
                Component2 component3 = (Component2) source;
                // Components whose keys share their first 14 characters share the geometry for a
                // file. A key shorter than 14 characters makes substring throw.
                cacheKey = component3.getKey().substring(0, 14) + filename;
                filename2 = filename;
            } else {
                filename2 = filename;
                cacheKey = filename;
            }
            // The cache is only consulted when a source is given.
            if (geometryCache.containsKey(cacheKey)) {
                return (Geometry) geometryCache.get(cacheKey);
            }
        } else {
            // With no source there is no key, so the geometry is loaded fresh and never cached.
            filename2 = filename;
        }
        try {
            // The .obj resource on the classpath is tried first. The VRML path below runs only
            // when it is missing.
            URL u = System180.class.getResource("/models/" + filename2 + ".obj");
            if (u == null) {
                if (applet instanceof Applet) {
                    try {
                        URL u2 = ((Applet) applet).getCodeBase();
                        // In an applet, the .wrl file is fetched from the "m/" folder under the
                        // code base. If the URL is malformed, u stays null and the missing-file
                        // exception below is thrown.
                        u = new URL(u2 + "m/" + filename2 + ".wrl");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    u = System180.class.getResource("/models/" + filename2 + ".wrl");
                }
                if (u == null) {
                    // Caught below, so the method prints the name and returns null.
                    throw new FileNotFoundException(filename2 + ".wrl");
                }
                if (vrmlLoader == null) {
                    vrmlLoader = new VrmlLoader();
                }
                Scene scene = vrmlLoader.load(u);
                // Expects the scene's first child to be a TransformGroup whose first child is a
                // Shape3D. Only the three exception types below are caught.
                TransformGroup tg = (TransformGroup) scene.getSceneGroup().getChild(0);
                Shape3D shape = (Shape3D) tg.getChild(0);
                output = shape.getGeometry();
                output.setCapability(18);
                output.setCapability(17);
                output.setCapability(0);
                output.setCapability(8);
                output.setCapability(4);
                // Stored even when cacheKey is null, as it is when there is no source.
                output.setUserData(cacheKey);
                if (source instanceof Component2) {
                    Component2 com = (Component2) source;
                    // -1 means the component decides the count itself. Any positive count lets it
                    // reshape the vertices before caching, so the cache holds the modified
                    // coordinates.
                    if (i == -1) {
                        i = com.getSlotCount(filename2);
                    }
                    if (i > 0) {
                        int count = ((GeometryArray) output).getVertexCount();
                        // getCoordinates fills existing Point3f objects, so each slot is allocated
                        // first. The edited array is then written back with setCoordinates.
                        Point3f[] coords = new Point3f[count];
                        for (int k = 0; k < count; k++) {
                            coords[k] = new Point3f();
                        }
                        ((GeometryArray) output).getCoordinates(0, coords);
                        com.onPoints(coords, i);
                        ((GeometryArray) output).setCoordinates(0, coords);
                    }
                }
                if (cacheKey != null) {
                    geometryCache.put(cacheKey, output);
                }
            } else {
                // -1 is passed to ModelLoader as given.
                float curvature = -1.0f;
                ModelLoader loader = new ModelLoader(0, curvature);
                loader.load(u);
                if (source instanceof Component2) {
                    Component2 comp = (Component2) source;
                    if (i == -1) {
                        i = comp.getSlotCount(filename2);
                    }
                    if (i > 0) {
                        // The component edits the loader's vertex list before getGeometry is
                        // called.
                        ArrayList slots = loader.getVertexList();
                        comp.onList(slots, i);
                    }
                }
                output = loader.getGeometry();
                output.setCapability(18);
                output.setCapability(17);
                output.setCapability(0);
                output.setCapability(8);
                output.setCapability(4);
                if (cacheKey != null) {
                    output.setUserData(cacheKey);
                    geometryCache.put(cacheKey, output);
                }
            }
        } catch (FileNotFoundException fnfe) {
            System.err.println(fnfe + " filename: " + filename2);
        } catch (ParsingErrorException pee) {
            System.err.println(pee);
        } catch (IncorrectFormatException ife) {
            System.err.println(ife);
        }
        return output;
    }

    private static Appearance createAppearance(int code) {
        // The default planes make the texture coordinate s follow x and t follow y, and no texture
        // is set.
        Vector4f sGenVec = new Vector4f(1.0f, 0.0f, 0.0f, 0.0f);
        Vector4f tGenVec = new Vector4f(0.0f, 1.0f, 0.0f, 0.0f);
        return createAppearance(code, sGenVec, tGenVec, null);
    }

    private static Appearance createAppearance(int code, Vector4f sGenVec, Vector4f tGenVec, Texture tex) {
        Vector4f sGenVec2 = sGenVec != null ? sGenVec : new Vector4f(1.0f, 0.0f, 0.0f, 0.0f);
        Vector4f tGenVec2 = tGenVec != null ? tGenVec : new Vector4f(0.0f, 1.0f, 0.0f, 0.0f);
        float shininess = 52.0f;
        Appearance output = new Appearance();
        // The code is stored so the appearance can be identified later.
        output.setUserData(code);
        output.setCapability(10);
        output.setCapability(0);
        output.setCapability(2);
        output.setPolygonAttributes(polygonAttributes);
        output.setColoringAttributes(coloringAttributes);
        Material material = new Material();
        material.setCapability(0);
        // The exact codes 2561, 2577 and 3329 are tested before the bit test below. Any other code
        // with the 4 bit set takes the textured branch, for example 12 (12 & 4 = 4). Code 2 gives
        // 2 & 4 = 0, falls through and gets the 0.2 gray further down.
        if (code == 2561) {
            material.setDiffuseColor(new Color3f(0.98f, 0.96f, 0.96f));
            material.setShininess(shininess);
        } else if (code == 2577) {
            material.setDiffuseColor(new Color3f(0.28f, 0.28f, 0.28f));
            material.setShininess(96.0f);
        } else if (code == 3329) {
            material.setDiffuseColor(new Color3f(0.28f, 0.28f, 0.28f));
            material.setShininess(96.0f);
        } else if ((code & CODE_4) != 0) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(24.0f);
            // tex is null when the one-argument overload is used, so the appearance has texture
            // settings but no image.
            output.setTexture(tex);
            TextureAttributes texAttrs = null;
            // Only this branch sets capabilities on its TexCoordGeneration. The list branch below
            // does not.
            TexCoordGeneration texGen = new TexCoordGeneration(0, 0, sGenVec2, tGenVec2);
            texGen.setCapability(CODE_4);
            texGen.setCapability(CODE_5);
            output.setTexCoordGeneration(texGen);
            Transform3D tr = new Transform3D();
            // The texture transform scales the generated coordinates, so s = 0.0025·x and reaches
            // 1.0 at x = 400.
            tr.setScale(0.0025d);
            texAttrs = new TextureAttributes(5, tr, new Color4f(0.0f, 0.0f, 0.0f, 0.0f), 1);
            output.setTextureAttributes(texAttrs);
        } else if (((((((code == 258 ? true : false) | (code == 770 ? true : false)) | (code == 1026 ? true : false)) | (code == 1282 ? true : false)) | (code == 5122 ? true : false)) | (code == 5378 ? true : false)) | (code == 5634 ? true : false) | (code == 5890 ? true : false) | (code == 6146 ? true : false) | (code == 6402 ? true : false) | (code == 264 ? true : false) | (code == 520 ? true : false) | (code == 776 ? true : false)) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48.0f);
            output.setTexture(tex);
            output.setTexCoordGeneration(new TexCoordGeneration(0, 0, sGenVec2, tGenVec2));
            Transform3D tr2 = new Transform3D();
            tr2.setScale(0.0025d);
            TextureAttributes texAttrs2 = new TextureAttributes(5, tr2, new Color4f(0.0f, 0.0f, 0.0f, 0.0f), 1);
            output.setTextureAttributes(texAttrs2);
        } else if (code == 1179648) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48.0f);
            output.setTexture(tex);
            // No coordinate generation here, so the geometry's own texture coordinates are used.
            // The 0.02 scale maps a coordinate of 50 to 1.0.
            output.setTexCoordGeneration(null);
            Transform3D tr3 = new Transform3D();
            tr3.setScale(0.02d);
            TextureAttributes texAttrs3 = new TextureAttributes(5, tr3, new Color4f(0.0f, 0.0f, 0.0f, 0.0f), 1);
            output.setTextureAttributes(texAttrs3);
        } else if (code == 514) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48.0f);
        } else if (code == 256) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48.0f);
        } else if (code == CODE_2) {
            material.setDiffuseColor(0.2f, 0.2f, 0.2f);
            material.setShininess(20.0f);
        } else if (code == 2824) {
            // Codes 2824 and 3080 set only the diffuse color and leave shininess at its default.
            material.setDiffuseColor(0.1f, 0.1f, 0.1f);
        } else if (code == 3080) {
            material.setDiffuseColor(0.5f, 0.5f, 0.5f);
        } else if (code == 40976) {
            material.setDiffuseColor(RED);
            material.setShininess(shininess);
        } else if (code == 41232) {
            // The emissive green keeps the shape lit green whatever the lighting.
            material.setAmbientColor(GREEN);
            material.setEmissiveColor(GREEN);
            material.setDiffuseColor(0.4f, 1.0f, 0.4f);
            material.setSpecularColor(GREEN);
            material.setShininess(shininess);
        } else if (code == 41488) {
            // semi-transparent appearance
            TransparencyAttributes tAttr = new TransparencyAttributes(1, 0.825f, 2, 3);
            tAttr.setCapability(2);
            output.setTransparencyAttributes(tAttr);
            output.setRenderingAttributes(new RenderingAttributes(true, false, 0.0f, 6));
            material.setDiffuseColor(0.8f, 0.9f, 0.9f);
            material.setShininess(30.0f);
        }
        // A code that matches no branch still gets a material, one with only its capability set.
        output.setMaterial(material);
        return output;
    }

    public static void updateView(boolean b) {
        // Recomputing the bounds also re-centres the view, so it happens before the refresh.
        if (b) {
            recomputeBounds();
        }
        system.refresh();
    }

    public static int askDivideOption(Component2 comp, int i) {
        // The dialog appears only when i is 0. Any other value is returned unchanged.
        if (i == 0) {
            String[] options = {UIManager.getString("OptionPane.cancelButtonText", System180.locale), System180.messages.getString("continueButtonText")};
            // Cancel is option 0 and gives -1. Continue, or closing the dialog (which returns -1),
            // gives 1.
            if (JOptionPane.showOptionDialog(system, System180.messages.getString("divide.err4.msg"), "", 0, 3, null, options, options[0]) != 0) {
                i = 1;
            } else {
                i = -1;
            }
        }
        return i;
    }

    public static void resetObjects() {
        for (int i = 0; i < components.size(); i++) {
            Object ob = components.get(i);
            if (ob instanceof SceneRoot) {
                SceneRoot obj = (SceneRoot) ob;
                // Only objects whose faces field equals getFaceCount() are reset.
                if (obj.faces == obj.getFaceCount()) {
                    obj.removeGroups();
                    obj.flags = 0;
                    obj.reset();
                    // Linked objects are reset through propagateState before the global entry for
                    // the label is cleared.
                    propagateState(obj);
                    setGlobalF(obj.getLabel(), null);
                }
            }
        }
    }

    public static void propagateState(SceneRoot obj) {
        if ((obj.state & 2) != 0) {
            // A linked object flips bit 0 relative to this object's flags. For example, flags 0
            // here gives flags 1 on the match. The recursion continues as long as matches are
            // found.
            SceneRoot match = findMatchingEntity(obj, 2, 1);
            if (match != null) {
                match.removeGroups();
                match.flags = obj.flags ^ 1;
                match.reset();
                propagateState(match);
            }
        }
        if ((obj.state & 8) != 0) {
            SceneRoot match3 = findMatchingEntity(obj, 8, 4);
            if (match3 != null) {
                match3.removeGroups();
                // For state bit 8 the match instead flips bit 1, so flags 1 here gives 3.
                match3.flags = obj.flags ^ 2;
                match3.reset();
                propagateState(match3);
            }
        }
    }

    public static void applyFlags() {
        for (int i = 0; i < components.size(); i++) {
            Object ob = components.get(i);
            if (ob instanceof SceneRoot) {
                SceneRoot obj = (SceneRoot) ob;
                // The two state bits are tested separately, so an object with both set transfers
                // both corner sets.
                if ((obj.state & 1) != 0) {
                    obj.transferCorners(1, null);
                }
                if ((obj.state & CODE_4) != 0) {
                    obj.transferCorners(4, null);
                }
            }
        }
    }

    public void showAllTransparent() {
        for (int i = 0; i < components.size(); i++) {
            Component2 comp = (Component2) components.get(i);
            comp.setGhost(true);
            comp.setSelected(false);
            comp.setActive(false);
            // 41488 is the code createAppearance maps to the semi-transparent attributes.
            comp.setAppearance(41488, 0, null);
        }
        // The selection is cleared and then pushed to the system, so the UI shows nothing
        // selected.
        system.selectedItems.clear();
        system.setSelection(system.selectedItems);
    }

    public static ArrayList getObjects() {
        // Builds a new list on each call, holding only the SceneRoot entries.
        ArrayList output = new ArrayList();
        for (int i = 0; i < components.size(); i++) {
            Object ob = components.get(i);
            if (ob instanceof SceneRoot) {
                output.add(ob);
            }
        }
        return output;
    }

    public void toggleGlobalFlag() {
        if (enabled) {
            enabled = false;
        } else {
            enabled = true;
        }
    }

    public Vector3f getViewTranslation() {
        // Reads the translation of the view platform's transform into a new vector.
        TransformGroup vtg = universe.getViewingPlatform().getViewPlatformTransform();
        Transform3D transform3D = new Transform3D();
        vtg.getTransform(transform3D);
        Vector3f output = new Vector3f();
        transform3D.get(output);
        return output;
    }

    public void setViewTranslation(Vector3f vector) {
    }

    public static void centerView() {
        // Midpoint of each axis of the stored bounds, scaled by 0.002 into scene units. For
        // example, x bounds 0..1000 give midpoint 500, which becomes 1.0.
        double midpointX = lastCount + ((bottomOffset - lastCount) / 2.0d);
        double midpointY = lastMetalFinish + ((lastFunction - lastMetalFinish) / 2.0d);
        double midpointZ = currentIndex + ((lastFinish - currentIndex) / 2.0d);
        double midpointX2 = 0.002d * midpointX;
        double midpointY2 = 0.002d * midpointY;
        double midpointZ2 = 0.002d * midpointZ;
        Vector3d midpoint = new Vector3d(midpointX2, midpointY2, midpointZ2);
        camera.moveView(midpoint, null, false);
    }

    public static void moveView(double dx, double dy, boolean b) {
        double midpointX = lastCount + ((bottomOffset - lastCount) / 2.0d);
        double midpointY = lastMetalFinish + ((lastFunction - lastMetalFinish) / 2.0d);
        double midpointZ = currentIndex + ((lastFinish - currentIndex) / 2.0d);
        double midpointX2 = 0.002d * midpointX;
        double midpointY2 = 0.002d * midpointY;
        double midpointZ2 = 0.002d * midpointZ;
        Vector3d midpoint = new Vector3d(midpointX2, midpointY2, midpointZ2);
        // dx moves along y and dy along z, and x is left at 0.
        Vector3d move = new Vector3d(0.0d, dx, dy);
        camera.moveView(midpoint, move, b);
        // After moving, the camera distance is reset to fit the whole scene.
        fitView();
    }

    public static void applyToObjects(float zoomAmount, float orbitAmount, boolean expand) {
        for (int i = 0; i < components.size(); i++) {
            Object ob = components.get(i);
            if (ob instanceof SceneRoot) {
                SceneRoot obj = (SceneRoot) ob;
                // Each SceneRoot computes its own facing from the same zoom and orbit amounts.
                obj.computeFacing(zoomAmount, orbitAmount, expand);
            }
        }
    }

    static void setAllState(boolean expand) {
        for (int i = 0; i < components.size(); i++) {
            Object ob = components.get(i);
            if (ob instanceof SceneRoot) {
                SceneRoot obj = (SceneRoot) ob;
                obj.setHighlight(expand);
            }
        }
        // The canvas editing mode is switched after every object's highlight has been set.
        canvas.setEditing(expand);
    }

    static ArrayList collectPoints() {
        ArrayList output = new ArrayList();
        for (int i = 0; i < components.size(); i++) {
            Object ob = components.get(i);
            if (ob instanceof SceneRoot) {
                SceneRoot obj = (SceneRoot) ob;
                // Every SceneRoot appends into the same list, so the result is in component order.
                obj.updateAnchor(output);
            }
        }
        return output;
    }

    public static void fitView() {
        // Assumes the scene group's bounds are a BoundingSphere, because of the cast below.
        Bounds window = sceneGroup.getBounds();
        Point3d sGrpCenter = new Point3d();
        ((BoundingSphere) window).getCenter(sGrpCenter);
        double dRadius = ((BoundingSphere) window).getRadius();
        BoundingBox sceneBB = new BoundingBox(window);
        Point3d dLower = new Point3d();
        sceneBB.getLower(dLower);
        Point3d dUpper = new Point3d();
        sceneBB.getUpper(dUpper);
        double fieldOfView = view.getFieldOfView();
        // user mode bit 0x100000 selects a closer camera distance
        float scalar = (System180.getUserMode() & 1048576) != 0 ? 0.001f : 0.0035f;
        // The distance that fits the sphere in the field of view. For example, radius 1000, scalar
        // 0.0035 and a field of view of π/4 give 3.5 / tan(π/8) ≈ 8.45.
        double standOff = (dRadius * scalar) / Math.tan(fieldOfView / 2.0d);
        TransformGroup vtg = universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(CODE_2);
        Transform3D viewTrans = new Transform3D();
        Vector3d center = new Vector3d(0.0d, 0.0d, standOff);
        viewTrans.setTranslation(center);
        // Replaces the whole transform of group 2 with a pure z translation, so any rotation held
        // in that group is lost.
        vtg.setTransform(viewTrans);
    }

    /**
     * Recomputes the bounding box of all scene objects, adds margins for the parts found
     * and shows a help hint when the assembly gets too tall.
     */
    private static void recomputeBounds() {
        float heightOffset = 0.0f;
        if (components.size() > 0) {
            // MAX and MIN starting values let the first vertex set both ends of each axis.
            lastCount = Integer.MAX_VALUE;
            lastMetalFinish = Integer.MAX_VALUE;
            currentIndex = Integer.MAX_VALUE;
            bottomOffset = Integer.MIN_VALUE;
            lastFunction = Integer.MIN_VALUE;
            lastFinish = Integer.MIN_VALUE;
            for (int i = 0; i < components.size(); i++) {
                SceneRoot obj = (SceneRoot) components.get(i);
                Point3f[] corners = obj.getVertices();
                for (int k = 0; k < corners.length; k++) {
                    if (lastCount > corners[k].x) {
                        // The float is compared but truncated toward zero when stored. For
                        // example, x = -2.7 stores -2 and 3.9 stores 3, so the bounds can come out
                        // slightly tighter than the vertices.
                        lastCount = (int) corners[k].x;
                    }
                    if (lastMetalFinish > corners[k].y) {
                        lastMetalFinish = (int) corners[k].y;
                    }
                    if (currentIndex > corners[k].z) {
                        currentIndex = (int) corners[k].z;
                    }
                    if (bottomOffset < corners[k].x) {
                        bottomOffset = (int) corners[k].x;
                    }
                    if (lastFunction < corners[k].y) {
                        lastFunction = (int) corners[k].y;
                    }
                    if (lastFinish < corners[k].z) {
                        lastFinish = (int) corners[k].z;
                    }
                }
            }
            cursorX = lastFinish - currentIndex;
            cursorY = lastFunction - lastMetalFinish;
            cursorZ = bottomOffset - lastCount;
            // Centres on the bounds that were just computed, before margins are added.
            centerView();
            boolean suggestHelp = false;
            boolean terminalHits = false;
            boolean concentrated = true;
            float downX = 870.0f;
            int paddingZ = 0;
            int paddingX = 0;
            for (int j = 0; j < components.size(); j++) {
                SceneRoot obj2 = (SceneRoot) components.get(j);
                // downX starts at 870 and ends as the smallest depth among all objects.
                if (obj2.depth < downX) {
                    downX = obj2.depth;
                }
                // Members are scanned only while no excluded part has been found and no height has
                // been picked up yet, so later objects are skipped once a height is known.
                if (concentrated && heightOffset == 0.0f) {
                    Enumeration members = obj2.getComponents();
                    if (members != null) {
                        while (true) {
                            if (!members.hasMoreElements()) {
                                break;
                            }
                            Object ob = members.nextElement();
                            // Any of these types marks the assembly as not concentrated, which
                            // lowers the help threshold below.
                            if ((ob instanceof FrameProfile2) || (ob instanceof CarAssembly) || (ob instanceof CompositeUnit) || (ob instanceof HubPart) || (ob instanceof Table2) || (ob instanceof DualHubPart)) {
                                concentrated = false;
                            } else if ((ob instanceof FlatCar) | (ob instanceof FrameModule)) {
                                float height = ((Component2) ob).getHeight();
                                if (height > heightOffset) {
                                    heightOffset = height;
                                }
                            } else if (ob instanceof HopperCar) {
                                terminalHits = true;
                                HopperCar car = (HopperCar) ob;
                                float height2 = car.getHeight();
                                if (height2 > heightOffset) {
                                    heightOffset = height2;
                                }
                                int idx = car.getCapacity();
                                // Capacities 50 and 75 add 15 to the z margin. Capacity 100 adds
                                // 30 to the z margin and 10 to the x margin.
                                if (idx == 50 || idx == 75) {
                                    paddingX = 15;
                                } else if (idx == 100) {
                                    paddingX = 30;
                                    paddingZ = 10;
                                }
                            }
                            // Stops scanning once both a height and a non-concentrated part have
                            // been found.
                            if (heightOffset > 0 && !concentrated) {
                                break;
                            }
                        }
                    }
                }
            }
            if (cursorX != 0.0f) {
                // Only non-zero extents get margins. For example, a z extent of 200 with capacity
                // 100 becomes 200 + 30 + 30 = 260.
                cursorX += 30 + paddingX;
            }
            if (cursorY != 0.0f) {
                // The tallest height found is rounded and added, so a height of 42.6 adds 15 + 43.
                cursorY += 15 + Math.round(heightOffset);
            }
            if (cursorZ != 0.0f) {
                cursorZ += 30 + paddingZ;
            }
            // A HopperCar anywhere suppresses the hint. Otherwise the limit is 5·downX when
            // concentrated and 4·downX when not, so downX 100 gives 400 and a cursorY of 450
            // triggers it.
            if (!terminalHits && cursorY > (concentrated ? 5.0f * downX : 4.0f * downX)) {
                suggestHelp = true;
            }
            // The hint is shown once and frameCount is set to 2. It is re-armed only when a later
            // recompute no longer suggests it.
            if (frameCount == 0 && suggestHelp) {
                canvas.setMessage(System180.messages.getString("contextSensitiveHelp.005.text"));
                frameCount = 2;
            } else if (frameCount == 2 && !suggestHelp) {
                frameCount = 0;
            }
        } else {
            // With no components, the bounds and extents collapse to zero, so centerView would aim
            // at the origin.
            lastCount = 0;
            lastMetalFinish = 0;
            currentIndex = 0;
            bottomOffset = 0;
            lastFunction = 0;
            lastFinish = 0;
            cursorX = 0.0f;
            cursorY = 0.0f;
            cursorZ = 0.0f;
        }
    }
}
