/*
 * Builds and paints one collapsible section of an AccSliderPanel from a colon-separated code
 * string. init splits the name into selection items, which become image or toggle buttons laid out
 * three per row, and X-prefixed modifier items, whose non-zero inner characters become check boxes
 * or, in LK sections, a value slider. paint draws the frame, buttons, drag handle dot and
 * localized title, and hitHandle tests the dot's area. The dragging flag is set and cleared by
 * AccSliderPanel during its click and release handling.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

/**
 * Single selection group with a bulleted list of options
 *
 */

class SliderGroup extends PanelRow {
    
    int rowGap = 20;
    boolean dragging = false;
    final AccSliderPanel panel;
    
    SliderGroup(AccSliderPanel panel, String name) {
       
        super(panel);
        this.panel = panel;
        this.name = name;      
        // THE sections get 160 px wide buttons; every other name, LK included, gets 80.
        this.buttonWidth = name.startsWith("THE") ? 160 : name.startsWith("LK") ? 80 : 80;
        // TS and JX sections get 160 px tall buttons, others 80; rowSpacing adds 24 px between
        // rows.
        this.buttonHeight = name.startsWith("TS") | name.startsWith("JX") ? 160 : name.startsWith("LK") ? 80 : 80;       
        this.rowSpacing = buttonHeight + 24;        
        init(); 
    }
    
    
    @Override
    protected void init() {

        String[] items = name.split(":");
        int selections = 0, modifiers = 0;

        for (int i = 0; i < items.length; i++) {

            if (items[i].startsWith("X")) {

                // Only the characters between the leading X and the last character are scanned,
                // and each non-zero one counts as a modifier; XAB0C0 gives A, B and C, three
                // modifiers.
                for (int ii = 1; ii < items[i].length() - 1; ii++) {

                    if (items[i].charAt(ii) != '0') {

                        modifiers++;
                    }
                }
            } 
            else {

                selections++;
            }
        }

        buttons = new Button[selections + modifiers];
        // Selections take ceil(selections/3) rows: 5 selections, 2 modifiers and 80 px buttons
        // give 2*104 + 2*20 + 8 = 256. Zero selections still reserve one row, since -1/3 is 0 in
        // Java.
        contentHeight = ((selections - 1) / 3 + 1) * rowSpacing+ modifiers * rowGap+ 8;
        
        if (name.startsWith("LK")) {
            
            contentHeight += 40;
        }
        
        expandedHeight = collapsedHeight + contentHeight;
        currentHeight = collapsedHeight;
        int offsetX = 12;
        int offsetY = collapsedHeight + 12;
        int index = 0;
        
        for (int i = 0; i < items.length; i++) {

            if (items[i].startsWith("X")) {

                // A modifier item starts a new line below the current selection row, then stacks
                // its boxes rowGap apart.
                offsetX = 12;
                offsetY += rowSpacing;

                for (int ii = 1; ii < items[i].length() - 1; ii++) {
                    
                    String id = items[i].substring(ii, ii + 1);
                    
                    if (!id.equals("0")) {

                        if ( this.name.startsWith( "LK")) {
                    
                            if ( id.equals( "N")) {
                                
                                // The slider label is characters 4 and 5 of the section name; 00
                                // means undefined, so the slider shows 0A and starts inactive.
                                String lkcode = name.substring( 4, 6);
                                boolean defined = !lkcode.equals( "00");
                    
                                // Buttons receive the item index i, not their position in the
                                // buttons array.
                                buttons[ index] = new ValueSliderItem( this, new Rectangle( offsetX, offsetY, 40, 40), defined ? lkcode : "0A", i);
                                ((ValueSliderItem)buttons[ index]).setActive( defined);
                                
                                offsetY += rowGap;
                                index++;
                            }
                            else {
                    
                                buttons[index++] = new CrossBox(this, new Rectangle( offsetX + 4, offsetY - 10, 12, 12), id, i);
                                offsetY += rowGap;
                            }
                        }
                        else {
                            
                                buttons[index++] = new CrossBox(this, new Rectangle( offsetX + 4, offsetY - 10, 12, 12), id, i);
                                offsetY += rowGap;
                        }
                    }
                }
            } else {

                if (i != 0) {

                    // Grid position follows the item index: items 3, 6, ... wrap to a new row at x
                    // 12, others shift right by buttonWidth+12, so item 1 sits at x 104 with 80 px
                    // buttons.
                    if (i % 3 == 0) {

                        offsetX = 12;
                        offsetY += rowSpacing;
                        
                    } else {

                        offsetX += buttonWidth + 12;
                    }
                }
                
                if ( this.name.startsWith( "LK")) {
                    
                    buttons[index] = new ImageButton( this, new Rectangle(offsetX, offsetY, buttonWidth, buttonHeight), items[i], i);
                    
                    index++;
                }
                else {

                    // An asterisk splits the item into two toggle texts: AB*CD gives AB and CD.
                    int b = items[i].indexOf("*");
                    
                    if ( b != -1) {
                        
                        buttons[index] = new ToggleItem( this, new Rectangle(offsetX, offsetY, buttonWidth, buttonHeight), items[i].substring( 0, b), items[i].substring( b + 1), i);
                        index++;
                    }
                    else {
                        
                        buttons[index] = new ImageButton( this, new Rectangle( offsetX, offsetY, buttonWidth, buttonHeight), items[i], i);
                        index++;
                        
                    }
                }
            }
        }
    }
    
    /**
     *    Checks if the drag handle is hit at given position.
     * 
     * @param x  X coordinate to check hit for.
     * @param y  Y coordinate to check hit for.
     * @return True if drag handle is targeted, false otherwise.
     */
    public boolean hitHandle( int x, int y) {
        
        // True only inside the 8 px square at offset 12 from the group's top-left, where paint
        // draws the handle dot; both ranges exclude 12 and include 20.
        if ( x > 12 && x <= 12 + 8 && y > 12 && y <= 12 + 8) {
            
            return true; 
        }
        
        return false;
    }
    
    /**
     *    Paints the list to a Graphics2D instance.
     * 
     * @param g2D Graphics2D context to draw into.
     * @param x   Left position.
     * @param y   Top position.
     */
    @Override
    public void paint(Graphics2D g2D, int x, int y) {        
        
        // ----- frame

        if (expanded) {
            
            g2D.setColor( panel.grayColor);
            g2D.fillRoundRect( x + 1, y + 4, fullWidth - 2, collapsedHeight + contentHeight, 12, 12);
        }
        
        // ----- drag handle
        
        if ( panel.context != null && selectedIndex != -1) {
            
            // The handle dot appears only when the panel has a context and a button is selected,
            // the same conditions AccSliderPanel checks before calling hitHandle.
            g2D.setColor( Color.white);
            
            g2D.fillOval( x + 12, y + 12, 8, 8);
        }
        
        if (expanded) {
       
            g2D.setFont(BasePanel.smallFont);

            for ( int i = 0; i < buttons.length; i++) {
            
                buttons[i].paint( g2D, x, y);
            }
            
            g2D.setFont(BasePanel.boldFont); 
        }
        else {
            
            g2D.setFont(BasePanel.mediumFont); 
        }
        
        // The title falls back to the first two characters of the name when SLIDER.ACC. plus those
        // characters is missing; it is bold when expanded and medium when collapsed.
        String title = name.substring( 0, 2);
    
        try {
            
            title = panel.strings.getString( "SLIDER.ACC." + title);
        }
        catch ( MissingResourceException e) {
        }
        
        g2D.setColor( BasePanel.textColor);
        
        g2D.drawString( title, x + 30, y + 16 + 4);          
    }
}
