package net.raltaren.system;

import java.awt.PopupMenu;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.raltaren.loader.ObjLoader;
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
 * Responsibilities shown here:
 * <ul>
 *   <li>holds the flat list of {@link AbstractCube} objects;</li>
 *   <li>provides geometry loading and caching (OBJ models from {@code /models/});</li>
 *   <li>provides appearance/material factories for every colour mode;</li>
 *   <li>provides quaternion and axis-angle to Euler angle conversions.</li>
 * </ul>
 */
public class Appearances extends JPanel {

	/** Global application host. */
	public static System180 app;

	/** Flat list of all top-level AbstractCube instances in the current model. */
	private static ArrayList items = new ArrayList();

	/** True when there are uncommitted changes. */
	boolean dirty = false;

	// ---- Selection helpers (static, shared across the app) -------------------

	/** Current selection. */
	static Selectable selection;

	static String label;

	static HelpCanvas canvas;

	static int count;

	final static int FACE_BACK = 0xa;

	// ---- Default dimension constants -----------------------------------------

	final static int DEFAULT_SIZE = 15;

	// ---- Standard axis-angle rotations used throughout the app ---------------

	/** 180° rotation around the X-axis. */
	public static final AxisAngle4f ROT_PI_X = new AxisAngle4f(-1.0f, 0.0f, 0.0f, -(float) Math.PI);

	/** −90° rotation around the X-axis. */
	public static final AxisAngle4f ROT_NEG_90_X = new AxisAngle4f(1.0f, 0.0f, 0.0f, -(float) Math.PI / 2);

	// ---- Shared Java 3D appearance helpers -----------------------------------

	/** Shared polygon attributes. */
	static PolygonAttributes polygonAttributes;

	/** Shared coloring attributes (red, nicest shading). */
	static ColoringAttributes coloringAttributes;

	/** Red highlight colour. */
	final static Color3f RED_COLOR;

	/** Green highlight colour. */
	final static Color3f GREEN_COLOR;

	// ---- Geometry cache ------------------------------------------------------

	/** Maps cache-key strings to loaded {@link Geometry} objects. */
	private static HashMap geometryCache;

	// ---- Pop-up menu ---------------------------------------------------------

	/** Shared pop-up menu. */
	static PopupMenu popupMenu;

	static {
		// Initialise shared appearance helpers
		polygonAttributes = new PolygonAttributes();
		coloringAttributes = new ColoringAttributes(1.0f, 0.0f, 0.0f,
				ColoringAttributes.NICEST);
		RED_COLOR = new Color3f(1.0f, 0.0f, 0.0f);
		GREEN_COLOR = new Color3f(0.0f, 1.0f, 0.0f);
		geometryCache = new HashMap();
	}

	/**
	 * Converts a Java3D quaternion to Euler angles.
	 *
	 * @param quatSrc source quaternion
	 * @return double[3] of angles, rounded to whole degrees
	 */

