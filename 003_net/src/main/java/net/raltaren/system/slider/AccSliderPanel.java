package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.AbstractCube;
import net.raltaren.system.Appearances;
import net.raltaren.system.LinkKey;

/**
 * Panel with one SliderGroup per section code. Only one section is open at a time, and clicks on
 * its buttons are turned into codes sent through Appearances.applyCode.
 */
public class AccSliderPanel extends BasePanel implements ImageObserver {

    /** A light shade of gray.  */
    Color grayColor = new Color( 0.76f, 0.76f, 0.76f, 1.0f);
    /** A dark shade of gray. */
    Color darkColor = new Color( 0.3f, 0.3f, 0.3f, 1.0f);
    
    /**
     * White at 20% opacity, so it tints what lies beneath instead of hiding it.
     */
    Color highlightColor = new Color( 1.0f, 1.0f, 1.0f, 0.2f);
    
    /** Initial position of our slider marker. */
    int thumbX = 12;
    
    int scrollIndex = 0;
    
    int rowIndex = 0;
    
    /**
     * X of the last handled drag event. handleHover moves the thumb by the difference and then
     * resets this, so each event applies only the movement since the previous one.
     */
    int dragStartX = 0;
    
    /**
     * Index of the section whose slider is being dragged, or -1 when no drag is going on.
     * handleHover and handleRelease act only while it is not -1.
     */
    int dragRow = -1;
    
