package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Point3f;

/**
 * This class implements a flat furniture unit, such as a glass shelf.
 *
 */
public class XKF
        extends Component2
        implements Externalizable {
  
    private static final long serialVersionUID = 0L;

    /**
     * This is passed to initGroups, and to super.restoreState whatever shape count was stored.
     */
    protected int       layoutMode = 2;
    
    /**
     * Only bits 0x50 are read. Either bit set selects "10" in the name and prefix; otherwise "20"
     * is used.
     */
    int flagBits;
    
    /**
     * Default constructor used when reading from disk.
     */
    public XKF () {
    }

    /**
     * Creates a new flat unit with the given flags.
     */
    public XKF (int flags) {
        // flagBits and appearanceCode are set before initGroups and refreshAllGeometries run.
        this.flagBits = flags;
        this.appearanceCode = 2562;
        this.initGroups (this.layoutMode);
        this.refreshAllGeometries ();
    }
    
    @Override
    public void update (float y, int flags) {
        // Bit 1 of flags rebuilds the shadow. Java 3D only allows capability bits to be set
        // before a node goes live, so they are set once, when the group is created and before it
        // is attached. Later calls clear the group, so only one ShadowGroup exists at a time.
        if ((flags & 1) != 0) {
            if (this.overlayGroup == null) {
                this.overlayGroup = new BranchGroup ();
                this.overlayGroup.setCapability (BranchGroup.ALLOW_CHILDREN_EXTEND);
                this.overlayGroup.setCapability (BranchGroup.ALLOW_CHILDREN_READ);
                this.overlayGroup.setCapability (BranchGroup.ALLOW_CHILDREN_WRITE);
                this.pivotGroup.addChild (this.overlayGroup);
            } else {
                this.overlayGroup.removeAllChildren ();
            }
            
            this.overlayGroup.addChild (new ShadowGroup (
                                            new Point3f (0.0F, 0.0F, 0.0F), 30.0F
                                        ));
        }
    }
    
    /**
     * Adds a shelf option to this flat shelf unit.
     */
    @Override
    public void addOption (Option option, CompoundEdit undoable) {
        // Only option "PB0301" is accepted; any other is ignored without calling super.
        if (option.getId ().equals ("PB0301")) {
            if (this.options == null) {
                this.options = new ArrayList <Option> ();
            }
            
            if (!this.options.contains (option)) {
                this.options.add (option);
                
                // The surface depends on this option, so it is recomputed on every add.
                this.resetAppearance ();
                
                this.key        = null;
                this.cachedLabel = null;
                
                super.addOption (option, undoable);
            }
        }
    }
    
    /**
     * PRECONDITION
     * The given option is not null and has already been added to the option
     * list.
     */
    @Override
    public void removeOption (Option option, CompoundEdit undoable) {
        String oid = option.getId ();
        
        // Other ids, or a missing list, return without calling super.
        if (oid.equals ("PB0301") &&
            this.options != null) {
            for (int i = 0; i < this.options.size (); i++) {
                Option o = this.options.get (i);
                
                if (o.equals (option)) {
                    this.options.remove (o);
                    this.resetAppearance ();
                    
                    this.key        = null;
                    this.cachedLabel = null;
                }
            }
            
            super.removeOption (option, undoable);
        }
    }

    @Override
    public void resetAppearance () {
        // Any "PB0301" option switches the surface to code 2577; otherwise appearanceCode is used.
        // shapes must hold at least two entries.
        int code = this.appearanceCode;
        
        if (this.options != null) {
            for (int i = 0; i < this.options.size (); i++) {
                Option option = this.options.get (i);
                
                if (option.getId ().equals ("PB0301")) {
                    code = 2577;
                }
            }
        }
        
        Appearance surface = AppearanceFactory.getAppearance (null, code);
        
        this.shapes [0].setAppearance (surface);
        this.shapes [1].setAppearance (AppearanceFactory.edgeAppearance);
    }
    
    @Override
    public void setAppearance (int code, int flags, CompoundEdit undoEdit) {
        // The change is dropped when flag bit 0 is set and either flag bit 2 is clear or code has
        // bit 0 clear.
        if (((flags & 1) == 1) &&
               ((flags & 4) == 0 ||
                (code & 1) == 0)) {
            return;
        }
        
        super.setAppearance (code, flags, undoEdit);
    }

    /**
     * Returns no geometry flags for any shape index.
     */
    @Override
    public int getGeometryFlags (int index) {
        return 0;
    }
    
    // Dimensions are fixed; resizing is not supported.
    @Override
    public void resize (float dw, float dh, float dd, CompoundEdit undoEdit) {
    }
    
    /**
     * Returns a localized name for the furniture unit.
     */
    @Override
    public String getLocalizedName (Locale locale) {
        if (this.cachedLabel == null) {
            ResourceBundle resources = ResourceBundle.getBundle ("AT", locale);
            StringBuilder sb                = new StringBuilder ();
            
            // A missing key stops the build, and the partial text is still cached.
            try {
                sb.append (resources.getString ("TYPE.XKFG" + 
                               ((this.flagBits & 0x50) != 0 ? "10" : "20")
                            ));
                sb.append ('-');
                sb.append (
                    "GLG"
                );
                sb.append ('-');
                sb.append (
                    System180.getProductCode (this.appearanceCode)
                );
            
                if (this.options != null) {
                    for (int i = 0; i < this.options.size (); i++) {
                        String oid = this.options.get (i).getId ();
                        
                        sb.append (" " + resources.getString ("OPTION." + oid));
                    }
                }
            } catch (MissingResourceException mre) {
                // Ignore.
            }
            
            this.cachedLabel = sb.toString ();
        }
        
        return this.cachedLabel;
    }
    
    @Override
    public String getPrefix () {
        if (this.key == null) {
            StringBuilder sb = new StringBuilder ("XKFG");
            
            padUnderscores (sb, 12);
            
            // This uses the same "10" or "20" choice as the localized name.
            sb.append ((this.flagBits & 0x50) != 0 ? "10" : "20");
            sb.append (System180.getProductCode (this.appearanceCode));
            
            if (this.options != null) {
                for (int i = 0; i < this.options.size (); i++) {
                    String oid = this.options.get (i).getId ();
                    
                    sb.append ("|" + oid);
                }
            }
            
            this.key = sb.toString ();
        }
        
        return this.key;
    }
    
    @Override
    protected HashMap getStateMap () {
        HashMap map = super.getStateMap ();
        
        // restoreState reads this back as an Integer.
        map.put (224, this.flagBits);
        
        return map;
    }
    
    @Override
    protected void restoreState (HashMap state, int count) {
        // flagBits is restored before super.restoreState, so anything that call triggers sees the
        // stored flags. A missing key leaves flagBits unchanged.
        Integer i = (Integer) state.get (224);
        
        if (i != null) {
            this.flagBits = i;
        }
        
        super.restoreState (state, this.layoutMode);
    }
}