	public static double[] quaternionToAngles(Quat4d quatSrc) {
		double[] angles = {0.0d, 0.0d, 0.0d};
		// d1 is the squared norm, and s = 2/d1 lets a non-unit quaternion give the same matrix as
		// its normalised form. For an all-zero quaternion s stays 0, so m22 = 1 and m02 = 0, and
		// all angles come out 0.
		double d1 = quatSrc.x * quatSrc.x + quatSrc.y * quatSrc.y + quatSrc.z
				* quatSrc.z + quatSrc.w * quatSrc.w;
		double s = 0.0D;
		if (d1 > 0.0D)
			s = 2D / d1;
		// elements of the rotation matrix
		double m02 = s * (quatSrc.x * quatSrc.z + quatSrc.w * quatSrc.y);
		double m12 = s * (quatSrc.y * quatSrc.z - quatSrc.w * quatSrc.x);
		double m22 = 1.0D - s * (quatSrc.x * quatSrc.x + quatSrc.y * quatSrc.y);
		double d2 = Math.sqrt((m22 * m22) + (m02 * m02));
		// When d2 is near zero the roll is about ±90°, and atan2(m02, m22) no longer fixes the
		// heading. This branch sets the heading to 180° and takes the pitch from m00/m01 instead.
		if (d2 > 1.90734864e-006D) {
			double m10 = s * (quatSrc.x * quatSrc.y + quatSrc.w * quatSrc.z);
			double m11 = 1.0D - s * (quatSrc.x * quatSrc.x + quatSrc.z * quatSrc.z);
			// The result holds heading in [0], pitch in [1] and roll in [2]. Math.round gives
			// whole degrees stored as double.
			angles[0] = Math.round(toDegrees(0.0D - Math.atan2(m02, m22))); // heading
			angles[2] = Math.round(toDegrees(Math.atan2(-m12, d2))); // roll
			angles[1] = Math.round(toDegrees(Math.atan2(m10, m11))); // pitch
		} else {
			double m00 = 1.0D - s * (quatSrc.y * quatSrc.y + quatSrc.z * quatSrc.z);
			double m01 = s * (quatSrc.x * quatSrc.y - quatSrc.w * quatSrc.z);
			angles[0] = Math.round(toDegrees(Math.PI)); // heading
			angles[2] = Math.round(toDegrees(Math.atan2(-m12, d2))); // roll
			angles[1] = Math.round(toDegrees(Math.atan2(-m01, m00))); // pitch
		}
		return angles;
	}

	/**
	 * Converts a quaternion to Euler angles in radians.
	 * The quaternion need not be normalised.
	 */
	public static double[] quaternionToEulerRadians(Quat4d quaternion) {
		double[] euler = new double[3];

		double sw2 = quaternion.w * quaternion.w;
		double sx2 = quaternion.x * quaternion.x;
		double sy2 = quaternion.y * quaternion.y;
		double sz2 = quaternion.z * quaternion.z;
		double sumSquares = sx2 + sy2 + sz2 + sw2;

		// Gimbal lock check
		double test = quaternion.x * quaternion.y + quaternion.z * quaternion.w;

		// The threshold is scaled by sumSquares so that non-unit quaternions work. A ratio above
		// 0.499 means a pitch beyond asin(0.998), about 86.4°.
		if (test > 0.499 * sumSquares) {
			// Singularity at north pole
			euler[0] = 2 * Math.atan2(quaternion.x, quaternion.w);
			euler[1] = 1.5707963267948966;
			euler[2] = 0;
		} else if (test < -0.499 * sumSquares) {
			// Singularity at south pole
			euler[0] = -2 * Math.atan2(quaternion.x, quaternion.w);
			euler[1] = -1.5707963267948966;
			euler[2] = 0;
		} else {
			// Normal case
			euler[0] = Math.atan2(2 * quaternion.y * quaternion.w - 2 * quaternion.x * quaternion.z, sx2 - sy2 - sz2
					+ sw2);
			// An all-zero quaternion reaches this line with sumSquares 0, which makes euler[1]
			// NaN.
			euler[1] = Math.asin(2 * test / sumSquares);
			euler[2] = Math.atan2(2 * quaternion.x * quaternion.w - 2 * quaternion.y * quaternion.z, -sx2 + sy2 - sz2
					+ sw2);
		}

		return euler;
	}

	/**
	 * Converts a quaternion to Euler angles in degrees.
	 * Assumes a unit quaternion.
	 */
	public static double[] quaternionToEulerDegrees(Quat4d quaternion) {
		double[] euler = {0, 0, 0};
		double test = quaternion.x * quaternion.y + quaternion.z * quaternion.w;

		// The threshold is not scaled by the norm. For non-unit input use
		// quaternionToEulerDegreesUnnormalized.
		if (test > 0.499) { // singularity at north pole
			euler[0] = 57.29577951308232 * (2 * Math.atan2(quaternion.x, quaternion.w));
			euler[1] = 90;
			euler[2] = 0;
		} else if (test < -0.499) { // singularity at south pole
			euler[0] = 57.29577951308232 * (-2 * Math.atan2(quaternion.x, quaternion.w));
			euler[1] = -90;
			euler[2] = 0;
		} else {
			double sqx = quaternion.x * quaternion.x;
			double sqy = quaternion.y * quaternion.y;
			double sqz = quaternion.z * quaternion.z;
			// 1 - 2*sqy - 2*sqz equals sx2 - sy2 - sz2 + sw2 only for a unit quaternion.
			euler[0] = 57.29577951308232 * Math.atan2(2 * quaternion.y * quaternion.w - 2 * quaternion.x * quaternion.z, 1 - 2
					* sqy - 2 * sqz);
			euler[1] = 57.29577951308232 * Math.asin(2 * test);
			euler[2] = 57.29577951308232 * Math.atan2(2 * quaternion.x * quaternion.w - 2 * quaternion.y * quaternion.z, 1 - 2
					* sqx - 2 * sqz);
		}

		return euler;
	}

