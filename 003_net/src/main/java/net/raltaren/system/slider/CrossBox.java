/*
 * Checkbox-style modifier button inside a SliderGroup: a click inside its bounds flips its
 * selected state, and paint draws a square with a localized label, crossed through while selected.
 * Every change of state clears the owning panel's imageDirty flag.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class CrossBox extends Button {
    
    final SliderGroup group;
    
    public CrossBox(SliderGroup group, Rectangle bounds, String text, int index) {
        
        super( group, bounds, text, index);
        
        this.group = group;
    }
    
    @Override
    public boolean handleClick(int x, int y) {

        // Selection flips only on a hit, and the hit result is returned so a miss leaves the box
        // unchanged.
        boolean hit = bounds.contains(x, y);
        
        if (hit) {
        
            setSelected( !selected);
        }
        
        return hit;
    }
    
    
    @Override
    public void setSelected( boolean b) {
        
        // Only a real change touches state, so setting the same value twice leaves imageDirty
        // alone.
        if ( selected != b) {
            
            selected = b;
           
            group.panel.imageDirty = false;
        }
    }
    
    
    @Override
    public void paint( Graphics2D g2D, int px, int py) {

        g2D.setColor( BasePanel.textColor);
        g2D.setFont( BasePanel.smallFont);
        
        g2D.drawRect( px + bounds.x, py + bounds.y, bounds.width, bounds.height);
        
        // The label key is SLIDER.ACC.X plus the button text; if the bundle lacks it, the raw key
        // itself is drawn.
        String textKey = "SLIDER.ACC.X" + text;
        
        String nameStr = textKey;

        try {
            
            nameStr = group.panel.strings.getString( textKey);
        }
        catch ( MissingResourceException e) {
        }
        
        g2D.drawString(nameStr, px + bounds.x + 28, py + bounds.y + 10);
        
        if (selected) {
            
            g2D.drawLine(px + bounds.x, py + bounds.y, px + bounds.x + bounds.width, py + bounds.y + bounds.height);
            g2D.drawLine(px + bounds.x, py + bounds.y + bounds.height, px + bounds.x + bounds.width, py + bounds.y);
        }
        
    }
}
