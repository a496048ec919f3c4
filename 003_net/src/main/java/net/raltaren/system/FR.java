package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Part built from four shapes. The first shape takes its appearance from the
 * appearance id, which the option PB0301 replaces; the other shapes use fixed
 * appearances. The sizes of the other shapes depend on the height.
 */
public class FR extends ShapeNode implements Externalizable
{
   private static final long serialVersionUID = 0L;

   /** Number of separate graphics shapes */
   protected int partCount = 4;

   static final String SUFFIX_W = "W";
   static final String SUFFIX_WB = "WB";

   /** Locale of the cached localized name */
   private transient Locale cachedLocale;
   
   /**
    * Default constructor for deserialization
    */
   public FR()
   {
   }

   /**
    * Constructor
    * @param width Width of part
    * @param height Height of part
    * @param depth Depth of part
    * @param rotation Rotation
    * @param translation Translation
    */
   public FR(float width, float height, float depth,
      AxisAngle4f rotation, Vector3f translation)
   {
      this.width = width;
      this.height = height;
      this.depth = depth;
      this.rotation = rotation;
      this.translation = translation;
      this.appearanceId = 2561;
      // This must run before rebuildGeometry, which writes into shapes and shapeGroup. partCount
      // is already 4 here because field initializers run before the constructor body.
      initGraph(partCount);
      if (rotation != null) transform.setRotation(rotation);
      if (translation != null) transform.setTranslation(translation);
      transformGroup.setTransform(transform);
      rebuildGeometry();
      setSuffix(SUFFIX_W, null);
   }

   /**
    * Create the graphics object structure. Shape 0 is placed in the outer
    * transform group, the other shapes in the inner one.
    * @param count Requested number of shapes
    */
   @Override
   protected void initGraph(int count)
   {                              
      // Java 3D capability bits
      setCapability(17);
      setCapability(1);
      transform = new Transform3D();
      transformGroup = new TransformGroup();
      transformGroup.setCapability(17);
      transformGroup.setCapability(18);
      shapeGroup = new TransformGroup();
      shapeGroup.setCapability(14);
      shapeGroup.setCapability(12);
      shapeGroup.setCapability(13);
      shapeGroup.setCapability(17);
      shapeGroup.setCapability(18);
      transformGroup.addChild(shapeGroup);
      shapes = new Shape3D[count];
      for (int si = 0; si < count; ++si)
      {
         shapes[si] = new Shape3D();
         shapes[si].setCapability(14);
         shapes[si].setCapability(15);
         shapes[si].setCapability(12);
         shapes[si].setCapability(13);
         // Only shape 0 sits directly under the outer group. Shapes 1 to 3 go under shapeGroup and
         // so also take its rotation.
         if (si == 0) transformGroup.addChild(shapes[si]);
         else shapeGroup.addChild(shapes[si]);
      }
      addChild(transformGroup);
   }
   
   /**
    * Add an option to this part
    * @param option Option object to be added
    * @param undo Compound edit or null
    */
   @Override
   public void addOption(Option option, CompoundEdit undo)
   {
      // Options with any other code are ignored and never reach the superclass. An option already
      // in the list, by equals, is ignored too.
      if (option.getCode().equals("PB0301"))
      {
         if (options == null) options = new ArrayList<Option>();
         if (!options.contains(option))
         {
            options.add(option);
            // This runs after the add because it reads the option list. Both caches are cleared so
            // the next name and key include the new option.
            refreshAppearance();
            cachedKey = null; cachedHash = null;
            super.addOption(option, undo);
         }
      }
   }

   /**
    * Remove an option from this part
    * @param option Option object to be removed
    * @param undo Compound edit or null
    */
   @Override
   public void removeOption(Option option, CompoundEdit undo)
   {
      if (option.getCode().equals("PB0301") && options != null)
      {
         for (int oi = 0; oi < options.size(); ++oi)
         {
            Option optj = (Option)options.get(oi);
            if (optj.equals(option))
            {
               options.remove(optj);
               refreshAppearance();
               cachedKey = null; cachedHash = null;
            }
         }
         // This is called even when no entry matched, but never when the list is null or the code
         // differs.
         super.removeOption(option, undo);
      }
   }

