/*
 * Models a three-shape component whose geometry, catalogue key and label come from its height,
 * depth, appearance code, a two-character face suffix and the KD options chosen in a two-slot
 * switch group. selectCM toggles a slot, adds or removes KDA children and then calls addOption or
 * removeOption, which store KD options and call refreshAllGeometries. The suffix setters all pass
 * through adjustSuffix, so every stored suffix is one of the shared constants and can be compared
 * by identity. getName first refreshes duplex from depth and then maps the suffix to a name;
 * getNameWithIndex adds option flags and a shape index to that name. getPrefix and
 * getLocalizedName cache their results in key and cachedLabel, and setDuplex clears both caches.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

import net.raltaren.geometry.GeometryData;

public class S2 extends Component2 implements Externalizable, Describable, SelectionEditor
{
    private static final long serialVersionUID = 0L;

    /**
     * Number of shapes handled here: shapes 0 and 1 carry the named body geometry, and shape 2
     * carries the repeated hole-line clones.
     */
    protected int partCount = 3;

    /**
     * Switch group rebuilt by clearSelection; selectCM, setSelectedIndex and restoreState read and
     * set its per-slot selection and flags.
     */
    protected OptionSwitchGroup shapeGroup;
    /**
     * Public and static, so a change reaches every instance at its next getName call.
     */
    public static int duplexDepth = 600; // ab dieser Tiefe ist die Ausführung duplex

    // Warnung: diese Suffixes kontollieren auch den Unterschied der Geometry.
    final static String NO_SUFFIX = "";

    /**
     * The first character is read for hits with z below zero and the second for the other side,
     * and '_' marks an unmarked side.
     */
    final static String SUFFIX_B_LEFT = "B_";

    final static String SUFFIX_B_RIGHT = "_B";

    final static String SUFFIX_B_BOTH = "BB";

    final static String SUFFIX_D_LEFT = "D_";

    final static String SUFFIX_D_RIGHT = "_D";

    final static String SUFFIX_D_BOTH = "DD";

    /**
     * V suffixes never count as a hole line: hasHole and toggleSideSuffix return false, getPrefix
     * writes "S_" and shape 2 gets no geometry.
     */
    final static String SUFFIX_V_LEFT = "V_";

    final static String SUFFIX_V_RIGHT = "_V";

    final static String SUFFIX_V_BOTH = "VV";

    /**
     * Picks the D variants over the B variants; it is derived from depth in the constructor and in
     * getName, and saved under key 160 in the state map.
     */
    boolean duplex = false;

    public S2()
    {
    }

    public S2(float height, float depth, int appearanceCode)
    {
        this.locked = true;

        this.height = height;
        this.depth = depth;
        this.appearanceCode = appearanceCode;
        // Height and depth must already be set here, because clearSelection sizes the switch group
        // from them.
        initGroups(this.partCount);
        // Depth at or above duplexDepth gives duplex, e.g. 600 gives true and 599.5 gives false.
        this.duplex = !(this.depth < S2.duplexDepth);
    }

    @Override
    protected void initGroups(int shapeCount)
    {
        super.initGroups(shapeCount);
        this.clearSelection();
    }

    @Override
    public String getDebugName()
    {
        return "S";
    }

    @Override
    public String describe()
    {
        StringBuilder sb = new StringBuilder();

        // Yields the prefix alone, or the prefix, '_' and the German option text when that text is
        // not empty.
        sb.append(this.getPrefix());
        String optionText = this.getLocalizedOptionText(Locale.GERMAN, true);
        if (optionText.length() > 0)
        {
            sb.append("_");
            sb.append(optionText);
        }

        return sb.toString();
    }

    @Override
    public void clearSelection()
    {
        // A rebuild (after a resize) replaces the old group; the new one is filled before it goes
        // into the scene, because a live group takes no new TransformGroup children.
        if (this.shapeGroup != null)
        {
            this.pivotGroup.removeChild(this.shapeGroup);
        }
        // The group has two option slots and takes the current height and depth.
        this.shapeGroup = new OptionSwitchGroup(2, this.height, 0.0f, this.depth);

        OptionCM option;
        // Each slot gets an option and its geometry; selectCM later reads the option's rowCount as
        // the type that decides where KDA children go.
        option = new OptionKD(1, 8, 0.0f, 0.0f, 0);
        this.shapeGroup.setOption(0, option, AppearanceFactory.getGeometry("CMS201", 7, this));
        option = new OptionKD(2, 16, 0.0f, 0.0f, 0);
        this.shapeGroup.setOption(1, option, AppearanceFactory.getGeometry("CMS210", 7, this));
        this.pivotGroup.addChild(this.shapeGroup);
    }

    @Override
    public void setSelectedIndex(int flags)
    {
        // Only flag bit 1 together with a height of at least 180 and a depth of at least 348 gives
        // 3; e.g. height 180 and depth 348 give 3, but height 179 gives 0.
        if ((flags & 1) != 0 && !(this.height < 180.0f) && !(this.depth < 348.0f))
        {
            this.shapeGroup.applyFlags(3);
        } else
        {
            this.shapeGroup.applyFlags(0);
        }
    }

    @Override
    public void selectCM(int index, String cmLabel, CompoundEdit currentEdit)
    {
        super.selectCM(index, cmLabel, currentEdit);
        
        // Without a "K" in the label the flags stay 0, so no KDA children are added and only the
        // option itself is added or removed.
        int flags = cmLabel.contains("K") ? 3 : 0;
        OptionCM option = (OptionCM) this.shapeGroup.options[index];
        int type = option.rowCount;
        float spacing = option.spacing;
        float offset = option.offset;

        // wasSelected is the state before the toggle. The adding branch runs when it was selected.
        boolean wasSelected = this.shapeGroup.isSelected(index);
        this.shapeGroup.setSelected(index, !wasSelected);
        if (wasSelected)
        {
            // Bit 1 places a child at z -7 and bit 2 at z +7; type 8 is turned +90 and moved down,
            // type 16 turned -90 and moved up, e.g. height 360 gives y = ∓140.5.
            if ((flags & 1) != 0)
            {
                if (type == 8)
                {
                    KDA c = new KDA(type, 1);
                    c.setRotation(90.0f, 0.0f, 0.0f);
                    c.setTranslation(0.0f, -(this.height / 2.0f - 39.5f), -7.0f);
                    if (bi.getMetalMode() == 2577)
                    	c.addOption(AppearanceFactory.optionPb, null);

                    this.addC(c, null);
                } else if (type == 16)
                {
                    KDA c = new KDA(type, 1);
                    c.setRotation(-90.0f, 0.0f, 0.0f);
                    c.setTranslation(0.0f, this.height / 2.0f - 39.5f, -7.0f);
                    if (bi.getMetalMode() == 2577)
                    	c.addOption(AppearanceFactory.optionPb, null);
                    this.addC(c, null);
                }
            }
            if ((flags & 2) != 0)
            {
                if (type == 8)
                {
                    KDA c = new KDA(type, 2);
                    c.setRotation(90.0f, 0.0f, 0.0f);
                    c.setTranslation(0.0f, -(this.height / 2.0f - 39.5f), 7.0f);
                    if (bi.getMetalMode() == 2577)
                    	c.addOption(AppearanceFactory.optionPb, null);
                    this.addC(c, null);
                } else if (type == 16)
                {
                    KDA c = new KDA(type, 2);
                    c.setRotation(-90.0f, 0.0f, 0.0f);
                    c.setTranslation(0.0f, this.height / 2.0f - 39.5f, 7.0f);
                    if (bi.getMetalMode() == 2577)
                    	c.addOption(AppearanceFactory.optionPb, null);
                    this.addC(c, null);
                }
            }
            // For a KD id, addOption stores the option once and rebuilds the geometries.
            this.addOption(option, currentEdit);
        } else
        {
            if (this.childGroup != null)
            {
                // Removes every KDA child of the same type that has bit 1 or bit 2 set, so both
                // sides go at once.
                Iterator iter = this.childGroup.getAllChildren();
                while (iter.hasNext())
                {
                    Object c = iter.next();
                    if (c instanceof KDA && ((KDA) c).type == type
                            && (((KDA) c).flags & 3) != 0)
                    {
                        removeC((KDA) c, null);
                    }
                }
            }
            this.removeOption(option, currentEdit);
        }
    }

    @Override
    public void resetAppearance()
    {
        // Shape 0 gets the appearance looked up by its indexed name and the appearance code;
        // shapes 1 and 2 get the base appearance, and shape 2 only when it exists.
        this.shapes[0].setAppearance(AppearanceFactory.getAppearance(this.getNameWithIndex(0), this.appearanceCode));
        this.shapes[1].setAppearance(AppearanceFactory.baseAppearance);
        if (this.shapes[2] != null)
            this.shapes[2].setAppearance(AppearanceFactory.baseAppearance);
    }

    @Override
    public void setAppearance(int newCode, int flags, CompoundEdit currentEdit)
    {
        // With bit 1 set the change passes only when bit 2 is also set and newCode has bit 2 or 4;
        // e.g. flags 1 are ignored, flags 3 with code 2 apply, flags 3 with code 8 are ignored,
        // and flags 0 or 2 always pass.
        if ((flags & 1) == 1)
        {
            if ((flags & 2) == 0 || (newCode & 6) == 0)
                return;
        }
        super.setAppearance(newCode, flags, currentEdit);
    }

    @Override
    public void applyAppearance(Appearance app, int slot)
    {
        if (app == null)
            this.resetAppearance();
        else
        {
            // A non-null appearance goes onto all partCount shapes; null restores the per-shape
            // defaults.
            for (int i = 0; i < this.partCount; i++)
            {
                this.shapes[i].setAppearance(app);
            }
        }
    }

    @Override
    public void resize(float dw, float dh, float dd, CompoundEdit currentEdit)
    {
        // All-zero deltas return before any resize or translation.
        if (dw == 0.0f && dh == 0.0f && dd == 0.0f)
            return;

        super.resize(dw, dh, dd, currentEdit);

        // Hoehe: Ursprung liegt in der Mitte der Hoehe
        translate(0.0f, dh / 2.0f, 0.0f, null);
    }

    @Override
    public void addOption(Option option, CompoundEdit currentEdit)
    {
        String id = option.getId();
        // A KD option already in the list is ignored entirely: no refresh and no base call.
        if (id.startsWith("KD"))
        {
            if (this.options == null)
                this.options = new ArrayList();
            if (!this.options.contains(option))
            {
                this.options.add(option);

                this.refreshAllGeometries();

                super.addOption(option, currentEdit);
            }
        } else if (id.equals("PB0301"))
        {
            // PB0301 is passed to each child and then to the base class, but only when childGroup
            // exists; other ids are ignored.
            if (this.childGroup != null)
            {
                Iterator iter = this.childGroup.getAllChildren();
                while (iter.hasNext())
                {
                    // Every child must be a Component2, otherwise the cast throws.
                    Component2 c = (Component2) iter.next();
                    c.addOption(option, currentEdit);
                }
                super.addOption(option, currentEdit);
            }
        }
    }

    @Override
    public void removeOption(Option option, CompoundEdit currentEdit)
    {
        String id = option.getId();
        // Each entry equal to the option is removed, with a refresh after each one; the base call
        // runs whenever the list exists, even when nothing matched.
        if (id.startsWith("KD"))
        {
            if (this.options != null)
            {
                for (int i = 0; i < this.options.size(); i++)
                {
                    Option o = this.options.get(i);
                    if (o.equals(option))
                    {
                        this.options.remove(o);
                        this.refreshAllGeometries();
                    }
                }
                super.removeOption(option, currentEdit);
            }
        } else if (id.equals("PB0301"))
        {
            if (this.childGroup != null)
            {
                Iterator iter = this.childGroup.getAllChildren();
                while (iter.hasNext())
                {
                    Component2 c = (Component2) iter.next();
                    c.removeOption(option, currentEdit);
                }
                super.removeOption(option, currentEdit);
            }
        }
    }

    public void setFaceSuffix(int face, boolean both)
    {
        // Only bits 4 and 8 are kept in faces (mask 0xc).
        this.faces = face & 0xc;
        String suffix = NO_SUFFIX;
        // With both set and face other than 12, the face flips to the other side, e.g. face 4
        // becomes 8 and yields the left suffix; face 12 stays 12, and values other than 4, 8 and
        // 12 give no suffix.
        face = both && face != 12 ? face ^ 0xc : face;
        if (face == 4)
            suffix = this.duplex ? SUFFIX_D_RIGHT : SUFFIX_B_RIGHT;
        else if (face == 8)
            suffix = this.duplex ? SUFFIX_D_LEFT : SUFFIX_B_LEFT;
        else if (face == 12)
            suffix = this.duplex ? SUFFIX_D_BOTH : SUFFIX_B_BOTH;
        this.setSuffix(suffix, null);
    }

    @Override
    public void setSuffix(String suffix, CompoundEdit currentEdit)
    {
        // Null and "__" both mean no suffix; adjustSuffix then makes the identity check below
        // work, and geometry is rebuilt only on a real change.
        if (suffix == null || suffix.equals("__"))
            suffix = NO_SUFFIX;

        suffix = this.adjustSuffix(suffix);

        if (this.suffix != suffix)
        {
            super.setSuffix(suffix, currentEdit);
            this.refreshAllGeometries();
        }
    }

    public void setSuffixByFace(int face, String suffix, CompoundEdit currentEdit)
    {
        // Starts from the current two-character suffix, or "__" when there is none; face 4
        // replaces the first character and face 8 the second.
        String s = "__";
        if (this.suffix != null && this.suffix != NO_SUFFIX)
            s = this.suffix;
        if (face == 4)
        {
            // The argument should be a single character, or the result is longer than two
            // characters; e.g. "B_" with face 8 and "B" gives "BB", which maps to SUFFIX_B_BOTH.
            s = suffix + s.substring(1, 2);
        } else if (face == 8)
        {
            s = s.substring(0, 1) + suffix;
        }
        if (s.equals("__"))
        {
            s = NO_SUFFIX;
        }

        s = this.adjustSuffix(s);

        if (this.suffix != s)
        {
            super.setSuffix(s, currentEdit);
            this.refreshAllGeometries();
        }
    }

    /**
     * On a change both caches are cleared so getPrefix and getLocalizedName rebuild, and a B
     * suffix turns into its D counterpart or back; V and empty suffixes stay unchanged.
     */
    private void setDuplex(boolean duplex)
    {
        if (this.duplex != duplex)
        {
            this.duplex = duplex;
            this.key = null;
            this.cachedLabel = null;
            if (this.duplex)
            {
                this.suffix = this.suffix == SUFFIX_B_LEFT ? SUFFIX_D_LEFT : this.suffix == SUFFIX_B_RIGHT ? SUFFIX_D_RIGHT
                        : this.suffix == SUFFIX_B_BOTH ? SUFFIX_D_BOTH : this.suffix;
            } else
            {
                this.suffix = this.suffix == SUFFIX_D_LEFT ? SUFFIX_B_LEFT : this.suffix == SUFFIX_D_RIGHT ? SUFFIX_B_RIGHT
                        : this.suffix == SUFFIX_D_BOTH ? SUFFIX_B_BOTH : this.suffix;
            }
        }
    }

    @Override
    public float getWeight()
    {
        // The two characters at indexes 14 and 15 of the prefix are replaced with "MS" before the
        // price lookup; the prefix must be at least 14 characters long, or replace throws.
        StringBuilder b = new StringBuilder(this.getPrefix());
        b.replace(14, 16, "MS");
        return System180.getPrice(b.toString());
    }

    @Override
    public boolean isOptional()
    {
        // Bit 0x20 of the appearance code marks the component as optional.
        return (this.appearanceCode & 0x20) != 0;
    }

    /**
     * Bestimme die betroffene Seite.
     */
    public int getFaceIndex(Point3d intersect)
    {
        // A non-zero result comes only when faces is exactly 4 or 8, e.g. faces 4 with z = -1
        // gives 4 and with z = 1 gives 0; faces 12 or 0 always gives 0.
        int face = 0;
        boolean left = intersect.z < 0.0;
        if (this.faces == 4)
            face = left ? 4 : 0;
        else if (this.faces == 8)
            face = left ? 0 : 8;
        return face;
    }

    public boolean hasHole(Point3d intersect)
    {
        // V suffixes and an empty suffix report no hole; otherwise the character for the hit side
        // decides, e.g. "B_" gives true for z < 0 and false for z > 0.
        boolean hasVSuffix = (this.suffix == S2.SUFFIX_V_LEFT | this.suffix == S2.SUFFIX_V_RIGHT | this.suffix == S2.SUFFIX_V_BOTH);
        if (hasVSuffix)
            return false;

        boolean hasHoleline = false;
        if (this.suffix != null && this.suffix != S2.NO_SUFFIX)
        {
            boolean left = intersect.z < 0.0;
            if (left)
            {
                if (!this.suffix.substring(0, 1).equals("_"))
                    hasHoleline = true;
            } else
            {
                if (!this.suffix.substring(1, 2).equals("_"))
                    hasHoleline = true;
            }
        }
        return hasHoleline;
    }

    /**
     * Ergänze die Markierung der angegebenen Seite.
     */
    public void cycleSuffix(int face, CompoundEdit currentEdit)
    {
        // Only adds a mark: a side that is already marked, a BOTH suffix or a face other than 4 or
        // 8 leaves the suffix unchanged, e.g. "_B" with face 4.
        if (face == 4)
        {
            if (this.suffix == S2.NO_SUFFIX)
                this.setSuffix(this.duplex ? S2.SUFFIX_D_RIGHT : S2.SUFFIX_B_RIGHT, currentEdit);
            else if (this.suffix == S2.SUFFIX_B_LEFT)
                this.setSuffix(S2.SUFFIX_B_BOTH, currentEdit);
            else if (this.suffix == S2.SUFFIX_D_LEFT)
                this.setSuffix(S2.SUFFIX_D_BOTH, currentEdit);
            else if (this.suffix == S2.SUFFIX_V_LEFT)
                this.setSuffix(S2.SUFFIX_V_BOTH, currentEdit);
        } else if (face == 8)
        {
            if (this.suffix == S2.NO_SUFFIX)
                this.setSuffix(this.duplex ? S2.SUFFIX_D_LEFT : S2.SUFFIX_B_LEFT, currentEdit);
            else if (this.suffix == S2.SUFFIX_B_RIGHT)
                this.setSuffix(S2.SUFFIX_B_BOTH, currentEdit);
            else if (this.suffix == S2.SUFFIX_D_RIGHT)
                this.setSuffix(S2.SUFFIX_D_BOTH, currentEdit);
            else if (this.suffix == S2.SUFFIX_V_RIGHT)
                this.setSuffix(S2.SUFFIX_V_BOTH, currentEdit);
        }
    }

    public int getFaceFromPoint(Point3d p)
    {
        // Points with z exactly 0 count as face 8.
        return p.z < 0.0 ? 4 : 8;
    }

    /**
     * Schalte die Markierung der getroffenen Seite um.
     */
    public boolean toggleSideSuffix(Point3d intersect, CompoundEdit currentEdit)
    {
        // Returns true only when the hit side goes from unmarked to marked, e.g. "B_" hit at z > 0
        // becomes "BB" and returns true, while a hit at z < 0 gives "__", which setSuffix turns
        // into NO_SUFFIX, and returns false.
        boolean hasVSuffix = (this.suffix == S2.SUFFIX_V_LEFT | this.suffix == S2.SUFFIX_V_RIGHT | this.suffix == S2.SUFFIX_V_BOTH);
        if (hasVSuffix)
            return false;

        boolean wasSingle = false;
        String current = this.suffix;
        if (current == null | current == NO_SUFFIX)
        {
            current = "__";
        }
        boolean left = intersect.z < 0.0;
        StringBuilder sb = new StringBuilder();
        if (left)
        {
            if (current.substring(0, 1).equals("_"))
            {
                sb.append(this.duplex ? "D" : "B");
                wasSingle = true;
            } else
                sb.append("_");

            sb.append(current.substring(1, 2));
        } else
        {
            sb.append(current.substring(0, 1));
            if (current.substring(1, 2).equals("_"))
            {
                sb.append(this.duplex ? "D" : "B");
                wasSingle = true;
            } else
                sb.append("_");
        }
        setSuffix(sb.toString(), currentEdit);
        return wasSingle;
    }

    @Override
    protected String adjustSuffix(String s)
    {
        // Maps any equal string to the shared constant instance, which every identity comparison
        // in this class needs; unknown strings and null come back unchanged.
        if (s != null)
        {
            if (s.equals(""))
            {
                return S2.NO_SUFFIX;
            } else if (s.equals("B_"))
            {
                return S2.SUFFIX_B_LEFT;
            } else if (s.equals("_B"))
            {
                return S2.SUFFIX_B_RIGHT;
            } else if (s.equals("BB"))
            {
                return S2.SUFFIX_B_BOTH;
            } else if (s.equals("D_"))
            {
                return S2.SUFFIX_D_LEFT;
            } else if (s.equals("_D"))
            {
                return S2.SUFFIX_D_RIGHT;
            } else if (s.equals("DD"))
            {
                return S2.SUFFIX_D_BOTH;
            } else if (s.equals("V_"))
            {
                return S2.SUFFIX_V_LEFT;
            } else if (s.equals("_V"))
            {
                return S2.SUFFIX_V_RIGHT;
            } else if (s.equals("VV"))
            {
                return S2.SUFFIX_V_BOTH;
            }
        }
        return s;
    }

    public String getName()
    {
        // Duplex is refreshed from the current depth first, so a resize across duplexDepth switches
        // B and D before the lookup.
        this.setDuplex(!(this.depth < S2.duplexDepth));
        String name = null;
        // V suffixes and an empty suffix both fall through to "S2__".
        if (this.suffix == S2.SUFFIX_B_LEFT)
        {
            name = "S201";
        } else if (this.suffix == S2.SUFFIX_B_RIGHT)
        {
            name = "S210";
        } else if (this.suffix == S2.SUFFIX_B_BOTH)
        {
            name = "S211";
        } else if (this.suffix == S2.SUFFIX_D_LEFT)
        {
            name = "S202";
        } else if (this.suffix == S2.SUFFIX_D_RIGHT)
        {
            name = "S220";
        } else if (this.suffix == S2.SUFFIX_D_BOTH)
        {
            name = "S222";
        } else
            name = "S2__";

        return name;
    }

    @Override
    public int getGeometryFlags(int index)
    {
        // These values match the flags refreshAllGeometries passes: 7 for shapes 0 and 1, and 1
        // for shape 2.
        if (index == 2)
        {
            return 1;
        }

        return 7;
    }

    @Override
    public String getNameWithIndex(int index)
    {
        String name = this.getName();
        // Option flags are written in binary, padded to two digits, and only for shapes 0 and 1,
        // e.g. flags 1 give "S201KD01" and "S201KD01_1", while shape 2 gives "S201_2"; flags of 4
        // or more produce three digits.
        int flags = this.getOptionFlags();
        if (flags != 0 && index < 2)
        {
            String s = Integer.toBinaryString(flags);
            s = String.format("%2s", s).replace(' ', '0');
            name += "KD" + s;
        }
        if (index > 0)
        {
            name += "_" + index;
        }
        return name;
    }

    /**
     * Erstelle die Geometrie; für Index 2 in der entsprechenden Anzahl.
     */
    @Override
    public Geometry[] createGeometry(int index, int bufferIndex)
    {
        // Without a B or D suffix this returns null. Otherwise one clone is made every 30 units
        // from -y to y, e.g. height 360 gives y = 90 and count 7 at -90, -60, ..., 90; height 200
        // gives a single clone at -10.
        if (index == 2)
        {
            Geometry[] geos = null;
            boolean hasHoleLine = (this.suffix == S2.SUFFIX_B_LEFT | this.suffix == S2.SUFFIX_B_RIGHT | this.suffix == S2.SUFFIX_B_BOTH
                    | this.suffix == S2.SUFFIX_D_LEFT | this.suffix == S2.SUFFIX_D_RIGHT | this.suffix == S2.SUFFIX_D_BOTH);
            if (hasHoleLine)
            {
                // getName() + "_2" is the same key that getNameWithIndex(2) builds in
                // refreshAllGeometries.
                Geometry g = AppearanceFactory.getGeometry(this.getName() + "_2", this.getDefaultGeometryFlags() | 1, this);

                float y = this.height / 2.0f - 90.0f;
                int count = (int) ((this.height - 180.0f) / 30.0f) + 1;
                geos = new Geometry[count];
                count = 0;
                for (float i = -y; !(i > y); i += 30.0f)
                {
                    geos[count] = (Geometry) g.cloneNodeComponent(false);
                    this.translateGeometry(geos[count], 0.0f, i, 0.0f);
                    count++;
                }
            }
            return geos;
        } else
        {
            return super.createGeometry(index, bufferIndex);
        }
    }

    /**
     * Für Index 2 gibt es keine Objektdatei.
     */
    @Override
    public GeometryData createObjectFile(int index, int bufferIndex)
    {
        if (index == 2)
        {
            return null;
        } else
        {
            return super.createObjectFile(index, bufferIndex);
        }
    }

    @Override
    public void refreshAllGeometries()
    {
        // Follows createGeometry but adds the clones straight into shape 2, so shape 2 must exist
        // here; shape 2 is emptied first so that clones do not pile up.
        this.shapes[0].setGeometry(AppearanceFactory.getGeometry(this.getNameWithIndex(0), 7, this));
        this.shapes[1].setGeometry(AppearanceFactory.getGeometry(this.getNameWithIndex(1), 7, this));
        this.shapes[2].removeAllGeometries();
        boolean hasHoleLine = (this.suffix == S2.SUFFIX_B_LEFT | this.suffix == S2.SUFFIX_B_RIGHT | this.suffix == S2.SUFFIX_B_BOTH
                | this.suffix == S2.SUFFIX_D_LEFT | this.suffix == S2.SUFFIX_D_RIGHT | this.suffix == S2.SUFFIX_D_BOTH);
        if (hasHoleLine)
        {
            Geometry g = AppearanceFactory.getGeometry(this.getNameWithIndex(2), 1, this);
            float y = this.height / 2.0f - 90.0f;
            for (float i = -y; !(i > y); i += 30.0f)
            {
                Geometry g2 = (Geometry) g.cloneNodeComponent(false);
                this.translateGeometry(g2, 0.0f, i, 0.0f);
                this.shapes[2].addGeometry(g2);
            }
        }
        // Appearances are set again after the geometry swap.
        this.resetAppearance();
    }

    @Override
    public void applyCoordinateList(ArrayList coordList, int slot)
    {
        // Stretches a template outward: points with |x| > 60 move by (depth - 280) / 2 and points
        // with 40 < |x| ≤ 60 move by 20, e.g. depth 400 gives dl 60, so x 70 becomes 130 and x 50
        // becomes 70.
        float hl = (this.height - 180.0f) / 2.0f;
        float dl = (this.depth - 280.0f) / 2.0f;
        for (int i = 0; i < coordList.size(); i++)
        {
            Point3f p = (Point3f) coordList.get(i);
            if (p.x > 60.0f)
            {
                p.x += dl;
            } else if (p.x > 40.0f)
            {
                p.x += 20.0f;
            }
            else if (p.x < -60.0f)
            {
                p.x -= dl;
            } else if (p.x < -40.0f)
            {
                p.x -= 20.0f;
            }

            // With slot bit 2 set, y moves away from zero by (height - 180) / 2; a point with y
            // exactly 0 moves down.
            if ((slot & (1 << 1)) != 0)
            {
                p.y += p.y > 0.0f ? hl : -hl;
            }
        }
    }

    @Override
    public boolean canResize(float size, int type)
    {
        // Bits are tested in this order and only the first one set decides, e.g. size 630 with
        // bits 16 and 256 both set gives false.
        if ((type & (1 << 4)) != 0)
        {
            if (size == 180.0f | size == 270.0f | size == 360.0f | size == 450.0f | size == 540.0f | size == 720.0f)
            {
                return true;
            }
        } else if ((type & (1 << 8)) != 0)
        {
            if (!(size < 90.0f) && !(size > 1080.0f) && size % 30.0f == 0)
            {
                return true;
            }
        } else if ((type & (1 << 12)) != 0)
        {
            if (size % 30.0f == 0)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getBaseName()
    {
        return "SV";
    }

    @Override
    public String getLocalizedName(Locale locale)
    {
        // The label is type-SV-height/depth-material[-suffix], and a fractional depth is written
        // as a float, e.g. 400.5. Right-side B and D suffixes use the left keys. When a resource
        // is missing, the text built so far is still cached.
        if (this.cachedLabel == null)
        {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder b = new StringBuilder();
            try
            {
                b.append(bundle.getString("TYPE.S2"));
                b.append('-');
                b.append(this.getBaseName());
                b.append('-');
                b.append((int) this.height);
                int wholeDepth = (int) this.depth;
                b.append('/');
                if (this.depth != wholeDepth)
                    b.append(this.depth);
                else
                    b.append(wholeDepth);
                b.append('-');
                b.append(bundle.getString("MATERIAL." + System180.getProductCode(this.appearanceCode)));
                if (this.suffix != null && this.suffix != NO_SUFFIX)
                {
                    String suffixKey;
                    if (this.suffix == SUFFIX_B_RIGHT)
                    {
                        suffixKey = SUFFIX_B_LEFT;
                    } else if (this.suffix == SUFFIX_D_RIGHT)
                    {
                        suffixKey = SUFFIX_D_LEFT;
                    } else
                    {
                        suffixKey = this.suffix;
                    }
                    b.append('-');
                    b.append(bundle.getString("SUFFIX." + suffixKey));
                }
            } catch (MissingResourceException ex)
            {

            }
            this.cachedLabel = b.toString();
        }
        return this.cachedLabel;
    }

    @Override
    public String getPrefix()
    {
        // "S_" is used for no suffix or a V suffix and "S2" otherwise, followed by the padded
        // height and whole depth. A fractional depth adds '.' and one digit, e.g. 400.5 gives 4005
        // - 4000 = 5. Padding reaches 14 characters before the product code, and right-side B and
        // D suffixes are folded into the left ones.
        if (this.key == null)
        {
            StringBuilder b = new StringBuilder();
            b.append(this.suffix == null | this.suffix == S2.NO_SUFFIX | this.suffix == S2.SUFFIX_V_LEFT
                    | this.suffix == S2.SUFFIX_V_RIGHT | this.suffix == S2.SUFFIX_V_BOTH ? "S_" : "S2");
            b.append(this.padToFourDigits(this.height));
            int wholeDepth = (int) this.depth;
            b.append(this.padToFourDigits(wholeDepth));
            if (this.depth != wholeDepth)
            {
                b.append('.');
                int decimal = (int) (this.depth * 10.0f) - wholeDepth * 10;
                b.append(decimal);
            }
            this.padUnderscores(b, 14);

            b.append(System180.getProductCode(this.appearanceCode));
            if (this.suffix != null)
            {
                String suffixKey = this.suffix == S2.SUFFIX_B_RIGHT ? S2.SUFFIX_B_LEFT : (this.suffix == S2.SUFFIX_D_RIGHT ? S2.SUFFIX_D_LEFT
                        : this.suffix);
                b.append(suffixKey);
            }
            this.key = b.toString();
        }
        return this.key;
    }

    @Override
    protected HashMap getStateMap()
    {
        HashMap map = super.getStateMap();
        // Stores duplex under key 160 so that restoreState can read it back.
        map.put(160, this.duplex);
        return map;
    }

    @Override
    protected void restoreState(HashMap map, int countIndex)
    {
        // When key 160 is absent, duplex keeps its current value.
        Boolean duplexValue = (Boolean) map.get(160);
        if (duplexValue != null)
            this.duplex = duplexValue.booleanValue();

        super.restoreState(map, this.partCount);

        if (!System180.isNewerVersion(System180.currentVersion, "8.4.9.9"))
        {
            this.depth += 8.0f;
        }
        if (!System180.isNewerVersion(System180.currentVersion, "10.0.9.9"))
        {
            this.locked = true;
            this.translation.x += this.depth / 2.0f;
            this.translation.y += this.height / 2.0f;
            this.transform.setTranslation(this.translation);
            this.transformGroup.setTransform(this.transform);
        }

        // Brings the switch group's flags in line with the restored option flags.
        int flags = this.getOptionFlags();
        this.shapeGroup.setFlags(flags);
    }
}
