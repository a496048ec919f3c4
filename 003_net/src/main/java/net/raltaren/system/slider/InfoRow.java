/*
 * Single always-open row of an InfoPanel that paints labelled dimensions, weight, VAT and price.
 * init localizes the four labels once, and paint reads the values straight from the owning panel's
 * fields, so each paint shows whatever setData last stored there.
 */
package net.raltaren.system.slider;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.MissingResourceException;

class InfoRow extends PanelRow {
    
    final InfoPanel owner5;
    
    String dimensionsStr = "DIMENSIONS";
    String weigthStr = "WEIGHT";
    String vatStr = "VAT";
    String priceStr = "PRICE";
    
    InfoRow(InfoPanel owner, String name) {
       
        super( owner);
        
        owner5 = owner;
        
        this.name = name;      
        
        init(); 
    }
    
    
    @Override
    protected void init() {

        // With currentHeight set to expandedHeight, the row starts fully open; 92 px covers the
        // last text baseline at 90.
        collapsedHeight = 0;
        expandedHeight = 92;
        currentHeight = expandedHeight;
        
        dimensionsStr = localize( dimensionsStr);
        weigthStr = localize( weigthStr);
        vatStr = localize( vatStr);
        priceStr = localize( priceStr);
    }
    
    private String localize( String token) {
        
        try {

            String localized = owner5.strings.getString( "SLIDER.INFO." + token);

            // A found label gets a trailing colon; a missing key returns the bare token, without a
            // colon.
            return localized + ":";
        }
        catch ( MissingResourceException e) {

            return token;
        }
        
    }
    
    /**
     *  Paints the row to a Graphics2D instance.
     * 
     * @param g2D Graphics2D context to draw into.
     * @param x   Left position.
     * @param _y   Top position.
     */
    
    @Override
    public void paint(Graphics2D g2D, int x, int _y) {        

        FontMetrics fm = g2D.getFontMetrics();
        
        // The widest label plus 16 px is computed once and cached on the panel; widths 70, 52, 30
        // and 45 give 86.
        if ( owner5.labelWidth == 0) {
        
            owner5.labelWidth = Math.max( fm.stringWidth( dimensionsStr), owner5.labelWidth);
            owner5.labelWidth = Math.max( fm.stringWidth( weigthStr), owner5.labelWidth);
            owner5.labelWidth = Math.max( fm.stringWidth( vatStr), owner5.labelWidth);
            owner5.labelWidth = Math.max( fm.stringWidth( priceStr), owner5.labelWidth);
            
            owner5.labelWidth += 16;
        }
        
        // %@ in the VAT label becomes the rate, or disappears when no rate has been set.
        String vatStrLocalized = vatStr.replaceAll ( "%@", owner5.vatRate != null ? owner5.vatRate : "");
        
        g2D.drawString( dimensionsStr, x + 12, _y + 16);
        g2D.drawString( weigthStr, x + 12, _y + 36);
        g2D.drawString( vatStrLocalized, x + 12, _y + 70);
        g2D.drawString( priceStr, x + 12, _y + 90);

        // Values are right-aligned to x 260, which does not add the row's x.
        int ex = 260;
        
        // Each dimension is rounded to whole millimetres: 600.4, 720.6 and 560 give 600/721/560
        // mm.
        String dims = Math.round( owner5.width) + "/" + Math.round( owner5.height) + "/" + Math.round( owner5.depth) + " mm";  
            
        g2D.drawString( dims, ex - fm.stringWidth( dims), _y + 16);
        
        if ( owner5.weight != null) {
            
            g2D.drawString( owner5.weight, ex - fm.stringWidth( owner5.weight), _y + 36);
        }
        // VAT and price are drawn only as a pair, when both are set.
        if ( owner5.vat != null && owner5.price != null) {
            
            g2D.drawString( owner5.vat, ex - fm.stringWidth( owner5.vat), _y + 70);
            g2D.drawString( owner5.price, ex - fm.stringWidth( owner5.price), _y + 90);
        }
    }
}
