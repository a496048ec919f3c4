package net.raltaren.system.slider;

import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;

/**
 * Panel showing dimensions, weight, VAT and price, drawn by one InfoRow.
 */
public class InfoPanel extends BasePanel implements ImageObserver {
    
    /** Width [mm]. */
    float width;
    
    /** Height [mm]. */
    float height;
    
    /** Depth [mm]. */
    float depth;
    
    /** Weight as human-readable string. */
    String weight;
        
    /** Price, VAT amount and VAT rate. */
    String price, vat, vatRate;
    
    /**
     * Widest label plus 16, measured lazily by InfoRow. 0 means it has not been measured yet.
     */
    int labelWidth = 0;
    
            
    /**
     *    Constructor.
     * 
     *    @param position Coordinates of the panel's top-left corner.
     */
    public InfoPanel( Point position) {
        
        super( position);
        
        try {
            
            title = strings.getString( "SLIDER.INFO.TITLE");
        }
        catch ( MissingResourceException e) { }
        
    }
    
    /**
     *    Sets the info for dimensions, weight and prices.
     * 
     * @param w Width [mm].
     * @param h Height [mm].
     * @param d Depth [mm].
     * @param weight Total weight as human-readable string.
     * @param price Selected price.
     * @param vat Selected vat amount.
     * @param vatrate VAT rate inserted into the VAT label.
     */
    public void setData( float w, float h, float d, String weight, String price, String vat, String vatrate) {
        
        width = w;
        height = h;
        depth = d;
        this.weight = weight;
        this.price = price;
        this.vat = vat;
        this.vatRate = vatrate;
        
        // The values are stored before the refresh, so the redraw shows them.
        imageDirty = false;
        
        Appearances.refresh( 0);
    }
    
    
    protected InfoRow createRow3(String name) { 
        
        return new InfoRow( this, name); 
    }
    

    /**
     * Rows that BasePanel creates here are always InfoRows.
     */
    @Override
    protected PanelRow createRow(String name) { 
        
        return createRow3( name);
    }

}
