/*
 * Radio-style image button in a SliderGroup: a hit can only select it, and selecting hands its
 * index to the group's select method. paint draws a PNG named after the button text, centered in
 * the bounds, or a white rounded outline when no image loads, plus a thicker white frame while
 * selected.
 */
package net.raltaren.system.slider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;

import net.raltaren.system.System180;

class ImageButton extends Button {
    
    final SliderGroup group;
    
    public ImageButton(SliderGroup group, Rectangle bounds, String text, int index) {
        
        super( group, bounds, text, index);
        
        this.group = group;
    }
    
    @Override
    public boolean handleClick( int x, int y) {

        boolean hit = bounds.contains( x, y);
        
        if ( hit) {

            // Clicking an already selected button keeps it selected; only setSelected(false)
            // clears it.
            if ( !selected) {
            
                setSelected( !selected);
            }
        }
        
        return hit;
    }
    
    @Override
    public void setSelected( boolean b) {
        
        if ( selected != b) {
            
            selected = b;
            
            // Only the transition to selected notifies the group; clearing does not.
            if ( selected) {

                group.select( index);
            }
            
            group.panel.imageDirty = false;
        }
    }
    
    @Override
    public void paint( Graphics2D g2D, int px, int py) {

        // LK texts use only their first four characters, so LK12AB loads LK12.png; other texts use
        // the whole text plus .png.
        String codename = text.startsWith("LK") ? text.substring(0, 4) + ".png" : text + ".png";
        
        Image im = System180.loadImage( codename, true);
        
        if ( null != im) {
        
            // The centering offset is half the spare space: an 80-wide box with a 64-wide image
            // starts 8 px in.
            g2D.drawImage( im, px + bounds.x + (bounds.width - im.getWidth( null)) / 2, py + bounds.y + (bounds.height - im.getHeight( null)) / 2, null);
        }
        else {
        
            g2D.setColor( Color.white);
            
            g2D.drawRoundRect( px + bounds.x, py + bounds.y, bounds.width, bounds.height, 6, 6);
        }
        
        if ( selected) {
        
            // The stroke is saved and restored so the 2 px width does not leak into later
            // painting.
            Stroke stroke = g2D.getStroke();
            g2D.setStroke( new BasicStroke( 2.f));
            
            g2D.setColor( Color.white);
            
            g2D.drawRoundRect( px + bounds.x - 1, py + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
            
            g2D.setStroke( stroke);
        }
        
    }
}