	/**
	 * Converts a quaternion to Euler angles in degrees.
	 * The quaternion need not be normalised.
	 */
	public static double[] quaternionToEulerDegreesUnnormalized(Quat4d quaternion) {
		double[] euler = {0, 0, 0};
		double sw2 = quaternion.w * quaternion.w;
		double sx2 = quaternion.x * quaternion.x;
		double sy2 = quaternion.y * quaternion.y;
		double sz2 = quaternion.z * quaternion.z;
		double sumSquares = sx2 + sy2 + sz2 + sw2;
		double test = quaternion.x * quaternion.y + quaternion.z * quaternion.w;

		if (test > 0.499 * sumSquares) { // singularity at north pole
			euler[0] = 57.29577951308232 * (2 * Math.atan2(quaternion.x, quaternion.w));
			euler[1] = 90;
			euler[2] = 0;
		} else if (test < -0.499 * sumSquares) { // singularity at south pole
			euler[0] = 57.29577951308232 * (-2 * Math.atan2(quaternion.x, quaternion.w));
			euler[1] = -90;
			euler[2] = 0;
		} else {
			euler[0] = 57.29577951308232 * Math.atan2(2 * quaternion.y * quaternion.w - 2 * quaternion.x * quaternion.z,
					sx2 - sy2 - sz2 + sw2);
			euler[1] = 57.29577951308232 * Math.asin(2 * test / sumSquares);
			euler[2] = 57.29577951308232 * Math.atan2(2 * quaternion.x * quaternion.w - 2 * quaternion.y * quaternion.z,
					-sx2 + sy2 - sz2 + sw2);
		}

		return euler;
	}

	/**
	 * Converts an axis-angle rotation (angle in radians) to Euler angles in degrees.
	 * Returns zeros for a zero angle or a zero-length axis.
	 */
	public static double[] axisAngleToEulerDegrees(double axisX, double axisY, double axisZ, double angle) {
		double[] euler = new double[3];
		// Only an exact zero returns early. Tiny angles take the normal path.
		if (angle == 0.0)
			return euler;
		double sin = Math.sin(angle);
		double oneMinusCos = 1.0 - Math.cos(angle);
		double length = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		if (length == 0.0)
			return euler;
		double x = axisX / length;
		double y = axisY / length;
		double z = axisZ / length;
		// This expression is the same matrix element as 2*test in the quaternion versions, so
		// 0.998 matches their 0.499.
		if (x * y * oneMinusCos + z * sin > 0.998) { // singularity at north pole
			// x*sin(angle/2) and cos(angle/2) are the quaternion's x and w, which mirrors the
			// quaternion formula.
			euler[0] = 2.0 * Math.atan2(x * Math.sin(angle / 2.0), Math.cos(angle / 2.0));
			euler[1] = 1.5707963267948966;
			euler[2] = 0.0;
		} else if (x * y * oneMinusCos + z * sin < -0.998) { // singularity at south pole
			euler[0] = -2.0 * Math.atan2(x * Math.sin(angle / 2.0), Math.cos(angle / 2.0));
			euler[1] = -1.5707963267948966;
			euler[2] = 0.0;
		} else {
			euler[0] = Math.atan2(y * sin - x * z * oneMinusCos, 1.0 - (y * y + z * z) * oneMinusCos);
			euler[1] = Math.asin(x * y * oneMinusCos + z * sin);
			euler[2] = Math.atan2(x * sin - y * z * oneMinusCos, 1.0 - (x * x + z * z) * oneMinusCos);
		}
		// Every branch works in radians up to here, so the π/2 of the singular cases becomes 90°.
		euler[0] *= 57.29577951308232;
		euler[1] *= 57.29577951308232;
		euler[2] *= 57.29577951308232;
		return euler;
	}