   /**
    * Refresh appearance when options are changed. Shape 0 gets appearance
    * 2577 when option PB0301 is chosen.
    */
   @Override
   public void refreshAppearance()
   {
      int appId = appearanceId;
      if (options != null)
      {
         for (int oi = 0; oi < options.size(); ++oi)
         {
			Option optj = (Option)options.get(oi);
			if (optj.getCode().equals("PB0301"))
               appId = 2577;
         }
      }
      // Shapes 1 to 3 keep their fixed appearances and only shape 0 follows the option. The shapes
      // array needs at least four entries or this throws.
      Appearance ap = Appearances.getAppearance(getShapeName(0), appId);
      shapes[0].setAppearance(ap);
      shapes[1].setAppearance(Appearances.TOP_RAIL_APPEARANCE);
      shapes[2].setAppearance(Appearances.BOTTOM_RAIL_APPEARANCE);
      shapes[3].setAppearance(Appearances.HANDRAIL_APPEARANCE);
   }
   
   /**
    * Set appearance
    * @param bits Appearance bits
    * @param mask Mask for appearance bits
    * @param undo Compound edit or null
    */
   @Override
   public void setAppearance(int bits, int mask, CompoundEdit undo)
   {
      if ((mask & 1) == 1)
      {
         // When mask bit 1 is set but bits bit 1 is clear, the whole call is dropped, including
         // any other masked bits. For example, mask 3 with bits 2 changes nothing.
         if ((bits & 1) == 0) return;
      }

      super.setAppearance(bits, mask, undo);
   }
   
   /**
    * Map a suffix name to the shared constant of this class.
    * @param name Original name
    * @return Shared constant or the original name itself
    */
   @Override
   protected String transformString(String name)
   {
      // Equal names are replaced by the constant itself, so a reference comparison such as suffix
      // == SUFFIX_WB holds for them.
      if (name != null) if (name.equals(SUFFIX_W)) return SUFFIX_W;
      else if (name.equals(SUFFIX_WB)) return SUFFIX_WB;      
      return name;
   }
   
   /**
    * This part cannot be resized
    */
   @Override
   public void resize(float width, float height, float depth,
      CompoundEdit undo)
   {
   }

   /**
    * Add special flags to the geometry creation method
    * @param si Index number of shape
    * @return Geometry flags
    */
   @Override
   public int getGeometryFlags(int si)
   {
      return 0;
   }

   /**
    * Resolve geometry name for given part. The height of the part determines
    * which size of geometry is used for shapes 1 to 3.
    * @param si Index number of shape
    */
   @Override
   public String getShapeName(int si)
   {
      // Heights are compared exactly, so only 90 and 120 pick the smaller sets and a value such as
      // 90.5 falls through to the 100 set. rebuildGeometry, getSizeClass and getSizeValue use the
      // same tests.
      if (si == 1)
      {
         if (height == 90f) return "FR__50____";
         else if (height == 120f) return "FR__75____";
         else return "FR_100____";
      }
      else if (si == 2)
      {
         if (height == 90f) return "FR__50____.1";
         else if (height == 120f) return "FR__75____.1";
         else return "FR_100____.1";
      }
      else if (si == 3)
      {
         if (height == 90f) return "FR__50____.2";
         else if (height == 120f) return "FR__75____.2";
         else return "FR_100____.2";
      }
      else return super.getShapeName(si);
   }

