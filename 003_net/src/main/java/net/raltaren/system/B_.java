/*
 * A shape node with six switchable option slots. Toggling a slot places drawer (KDA) or cabinet
 * (XKT) children and records the option, or removes the matching children and the option.
 * clearSelection creates the switch group and buildOptions fills it. addOption and removeOption
 * keep the options list and rebuild geometry. Name and key strings are built from width, depth and
 * appearance and cached in cachedHash and cachedKey.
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
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Point3f;

public class B_ extends ShapeNode
    implements Externalizable, SelectionEditor, Describable {

    private static final long serialVersionUID = 0;

    static int defaultFlag = 1;

    /**
     * Level used by the sizing constructor to build the graph, and the lower bound applied to
     * readStyle in restoreState.
     */
    protected int defaultLevel = 2;

    /**
     * Switch group holding the six option slots; selectCM looks options up in group.options by
     * slot id.
     */
    protected OptionSwitchGroup group;

    public B_() {

    }

    public B_(float newWidth, float newDepth, int appearanceID) {

        isLocked = true;

        // Width and depth must be set before initGraph, because clearSelection sizes the switch
        // group from them.
        this.width = newWidth;
        this.depth = newDepth;
        this.appearanceId = appearanceID;

        initGraph(defaultLevel);
    }

    @Override
    protected void initGraph(int level) {
        super.initGraph(level); 
        // Each graph initialization creates and attaches a fresh switch group after the base graph
        // exists.
        clearSelection();
    }

    /**
     * The level-of-detail argument is ignored; geometry is always rebuilt the same way.
     */
    public void refresh(String levelOfDetail) {
        rebuildGeometry();
    }

    @Override
    public String getDisplayName() {
        return "B";
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseKey());
        // German options are appended after a '|' only when non-empty, giving either the bare base
        // key or "key|options".
        String options = getLocalizedOptions(Locale.GERMAN, true);
        if (options.length() > 0) {
            sb.append('|');
            sb.append(options);
        }
        return sb.toString();
    }

    @Override
    public void clearSelection() {
        // A new six-slot group sized from width and depth is attached under shapeGroup on every
        // call, then filled by buildOptions.
        group = new OptionSwitchGroup(6, width, depth);
        shapeGroup.addChild(group);

        buildOptions();
    }

    public void buildOptions() {
        // Collect existing OptionCM options
        OptionCM cms[] = new OptionCM[6];
        if (options != null) {
            for (int i = 0; i < options.size(); ++i) {
                Option o = (Option) options.get(i); 
                if (o instanceof OptionCM) {
                    int lineIndex = ((OptionCM)o).lineIndex;
                    // Stored OptionCM entries are filed by group.firstSetOption(lineIndex), so
                    // slots 4 and 5 reuse earlier options instead of defaults.
                    cms[group.firstSetOption(lineIndex)] = (OptionCM)o;
                }
            }
        }

        // Rebuild options        
        OptionKD kd = new OptionKD(1, 1, 0, 0, 0);
        // Slots 0 to 3 get new OptionKD objects on every call, with first arguments 1, 2, 4 and 8,
        // one bit per slot.
        group.placeOptionWithGeometry(0, kd,
            ItemFactoryHelper.createGeometry("CMB_00001", 4, this));

        OptionKD kd1 = new OptionKD(2, 2, 0, 0, 0);
        group.placeOptionWithGeometry(1, kd1,
            ItemFactoryHelper.createGeometry("CMB_00010", 4, this));

        OptionKD kd2 = new OptionKD(4, 4, 0, 0, 0);
        group.placeOptionWithGeometry(2, kd2,
            ItemFactoryHelper.createGeometry("CMB_00100", 1, this));

        OptionKD kd3 = new OptionKD(8, 4, 111, width/2, 4);
        group.placeOptionWithGeometry(3, kd3,
            ItemFactoryHelper.createGeometry("CMB_01000", 0, this));

        // Default for slot 4, placed at offsetX depth-111 and offsetY width/2; with depth 430 and
        // width 720 that is 319 and 360. Slot 5 mirrors it at offsetX 111.
        if (cms[4] == null) {
            cms[4] = new OptionTA(
                0x10, 64, 6, 
                depth-111, width/2, // offsetX, offsetY
                360, 120);
        }
        group.placeOptionWithGeometry(4, cms[4], 
            ItemFactoryHelper.createGeometry("CMB_10000", 69, cms[4]));

        if (cms[5] == null) {
            cms[5] = new OptionTA(
                0x20, 64, 6,
                111, width/2,
                360, 120);
        }
        group.placeOptionWithGeometry(5, cms[5],
            ItemFactoryHelper.createGeometry("CMB_10000", 69, cms[5]));

        // Slot on/off states are taken from the current option flags.
        int optionFlags = getOptionFlags();
        group.applySelectionMask(optionFlags);
    }

    @Override
        public void setSelectedIndex(int flags) {
        // The mask 0x0F enables slots 0 to 3 only when bit 0 is set, width is at least 270 and
        // depth at least 218. For example, flags 1 with width 270 and depth 217 gives mask 0.
        if ((0 == (flags & 1)) || (width < 270) || (depth < 218))
            group.setSelectionMask(0);
        else
            group.setSelectionMask(0x0F);
    }

    @Override
        public void selectCM(int optionId, String linePos, CompoundEdit e) {

        // An empty slot returns before super.selectCM runs and before any toggle.
        OptionCM option = group.options[optionId];

        if (option == null) {
            return;
        }
        
        super.selectCM(optionId, linePos, e);

        // Drawers are created only when linePos contains "K".
        int linePosValue = linePos.contains("K") ? 1 : 0;

        KDA drawer;
        int flags = option.flags;
        float offsetX = option.offsetX, offsetY = option.offsetY;

        // Toggle switch and evaluate prior state
        boolean wasOn = group.isOptionOn(optionId);
        // The slot is toggled first; the add branch below runs when the slot was on before this
        // call.
        group.setOptionSelected(optionId, !wasOn);

        if (wasOn) {

            boolean needsReshape = false;

            if (0 != (linePosValue & 1)) {
                // Flag 0x1 places a drawer turned 180 degrees at z = -(width/2 - 39.5), which is
                // -320.5 for width 720. Flag 0x2 places an unrotated drawer at +320.5.
                if (flags == 0x1) {
                    drawer = new KDA(flags, 1);
                    drawer.setRotationDegrees(0, 180, 0);
                    drawer.setTranslation(0, 7, -(width/2 - 39.5F));

                    // With build code 2577, each new drawer also carries
                    // ItemFactoryHelper.extraOption.
                    if (ItemFactoryHelper.getBuildCode() == 2577)
                        drawer.addOption(ItemFactoryHelper.extraOption, null);

                    this.addC(drawer, null);
                } else if (flags == 0x2) {
                    drawer = new KDA(flags, 1);
                    drawer.setTranslation(0, 7, width/2 - 39.5F);

                    if (ItemFactoryHelper.getBuildCode() == 2577)
                        drawer.addOption(ItemFactoryHelper.extraOption, null);

                    this.addC(drawer, null);
                } else if (flags == 0x4) {

                    float translationX;
                    // Flag 0x4 places a back-to-back pair at z -31.5 and +31.5. X is depth/2 - 111
                    // when offsetX is 0 (104 for depth 430), otherwise offsetX - depth/2.
                    if (offsetX == 0) {
                        translationX = depth / 2 - 111;
                    } else
                        translationX = offsetX - depth/2;

                    drawer = new KDA(flags, offsetX, offsetY, 1);
                    drawer.setTranslation(translationX, 7, -31.5F);

                    if (ItemFactoryHelper.getBuildCode() == 2577)
                        drawer.addOption(ItemFactoryHelper.extraOption, null);

                    this.addC(drawer, null);

                    drawer = new KDA(flags, offsetX, offsetY, 1);
                    drawer.setRotationDegrees(0, 180, 0);
                    drawer.setTranslation(translationX, 7, 31.5F);
                    if (ItemFactoryHelper.getBuildCode() == 2577)
                        drawer.addOption(ItemFactoryHelper.extraOption, null);

                    this.addC(drawer, null);
                }
            }

            if (option instanceof OptionTA) {
                // The cabinet is positioned relative to the node centre. For slot 5's default with
                // depth 430 and width 720, that is (111-215, 0, 360-360) = (-104, 0, 0).
                XKT cabinet = new XKT(((OptionTA)option).angle, ((OptionTA)option).offset, appearanceId);
                cabinet.setSlot(slot);
                cabinet.setTranslation(option.offsetX - depth/2, 0, option.offsetY - width/2);
                cabinet.setEnabled(linePos, true, e);

                this.addC(cabinet, e);
                needsReshape = true;
            }
            // For an OptionCM, addOption appends the option only if absent and rebuilds geometry.
            this.addOption(option, e);

            if (needsReshape) {
                // A cabinet triggers a mask update: BA instances pass 0x10000, whose bit 0 is
                // clear, so their mask becomes 0; others pass 1, enabling 0x0F when the size
                // allows.
                setSelectedIndex(this instanceof BA ? 0x10000 : 1);
            }

        } else {
            // Remove panels / drawer

            if (subGroup != null) {

                boolean removePanels = !System180.matchesVersion(System180.VERSION_KEY, "10.4.0.2");

                Iterator iter = subGroup.getAllChildren();

                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (option instanceof OptionTA) {

                        if (o instanceof XKT) {
                            this.removeC((ShapeNode)o, null);
                        }

                        if (removePanels && (o instanceof XKTA | o instanceof XKTW | o instanceof XKTM | o instanceof CX)) {
                            this.removeC((ShapeNode)o, null);                             
                        }


                    } else if (o instanceof KDA) {
                        // A KDA is removed only if it matches this option's flags, offsetX and
                        // offsetY and its heightUnits is odd, so drawers from other slots stay.
                        if (((KDA)o).widthUnits != flags || ((((KDA)o).heightUnits & 1) == 0)
                            || ((KDA)o).depthOffset != offsetX || ((KDA)o).lift != offsetY)
                            continue;

                        this.removeC((ShapeNode)o, null);

                    }
                }
            }
            this.removeOption(option, e);
        }
    }    

    @Override
    public void onTick(float shapeMajorOffset, int shapeType) {

        // All FloorShape children are removed first, so repeated ticks replace the floor instead
        // of stacking copies.
        Iterator iter = shapeGroup.getAllChildren();
        while (iter.hasNext()) {
            Object node = iter.next();
            if (!(node instanceof FloorShape))
                continue;
            shapeGroup.removeChild((Node)node);
        }

        if ((shapeType & 1) != 0) {
            // Construct a rectangle across depth and width at height/2 - shapeMajorOffset

            int tickSize = (int)shapeMajorOffset/10;
            // With depth 430 and tickSize 2, the rectangle spans x from -213 to 213 and z from
            // -width/2 to width/2, at height/2 minus the offset.
            float x = depth/2 - tickSize;
            float z = width/2;
            float y = height/2 - shapeMajorOffset;

            Point3f vertices[] = {
                new Point3f(-x, y, z),
                new Point3f(-x, y, -z),
                new Point3f(x, y, -z),
                new Point3f(x, y, z)
            };

            shapeGroup.addChild(new FloorShape(vertices));
        }
    }

    @Override
        public void addOption(Option option, CompoundEdit e) {

        String code = option.getCode();

        // OptionCM entries are kept once, matched by contains. Geometry rebuild and
        // super.addOption happen only for a new entry.
        if (option instanceof OptionCM) {
            if (options == null)
                options = new ArrayList();

            if (!options.contains(option)) {
                options.add(option);
                rebuildGeometry();
                super.addOption(option, e);
            }

        } else if (code.equals("PB0301")) {

            if (subGroup != null) {
                Iterator iter = subGroup.getAllChildren();
                while (iter.hasNext()) {
                    ShapeNode shape = (ShapeNode)iter.next();
                    shape.addOption(option, e);
                }
            }
        }
    }

    @Override
        public void removeOption(Option option, CompoundEdit e) {

        String code = option.getCode();

        if (option instanceof OptionCM) {

            if (options != null) {

                // Each equal entry triggers its own rebuild. super.removeOption runs whenever the
                // list exists, even if nothing matched.
                for (int i = 0; i < options.size(); ++i) {
                    Option o = (Option) options.get(i);
                    if (o.equals(option))
                    {
                        options.remove(o);
                        rebuildGeometry();
                    }
                }
                super.removeOption(option, e);
            }
        } else if (code.equals("PB0301")) {

            // Children and super receive the PB0301 removal only when subGroup exists.
            if (subGroup != null) {
                Iterator iter = subGroup.getAllChildren();
                while (iter.hasNext()) {
                    ShapeNode shape = (ShapeNode)iter.next();
                    shape.removeOption(option, e);
                }
                super.removeOption(option, e);
            }
        }
    }

    @Override
        public void setAppearance(int appearanceID, int categories, CompoundEdit e) {

        // Ignored when categories bit 0 is set and either bit 1 is clear or appearanceID has
        // neither bit 1 nor bit 2 set. For example, categories 3 with appearanceID 2 applies, but
        // with 8 it is ignored.
        if (((categories & 1) == 1) && (((categories & 2) == 0) || ((appearanceID & 6) == 0)))
            return;

        super.setAppearance(appearanceID, categories, e);
    }

    @Override
    public void applyAppearance(Appearance appearance, int categories) {
        super.applyAppearance(appearance, categories);

        // Only XKT children inherit the appearance; drawers and panels are left as they are.
        if (subGroup != null) {
            Iterator iter = subGroup.getAllChildren();
            while (iter.hasNext()) {
                ShapeNode node = (ShapeNode)iter.next();
                if (node instanceof XKT) {
                    node.applyAppearance(appearance, categories);
                }
            }
        }
    }

    @Override
    public void resize(float newDepth, float newHeight, float newWidth, CompoundEdit e) { 

        // An all-zero resize is a no-op. Otherwise the node is shifted by half the new width on x
        // and half the new depth on z.
        if (newDepth == 0 && newHeight == 0 && newWidth == 0)
            return;

        super.resize(newDepth, newHeight, newWidth, e);
        this.translate(newWidth/2, 0, newDepth/2, null);
    }

    @Override
        public String getShapeName(int level) {

        int flags = getOptionFlags();
        String sFlags;

        if (flags == 0)
            sFlags = "B_";
        else {
            // Flags 5 become "101", padded to "00101", giving "B_KD00101"; with level 2 the name
            // is "B_KD00101_2". Flags wider than five bits are not truncated.
            String bValues = Integer.toBinaryString(flags);
            sFlags = "B_KD" + (String.format("%5s", bValues)).replace(' ','0');
        }

        if (level > 0)
            sFlags += "_" + level;

        return sFlags;
    }

    @Override
    public void onList(ArrayList coordinates, int shapeType) {

        // Coordinates are stretched relative to a 430 by 720 base. Depth 500 gives deltaDepth 35:
        // points with x > 40 move +35, x < -40 move -35, and those between stay put.
        float deltaDepth = (depth - 430)/2;
        float deltaWidth = (width - 720)/2;

        for (int i = 0; i < coordinates.size(); i++) {
            Point3f p = (Point3f)coordinates.get(i);

            if ((shapeType & 1) != 0) {
                p.x += p.x > 40 ? deltaDepth : p.x < -40 ? -deltaDepth : 0;
            }

            if ((shapeType & 4) != 0) {
                p.z += p.z > 150 ? deltaWidth : p.z < -150 ? -deltaWidth : 0;
            }

            // Runs after the bit 4 shift, so it sees the already-shifted z. Points strictly inside
            // (0,150) move +135 and those inside (-150,0) move -135; z = 0 is unchanged.
            if ((shapeType & 0x40) != 0) {
                p.z += p.z > 0 && p.z < 150 ? 135 : p.z < 0 && p.z > -150 ? -135 : 0;
            }
        }
    }

    @Override
    public String getLabel() {
        return "B2";
    }

    @Override
    public String getLocalizedName(Locale l) {

        // The name is built once for the first locale requested; later calls return it whatever
        // locale they pass.
        if (cachedHash == null) {

            ResourceBundle bundle = ResourceBundle.getBundle("AT", l);
            StringBuilder name = new StringBuilder();

            try {
                name.append(bundle.getString("TYPE." + "B_"));
                name.append('-');
                name.append(getLabel());
                name.append('-');
                // Width and depth are truncated to whole numbers, so 719.9 appears as 719.
                name.append((int)width);
                name.append('/');
                name.append((int)depth);

                name.append('-');
                name.append(bundle.getString("MATERIAL." + System180.materialName(appearanceId)));

                if (suffix != null) {
                    name.append('-');
                    name.append(bundle.getString("SUFFIX." + suffix));
                }

            } catch (MissingResourceException x) {

            }

            // A missing resource key stops appending at that point, and the partial name is still
            // cached.
            cachedHash = name.toString();
        }

        return cachedHash;
    }

    @Override
        public String getBaseKey() {

        // Within this class the key is only built here and then reused from cachedKey.
        if (cachedKey == null) {

            StringBuilder key = new StringBuilder("B_");
            key.append(padToFourDigits(width));
            key.append(padToFourDigits(depth));
            // Padding to 14 characters puts the material name at a fixed position after the prefix
            // and dimensions.
            padTo(key, 14);

            key.append(System180.materialName(appearanceId));

            if (suffix != null)
                key.append(suffix);

            cachedKey = key.toString();
        }
        return cachedKey;
    }

    @Override
        protected void restoreState(HashMap state, int readStyle) {
        // readStyle is raised to at least defaultLevel: 0 becomes 2, while 3 stays 3.
        super.restoreState(state, Math.max(readStyle, defaultLevel));
    }
}