	/**
	 * Obtains a {@link Geometry} for the named OBJ model.
	 *
	 * The geometry may optionally be customized by the supplied
	 * {@link ShapeNode} or {@link Option}.
	 *
	 * Caching strategy:
	 * <ul>
	 *   <li>If {@code geometryAppearance} is non-null and bit {@code 0x1000} is not
	 *       set in {@code mode}, the geometry is cached using a key derived from
	 *       the object and the model name.</li>
	 *   <li>If {@code geometryAppearance} is null, no caching is performed.</li>
	 * </ul>
	 *
	 * @param fileName           base name of the OBJ file without extension
	 * @param mode               geometry flags; pass {@code -1} to use the shape node's flags,
	 *                           bit {@code 0x2000} selects the segment geometry
	 * @param geometryAppearance shape node or {@link Option} that customizes the geometry
	 * @return the configured (and possibly cached) {@link Geometry}, or {@code null}
	 */
	static Geometry loadGeometry(String fileName, int mode, Object geometryAppearance) {
		// A null or empty name returns null without touching the cache.
		Geometry result = null;
		if (null == fileName || 0 == fileName.length())
			return result;

		// Build cache key
		String key = null;
		// A mode of -1 has bit 0x1000 set, so it never builds a key or touches the cache.
		if (null != geometryAppearance && 0 == (mode & 0x1000)) {
			// The specific types are checked before the general ShapeNode branch, so moving that
			// branch up would take over their keys. The casts need each of them to be a ShapeNode.
			// The substring(0, 14) branches need a base key of at least 14 characters.
			// Locale.GERMAN is fixed so the key does not change with the UI locale.
			if (geometryAppearance instanceof GX ||
					geometryAppearance instanceof KX ||
					geometryAppearance instanceof D_)
				key = ((ShapeNode) geometryAppearance).getBaseKey();
			else if (geometryAppearance instanceof XKD ||
					geometryAppearance instanceof XKM)
				key = ((ShapeNode) geometryAppearance).getBaseKey() + fileName;
			else if (geometryAppearance instanceof B_ ||
					geometryAppearance instanceof UB)
				key = ((ShapeNode) geometryAppearance).getBaseKey().substring(0, 14)
						+ ((ShapeNode) geometryAppearance).getLocalizedOptions(Locale.GERMAN, true) + fileName;
			else if (geometryAppearance instanceof ShapeNode)
				key = ((ShapeNode) geometryAppearance).getBaseKey().substring(0, 14) + fileName;
			else if (geometryAppearance instanceof Option)
				key = ((Option) geometryAppearance).getCode() + fileName;
			else
				key = fileName;
			// The cached instance is returned as is, so every caller with this key shares one
			// Geometry. It keeps whatever mode and customisation it was first loaded with.
			if (geometryCache.containsKey(key))
				return (Geometry) geometryCache.get(key);
		}

		try {
			URL url = System180.class.getResource("/models/" + fileName + ".obj");
			ObjLoader loader = new ObjLoader(512, -1.0f);
			loader.load(url);

			// A mode of -1 is replaced by the shape node's own flags. A mode of 0 skips group
			// customisation.
			if (geometryAppearance instanceof ShapeNode) {
				if (-1 == mode)
					mode = ((ShapeNode) geometryAppearance).getGeometryFlags(0);
				if (0 != mode) {
					ArrayList list = loader.getGroups();
					((ShapeNode) geometryAppearance).onList(list, mode);
				}
			} else if (geometryAppearance instanceof Option && 0 != mode) {
				ArrayList list = loader.getGroups();
				((Option) geometryAppearance).collectInto(list, mode);
			}

			// When mode is still -1 here, as it can be for an Option, every bit is set, so the
			// segment geometry is chosen.
			result = ((mode & 0x2000) != 0) ? loader.getSegmentGeometry() : loader.getGeometry();

			// Java 3D capabilities have to be set before the geometry is made live or compiled.
			result.setCapability(18);
			result.setCapability(17);
			result.setCapability(0);
			result.setCapability(8);
			result.setCapability(4);

			// key is non-null only when bit 0x1000 was clear on entry. The user data lets the
			// geometry be traced back to its cache key.
			if (null != key) {
				result.setUserData(key);
				// Cache unless the caller explicitly asked for a fresh load
				if (0 == (mode & 0x1000))
					geometryCache.put(key, result);
			}
		} catch (FileNotFoundException e) {
			// A load failure is only logged, and the method returns null. Callers must allow for
			// that.
			System.err.println(e + " filename: " + fileName);
		} catch (ParsingErrorException e) {
			System.err.println(e);
		} catch (IncorrectFormatException e1) {
			System.err.println(e1);
		}
		return result;
	}

