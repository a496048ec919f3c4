/*
 * Models a furniture unit built from segments whose widths come from a shared length table, with
 * optional OptionTA parts placed along those segments. The constructor stores the dimensions and
 * creates the groups; initLayout then fills widths from the table (reversed when the second type
 * character is "2"), builds the body and top specification strings, places options into four slots
 * and refreshes the geometry. applyCoordinateList reads those slots (optionWidths, optionOffsets,
 * optionScales) again to shift bands of the geometry, and getWeight reads them to scale option
 * prices. The prefix key and the localized name are cached and are cleared whenever an option is
 * added or removed. getStateMap and restoreState carry all of this state under integer keys.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/**
 * A furniture unit, such as a Desk, a Cabinet, a Counter.
 */
public class XKD extends Component2 implements Externalizable, MarkerInterface {
  
    private static final long serialVersionUID = 0L;

    /**
     * Passed to initGroups by the full constructor, and to super.restoreState in place of the
     * stored id.
     */
    protected int layoutMode = 2;
  
    // Type code; the first character selects the shape, a second
    // character of "2" reverses the segment order.
    String     typeCode;
    float      leadOffset, trailOffset;
    /**
     * Segment widths in layout order. This stays null until initLayout runs, and buildBodySpec and
     * placeOptions both read it.
     */
    float[]    widths;
    float      centerWidth;
    /**
     * Positions in the length table passed to initLayout; the same index also selects the option
     * and its bit in the flags given to placeOptions.
     */
    int[]      indices;
    boolean    technical;
    /**
     * initLayout overwrites both strings, so these defaults only hold before the first layout.
     */
    String     bodySpec = "B[0|0|0]", topSpec = "T[0|0|0]";
    
    /**
     * One slot per placed option, at most four. Slot k belongs to the k-th option in placement
     * order, so getWeight pairs option i with optionScales[i], and applyCoordinateList uses slot k
     * for the z bands between 90·k and 90·k + 90.
     */
    private float [] optionWidths  = new float [4],
                     optionOffsets = new float [4],
                     optionScales  = new float [4];
    /**
     * Starts at 4096 for the no-argument constructor and is set to 0 by the full constructor;
     * getGeometryFlags ORs per-shape bits into it.
     */
    private int      baseFlags     = 4096;
    
    /**
     * Locale the cachedLabel was built for; a request for any other locale rebuilds the label.
     */
    private Locale   labelLocale;
    
    /**
     * Used before restoreState fills the fields; typeCode, widths and indices stay null until
     * then.
     */
    public XKD () {
    }
    
    /**
     * Initializes the furniture unit with the given parameters.
     * 
     * @param type        the code for the furniture type.
     * @param width       the overall width of the unit.
     * @param height      the overall height of the unit.
     * @param depth       the overall depth of the unit.
     * @param leadOffset  lead offset of the unit.
     * @param trailOffset trail offset of the unit.
     * @param indices     the indices of the segment lengths used by the unit.
     * @param centerWidth the center width of the unit (where applicable).
     * @param technical   not used.
     * @param color       the default appearance of the unit.
     */
    public XKD (String type,
                float  width,
                float  height,
                float  depth,
                float  leadOffset,
                float  trailOffset,
                int [] indices,
                float  centerWidth,
                boolean technical,
                int    color) {
        this.typeCode       = type;
        this.width          = width;
        this.height         = height;
        this.depth          = depth;
        this.leadOffset     = leadOffset;
        this.trailOffset    = trailOffset;
        this.indices        = indices;
        this.centerWidth    = centerWidth;
        this.appearanceCode = color;
        // Units built this way drop the 4096 default, so getGeometryFlags reports only the
        // per-shape bits for them.
        this.baseFlags      = 0;
        // No geometry refresh follows here: widths stays null and the default specs remain until
        // initLayout is called.
        this.initGroups (layoutMode);
    }
    
