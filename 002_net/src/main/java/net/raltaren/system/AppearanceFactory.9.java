package net.raltaren.system;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import net.raltaren.loader.GeometryData;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TexCoordGeneration;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Vector4f;

/**
 * Creates appearances and loads geometries for the 3D view.
 * Loaded geometries are cached.
 */
public class AppearanceFactory extends JPanel {

    static Marker viewContainer = null;

    static String currentName;

    /** The main application. */
    public static System180 system;

    /** The camera helper. */
    static CameraMouseBehavior helper;

    /** The elements. */
    private static ArrayList<FurnitureModule> elements = new ArrayList<FurnitureModule>();

    boolean active = false;

    static final int UNIT_STEP = 1;

    static final int LARGE_STEP = 10;

    /** Cached mode. */
    static int cachedMode;

    /** The Constant FACE_FRONT. */
    static final int FACE_FRONT = 0x07;

    static final int BORDER = 10;

    /** The Constant STATE_FIFTEEN. */
    static final int STATE_FIFTEEN = 0x0f;

    /** Identity rotation. */
    public static final AxisAngle4f IDENTITY_ROTATION = new AxisAngle4f(0.0f, 0.0f, 0.0f,
            // no rotation
            0.0f);

    /** Quarter turn about the X axis. */
    public static final AxisAngle4f QUARTER_TURN_X = new AxisAngle4f(-1.0f, 0.0f, 0.0f, -1.5707964f);

    static PolygonAttributes polygonAttributes = new PolygonAttributes();

    static ColoringAttributes coloringAttributes = new ColoringAttributes(1.0f, 0.0f, 0.0f, 1);

    /** The Constant RED_COLOR. */
    static final Color3f RED_COLOR = new Color3f(1.0f, 0.0f, 0.0f);

    /** The Constant GREEN. */
    static final Color3f GREEN = new Color3f(0.0f, 1.0f, 0.0f);

    /** The geometry cache. */
    private static HashMap geometryCache = new HashMap();

    private static float defaultExtent = 690.0f;

    /**
     * The Class ShortcutAction2.
     */
    public class ShortcutAction2 extends AbstractAction {