	/** Convenience overload: default texture planes along x and y, no texture. */
	private static Appearance createDefaultAppearance(int mode) {
		// These are the same planes buildAppearance falls back to for null, and tex is null, so
		// textured modes get no texture.
		return buildAppearance(mode, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), new Vector4f(0.0f, 1.0f, 0.0f, 0.0f), null);
	}

	/**
	 * Builds and returns the {@link Appearance} for the given mode.
	 *
	 * The mode itself is stored in the appearance's user-data.
	 *
	 * @param mode appearance mode
	 * @param sPlane plane for the s texture coordinate; x axis when null
	 * @param tPlane plane for the t texture coordinate; y axis when null
	 * @param tex texture used by the textured modes
	 * @return configured {@link Appearance}
	 */
	private static Appearance buildAppearance(int mode, Vector4f sPlane, Vector4f tPlane, Texture tex) {
		if (null == sPlane)
			sPlane = new Vector4f(1.0f, 0.0f, 0.0f, 0.0f);
		if (null == tPlane)
			tPlane = new Vector4f(0.0f, 1.0f, 0.0f, 0.0f);

		final float DEFAULT_SHININESS = 52;
		Appearance appearance = new Appearance();
		// The mode is boxed into the user data so it can be read back from the appearance.
		appearance.setUserData(mode);
		appearance.setCapability(10);
		appearance.setCapability(0);
		appearance.setCapability(2);

		// These attributes are shared by every appearance built here. Changing one changes them
		// all.
		appearance.setPolygonAttributes(polygonAttributes);
		appearance.setColoringAttributes(coloringAttributes);
		Material material = new Material();
		// This lets the material's colours be read after it goes live.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		if (mode == 2561) {
			material.setDiffuseColor(new Color3f(0.98f, 0.96f, 0.96f)); // white
			material.setShininess(DEFAULT_SHININESS);
		} else if (mode == 2577) {
			material.setDiffuseColor(new Color3f(0.08f, 0.08f, 0.08f));
			material.setShininess(62);
		} else if (mode == 3329) {
			material.setDiffuseColor(new Color3f(0.28f, 0.28f, 0.28f));
			material.setShininess(96);
		} else if ((mode & 4) != 0) {
			material.setDiffuseColor(0.12f, 0.12f, 0.12f);
			material.setShininess(12);
			appearance.setTexture(tex);

			TexCoordGeneration texGeneration = new TexCoordGeneration(0, 0, sPlane, tPlane);
			texGeneration.setCapability(4);
			texGeneration.setCapability(5);
			appearance.setTexCoordGeneration(texGeneration);

			Transform3D transform = new Transform3D();
			// With this scale a generated coordinate of 400 maps to 1.0, so the texture repeats
			// every 400 units. The scale 0.0012 below gives about 833 units, and 0.020 gives 50.
			transform.setScale(.0025);
			TextureAttributes ta = new TextureAttributes(5, transform, new Color4f(0.0f, 0.0f, 0.0f, 0.0f), 1);
			appearance.setTextureAttributes(ta);
		} else if (mode == 258 ||
				mode == 770 ||
				mode == 1026 ||
				mode == 1282 ||
				mode == 5122 ||
				mode == 5378 ||
				mode == 5634 ||
				mode == 5890 ||
				mode == 6146 ||
				mode == 6402 ||
				mode == 264 ||
				mode == 520 ||
				mode == 776) {
			material.setDiffuseColor(0.12f, 0.12f, 0.12f);
			material.setShininess(48);
			appearance.setTexture(tex);

			TexCoordGeneration texGeneration = new TexCoordGeneration(0, 0, sPlane, tPlane);
			appearance.setTexCoordGeneration(texGeneration);

			Transform3D transform = new Transform3D();
			transform.setScale(.0025);
			TextureAttributes ta = new TextureAttributes(5, transform, new Color4f(0.0f, 0.0f, 0.0f, 0.0f), 1);
			appearance.setTextureAttributes(ta);
		} else if (mode == 8192) {
			material.setAmbientColor(0.2f, 0.2f, 0.2f);
			material.setEmissiveColor(0.2f, 0.2f, 0.2f);
			material.setSpecularColor(0.2f, 0.2f, 0.2f);
			material.setDiffuseColor(0.2f, 0.2f, 0.2f);
			material.setShininess(2);
			appearance.setTexture(tex);

			TexCoordGeneration texGeneration = new TexCoordGeneration(0, 0, sPlane, tPlane);
			texGeneration.setCapability(4);
			texGeneration.setCapability(5);
			appearance.setTexCoordGeneration(texGeneration);

			Transform3D transform = new Transform3D();
			transform.setScale(.0012);
			TextureAttributes textureAttr = new TextureAttributes(5, transform, new Color4f(0.1f, 0.1f, 0.1f, 0.5f), 1);
			appearance.setTextureAttributes(textureAttr);
		} else if (mode == 1179648) {
			material.setDiffuseColor(0.12f, 0.12f, 0.12f);
			material.setShininess(48);
			appearance.setTexture(tex);
			// With no coordinate generation, this mode uses the texture coordinates stored in the
			// geometry.
			appearance.setTexCoordGeneration(null);

			Transform3D transform = new Transform3D();
			transform.setScale(.020d);
			TextureAttributes ta = new TextureAttributes(5, transform, new Color4f(0.0f, 0.0f, 0.0f, 0.0f), 1);
			appearance.setTextureAttributes(ta);
		} else if (mode == 514 || mode == 256) {
			material.setDiffuseColor(0.12f, 0.12f, 0.12f);
			material.setShininess(48);
		} else if (mode == 2) {
			material.setDiffuseColor(.2f, .2f, .2f);
			material.setShininess(20);
		} else if (mode == 2824) {
			material.setDiffuseColor(0.1f, 0.1f, 0.1f);
		} else if (mode == 3080) {
			material.setDiffuseColor(0.5f, 0.5f, 0.5f);
		} else if (mode == 40976) {
			material.setDiffuseColor(RED_COLOR);
			material.setShininess(DEFAULT_SHININESS);
		} else if (mode == 42000) {
			TransparencyAttributes transpAttr = new TransparencyAttributes(1, 0.4f, 2, 3);
			transpAttr.setCapability(2);
			appearance.setTransparencyAttributes(transpAttr);

			RenderingAttributes renderAttr = new RenderingAttributes(true, false, 0f, 6);
			appearance.setRenderingAttributes(renderAttr);

			material.setAmbientColor(1.0f, 0.0f, 0.0f);
			material.setEmissiveColor(1.0f, 0.0f, 0.0f);
			material.setDiffuseColor(1.0f, 0.0f, 0.0f);
			material.setSpecularColor(1.0f, 0.0f, 0.0f);
			material.setShininess(0);
		} else if (mode == 43024) {
			// A transparency value of 1.0 makes the surface fully transparent, and no material
			// colours are set for this mode.
			TransparencyAttributes textureTransparency = new TransparencyAttributes(1, 1.0f, 2, 3);
			textureTransparency.setCapability(2);
			appearance.setTransparencyAttributes(textureTransparency);

			RenderingAttributes renderingAttributes = new RenderingAttributes(true, false, 0.0f, 6);
			appearance.setRenderingAttributes(renderingAttributes);
		} else if (mode == 41232) {
			material.setAmbientColor(GREEN_COLOR);
			material.setEmissiveColor(GREEN_COLOR);
			material.setDiffuseColor(0.4f, 1.0f, 0.4f);
			material.setSpecularColor(GREEN_COLOR);
			material.setShininess(DEFAULT_SHININESS);
		} else if (mode == 41488) {
			TransparencyAttributes transpAttr = new TransparencyAttributes(1, 0.825f, 2, 3);
			transpAttr.setCapability(2);
			appearance.setTransparencyAttributes(transpAttr);

			RenderingAttributes renderingAttributes = new RenderingAttributes(true, false, 0f, 6);
			appearance.setRenderingAttributes(renderingAttributes);

			material.setDiffuseColor(0.8f, 0.9f, 0.9f);
			material.setShininess(30);
		}
		// Modes matched by no branch keep a default Material, with only the read capability set.
		appearance.setMaterial(material);
		return appearance;
	}

	/**
	 * Updates the bounds when asked, then recalculates the totals.
	 *
	 * @param affected true to update the bounds first
	 */
	public static void refreshScene(boolean affected) {
		// The bounds are updated first so that the totals use them.
		if (affected)
			updateBounds();
		// app must already be assigned, or this throws.
		app.recalculateTotals();
	}

	/**
	 * Asks the user whether a divide may go on.
	 *
	 * Only active when {@code counter == 0}: returns {@code -1} when the cancel
	 * button is chosen and {@code 1} otherwise. Any other counter is returned as is.
	 *
	 * @param sn       the node whose divide is pending
	 * @param counter  pass-through counter; 0 triggers the actual dialog
	 */
	public static int confirmDivide(ShapeNode sn, int counter) {
		if (counter == 0) {
			// Cancel is the first option, so a return of 0 means cancel.
			String[] options = new String[]{UIManager.getString("OptionPane.cancelButtonText", System180.locale), System180.messages.getString("continueButtonText")};
			int chosen = JOptionPane.showOptionDialog(app, System180.messages.getString("divide.err4.msg"),
					"", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

			// Closing the dialog returns -1, which is not 0, so it counts as continue.
			if (0 != chosen)
				counter = 1;
			else // cancel
				counter = -1;
		}
		return counter;
	}

	/**
	 * Calls {@code fixSides} on every stored cube.
	 */
	public static void updateEntries() {
		for (int i = 0; i < items.size(); i++) {
			Object shiftable = items.get(i);
			if (shiftable instanceof AbstractCube) {
				AbstractCube cube = (AbstractCube) shiftable;
				// The & binds tighter than |, so this is 0xf0 | (0xc & sideFlags). Only bits 0x4
				// and 0x8 of the cube's flags are kept, and bits 0xf0 are always set. For example,
				// sideFlags 0x0f gives 0xfc.
				cube.fixSides(0xf0 | 0xc & cube.sideFlags, null);
			}
		}
	}

	/**
	 * Returns the entry with the smallest translation coordinates.
	 */
	public static AbstractCube findLowestEntry() {
		// The list must not be empty, and its first element must be an AbstractCube. Otherwise get
		// or the cast throws.
		AbstractCube chosen = (AbstractCube) items.get(0);
		for (int i = 1; i < items.size(); i++) {
			Object possible = items.get(i);
			if (possible instanceof AbstractCube) {
				AbstractCube cube = (AbstractCube) possible;
				// A cube replaces the current pick when any one coordinate is smaller, not all
				// three. A later cube can therefore replace an earlier pick on a single axis.
				if (cube.translation.x < chosen.translation.x
						|| cube.translation.y < chosen.translation.y
						|| cube.translation.z < chosen.translation.z)
					chosen = cube;
			}
		}
		return chosen;
	}

}