    /**
     * indices picks entries of actualLength, flags marks which of those entries carry an option,
     * and options is indexed the same way. Both spec builders and placeOptions read widths, so it
     * is filled first, and the geometry is refreshed last, after widths, specs and option slots
     * have all been updated.
     */
    public void initLayout (int flags, float [] actualLength, Option [] options) {
        this.widths = new float [this.indices.length];
        
        // A second type character of "2" reverses the segment order.
        boolean reverse = this.typeCode.length () > 1 &&
                          this.typeCode.substring (1, 2).equals ("2");
        
        // Example: indices {3, 5} with actualLength[3] = 600 and actualLength[5] = 800 give widths
        // {600, 800}, or {800, 600} for type "U2". An index outside actualLength throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < this.widths.length; i++) {
            this.widths [reverse ? this.widths.length - 1 - i : i] = 
                actualLength [this.indices [i]];
        }
        
        this.bodySpec = buildBodySpec ();
        this.topSpec  = buildTopSpec ();
        
        placeOptions (flags, options);
        
        this.refreshAllGeometries ();
    }
    
    /**
     * Places the selected options on the unit, if there are any.
     * 
     * @param flags   bit mask of the selected option indices.
     * @param options the options to position on the unit.
     */
    public void placeOptions (int     flags,
                              Option [] options) {
        // With no option array nothing changes, not even the suffix.
        if (options == null) {
            return;
        }
        
        int    optCount = 0;
        float offset   = 0.0F;
        
        // Options are placed only when centerWidth is positive; otherwise the slots and the suffix
        // keep their earlier values.
        if (this.centerWidth > 0) {
            // If type "D" has an option, its offset is zero and its scale is 1.
            if (this.typeCode.startsWith ("D")) {
                // Type D looks only at the second index: its bit in flags must be set and the
                // option there must be an OptionTA, so indices needs at least two entries.
                if ((flags & 1 << this.indices [1]) != 0 &&
                    options [this.indices [1]] instanceof OptionTA) {
                    // Half the option's angle becomes the slot width; the new OptionTA gets the
                    // full angle back by doubling it.
                    this.optionWidths  [0] = ((OptionTA) options [this.indices [1]]).angle / 2.0F;
                    this.optionOffsets [0] = 0.0F;
                    this.optionScales  [0] = 1.0F;
                    
                    // Fixed suffix for the single centred option; getNameWithIndex appends it to
                    // the name.
                    this.suffix = "_T10";
                    
                    // The newly created option, not the caller's, is the one stored. optCount is 0
                    // here, so it reads slot 0, and its two position arguments are width/2 (the
                    // offset is 0) and depth - 135.
                    Option option = new OptionTA (this.optionScales [optCount],
                                                  this.optionWidths [optCount] * 2.0F,
                                                  120.0F,
                                                  this.width / 2.0F - this.optionOffsets [optCount],
                                                  this.depth - 135.0F);
                    this.addOption (option, null);
                    
                    optCount++;
                }
            } else {
                // innerCount counts options on inner segments. endFlags adds 2 for an option on the
                // lead end with a negative leadOffset, and 1 for one on the trail end with a negative
                // trailOffset. One inner and one lead option give suffix "_T12".
                int innerCount = 0, endFlags = 0;
                // offset tracks where segment i starts, counted from leadOffset.
                offset = this.leadOffset;
                int i;
                
                // A second type character of "2" reverses the segment order.
                boolean reverse = this.typeCode.length () > 1 &&
                                  this.typeCode.substring (1, 2).equals ("2");
                
                // widths is already in layout order, so widths[i] and indices[ii] describe the
                // same segment: with reversal, widths[i] was filled from
                // actualLength[indices[n-1-i]].
                for (i = 0; i < this.indices.length; i++) {
                    int ii = reverse ? this.indices.length - 1 - i : i;
                    
                    // At most four options are placed and further set bits are ignored; a set bit
                    // whose option is not an OptionTA takes no slot.
                    if (optCount < this.optionScales.length && (flags & 1 << this.indices [ii]) != 0) {
                        if (options [this.indices [ii]] instanceof OptionTA) {
                            this.optionWidths  [optCount] = ((OptionTA) options [this.indices [ii]]).angle / 2.0F;
                            // Half the unit width minus the segment centre. Example: width 1600,
                            // leadOffset 0 and widths {800, 800}: segment 0 gives (1600-800)/2 - 0
                            // = 400, and segment 1 gives 400 - 800 = -400.
                            this.optionOffsets [optCount] = (this.width - this.widths [i]) / 2.0F - offset;
                            this.optionScales  [optCount] = 1.0F;
                            
                            // A first or last segment counts as an end only when its offset is
                            // negative, and end options get half scale. On a one-segment unit
                            // where both ends qualify, the lead test wins.
                            if (this.leadOffset < 0.0F && i == 0) {
                                endFlags += 2;
                                this.optionScales [optCount] /= 2.0F;
                            } else
                            if (this.trailOffset < 0.0F && i == this.widths.length - 1) {
                                endFlags++;
                                this.optionScales [optCount] /= 2.0F;
                            } else {
                                innerCount++;
                            }
                            
                            // U, L and T units halve the scale once more, so an end option there
                            // ends at 0.25 and an inner one at 0.5.
                            if (this.typeCode.startsWith ("U") |
                                this.typeCode.startsWith ("L") |
                                this.typeCode.startsWith ("T")) {
                                this.optionScales [optCount] /= 2.0F;
                            }
                            
                            Option option = new OptionTA (this.optionScales [optCount],
                                                          this.optionWidths [optCount] * 2.0F,
                                                          120.0F,
                                                          this.typeCode.startsWith ("O") | this.typeCode.startsWith ("C") | this.typeCode.startsWith ("I") ?
                                                            this.depth / 2.0F : this.depth,
                                                          this.width / 2.0F - this.optionOffsets [optCount]);
                        
                            this.addOption (option, null);
                            
                            optCount++;
                        }
                    }
                    
                    // Advanced for every segment, with or without an option, so the offsets of
                    // later segments stay correct.
                    offset += this.widths [i];
                }
                
                // Example: two inner options and none at the ends give "_T20". If no option was
                // placed, the suffix is left as it was.
                if (innerCount != 0 || endFlags != 0) {
                    StringBuilder sb = new StringBuilder ("_T");
                    sb.append (innerCount);
                    sb.append (endFlags);
                    this.suffix = sb.toString ();
                }
            }
        }
    }
    
    @Override
    public void addOption (Option option, CompoundEdit undoable) {
        // The list is created on first use.
        if (options == null) {
            options = new ArrayList <Option> ();
        }
        
        // Options equal to one already in the list are ignored. For a new option, clearing key and
        // cachedLabel makes getPrefix and getLocalizedName rebuild them.
        if (!options.contains (option)) {
            options.add (option);
            key        = null;
            cachedLabel = null;
            
            super.addOption (option, undoable);
        }
    }
    
    @Override
    public void removeOption (Option option, CompoundEdit undoable) {
        option.getId ();
        
        if (options != null) {
            for (int i = 0; i < options.size (); i++) {
                Option o = options.get (i);
                
                if (o.equals (option)) {
                    // The slots after i move down one place, so optionScales stays aligned with
                    // the list, which getWeight pairs by index. Example: removing option 1 turns
                    // {a, b, c, d} into {a, c, d, d}.
                    if (i < this.optionScales.length - 1) {
                        System.arraycopy (this.optionScales, i + 1, this.optionScales, i, this.optionScales.length - i - 1);
                    }
                    options.remove (o);
                    key        = null;
                    cachedLabel = null;
                }
            }
            
            // Called whenever a list exists, even when no entry matched.
            super.removeOption (option, undoable);
        }
    }
    
    @Override
    public void resetAppearance () {
        // Shape 0 takes the body appearance for appearanceCode, and every later non-null shape
        // gets the shared detail appearance. An empty shapes array leaves everything unchanged.
        if (this.shapes.length > 0) {
            this.shapes [0].setAppearance (AppearanceFactory.getAppearance ("B", this.appearanceCode));
        }
    
        for (int i = 1; i < this.shapes.length; i++) {
            if (this.shapes [i] != null) {
                this.shapes [i].setAppearance (AppearanceFactory.detailAppearance);
            }
        }
    }
    
    @Override
    public void setAppearance (int code, int flags, CompoundEdit undoEdit) {
        // Only calls with bit 0 of flags set are filtered. They pass only if bit 1 is also set and
        // code has at least one of bits 1 to 3 (mask 0xe). Example: flags 3 with code 2 passes,
        // flags 3 with code 1 and flags 1 are dropped, and flags 0 always passes.
        if (((flags & 1) == 1) &&
               ((flags & 2) == 0 ||
                (code & 0xe) == 0)) {
            return;
        }
        
        super.setAppearance (code, flags, undoEdit);
    }
    
    @Override
    @SuppressWarnings (value = { "unchecked" })
    public void applyCoordinateList (ArrayList coordinates,
                                    int          flags) {
        // Coordinates are changed in place. At depth 405 and width 1440 nothing moves; depth 805
        // gives depthShift = 200.
        float depthShift = (this.depth - 405.0F) / 2.0F;
        // Width example: width 1840 gives widthShift 200 for points beyond ±360.
        float widthShift = (this.width - 1440.0F) / 2.0F;
        // For type D, every point with x above 0 moves outward, not only those above 90.
        boolean isTypeD      = this.typeCode.startsWith ("D");
        
        // Half of each 45-wide band; when a slot's width equals it, that slot's two bands shift by
        // the same amount and keep their spacing.
        float zd = 22.5F;
		
		for (int i = 0; i < coordinates.size (); i++) {
			Point3f coordinate = (Point3f) coordinates.get (i);
			
            // Depth.
            if ((flags & 1) != 0) {
                // Points with x between -90 and the upper threshold stay put, so only the outer
                // parts stretch.
                if (coordinate.x > (isTypeD ? 0 : 90)) {
                    coordinate.x += depthShift;
                } else
                if (coordinate.x < -90.0F) {
                    coordinate.x -= depthShift;
                }
            }
            
            // Width; the bands between 0 and 360 are shifted by the
            // width and offset of the respective option.
			if ((flags & 4) != 0) {
				// Slot k owns the bands (90k, 90k+45] and (90k+45, 90k+90]. Both move by -(45+90k)
				// - optionOffsets[k] and then spread apart by optionWidths[k] - zd. Example for
				// slot 0 with width 100 and offset 400: z 60 becomes 60 + 77.5 - 445 = -307.5, and
				// z 30 becomes 30 - 77.5 - 445 = -492.5.
				if (coordinate.z > 360.0F) {
					coordinate.z += widthShift;
				} else
                if (coordinate.z > 315.0F) {
                    coordinate.z += (optionWidths  [3] - zd) +
                                    (-315.0F - this.optionOffsets [3]); 
                } else 
                if (coordinate.z > 270.0F) {
                    coordinate.z += -(optionWidths  [3] - zd) +
                                     (-315.0F - this.optionOffsets [3]); 
                } else 
                if (coordinate.z > 225.0F) {
                    coordinate.z += (this.optionWidths  [2] - zd) +
                                    (-225.0F - this.optionOffsets [2]); 
                } else 
                if (coordinate.z > 180.0F) {
                    coordinate.z += -(this.optionWidths  [2] - zd) +
                                     (-225.0F - this.optionOffsets [2]); 
                } else 
                if (coordinate.z > 135.0F) {
                    coordinate.z += (this.optionWidths  [1] - zd) +
                                    (-135.0F - this.optionOffsets [1]); 
                } else 
                if (coordinate.z > 90.0F) {
                    coordinate.z += -(this.optionWidths  [1] - zd) +
                                     (-135.0F - this.optionOffsets [1]); 
                } else 
                if (coordinate.z > 45.0F) {
                    coordinate.z += (this.optionWidths  [0] - zd) +
                                    (-45.0F - this.optionOffsets [0]); 
                } else 
                if (coordinate.z > 0.0F) {
                    coordinate.z += -(this.optionWidths  [0] - zd) +
                                     (-45.0F - this.optionOffsets [0]); 
                } else
                if (coordinate.z < -360.0F) {
					coordinate.z -= widthShift;
                }
			}
        }
    }
    
    /**
     * The weight is the per-area value for the product id, scaled by width·depth/1,000,000 and
     * truncated to an int. Example: width 1600 and depth 800 give area 1.28, and a value of 25
     * gives 32.
     */
    @Override
    public int getVariant () {
        StringBuffer  productId = new StringBuffer ("PL____________");
        
        productId.append (System180.getProductCode (appearanceCode));
        
        // Bit 2 of appearanceCode (value 4) adds a 'V' to the product id.
        if ((this.appearanceCode & 4) != 0) {
            productId.append ('V');
        }
        
        float area = this.width *
                        this.depth / 1000000.0F;
        
        int weight = System180.getWeight (productId.toString ());
        
        weight = (int) (area * weight);
        
        return weight;
    }
    
    // Implementation of Priced.
    @Override
    public boolean isOptional () {
        return true;
    }

    /**
     * The result is a sum of parts: 1.3 times the area times the product price, a fixed material
     * price, a perimeter term, an edge term chosen by type, the price for id 45357, and each
     * option's price times its slot scale.
     */
    @Override
    public float getWeight () {
        new Date ();
        boolean        is2021 = true;
        float          price  = 0,
                       factor, area;
        StringBuffer   productId;
        int            priceId;
        
        productId = new StringBuffer ("PL____________");
        productId.append (System180.getProductCode (this.appearanceCode));
        
        // Vertical grain needs a different product code.
        if ((this.appearanceCode & 4) != 0 && is2021) {
            productId.append ('V');
        }
        
        factor = 1.3F;
        area   = this.width * this.depth / 1000000.0F;
        
        float productPrice = System180.getPrice (productId.toString ());
        
        price += factor * area * productPrice;
        
        priceId = (this.appearanceCode & 4) != 0 && !is2021 ? 57368 :
                                                              57367;
        float materialPrice = System180.fetchPriceById (priceId);
        
        price += materialPrice;
        
        factor = 0.0544F;
        // Full perimeter: width 1600 and depth 800 give 4800, which is multiplied by 0.0544 and
        // the price for id 57369.
        area   = this.width + this.width + this.depth + this.depth;
        
        float liveResourcePrice =
            System180.fetchPriceById (57369);
        
        price += factor * area * liveResourcePrice;
          
        factor = 0.0544F;
        // The edge length depends on the first type letter. L gives width + depth (2400 for 1600
        // by 800), T gives only the width (1600), C, I, U and D use other sums, and any other
        // letter uses the full perimeter.
        area   = this.typeCode.startsWith ("C") ? this.width + this.width + this.depth :
                 this.typeCode.startsWith ("I") ? this.width + this.width :
                 this.typeCode.startsWith ("L") ? this.width + this.depth :
                 this.typeCode.startsWith ("U") ? this.width + this.depth + this.depth :
                 this.typeCode.startsWith ("T") ? this.width :
                 this.typeCode.startsWith ("D") ? this.width + this.depth + this.depth :
                                                     this.width + this.width + this.depth + this.depth;
                                                     
        float resourcePrice = System180.fetchPriceById (57370);
        
        price += factor * area * resourcePrice;
          
        float deliveryPrice = System180.fetchPriceById (45357);
        
        price += deliveryPrice;
        
        // Option i is priced with optionScales[i], so the list order must match the slot order
        // that placeOptions sets and removeOption keeps.
        if (options != null) {
            for (int i = 0; i < options.size (); i++) {
                String oid = options.get (i).getId ();
                
                price += System180.getPrice (oid) * this.optionScales [i];
            }
        }
        
        return price;
    }
    
    @Override
    public int getGeometryFlags (int index) {
        // Example: with baseFlags 4096, shape 1 gets 4101 and every other shape 4103; with
        // baseFlags 0 they get 5 and 7.
        int flags = this.baseFlags;
        
        if (index == 1) {
            flags |= 5;
        } else {
            flags |= 7;
        }
        
        return flags;
    }
    
    @Override
    public String getNameWithIndex (int index) {
        StringBuilder sb = new StringBuilder ("XKD");
        // L types keep the whole type code, so "L2" stays distinct from "L", while other types use
        // only the first letter. Example: "L2" with suffix "_T12" and index 2 gives "XKDL2_T12_2",
        // and "U2" with no suffix and index 0 gives "XKDU".
        String type = this.typeCode.startsWith ("L") ?
                      this.typeCode :
                      this.typeCode.substring (0, 1);
        
        sb.append (type);
        
        if (this.suffix != null) {
            sb.append (this.suffix);
        }
        
        if (index > 0) {
            sb.append ('_');
            sb.append (index);
        }
        
        return sb.toString ();
    }
    
    // Dimensions are fixed; resizing is not supported.
    @Override
    public void resize (float dw, float dh, float dd, CompoundEdit undoEdit) {
    }
    
    /**
     * Example: leadOffset -50, widths {800, 600} and trailOffset 0 give "B[-50|800_600|0]"; every
     * value is truncated to an int.
     */
    private String buildBodySpec () {
        StringBuilder sb = new StringBuilder ("B[");
        
        sb.append ((int) this.leadOffset);
        sb.append ("|");
        
        for (int i = 0; i < this.widths.length; i++) {
            sb.append ((int) this.widths [i]);
            
            if (i < this.widths.length - 1) {
                sb.append ("_");
            }
        }
        
        sb.append ("|");
        sb.append ((int) this.trailOffset);
        sb.append ("]");
        
        return sb.toString ();
    }
    
    private String buildTopSpec () {
        StringBuilder sb = new StringBuilder ("T[");
        
        // Example: width 1600 and centerWidth 400 give "T[600|400|600]".
        if (this.typeCode.startsWith ("D")) {
            sb.append ((int) ((this.width - this.centerWidth) / 2.0F));
            sb.append ("|");
            sb.append ((int) this.centerWidth);
            sb.append ("|");
            sb.append ((int) ((this.width - this.centerWidth) / 2.0F));
            sb.append ("]");
        } else 
        if (this.typeCode.startsWith ("L") |
            this.typeCode.startsWith ("U") |
            this.typeCode.startsWith ("T")) {
            // Example: depth 800 and centerWidth 400 give "T[600|400|-200]".
            sb.append ((int) (this.depth - this.centerWidth / 2.0F));
            sb.append ("|");
            sb.append ((int) this.centerWidth);
            sb.append ("|");
            sb.append ((int) (-this.centerWidth / 2.0F));
            sb.append ("]");
        } else {
            // Other types split the depth evenly around the centre width: depth 800 and
            // centerWidth 400 give "T[200|400|200]".
            sb.append ((int) ((this.depth - this.centerWidth) / 2.0F));
            sb.append ("|");
            sb.append ((int) this.centerWidth);
            sb.append ("|");
            sb.append ((int) ((this.depth - this.centerWidth) / 2.0F));
            sb.append ("]");
        }
        
        return sb.toString ();
    }
    
    /**
     * Part numbers are joined by "|", each followed by its hint when addHints is set; the result
     * is empty when there are no options.
     */
    @Override
    public String getOptionCodes (boolean addHints) {
        StringBuilder sb = new StringBuilder ();
        
        if (options != null) {
            for (int i = 0; i < options.size (); i++) {
                if (i > 0) {
                    sb.append ("|");
                }
                
                Option option = options.get (i);
                
                sb.append (
                    System180.getPartNumber (
                        option.getId (), false
                    )
                );
                
                if (addHints) {
                    sb.append (option.getHint ());
                }
            }
        }
        
        return sb.toString ();
    }
    
    /**
     * Labels are joined by "|" in list order; the result is empty when there are no options.
     */
    @Override
    public String getLocalizedOptionText (Locale locale,
                                          boolean addHints) {
        StringBuilder sb = new StringBuilder ();
        
        if (options != null) {
            for (int i = 0; i < options.size (); i++) {
                if (i > 0) {
                    sb.append ("|");
                }
                
                Option o = options.get (i);
                
                sb.append (o.getLabel (locale, addHints));
            }
        }
        
        return sb.toString ();
    }
    
    // Built from the type, the material, the body and the top specification.
    @Override
    public String getLocalizedName (Locale locale) {
        // The name is built once per locale and stays cached until addOption or removeOption
        // clears it or another locale is requested.
        if (this.cachedLabel == null || !locale.equals (this.labelLocale)) {
            // The text is "DP", then the type letter, then a bracket that holds the material name
            // and both spec strings, for instance "DPU[ M[name] B[0|800|0] T[200|400|200]]".
            ResourceBundle resources = ResourceBundle.getBundle ("AT", locale);
            StringBuilder sb          = new StringBuilder ();
            
            sb.append ("DP");
            
            // A missing material key falls back to the product code.
            try {
                if (this.typeCode != null) {
                    sb.append (this.typeCode.substring (0, 1));
                }

                sb.append ("[ M[");
                sb.append (getMaterialName (resources, System180.getProductCode (this.appearanceCode)));
                sb.append ("]");
                sb.append (" ");
                sb.append (this.bodySpec);
                sb.append (" ");
                sb.append (this.topSpec);
                sb.append ("]");
            } catch (MissingResourceException mre) {
                // ignore
            }
            
            // The label is cached even when incomplete, together with the locale it was built for.
            this.cachedLabel = sb.toString ();
            this.labelLocale = locale;
        }
        
        return this.cachedLabel;
    }
    
    /**
     * Resource keys are "MATERIAL." followed by the product code.
     */
    private static String getMaterialName (ResourceBundle resources, String code) {
        try {
            return resources.getString ("MATERIAL." + code);
        } catch (MissingResourceException mre) {
            return code;
        }
    }
    
    @Override
    public String getPrefix () {
        // Built once and kept until addOption or removeOption clears key. Each option adds "|"
        // followed by its id and hint, after the type letter, product code and both specs joined
        // by "_".
        if (this.key == null) {
            StringBuilder sb = new StringBuilder ("XKDP");
    
            if (this.typeCode != null) {
                sb.append (this.typeCode.substring (0, 1));
            }
            
            sb.append ("_");
            sb.append (System180.getProductCode (this.appearanceCode));
            sb.append ("_");
            sb.append (this.bodySpec);
            sb.append ("_");
            sb.append (this.topSpec);
            
            if (options != null) {
                for (int i = 0; i < options.size (); i++) {
                    sb.append ("|");
                    
                    Option option = options.get (i);
                    
                    sb.append (option.getId ());
                    sb.append (option.getHint ());
                }
            }
            
            this.key = sb.toString ();
        }
        
        return this.key;
    }
    
    @Override
    protected HashMap getStateMap () {
        // Each value goes under a fixed integer key that restoreState reads back. Floats and
        // booleans are boxed here, which is why restoreState casts to Float and Boolean.
        HashMap map = super.getStateMap ();
        
        map.put (32,  this.typeCode);
        map.put (33,  this.leadOffset);
        map.put (34,  this.trailOffset);
        map.put (35,  this.centerWidth);
        map.put (36,  this.technical);
        map.put (38,  this.bodySpec);
        map.put (39,  this.topSpec);
        map.put (224, this.widths);
        map.put (225, this.indices);
        
        map.put (176, this.optionWidths);
        map.put (177, this.optionOffsets);
        map.put (178, this.optionScales);
        
        return map;
    }
    
    @Override
    protected void restoreState (HashMap map, int id) {
        // The id argument is ignored, and layoutMode is passed instead.
        super.restoreState (map, this.layoutMode);
        
        // typeCode, bodySpec and topSpec become null when their keys are missing, while the
        // numbers, the flag and the arrays keep their current values.
        this.typeCode       = (String) map.get (32);
        
        Float f = (Float) map.get (33);
        
        if (f != null) {
            this.leadOffset = f;
        }
        
        f = (Float) map.get (34);
        
        if (f != null) {
            this.trailOffset = f;
        }
        
        f = (Float) map.get (35);
        
        if (f != null) {
            this.centerWidth = f;
        }
        
        Boolean b = (Boolean) map.get (36);
        
        if (b != null) {
            this.technical = b;
        }
        
        this.bodySpec       = (String) map.get (38);
        this.topSpec        = (String) map.get (39);
        
        float [] storedWidths = (float []) map.get (224);
        
        if (storedWidths != null) {
            this.widths = storedWidths;
        }
        
        int [] storedIndices = (int []) map.get (225);
        
        if (storedIndices != null) {
            this.indices = storedIndices;
        }
        
        Object obj = map.get (176);
        
        // The option slots are replaced only by float arrays, so a missing or mistyped entry keeps
        // the four-element defaults.
        if (obj instanceof float []) {
            this.optionWidths = (float []) obj;
        }
        
        obj = map.get (177);
        
        if (obj instanceof float []) {
            this.optionOffsets = (float []) obj;
        }
        
        obj = map.get (178);
        
        if (obj instanceof float []) {
            this.optionScales = (float []) obj;
        }
    }
}
