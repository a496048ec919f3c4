/*
 * Models a two-section part that also holds a three-slot OptionSwitchGroup under pivotGroup, plus
 * KDA child assemblies placed by selectCM. The group is built in clearSelection, which initGroups
 * calls after the parent groups exist and which rebuilds it from the current width and height.
 * selectCM toggles a slot. Depending on the slot's state before the toggle, it either adds KDA
 * assemblies and the option, or removes matching assemblies and the option. KD options are kept in
 * options, and the geometry name carries the getOptionFlags mask. restoreState moves older models
 * and copies that mask back into the group.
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

import org.jogamp.vecmath.Point3f;

public class V_ extends Component2 implements Externalizable, Describable, SelectionEditor
{
    private static final long serialVersionUID = 0L;
    protected int sectionCount = 2;

    
    /**
     * Created in clearSelection and replaced on each rebuild; selectCM, setSelectedIndex and
     * restoreState all read it without a null check.
     */
    protected OptionSwitchGroup optionGroup;


    // Constructors
    public V_()
    {
    }

    public V_(float w, float h, int apc)
    {
        locked = true;

        width = w;
        height = h;
        appearanceCode = apc;

        initGroups(sectionCount);
        refreshAllGeometries();
    }

    @Override
    protected void initGroups(int amount)
    {
    	// clearSelection adds the option group to pivotGroup, so it runs after the parent has set up the
    	// groups.
    	super.initGroups(amount);

        clearSelection();
    }

    /**
     * The command text is not read; any change just rebuilds the geometry.
     */
    public void onCommandChanged(String cmd)
    {
        refreshAllGeometries();
    }
    
    // Describable
    @Override
    public String getDebugName()
    {
        return "V";
    }

    @Override
    public String describe()
    {
        StringBuilder b = new StringBuilder();

        // The result is the key, followed by '|' and the German option text only when that text is
        // not empty.
        b.append(getPrefix());

        String options = getLocalizedOptionText(Locale.GERMAN, true);

        if (options.length() > 0)
        {
            b.append('|');
            b.append(options);
        }

        return b.toString();
    }

    
    @Override
    public void clearSelection()
    {
        // Each reset builds a new three-slot group sized from the current width and height.
        // A rebuild (after a resize) replaces the old group; the new one is filled before it goes
        // into the scene, because a live group takes no new TransformGroup children.
        if (optionGroup != null) {
            pivotGroup.removeChild(optionGroup);
        }
        this.optionGroup = new OptionSwitchGroup(3, width, 0, height);


        OptionCM o;

        // The three options fill slots 0, 1 and 2 with geometries CMV_001, CMV_010 and CMV_100;
        // their first constructor values 1, 2 and 4 each set a single bit.
        o = new OptionKD(1, 8, 0, 0, 0);
        optionGroup.setOption(0, o, AppearanceFactory.getGeometry("CMV_001", 7, this));

        o = new OptionKD(2, 16, 0, 0, 0);
        optionGroup.setOption(1, o, AppearanceFactory.getGeometry("CMV_010", 7, this));

        o = new OptionKD(4, 4, 0, 0, 0);
        optionGroup.setOption(2, o, AppearanceFactory.getGeometry("CMV_100", 7, this));
        pivotGroup.addChild(optionGroup);
    }

    @Override
    public void setSelectedIndex(int slot)
    {
        // Mask 7 is applied only when slot has bit 1 set, height is at least 180 and width is at
        // least 270; otherwise mask 0. For example, slot 3 on a 270 by 450 part gives 7, and slot
        // 2 gives 0.
        if (((slot & 1) != 0) && !(height < 180) && !(width < 270))
        {
            optionGroup.applyFlags(7);
        }
        else
        {
            optionGroup.applyFlags(0);
        }
    }

    // C
    @Override
    public void selectCM(int slot, String fqcn, CompoundEdit edit)
    {	
    	// The parent handles the selection first; this method then toggles the slot and adds or
    	// removes the assemblies.
    	super.selectCM(slot, fqcn, edit);
    	
    	// The test is case-sensitive: any K in fqcn sets both low bits, otherwise neither is set.
    	int hingeFlag = fqcn.contains("K") ? 0b11 : 0; 
        
        // The slot must hold an OptionCM, which every OptionKD set in clearSelection is.
        OptionCM option = (OptionCM) optionGroup.options[slot];

        int rowCount = option.rowCount;
        float knotRowSpan = option.spacing;
        float halfThickness = option.offset;

        // selected holds the state before the toggle, and the branch below follows that earlier
        // state.
        boolean selected = optionGroup.isSelected(slot);
        optionGroup.setSelected(slot, !selected);

        // Add or remove the option
        if (selected)
        {
            // Assemblies on the x = -7 side, built with second argument 1, depend on the fqcn bit.
            // Those on the x = +7 side, built with 2, depend instead on bit 2 of the option's
            // slotIndex.
            if ((hingeFlag & 1) != 0)
            {
                if(rowCount == 4)
                {
                    // Row count 4 gives a pair at z -31.5 and 31.5; the second differs only by 180
                    // in the first rotation value.
                    KDA assembly = new KDA(rowCount, 1);

                    assembly.setRotation(0, 0, 90);
                    assembly.setTranslation(-7, 0, -31.5f);
                    
                    // In metal mode 2577, each new assembly also gets optionPb before it is added.
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);

                    addC(assembly, null);

                    assembly = new KDA(rowCount, 1); 

                    assembly.setRotation(180, 0, 90);
                    assembly.setTranslation(-7, 0, 31.5f);
                    
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);

                    addC(assembly, null);
                    
                }
                else if (rowCount == 8)
                {
                    KDA assembly = new KDA(rowCount, 1);

                    assembly.setRotation(90, 0, 90);
                    // Row count 8 sits near the bottom: with height 450 the y offset is -(225 -
                    // 38.5) = -186.5, and row count 16 mirrors it at +186.5.
                    assembly.setTranslation(-7, -(height/2 - 38.5f), 0);
                    
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);

                    addC(assembly, null);
                }
                else if (rowCount == 16)
                {
                    KDA assembly = new KDA(rowCount, 1);

                    assembly.setRotation(-90, 0, 90);
                    assembly.setTranslation(-7, +(height/2 - 38.5f), 0);
                    
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);

                    addC(assembly, null);
                }
            }

            if ((option.slotIndex & 0b10) != 0)
            {
                if (rowCount == 4) 
                {
                    KDA assembly = new KDA(rowCount, 2);

                    assembly.setRotation(0, 0, 90);
                    assembly.setTranslation(7, 0, -31.5f);
      
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);

                    addC(assembly, null);

                    assembly = new KDA(rowCount, 2);

                    assembly.setRotation(180, 0, 90);
                    assembly.setTranslation(7, 0, 31.5f);
                    
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);
                    
                    addC(assembly, null);
                    
                }
                else if (rowCount == 8)
                {
                    KDA assembly = new KDA(rowCount, 2);

                    assembly.setRotation(90, 0, 90);
                    assembly.setTranslation(7, -(height/2 - 38.5f), 0);
                    
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);

                    addC(assembly, null);
                }
                else if (rowCount == 16)
                {
                    KDA assembly = new KDA(rowCount, 2);

                    assembly.setRotation(-90, 0, 90);
                    assembly.setTranslation(7, +(height/2 - 38.5f), 0);
                    
                    if(bi.getMetalMode() == 2577)
                    	assembly.addOption(AppearanceFactory.optionPb, null);

                    addC(assembly, null);
                }
            }
            
            // The option itself is recorded after its assemblies, through addOption below.
            addOption(option, edit);
        }
        else
        {
            if (childGroup != null)
            {
                Iterator iter = childGroup.getAllChildren();

                while(iter.hasNext())
                {
                    Object child = iter.next();

                    // Removes every KDA whose type equals the row count and whose flags have
                    // either low bit set, on either side.
                    if ((child instanceof KDA) && ((KDA)child).type == rowCount && (((KDA)child).flags & 0b11) != 0)
                    {
                        removeC((KDA)child, null);
                    }
                }
            }

            removeOption(option, edit);
        }
    }

    // C
    @Override
    public void addOption(Option o, CompoundEdit edit)
    {
        // Ids are dispatched by prefix: KD ids are kept locally, PB0301 is forwarded to the
        // children, and any other id, or PB0301 without a child group, is dropped.
        String code = o.getId();

        if (code.startsWith("KD"))
        {
            // KD-related
            if (options == null)
            {
                options = new ArrayList<>();
            }

            // A duplicate by equals is ignored, so the geometry is refreshed and the parent
            // informed once per distinct option.
            if (!options.contains(o))
            {
                options.add(o);
                refreshAllGeometries();

                super.addOption(o, edit);
            }
        }
        else if (code.equals("PB0301") && childGroup != null)
        {
            Iterator iter = childGroup.getAllChildren();

            while(iter.hasNext())
            {
                Component2 child = (Component2)iter.next();

                // Each child gets the option first, then the parent records it.
                child.addOption(o, edit);
            }

            super.addOption(o, edit);
        }
    }

    @Override
    public void removeOption(Option o, CompoundEdit edit)
    {
        String code = o.getId();

        if (code.startsWith("KD"))
        {
            // With no list yet, the parent is not called either.
            if (options == null)
            {
                return;
            }

            // Remove all objects with same signature
            for (int i = 0; i < options.size(); i++)
            {
                Option test = options.get(i);

                if (test.equals(o))
                {
                    options.remove(test);
                    refreshAllGeometries();
                }
            }

            // Called for any KD id, whether or not a matching option was found.
            super.removeOption(o, edit);
        }
        else if (code.equals("PB0301") && childGroup != null)
        {
            Iterator iter = childGroup.getAllChildren();

            while(iter.hasNext())
            {
                Component2 child = (Component2)iter.next();

                child.removeOption(o, edit);
            }

            super.removeOption(o, edit);
        }
    }

    // Appearance override
    @Override
    public void setAppearance(int code, int flags, CompoundEdit edit)
    {
        // Accept apperance only if model part
        // supports it.
        if ((flags & 1) != 1 || ((flags & 2) != 0 && (code & 6) != 0))
        {
            super.setAppearance(code, flags, edit);
        }
    }


    // C overrides
    @Override
    public void applyCoordinateList(ArrayList list, int flags)
    {
        // Same banding as VV: with width 450, zShift is 90, so z 100 moves to 190, z -100 to -190,
        // and z 50 stays.
        float yShift = (height - 450) / 2;
        float zShift = (width - 270) / 2;

        for (int i = 0; i < list.size(); i++)
        {
            Point3f pos = (Point3f)list.get(i);

            if (pos.y > 60)
            {
                pos.y += yShift;
            }
            else if (pos.y < -60)
            {
                pos.y -= yShift;
            }

            if (pos.z > 65)
            {
                pos.z += zShift;
            }
            else if (pos.z < -65)
            {
                pos.z -= zShift;
            }
        }
    }

    @Override
    public String getNameWithIndex(int i)
    {
        StringBuilder b = new StringBuilder("V_");

        // Binary 3-digit mask (000)
        int flags = getOptionFlags();

        if (flags != 0)
        {
            // Mask 1 gives "1", which %3s pads to "  1" and the replace turns into 001. Mask 5
            // with index 2 yields V_KD101_2, and mask 0 adds no KD part. Masks above 7 keep all
            // their digits.
            String bits = Integer.toBinaryString(flags);
            bits = String.format("%3s", bits).replace(' ', '0');

            b.append("KD");
            b.append(bits);
        }

        if (i > 0)
        {
            b.append('_');
            b.append(i);
        }

        return b.toString();
    }


    // Parent
    @Override
    public boolean canResize(float d, int param)
    {
        if ((param & 0x10) != 0)
        {
            // Bit 0x10 allows six exact sizes by float equality; 0x100 allows 180 to 1080 and
            // 0x1000 allows 90 to 6000, both inclusive.
            return (d == 180 | d == 270
                              | d == 360
                              | d == 450
                              | d == 540
                              | d == 720);
        }
        else if ((param & 0x100) != 0)
        {
            return !(d < 180 || d > 1080);
        }
        else if ((param & 0x1000) != 0)
        {
            return !(d < 90 || d > 6000);
        }

        return false;
    }

    // Parent method override
    @Override
    public void resize(float dx, float dy, float dz, CompoundEdit edit)
    {
        if (dx != 0 || dy != 0 || dz != 0)
        {
            // The parent applies the size change first; half of each delta is then passed to
            // translate, depth first and width last.
            super.resize(dx, dy, dz, edit);

            translate(dz / 2, dy / 2, dx / 2, null);
        }
    }

    /**
     * Same shape as the V2 width check, but 180 is the lower bound of every range.
     */
    public static boolean isValidWidth(float w, int param)
    {
        if ((param & 0x10) != 0)
        {
            return !(w < 180 || w > 1170);
        }
        else if ((param & 0x100) != 0)
        {
            return !(w < 180 || w > 1170);
        }
        else if ((param & 0x1000) != 0)
        {
            return !(w < 180 || w > 6000);
        }

        return false;
    }

    
    // Parent
    @Override
    public String getBaseName()
    {
        return "VF";
    }


    // Parent
    @Override
    public String getLocalizedName(Locale loc)
    {
        if (cachedLabel == null)
        {
            ResourceBundle resources = ResourceBundle.getBundle("AT", loc);
            StringBuilder builder = new StringBuilder();

            try
            {
                builder.append(resources.getString("TYPE.V_"));
                builder.append('-');
                builder.append(getBaseName());
                builder.append('-');

                int w = (int)width;
                builder.append(w);

                if (width != w)
                {
                    builder.append('.');
                    // One decimal is kept by truncation: width 270.5 gives 2705 - 2700 = 5.
                    int d = (int)(width * 10) - (10*w);
                    builder.append(d);
                }

                builder.append('/');
                builder.append((int)height);
                builder.append('-');
                builder.append(resources.getString("MATERIAL." +
                                      System180.getProductCode(appearanceCode)));

                if (suffix != null)
                {
                    builder.append('-');
                    builder.append(resources.getString("SUFFIX." + suffix));
                }
            }
            catch (MissingResourceException e)
            {
            }

            // A missing bundle key stops the appending early, and the partial text is cached
            // anyway.
            cachedLabel = builder.toString();
        }

        return cachedLabel;
    }


    // Parent
    @Override
    public String getPrefix()
    {
        if (key == null)
        {
            StringBuilder b = new StringBuilder("V_");

            int w = (int) width;
            b.append(padToFourDigits(w));

            if (width != w)
            {
                b.append('.');
                int d = (int)(width * 10) - (10*w);
                b.append(d);
            }

            b.append(padToFourDigits(height));

            padUnderscores(b, 14);

            b.append(System180.getProductCode(appearanceCode));

            if (suffix != null)
            {
                b.append(suffix);
            }

            key = b.toString();
        }

        return key;
    }

    @Override
    protected void restoreState(HashMap rootMap, int version)
    {
        // The version argument is not forwarded; the parent gets sectionCount.
        super.restoreState(rootMap, sectionCount);

        // Models saved before version 10.0.9.9 are shifted by half the width and height
        if (!System180.isNewerVersion(System180.currentVersion, "10.0.9.9"))
        {
            // For a 270 by 450 part, z drops by 135 and y rises by 225. The new translation is
            // written to the transform and then to its group.
            this.locked = true;

            translation.z -= width / 2;

            translation.y += height / 2;

            transform.setTranslation(translation);
            transformGroup.setTransform(transform);
        }

        int binary = getOptionFlags(); // Binary 3-digit mask (000)
        // Copies the restored option mask into the switch group, which must already exist.
        optionGroup.setFlags((long) binary);
    }
}