    /**
     *    Constructor.
     * 
     *    @param position Coordinates of the panel's top-left corner.
     */
    public AccSliderPanel( Point position) {
        
        super( position);
    
        // If the key is missing, the title keeps whatever BasePanel set.
        try {
            
            title = strings.getString( "SLIDER.ACC.TITLE");
        }
        catch ( MissingResourceException e) { }
    }

    
    /**
     *    Overrides onExpandChanged() from BasePanel so we can send the FU 
     * function mode when the panel gets expanded.
     */
    @Override
    public void onExpandChanged() {
        
        // Only expanding sends the mode; collapsing sends nothing.
        if ( expanded) {
            
            Appearances.setParameter( "FUNCTION", "MODE_FU");
            Appearances.setMode( "MODE_FU");
        }
    }
    
    
    /**
     *    Loads given section codes into our panel for display, reopening the
     * previously expanded section if a matching one is found.
     * 
     *    @param context      Context to send codes to, or null.
     *    @param count        Index passed on with sent codes.
     *    @param sectionCodes Array of section keys.
     */
    @Override
    public void applyCommand( AbstractCube context, int count, String[] sectionCodes) {

        imageDirty = false;
        String lastOpenQuery = null;

        // ----- check if we had any selection open, so that we can reopen
        // ----- the last used section after loading new data. 
        
        if ( sections != null) {
            
            // Only the first expanded section is remembered; the break stops the search there.
            for ( int i = 0; i< sections.length; i++) {

                if ( null != sections[ i]) {
                    
                    if ( sections[ i].isExpanded()) {

                        try {

                            // Stores the first four characters of the localized title, not the
                            // code. A new section whose title starts the same way is then reopened
                            // even if its code differs. A missing key leaves lastOpenQuery null,
                            // so nothing is reopened.
                            lastOpenQuery = strings.getString( "SLIDER.ACC." + sections[ i].name.substring( 0, 2)).substring( 0, 4);
                        }
                        catch ( MissingResourceException e) {
                        }
                        
                        break;
                    }
                }
            }
        }
        
        // These must be set before syncItems runs, because it picks context or Appearances by
        // testing context.
        this.context = context;
        this.pendingCount = count;
        sectionKeys = sectionCodes;
        // Codes of zero or one character get no group, so their slot in sections stays null.
        sections = new SliderGroup[ sectionKeys.length];
    
        for ( int i = 0; i < sectionCodes.length; i++) {

            if ( sectionCodes[ i].length() > 1) {
                
                sections[ i] = new SliderGroup( this, sectionCodes[ i]);

                // Sections whose code starts with "KX" are toggled once right after creation.
                if ( sectionCodes[ i].startsWith( "KX")) {

                    sections[ i].toggle();
                }
            }
        }
        
        // Runs only after every group exists, because it indexes sections by position in
        // sectionKeys.
        syncItems();
        
        if ( null != lastOpenQuery) {
            
            for ( int i = 0; i < sections.length; i++) {
                
                if ( null != sections[ i] && null != sections[ i].name) {

                    try {

                        // Matching is by title prefix. The first match wins and the return ends
                        // the search, so at most one section is reopened.
                        if ( strings.getString( "SLIDER.ACC." + sections[ i].name.substring( 0, 2)).startsWith( lastOpenQuery)) {

                            // The check keeps a section that is already open, such as a "KX" one,
                            // from being closed again.
                            if ( !sections[ i].isExpanded()) {

                                sections[ i].toggle();
                            }
                            return;
                        }
                    }
                    catch ( MissingResourceException ee) {
                    }
                }
            }
        }
    }

    
    /**
     *    Reloads item list contents from the current context or from the 
     * Appearances import data.
     */
    public void reload() {
        
        // Without a context, the sections come from the Appearances import data. Otherwise the
        // context labels for pendingCount are used.
        if ( null == context) {
            
            applyCommand( null, 0, Appearances.getSectionCodes());
        }
        else {
            
            applyCommand( context, pendingCount, context.getLabels( pendingCount));
        }
    }
    
    
    /** 
     *    Syncs our sliders to current appearance codes (e.g. when new data has
     * been imported).
     */
    public void syncItems() {

        imageDirty = false;
        
        for ( int i = 0; i < sectionKeys.length; i++) {

            // Same length rule as applyCommand, so null group slots are never touched here.
            if ( sectionKeys[ i].length() > 1) {

                String match;
                
                if ( context != null) {
                    
                    match = context.findMatchingCode( sectionKeys[ i]);
                }
                else {
                    
                    match = Appearances.findMatchingCode( sectionKeys[ i]);
                }
                
                if ( null != match) {
                    
                    int codeLength = match.length();
                    
                    // Codes of five characters or fewer carry no selection; the section keeps its
                    // state.
                    if ( codeLength <= 5) {
                        
                        continue;
                    }
                    else {
                        
                        // ----- found a matching command, find the item
                        // ----- to paint selected. 
                        
                        int matchEndIndex;
                        
                        // Number of leading characters that identify the item inside the section
                        // key. It is 6 for AS, AT, AC, FR, JX, UF and any T except TW; 8 for LX; 2
                        // otherwise.
                        if ( !match.startsWith( "TW") && (match.startsWith( "AS") | match.startsWith( "AT") | match.startsWith( "AC") | match.startsWith( "FR") | match.startsWith( "T") | match.startsWith( "JX") | match.startsWith( "UF"))) {
                            
                            matchEndIndex = 6;
                        }
                        else if ( match.startsWith( "LX")) {
                            
                            matchEndIndex = 8;
                        }
                        else {
                            
                            matchEndIndex = 2; 
                        }

                        // ----- search for the match index 
                        
                        int matchIndex = sectionKeys[ i].indexOf( match.substring( 0, matchEndIndex));
                        
                        // If the prefix is not found in the key, the button selection is left
                        // unchanged.
                        if ( matchIndex != -1) {
                                                        
                            if ( match.startsWith( "JX")) {
                                
                                // ----- JX entries take two 7-character units
                                // ----- per button.
                                
                                matchIndex = (matchIndex / 7) / 2;
                                
                                if ( sections[ i].selectedIndex != -1) {

                                    sections[ i].buttons[ sections[ i].selectedIndex].selected = false;
                                }
                                
                                sections[ i].selectedIndex = matchIndex;
                                sections[ i].buttons[ matchIndex].selected = true;
                            }
                            else {
                                
                                // Example: a match at key position 14 selects button 2.
                                matchIndex /= 7; // one button per 7-character unit.
                                
                                sections[ i].selectedIndex = matchIndex;
                                sections[ i].buttons[ matchIndex].selected = true;
                            }
                            
                        }

                        // ----- set the modifiers (or exceptions)
                        if ( codeLength > 12) {

                            // The modifier flags are the last six characters of the key. Positions
                            // 5 down to 1 are read, position 0 is skipped, and '0' means no
                            // modifier in that slot.
                            String questionedMatch = sectionKeys[ i].substring( sectionKeys[ i].length() - 6);
                            String availableMatch = match.substring( match.length() - 6);
                            // Modifier buttons are the last entries of buttons. The walk goes
                            // backwards, and offset drops only for non-'0' flags, giving one
                            // CrossBox per flag as built in SliderGroup.init.
                            int offset = sections[ i].buttons.length - 1;

                            for ( int ii = 5; ii> 0; ii--) {

                                String z = questionedMatch.substring( ii, ii + 1);

                                if ( !z.equals( "0")) {

                                    int index = availableMatch.lastIndexOf( z);
                                    // This uses > 0, not >= 0, so a flag letter found at position
                                    // 0 of the match counts as not set.
                                    sections[ i].buttons[ offset].selected = index > 0;
                                    offset--;
                                }

                            }
                        }

                    }

                }
                else {
                    
                    // ----- Didn't find a direct match for this section, 
                    // ----- fall back to the section modifiers and sync 
                    // ----- the modifier bits (and only those).
                    
                    String prefix = Appearances.getSectionModifiers( sectionKeys[ i].substring( 0, 2));
                     
                    String questionedMatch = sectionKeys[ i].substring( sectionKeys[ i].length() - 6);
                    int offset = sections[ i].buttons.length - 1;

                    for ( int ii = 5; ii> 0; ii--) {

                        String z = questionedMatch.substring( ii, ii + 1);

                        if ( !z.equals( "0")) {

                            // The letter is compared upper-cased. This branch only sets buttons,
                            // never clears them.
                            int index = prefix.lastIndexOf( z.toUpperCase());
                            
                            if ( index > 0) {
                                
                                sections[ i].buttons[ offset].selected = true;
                            }
                            
                            offset--;
                        }

                    }
                    
                }
                
             }
        }
    }

    
    /**
     * <p>Handles click-down event by toggling the panel on a header hit or 
     * delegating the event to our sections and their buttons.</p>
     * 
     * @param x  X coordinate of the click.
     * @param y  Y coordinate of the click.
     */
    @Override
    public boolean handleClick( int x, int y) {
        
        // Clicks below the panel are not consumed, so others can handle them.
        if ( y >= getBounds().height) {
            
            return false;
        }
        
        // ----- hit on the header?
        
        if ( y < padding.top) {

            // A click on the header toggles the whole panel with animation.
            animateExpanded( !expanded, true);
            
            return true;
        }
        
        // From here on, y is relative to the top of the first section.
        y -= padding.top;
        
        // Heights are subtracted until y falls inside a section. Example: with heights 30 and 104
        // and y = 50, the first is skipped and y = 20 lands in the second.
        for ( int i = 0, h; i < sections.length; i++) {

            if ( null == sections[ i]) {
                
                continue;
            }

            h = sections[ i].getCurrentHeight();

            if ( y < 0 || y > h) {
                
                y -= h;
                
                // A negative y ends the walk. The click still counts as handled.
                if ( y < 0) { 
                    
                    break;
                }
                else {
                    
                    continue;
                }
            }

            /*  Call-down to sections and their buttons. 
             *  First check if we're in the content part of the section ...
             */
            
            if ( y > sections[ i].collapsedHeight) {

                StringBuilder code = new StringBuilder();
                
                for ( int ii = 0; ii < sections[ i].buttons.length; ii++) {
                    
                    // ----- Check if we hit the current button.
                    
                    if ( sections[ i].buttons[ ii].handleClick( x, y)) {

                        // ----- Manual override, let slider button know that 
                        // ----- we're dragging it. In this case, do not figure
                        // ----- out the whole selection.
                        
                        if ( sections[ i].buttons[ ii] instanceof ValueSliderItem) {
                            
                            // An inactive slider takes the click but starts no drag.
                            if ( ((ValueSliderItem) sections[ i].buttons[ ii]).active) {
                                
                                dragRow = i;
                                ((SliderGroup) sections[ dragRow]).dragging = true;
                                // The thumb starts at the slider's current position, including the
                                // group scroll offset, so hover moves it from where it is shown.
                                thumbX = sections[ i].buttons[ ii].bounds.x + sections[ i].scrollOffset;
                                dragStartX = x;
                            }
                            
                            return true;
                        }

                        // ----- keep the L and H modifiers consistent with
                        // ----- their neighbours.
                        
                        if ( sections[ i].buttons[ ii] instanceof CrossBox) {
                            
                            // The CrossBox has already toggled itself here. Clicking "L" also
                            // selects the button before it, and clicking "H" clears the one after
                            // it.
                            if ( sections[ i].buttons[ ii].text.toUpperCase().equals( "L")) {
                                
                                if ( ii > 0 && !sections[ i].buttons[ ii - 1].selected) {
                                    
                                    sections[ i].buttons[ ii - 1].setSelected( true);
                                }
                            }
                            else if ( sections[ i].buttons[ ii].text.toUpperCase().equals( "H")) {
                                
                                if ( sections[ i].buttons.length > ii + 1 && sections[ i].buttons[ ii + 1].selected) {
                                    
                                    sections[ i].buttons[ ii + 1].setSelected( false);
                                }
                            }
                        }
                        
                        
                        // ----- if a button is selected, re-assemble the 
                        // ----- current buttons into an access code. 
                        
                        if ( sections[ i].selectedIndex != -1) {

                            // Code format: selected item text, then ":X", then the letters of the
                            // selected CrossBoxes in button order, then '0' padding to five
                            // modifier characters. Example: "AB12" with G and L gives
                            // "AB12:XGL000".
                            code.append( sections[ i].buttons[ sections[ i].selectedIndex].getText());
                            code.append( ":X");

                                int separators = 1;
                                
                                // ----- look for modifier cross buttons
                                
                                for ( int iii = 0; iii < sections[ i].buttons.length; iii++) {
                                    
                                    if ( sections[ i].buttons[ iii] instanceof CrossBox && sections[ i].buttons[ iii].selected) {

                                        code.append( sections[ i].buttons[ iii].text);
                                        separators++;
                                    }
                                }
                                
                                // ----- if we didn't get hit on every possible modifier,
                                // ----- add some padding zeroes to even-out the code
                                
                                for ( int iii = separators; iii < 6; iii++) {
                                    
                                    code.append( "0");
                                }

                            /*  Special treatment for lighting values (LK*).
                             */

                            if ( sections[ i].buttons[ sections[ i].selectedIndex].getText().startsWith( "LK")) {

                                ((ValueSliderItem) sections[ i].buttons[ 2]).setActive( sections[ i].buttons[ 1].selected);

                                // The slider is active only while button 1 is selected. Its
                                // intensity is sent only when the code contains "G", otherwise 0,
                                // and the assembled code itself is not sent.
                                if ( sections[ i].buttons[ 2] instanceof ValueSliderItem) {
                                
                                    int intensity = ((ValueSliderItem) sections[ i].buttons[ 2]).getValue();
                                    String lightKey = LinkKey.formatKey( code.indexOf( "G") != -1 ? intensity : 0);

                                    if ( lightKey.length() > 0) {

                                        Appearances.applyCode( null, 0, lightKey);
                                    }
                                    return true;
                                }
                            }
                        }
                        // Only the first button that reports a hit is handled.
                        break;
                    }

                }
                
                // ----- modification requested?
                
                String instruction = code.toString();
                
                // The code is empty when no button was hit or nothing is selected, and then
                // nothing is sent.
                if ( instruction.length() > 0) {
                    
                    Appearances.applyCode( this.context, pendingCount, instruction);
                }
                
                return true;
            }
            else if ( sections[ i].name.startsWith( "__")) {
                
                // Sections named with "__" send their own name as the code instead of toggling.
                Appearances.applyCode( this.context, pendingCount, sections[ i].name);
            } 
            /* ----- was the section's drag handle hit? No? Expand the section
             *   and collapse any potential open sibling.
             */
            else if ( context != null && sections[ i].selectedIndex != -1 && ((SliderGroup) sections[ i]).hitHandle( x, y)) {
                
                // The handle is only drawn under the same context and selection condition, in
                // SliderGroup.paint. It sends the selected item with count 0.
                Appearances.applyCode( this.context, 0, sections[ i].buttons[ sections[ i].selectedIndex].text);
            } 
            else {
                
                // ----- See if there was an expanded group on (since our class
                // ----- allows just one expanded section).
                
                for ( int ii = 0; ii < sections.length; ii++) {
                    
                    // Other open sections are closed first, so at most one stays expanded.
                    if ( i != ii && null != sections[ ii] && sections[ ii].isExpanded()) {
                        
                        sections[ ii].toggle();
                    }
                }
                
                sections[ i].toggle();
                
                // Function mode follows the section prefix. "FU" is the default and is also sent
                // when the section was just collapsed.
                String fmode = "FU";

                if ( sections[ i].isExpanded()) {
                    
                    if ( sections[ i].name.startsWith( "S2")) {
                        
                        if ( sections[ i].selectedIndex != -1 && sections[ i].buttons[ sections[ i].selectedIndex].text.startsWith( "S2")) {
                            
                            fmode = "S2";
                        }
                        else {
                            
                            fmode = "D_";
                        }
                    }
                    else if ( sections[ i].name.startsWith( "CM")) {
                        
                        fmode = "CM";
                    }
                    else if ( sections[ i].name.startsWith( "TW")) {
                        
                        fmode = "TX";
                    }
                    else if ( sections[ i].name.startsWith( "JX")) {
                        
                        fmode = "JX";
                    }
                    else if ( sections[ i].name.startsWith( "UF")) {
                        
                        fmode = "UF";
                    }
                    else if ( sections[ i].name.startsWith( "LK")) {
                        
                        fmode = "LK";
                    }
                    
                }
                
                Appearances.setFunctionMode( fmode);
            }
            
            // Only the section containing y is handled.
            break;
        } 
        
        return true;
    }
    
    
    /**
     *    Wraps up any drag actions that may have been initiated.
     * 
     * @param x  X coordinate of the release.
     * @param y  Y coordinate of the release.
     */
    @Override
    public boolean handleRelease( int x, int y) {
        
        // The slider value is sent once, on release, not during the drag. Button 1 is then
        // selected to match.
        if ( dragRow != -1) {
            
            if ( sections[ dragRow].buttons[ 2] instanceof ValueSliderItem) {
                
                Appearances.applyCode( null, 0, LinkKey.formatKey( ((ValueSliderItem) sections[ dragRow].buttons[ 2]).getValue()));
                sections[ dragRow].buttons[ 1].setSelected( true);
            }
            
            imageDirty = false;
            
            // ----- indicate no further drag action going on
            
            ((SliderGroup) sections[ dragRow]).dragging = false;
            dragRow = -1;
            
            return true;
        }
        
        return false;
    }
    
    
    /**
     * <p>Handles <code>mouseHover</code> event, moving the thumb of a 
     * dragged slider.</p>
     * 
     * @param x  X coordinate of the hover event.
     * @param y  Y coordinate of the hover event.
     */
    @Override
    public boolean handleHover( int x, int y) {
        
        // ----- Manual override for drag operation.
        
        if ( dragRow != -1) {
        
            int relX = x - dragStartX;
            
            // No movement, or a pointer outside the panel body, is ignored. dragStartX is not
            // reset then, so the movement accumulates until the next handled event.
            if ( relX == 0 || y <= padding.top || y >= getBounds().height) {
                
                return false;
            }
            
            imageDirty = false;
            
            // ----- Some hardcoded values for the drag track.
            
            int minPixels = 12;
            // Drag track limits in pixels, 12 to 246.
            int maxPixels = 246;
            
            if ( thumbX <= maxPixels && thumbX >= minPixels) {

                thumbX += relX;

                if ( thumbX > maxPixels) {

                    thumbX = maxPixels;
                }
                else if ( thumbX < minPixels) {

                    thumbX = minPixels;
                }
            }

            if ( sections[ dragRow].buttons[ 2] instanceof ValueSliderItem) {

                ((ValueSliderItem) sections[ dragRow].buttons[ 2]).setPosition( thumbX);
            }
            
            // The next hover is measured from this point.
            dragStartX = x; 
            
            return true;
        }
        else {
        
            return false;
        }
    }
    
    
    /**
     *    Ignores image loading updates.
     */
    @Override
    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height) {
        
        // Returning false tells AWT that no further updates are wanted for the image.
        return false;
    }
}