   /**
    * Implement updating of mesh objects
    */
   @Override
   public void rebuildGeometry()
   {
	  // The main shape
      shapes[0].setGeometry(Appearances.getGeometry(getShapeName(0), 0, this));

      // Inner transform has random rotation around vertical axis
      Transform3D it = new Transform3D();
      // A new angle in [0, π) around the y axis is drawn on every rebuild. Shapes 1 to 3 and the
      // floor outline therefore face a different way after each rebuild, while shape 0, which
      // hangs off the outer group, never turns.
      it.setRotation(new AxisAngle4f(0f, 1f,
         0f, (float)(Math.random() * Math.PI)));
      shapeGroup.setTransform(it);
      
      // Height dependent shapes
      if (height == 90f)
      {
         // These names must stay equal to what getShapeName returns for shapes 1 to 3 at the same
         // height.
         shapes[1].setGeometry(Appearances.getSharedGeometry("FR__50____",
            0, "FR__50____"));
         shapes[2].setGeometry(Appearances.getSharedGeometry("FR__50____.1",
            0, "FR__50____.1"));
         shapes[3].setGeometry(Appearances.getSharedGeometry("FR__50____.2",
            0, "FR__50____.2"));
      }
      else if (height == 120f)
      {
         shapes[1].setGeometry(Appearances.getSharedGeometry("FR__75____",
            0, "FR__75____"));
         shapes[2].setGeometry(Appearances.getSharedGeometry("FR__75____.1",
            0, "FR__75____.1"));
         shapes[3].setGeometry(Appearances.getSharedGeometry("FR__75____.2",
            0, "FR__75____.2"));
      }
      else
      {
         shapes[1].setGeometry(Appearances.getSharedGeometry("FR_100____",
            0, "FR_100____"));
         shapes[2].setGeometry(Appearances.getSharedGeometry("FR_100____.1",
            0, "FR_100____.1"));
         shapes[3].setGeometry(Appearances.getSharedGeometry("FR_100____.2",
            0, "FR_100____.2"));
      }
      refreshAppearance();
      
      // Floor outline, sized by the height of the part
      for (int ci = shapeGroup.numChildren() - 1; ci >= 0; --ci)
         if (shapeGroup.getChild(ci) instanceof FloorShape) shapeGroup.removeChild(ci);
      if (height == 90f)
      {
         // For height 90 the outline lies at y -96 and spans x -8 to 8 and z 12 to 38. The larger
         // heights use lower and longer outlines.
         shapeGroup.addChild(new FloorShape(new Point3f[]
         {
            new Point3f(-8f, -96f, 38f),
            new Point3f(-8f, -96f, 12f),
            new Point3f(8f, -96f, 12f),
            new Point3f(8f, -96f, 38f)
         }));
      }
      else if (height == 120f)
      {
         shapeGroup.addChild(new FloorShape(new Point3f[]
         {
            new Point3f(-8f, -115f, 41f),
            new Point3f(-8f, -115f, 5f),
            new Point3f(8f, -115f, 5f),
            new Point3f(8f, -115f, 41f)
         }));
      }
      else
      {
         shapeGroup.addChild(new FloorShape(new Point3f[]
         {
            new Point3f(-9.5f, -144f, 52f),
            new Point3f(-9.5f, -144f, 4f),
            new Point3f(9.5f, -144f, 4f),
            new Point3f(9.5f, -144f, 52f)
         }));
      }
   }

   /**
    * Get size class of the part. This returns value 1 for height 90, 2 for
    * height 120 or 3 for any other height.
    */
   public int getSizeClass()
   {
      return height == 90f ? 1 : (height == 120f ? 2 : 3);
   }

   /**
    * Get size value used in names and keys (50, 75 or 100)
    */
   public int getSizeValue()
   {
      return height == 90f ? 50 : (height == 120f ? 75 : 100);
   }

   /**
    * Get localized name
    * @param locale Locale for which name is returned
    * @return Localized name string
    */
   @Override
   public String getLocalizedName(Locale locale)
   {
      // The text is cached together with its locale and built again when another locale is
      // requested or an option change clears the cache.
      if (cachedHash == null || !locale.equals(cachedLocale))
      {
         cachedLocale = locale;
         ResourceBundle res = ResourceBundle.getBundle("AT", locale);
         StringBuilder tb = new StringBuilder();
         try
         {
            // This is a reference comparison, so only the SUFFIX_WB constant selects TYPE.FRB.
            tb.append(res.getString(suffix == SUFFIX_WB ?
               "TYPE.FRB" : "TYPE.FR"));
            tb.append('-');
            tb.append("FR");
            tb.append('-');
            tb.append(getSizeValue());
            tb.append('-');
            tb.append("VN");
            if (options != null)
               for (int oi = 0; oi < options.size(); ++oi)
               tb.append(" " + res.getString("OPTION." +
                  ((Option)options.get(oi)).getCode()));
         }
         catch (MissingResourceException e)
         {
         }
         // If a resource is missing, the text built so far is kept and cached. For example, a
         // missing option entry drops that option and every option after it.
         cachedHash = tb.toString();
      }  
      return cachedHash;
   }

   /**
    * Get base key
    * @return Base key
    */
   @Override
   public String getBaseKey()
   {
      if (cachedKey == null)
      {
         // The key is FR, the padded size value, eight underscores, VN, the suffix, then |code for
         // each option. Height 120 with suffix W and PB0301 gives FR, padded 75, then
         // ________VNW|PB0301.
         StringBuilder tb = new StringBuilder("FR");
		 tb.append(padToFourDigits(getSizeValue()));
         tb.append("________");
         tb.append("VN");
         if (suffix != null) tb.append(suffix);
         if (options != null)
            for (int oi = 0; oi < options.size(); ++oi)
               tb.append("|" + ((Option)options.get(oi)).getCode());
         cachedKey = tb.toString();
      }  
      return cachedKey;
   }

   
   /**
    * Let superclass restore its items using locally defined shape count.
    * @param data Data to read
    * @param si Number of shapes (ignored)
    */
   @Override
   protected void restoreState(HashMap data, int si)
   {
      // The shape count is always partCount, 4, whatever the caller passes.
      super.restoreState(data, partCount);
   }
}