        /**
         * Instantiates a new shortcut action2.
         * 
         * @param s the action name
         * @param icon the icon
         * @param k the accelerator key, or null
         */
        public ShortcutAction2(String s, Icon icon, KeyStroke k) {
            super(s, icon);
            if (k != null) {
                putValue(Action.ACCELERATOR_KEY, k);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * The Class ShortcutAction.
     */
    public class ShortcutAction extends AbstractAction {

        /**
         * Instantiates a new shortcut action.
         * 
         * @param s the action name
         * @param icon the icon
         * @param k the accelerator key, or null
         */
        public ShortcutAction(String s, Icon icon, KeyStroke k) {
            super(s, icon);
            if (k != null) {
                putValue(Action.ACCELERATOR_KEY, k);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * Convert Quaternion to Euler angle rotation (in degrees). <p> Rotations are applied about X
     * axis (pitch), then (new) Y axis (yaw or heading), then (new) Z axis (roll).
     * 
     * @param q Quaternion
     * @return Array containing Euler angle rotation about X, Y, Z axes
     */
    public static double[] quaternionToEuler(Quat4d q) {
        double[] euler = {0.0, 0.0, 0.0};

        double sqw = q.w * q.w;
        double sqx = q.x * q.x;
        double sqy = q.y * q.y;
        double sqz = q.z * q.z;
        double unit = sqx + sqy + sqz + sqw; // if normalised is one, otherwise is correction factor
        double test = q.x * q.y + q.z * q.w;
        // Near ±90° the general formulas become unstable, so the poles use a closed form.
        // Comparing with 0.499 · unit keeps the test valid for quaternions that are not
        // normalised. Example: 90° about Z, q = (0, 0, 0.7071, 0.7071), gives test 0.5 > 0.499 and
        // the result (0, 90, 0).
        if (test > 0.499 * unit) { // singularity at north pole
            // 57.29577951308232 is 180/π, converting radians to degrees.
            euler[0] = 2.0 * Math.atan2(q.x, q.w) * 57.29577951308232;
            euler[1] = 90.0;
            euler[2] = 0.0;
        } else if (test < -0.499 * unit) { // singularity at south pole
            euler[0] = -2.0 * Math.atan2(q.x, q.w) * 57.29577951308232;
            euler[1] = -90.0;
            euler[2] = 0.0;
        } else {
            euler[0] =
                    Math.atan2(2.0 * q.y * q.w - 2.0 * q.x * q.z, sqx - sqy - sqz + sqw) * 57.29577951308232;
            // A zero quaternion makes unit 0 and reaches this branch, so this angle becomes NaN.
            euler[1] = Math.asin(2.0 * test / unit) * 57.29577951308232;
            euler[2] =
                    Math.atan2(2.0 * q.x * q.w - 2.0 * q.y * q.z, -sqx + sqy - sqz + sqw) * 57.29577951308232;
        }

        return euler;
    }

    /**
     * Convert Axis - Angle to Euler angle rotation (in degrees). <p> Rotations are applied about X
     * axis (pitch), then (new) Y axis (yaw or heading), then (new) Z axis (roll).
     * 
     * @param x The X component of the axis
     * @param y The Y component of the axis
     * @param z The Z component of the axis
     * @param a The angle (in radians)
     * @return Array containing Euler angle rotation about X, Y, Z axes
     */
    public static double[] axisAngleToEuler(double x, double y, double z, double a) {
        double[] euler = new double[3];

        // A zero angle or a zero-length axis means no rotation, and all three angles stay 0.
        if (a == 0.0) {
            return euler;
        }

        double sa = Math.sin(a);
        double ca = Math.cos(a);
        double t = 1 - ca;
        double l = Math.sqrt(x * x + y * y + z * z);
        if (l == 0.0) {
            return euler;
        }

        // Let's make sure it's a unit vector
        x /= l;
        y /= l;
        z /= l;

        // With a unit axis, test is the sine of the middle angle, and 0.998 marks the poles.
        // Example: axis (0, 0, 1) with a = π/2 gives test = 1 and the result (0, 90, 0), the same
        // as quaternionToEuler gives for that rotation.
        double test = x * y * t + z * sa;
        if (test > 0.998) { // singularity at north pole
            euler[0] = 2 * Math.atan2(x * Math.sin(a / 2.0), Math.cos(a / 2.0));
            euler[1] = Math.PI / 2.0;
            euler[2] = 0.0;
        } else if (test < -0.998) { // singularity at south pole
            euler[0] = -2 * Math.atan2(x * Math.sin(a / 2.0), Math.cos(a / 2.0));
            euler[1] = -Math.PI / 2.0;
            euler[2] = 0.0;
        } else {
            euler[0] = Math.atan2(y * sa - x * z * t, 1 - (y * y + z * z) * t);
            euler[1] = Math.asin(x * y * t + z * sa);
            euler[2] = Math.atan2(x * sa - y * z * t, 1 - (x * x + z * z) * t);
        }

        // Angles are in radians until here, so pole and general results are converted alike.
        euler[0] *= 57.29577951308232;
        euler[1] *= 57.29577951308232;
        euler[2] *= 57.29577951308232;

        return euler;
    }

    /**
     * Loads a model file into the returned loader.
     * 
     * @param filename the filename
     * @param encode the load flags, -1 to take them from the part
     * @param obj the part or option the model belongs to
     * @return the loaded model data, or null
     */
    static GeometryData loadModel(String filename, int encode, Object obj) {
        GeometryData loadedGeometry;

        // A null or empty name, or a name with no resource under /models/, returns null without
        // logging.
        if (filename == null || filename.length() == 0) {
            return null;
        }

        loadedGeometry = null;

        try {
            URL resource = System180.class.getResource("/models/" + filename + ".obj"); // $NON-NLS-1$
            if (resource == null) {
                return null;
            }

            int creaseAngle = 640;

            float eps = -1.0f;
            loadedGeometry = new GeometryData(creaseAngle, eps);

            // Load errors are logged, not rethrown. loadedGeometry is assigned before load runs,
            // so a failed load returns that data object rather than null.
            loadedGeometry.load(resource);

            // let the part or option adjust the loaded coordinates
            if (obj instanceof ModelPart) {
                // -1 is resolved from the part only for a ModelPart. Flags of 0 leave the
                // coordinates as loaded.
                if (encode == -1) {
                    encode = ((ModelPart) obj).getLoadFlags(0);
                }

                if (encode != 0) {
                    ArrayList coord = loadedGeometry.getCoordList();
                    ((ModelPart) obj).applyCoordList(coord, encode);
                }

            } else if (obj instanceof Option) {
                // An Option receives encode unchanged, including -1.
                if (encode != 0) {
                    ArrayList coord = loadedGeometry.getCoordList();
                    ((Option) obj).applyCoordList(coord, encode);
                }
            }

        } catch (FileNotFoundException e) {
            System.err.println(e + " filename: " + filename);
        } catch (ParsingErrorException e) {
            System.err.println(e);
        } catch (IncorrectFormatException e) {
            System.err.println(e);
        }

        return loadedGeometry;
    }

    /**
     * Loads a model file into a {@link Geometry}. Results are cached unless the 0x1000 bit of
     * the flags is set; the 0x2000 bit selects the alternative geometry creation.
     * 
     * @param filename the filename
     * @param flags the load flags, -1 to take them from the part
     * @param obj the obj
     * @return the geometry
     */
    static Geometry loadGeometry(String filename, int flags, Object obj) {
        Geometry loadedGeometry;

        if (filename == null || filename.length() == 0) {
            return null;
        }

        loadedGeometry = null;

        String loadLabel = null;

        // With flags == -1 every bit is set, so (flags & 0x1000) is non-zero. No cache key is
        // built, the cache is skipped, and the result is neither labelled nor cached, even after
        // the part supplies its own flags below.
        if (obj != null && (flags & 0x1000) == 0) {
            // These specific types must be tested before the generic ModelPart branch. They are
            // cast to ModelPart, so they would otherwise fall into it. For these three the key is
            // the prefix alone, so every filename loaded for the same prefix gets whichever
            // geometry was cached first.
            if (obj instanceof TiltedPanel | obj instanceof KnotX | obj instanceof DrawerPanel) {
                loadLabel = ((ModelPart) obj).getPrefix();
            } else if (obj instanceof FurnitureUnit | obj instanceof Shelf) {
                loadLabel = ((ModelPart) obj).getPrefix() + filename;
            } else if (obj instanceof BaseCabinetKD | obj instanceof LocalizedSecondaryPart) {
                // substring(0, 14) needs a prefix of at least 14 characters, or
                // StringIndexOutOfBoundsException is thrown. The option text is always taken in
                // German, so the key does not change with the user's locale.
                loadLabel =
                        ((ModelPart) obj).getPrefix().substring(0, 14)
                                + ((ModelPart) obj).getLocalizedOptionText(Locale.GERMAN, true) + filename;
            } else if (obj instanceof ModelPart) {
                loadLabel = ((ModelPart) obj).getPrefix().substring(0, 14) + filename;
            } else if (obj instanceof Option) {
                loadLabel = ((Option) obj).getId() + filename;
            } else {
                loadLabel = filename;
            }

            // Check cache for previously created Geometry

            if (geometryCache.containsKey(loadLabel)) {
                // A hit returns the stored instance itself, so every caller with the same key
                // shares one Geometry and a change to it shows for all of them. Entries are never
                // removed in this class.
                return (Geometry) geometryCache.get(loadLabel);
            }

        }

        try {
            URL resource = System180.class.getResource("/models/" + filename + ".obj"); // $NON-NLS-1$
            int creaseAngle = 640;

            float eps = -1.0f;

            GeometryData localGeometryData = new GeometryData(creaseAngle, eps);

            localGeometryData.load(resource);

            // let the part or option adjust the loaded coordinates
            if (obj instanceof ModelPart) {
                if (flags == -1) {
                    flags = ((ModelPart) obj).getLoadFlags(0);
                }
                if (flags != 0) {
                    ArrayList coord = localGeometryData.getCoordList();
                    ((ModelPart) obj).applyCoordList(coord, flags);
                }

            } else if (obj instanceof Option) {
                if (flags != 0) {
                    ArrayList coord = localGeometryData.getCoordList();
                    ((Option) obj).applyCoordList(coord, flags);
                }
            }

            // This is tested after -1 flags have been resolved from a part. For an Option, -1
            // stays -1, so the 0x2000 bit counts as set and createGeometry(false) is used.
            if ((flags & 0x2000) != 0) {
                loadedGeometry = localGeometryData.createGeometry(false);
            } else {
                loadedGeometry = localGeometryData.createDefaultGeometry();
            }

            // Java 3D capabilities have to be set before an object becomes live or compiled, so
            // they are set here, before the geometry is cached or returned.
            loadedGeometry.setCapability(18);
            loadedGeometry.setCapability(17);
            loadedGeometry.setCapability(0);
            loadedGeometry.setCapability(8);
            loadedGeometry.setCapability(4);

            // A label exists only when the 0x1000 bit was clear at the top, so the inner test
            // repeats that condition. User data and cache entry are written together.
            if (loadLabel != null) {
                loadedGeometry.setUserData(loadLabel);

                if ((flags & 0x1000) == 0) {
                    geometryCache.put(loadLabel, loadedGeometry);
                }
            }

        } catch (FileNotFoundException e) {
            System.err.println(e + " filename: " + filename);
        } catch (ParsingErrorException e) {
            System.err.println(e);
        } catch (IncorrectFormatException e) {
            System.err.println(e);
        }

        return loadedGeometry;
    }

    /**
     * Appearance for mode.
     * 
     * @param mode the appearance mode
     * @return the appearance
     */
    private static Appearance appearanceForMode(int mode) {
        return createAppearance(mode, new Vector4f(1, 0, 0, 0), new Vector4f(0, 1, 0, 0), null);
    }

    /**
     * Creates an appearance for the specified geometry modes
     * 
     * @param mode the appearance mode
     * @param uSet the vector multiplied by U texture channel to determine texels
     * @param vSet the vector multiplied by V texture channel to determine texels
     * @param texture or <code>null</code> for no texture
     * @return the appearance
     */
    private static Appearance createAppearance(int mode, Vector4f uSet, Vector4f vSet,
            Texture texture) {
        // A null plane falls back to the same vectors appearanceForMode passes: s from object x, t
        // from object y.
        if (uSet == null) {
            uSet = new Vector4f(1, 0, 0, 0);
        }

        if (vSet == null) {
            vSet = new Vector4f(0, 1, 0, 0);
        }

        float shininess = 52.0f;

        Appearance localAppearance = new Appearance();
        // The mode is kept as an Integer in the user data, so it can be read back from the
        // appearance.
        localAppearance.setUserData(mode);
        localAppearance.setCapability(10);
        localAppearance.setCapability(0);
        localAppearance.setCapability(2);

        // Set appearance attributes here
        localAppearance.setPolygonAttributes(polygonAttributes);
        localAppearance.setColoringAttributes(coloringAttributes);

        Material material = new Material();
        material.setCapability(0);

        // Branch order matters. 2561, 2577 and 3329 are matched exactly first, then any mode with
        // the 0x4 bit set takes the textured branch. None of the exact modes after it has that
        // bit, and a new exact mode that did would never be reached.
        if (mode == 2561) {
            material.setDiffuseColor(new Color3f(0.98f, 0.96f, 0.96f));

            material.setShininess(shininess);
        } else if (mode == 2577) {
            material.setDiffuseColor(new Color3f(0.08f, 0.08f, 0.08f));
            material.setShininess(62f);
        } else if (mode == 3329) {
            material.setDiffuseColor(new Color3f(0.28f, 0.28f, 0.28f));
            material.setShininess(96f);

        } else if ((mode & 4) != 0) {

            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(12f);

            localAppearance.setTexture(texture);

            TexCoordGeneration tcg =
                    new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
                            uSet, vSet);
            tcg.setCapability(4);
            tcg.setCapability(5);
            localAppearance.setTexCoordGeneration(tcg);
            Transform3D texTransform = new Transform3D();
            // With OBJECT_LINEAR generation and the default planes, s follows object x and t
            // follows object y. Scaling by 0.0025 makes one texture repeat span 400 object units
            // (1 / 0.0025).
            texTransform.setScale(0.0025);

            TextureAttributes texAttr =
                    new TextureAttributes(5, texTransform, new Color4f(), 1);

            localAppearance.setTextureAttributes(texAttr);
        } else if (mode == 258
                | mode == 770
                | mode == 1026
                | mode == 1282
                | mode == 5122
                | mode == 5378
                | mode == 5634
                | mode == 5890
                | mode == 6146
                | mode == 6402
                | mode == 6690
                | mode == 264
                | mode == 520
                | mode == 776) {
            // Of the listed modes, 6690 has no entry in applyMaterialColor and gets its fallback
            // colour.
            applyMaterialColor(material, mode);
            material.setShininess(48f);

            localAppearance.setTexture(texture);

            TexCoordGeneration tcg =
                    new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
                            uSet, vSet);
            localAppearance.setTexCoordGeneration(tcg);
            Transform3D texTransform = new Transform3D();
            texTransform.setScale(0.0025);

            TextureAttributes texAttr =
                    new TextureAttributes(5, texTransform, new Color4f(), 1);

            localAppearance.setTextureAttributes(texAttr);

        } else if (mode == 8192) {
            material.setAmbientColor(0.2f, 0.2f, 0.2f);
            material.setEmissiveColor(0.2f, 0.2f, 0.2f);
            material.setSpecularColor(0.2f, 0.2f, 0.2f);
            material.setDiffuseColor(0.2f, 0.2f, 0.2f);
            material.setShininess(2f);

            localAppearance.setTexture(texture);

            TexCoordGeneration tcg =
                    new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
                            uSet, vSet);
            tcg.setCapability(4);
            tcg.setCapability(5);
            localAppearance.setTexCoordGeneration(tcg);
            Transform3D texTransform = new Transform3D();

            // A scale of 0.0012 stretches one repeat over about 833 object units.
            texTransform.setScale(0.0012);

            TextureAttributes texAttr =
                    new TextureAttributes(5, texTransform, new Color4f(
                            0.1f, 0.1f, 0.1f, 0.5f), 1);
            localAppearance.setTextureAttributes(texAttr);

        } else if (mode == 301989888) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48f);

            localAppearance.setTexture(texture);
            // No coordinate generation here, so the texture uses the geometry's own texture
            // coordinates, scaled by 0.02 so that one repeat spans 50 of their units.
            localAppearance.setTexCoordGeneration(null);
            Transform3D texTransform = new Transform3D();
            texTransform.setScale(0.02);

            TextureAttributes texAttr =
                    new TextureAttributes(5, texTransform, new Color4f(), 1);

            localAppearance.setTextureAttributes(texAttr);
        } else if (mode == 514) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48f);
        } else if (mode == 256) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48f);
        } else if (mode == 2) {
            material.setDiffuseColor(0.2f, 0.2f, 0.2f);
            material.setShininess(20f);
        } else if (mode == 2824) {
            material.setDiffuseColor(0.1f, 0.1f, 0.1f);
        } else if (mode == 3080) {
            material.setDiffuseColor(.5f, .5f, .5f);
        } else if (mode == 40976) {
            material.setDiffuseColor(RED_COLOR);
            material.setShininess(shininess);
        } else if (mode == 42000) {
            // transparent red
            TransparencyAttributes TRANSPARENCY_ATTRIB_THREE =
                    new TransparencyAttributes(1, 0.4f, 2, 3);

            TRANSPARENCY_ATTRIB_THREE.setCapability(2);

            localAppearance.setTransparencyAttributes(TRANSPARENCY_ATTRIB_THREE);
            // Depth testing stays on but depth writes are off, so surfaces behind this transparent
            // one are still drawn.
            RenderingAttributes ra =
                    new RenderingAttributes(true, false, 0f, 6);
            localAppearance.setRenderingAttributes(ra);

            material.setAmbientColor(1.0f, 0.0f, 0.0f);
            material.setEmissiveColor(1.0f, 0.0f, 0.0f);
            material.setDiffuseColor(1.0f, 0.0f, 0.0f);
            material.setSpecularColor(1.0f, 0.0f, 0.0f);
            material.setShininess(0f);

        } else if (mode == 43024) {
            // fully transparent
            TransparencyAttributes TRANSPARENCY_ATTRIB_THREE =
                    new TransparencyAttributes(1, 1.0f, 2, 3);

            TRANSPARENCY_ATTRIB_THREE.setCapability(2);

            localAppearance.setTransparencyAttributes(TRANSPARENCY_ATTRIB_THREE);
            RenderingAttributes ra =
                    new RenderingAttributes(true, false, 0f, 6);
            localAppearance.setRenderingAttributes(ra);

        } else if (mode == 41232) {
            material.setAmbientColor(GREEN);
            material.setEmissiveColor(GREEN);
            material.setDiffuseColor(0.4f, 1.0f, 0.4f);
            material.setSpecularColor(GREEN);
            material.setShininess(shininess);
        } else if (mode == 41488) {
            TransparencyAttributes TRANSPARENCY_ATTRIB_THREE =
                    new TransparencyAttributes(1, 0.825f, 2, 3);

            TRANSPARENCY_ATTRIB_THREE.setCapability(2);

            localAppearance.setTransparencyAttributes(TRANSPARENCY_ATTRIB_THREE);
            RenderingAttributes ra =
                    new RenderingAttributes(true, false, 0f, 6);
            localAppearance.setRenderingAttributes(ra);
            material.setDiffuseColor(0.8f, 0.9f, 0.9f);
            material.setShininess(30f);
        }

        // A mode matching no branch gets a fresh Material with Java 3D defaults and no texture.
        localAppearance.setMaterial(material);

        return localAppearance;
    }

    /**
     * Apply material color.
     * 
     * @param material the material
     * @param mode the mode
     */
    private static void applyMaterialColor(Material material, int mode) {
        int r =
                mode == 0x302 ? 203 : mode == 0x402 ? 82 : mode == 0x502 ? 215 : mode == 0x1402 ? 248
                        : mode == 0x1502 ? 198
                                : mode == 0x1602 ? 103 : mode == 0x1702 ? 30 : mode == 0x1802 ? 160
                                        : mode == 0x1902 ? 78 : mode == 0x202 ? 22
                                                : mode == 0x102 ? 235 : mode == 0x108 ? 228
                                                        : mode == 0x208 ? 145 : mode == 0x308 ? 66
                                                                : 0x1f;
        int g =
                mode == 0x302 ? 196 : mode == 0x402 ? 79 : mode == 0x502 ? 218 : mode == 0x1402 ? 242
                        : mode == 0x1502 ? 203
                                : mode == 0x1602 ? 148 : mode == 0x1702 ? 67 : mode == 0x1802 ? 62
                                        : mode == 0x1902 ? 37 : mode == 0x202 ? 23
                                                : mode == 0x102 ? 235 : mode == 0x108 ? 221
                                                        : mode == 0x208 ? 137 : mode == 0x308 ? 63
                                                                : 0x1f;
        int b =
                mode == 0x302 ? 185 : mode == 0x402 ? 80 : mode == 0x502 ? 220 : mode == 0x1402 ? 117
                        : mode == 0x1502 ? 76
                                : mode == 0x1602 ? 170 : mode == 0x1702 ? 108 : mode == 0x1802 ? 59
                                        : mode == 0x1902 ? 68 : mode == 0x202 ? 22
                                                : mode == 0x102 ? 236 : mode == 0x108 ? 211
                                                        : mode == 0x208 ? 140 : mode == 0x308 ? 65
                                                                : 0x1f;

        // Channels are 0–255 values scaled to 0–1. Example: 0x302 gives (203, 196, 185) / 255 ≈
        // (0.80, 0.77, 0.73). A mode not in the table gets 31/255 ≈ 0.12 in each channel.
        material.setDiffuseColor(r / 255f, g / 255f, b / 255f);
    }

    public static void logAssertFileProperties() {
        System.out.println("assertFileProperties");
    }

    /**
     * Refresh.
     * 
     * @param inactiveToo whether to update before recalculating
     */
    public static void refresh(boolean inactiveToo) {
        // Bounds are updated only when inactiveToo is set, and always before the totals. Totals
        // are recalculated in either case, so system must be set before this is called.
        if (inactiveToo) {
            AppearanceFactory.updateBounds();
        }

        system.recalculateTotals();
    }

    /**
     * Confirm divide.
     * 
     * @param module the module
     * @param i the previous decision, 0 to ask the user
     * @return 1 to continue, -1 if cancelled
     */
    public static int confirmDivide(ModelPart module, int i) {
        // A non-zero i is a decision already taken and is returned unchanged without showing the
        // dialog.
        if (i == 0) {
            String[] options =
                    {UIManager.getString("OptionPane.cancelButtonText", system.locale),
                            System180.messages.getString("continueButtonText")};
            int decision =
                    JOptionPane.showOptionDialog(system, System180.messages.getString("divide.err4.msg"), "",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]); // default button title

            // showOptionDialog returns the index of the chosen entry, and YES_OPTION is 0, which
            // here is options[0], the cancel button. So cancel gives -1, while the continue button
            // (index 1) or closing the dialog (CLOSED_OPTION) gives 1.
            if (decision != JOptionPane.YES_OPTION) {
                i = 1;
            } else {
                i = -1;
            }
        }
        return i;
    }

    /**
     * Reset entries.
     */
    public static void resetEntries() {
        Object obj;
        FurnitureModule bc;

        for (int i = 0; i < elements.size(); i++) {
            obj = elements.get(i);
            if (obj instanceof FurnitureModule) {
                bc = (FurnitureModule) obj;
                // & binds tighter than |, so this is 0xf0 | (0xc & faces2). The upper four bits
                // are always set, bits 0x0c are kept from faces2 and bits 0x03 are cleared.
                // Example: faces2 = 0x0f gives 0xfc.
                bc.updateSides(0xf0 | 0xc & bc.faces2, null);
            }
        }
    }

    /**
     * Find min entry.
     * 
     * @return the base cabinet
     */
    public static FurnitureModule findMinEntry() {
        // An empty list throws IndexOutOfBoundsException.
        FurnitureModule min = elements.get(0);
        FurnitureModule bc; // base cabinet

        Object obj;

        for (int i = 1; i < elements.size(); i++) {
            obj = elements.get(i);
            if (obj instanceof FurnitureModule) {
                bc = (FurnitureModule) obj;
                // A module becomes the minimum if it is smaller on any one axis, so the result
                // depends on list order. For (0,5,0) then (1,0,0), the second wins on y. In the
                // opposite order, (0,5,0) wins on x.
                if (bc.translation.x < min.translation.x || bc.translation.y < min.translation.y
                        || bc.translation.z < min.translation.z) {
                    min = bc;
                }
            }
        }

        return min;
    }


}
