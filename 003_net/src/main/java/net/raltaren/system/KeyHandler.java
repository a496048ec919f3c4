/*
 * Turns keyboard events into calls on an Appearances owner and on static Appearances state. A key
 * press copies the Shift state to the owner, sends handleKey code 2 for Meta pressed alone and
 * code 3 for Alt pressed alone, and moves a shared grey background level with the Up and Down
 * arrows. A key release clears a held Shift and then gives the owner the key mode returned by
 * System180.currentKeyMode().
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyHandler extends KeyAdapter {
    final Appearances owner;

    KeyHandler( Appearances owner ) {
        super();
        this.owner = owner;
    }

    public void keyPressed( KeyEvent event ) {
        boolean ctRegular = event.isControlDown();
        boolean ctDown  = event.isAltDown();
        boolean ctMac   = event.isMetaDown();
        boolean ctShift = event.isShiftDown();
        owner.setShiftDown( ctShift );
        // Java reports CHAR_UNDEFINED for keys that produce no character, such as a modifier
        // pressed alone, so the modifier handling below runs only for those keys.
        if( event.getKeyChar() == KeyEvent.CHAR_UNDEFINED ) {
            if( ctShift )
                if( Appearances.currentShape instanceof Cabinet2 )
                    Appearances.resetCurrent();
            if( ctDown | ctRegular | ctMac | ! ctShift ) {
                // Only these exact combinations count: Meta with no Alt, Ctrl or Shift gives code
                // 2, and Alt alone gives code 3. Any other mix of modifiers calls nothing here.
                if( ! ctDown & ! ctRegular & ctMac & ! ctShift ) {
                    owner.handleKey( 2 );
                } else if( ctDown & ! ctRegular & ! ctMac & ! ctShift ) {
                    owner.handleKey( 3 );
                }
            }
        }
        if( ( event.getKeyCode() == KeyEvent.VK_V ) &&
            ctDown && ctMac ) {
        }
        if( event.getKeyCode() ==  KeyEvent.VK_BACK_SPACE )
            ;

        if( event.getKeyCode() ==  KeyEvent.VK_UP ) {
            // The level moves in steps of 0.01 and stops at 1.0, so 0.995 becomes 1.005 and is
            // clamped to 1.0. The colour uses the same value in all three channels, which gives a
            // grey.
            if( Appearances.backgroundLevel < 1.0f ) {
                Appearances.backgroundLevel = (float)( Appearances.backgroundLevel + 0.01 );
                if( Appearances.backgroundLevel > 1.0f ) Appearances.backgroundLevel = 1.0f;
                Appearances.setBackgroundColor(
                    new Color( Appearances.backgroundLevel, Appearances.backgroundLevel, Appearances.backgroundLevel ) );
            }
        } else if( event.getKeyCode() ==  KeyEvent.VK_DOWN ) {
            // The lower bound is 0.3, so 0.305 becomes 0.295 and is clamped to 0.3.
            if( Appearances.backgroundLevel > 0.3f ) {
                Appearances.backgroundLevel = (float)( Appearances.backgroundLevel - 0.01 );
                if( Appearances.backgroundLevel < 0.3f ) Appearances.backgroundLevel = 0.3f;
                Appearances.setBackgroundColor(
                    new Color( Appearances.backgroundLevel, Appearances.backgroundLevel, Appearances.backgroundLevel ) );
            }
        }
    } // end of keyPressed()  KeyHandler


    public void keyReleased( KeyEvent event ) {
        // The non-short-circuit & calls isHeld() even when Shift is still down.
        if( Appearances.isHeld() & (! event.isShiftDown() ) ) {
            owner.setShiftDown( false );
            if( Appearances.currentShape instanceof Cabinet2)
                Appearances.resetCurrent();
        }
        // This runs on every key release, whatever the key.
        owner.handleKey( System180.currentKeyMode() );
    }
}
