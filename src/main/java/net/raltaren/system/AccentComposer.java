/*
 * Replaces a base letter followed by one of seven Unicode combining marks with the matching single
 * precomposed letter; for example, "e" followed by U+0301 becomes U+00E9. composeAccents walks the
 * input one code point at a time. For each listed mark, it asks composeAccent to merge the mark
 * with the last char already in the output buffer. composeAccent returns 0 when it has no entry
 * for the pair, and the mark is then kept as its own character.
 */
package net.raltaren.system;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class AccentComposer implements KeyListener{

    /**
     * Returns raw unchanged when the runtime version is below 1.5 or cannot be parsed as a number;
     * otherwise builds a new string.
     */
    public static String composeAccents(String raw){
        
        String javaVersion = System.getProperty("java.version");
        try{
            // Only the first three characters are parsed: "1.4.2" gives 1.4, which returns raw,
            // while "17.0.1" gives "17." and parses as 17.
            float version = Float.parseFloat(javaVersion.substring(0, Math.min(3, javaVersion.length())));
            if(version < 1.5f){
                // codePointAt was only implemented from Java 1.5 onwards
                return raw;
            }
        }catch(NumberFormatException exception){
            exception.printStackTrace();
            return raw;
        }
        

        StringBuffer buffer = new StringBuffer();
        int codePoint;
        boolean unicodeAccent;
        // Advancing by charCount steps over both halves of a surrogate pair, so a supplementary
        // character is read once as a single code point.
        for(int i = 0; i < raw.length(); i += Character.charCount(codePoint)){
            codePoint = raw.codePointAt(i);
            unicodeAccent = codePoint == 0x0300 // grave accent
                | codePoint == 0x0301 // acute accent
                | codePoint == 0x0302 // circumflex accent
                | codePoint == 0x0303 // tilde
                | codePoint == 0x0308 // umlaut
                | codePoint == 0x030a // ring
                | codePoint == 0x0327 // cedilla
                ;
            // A mark at the very start has no base to merge with and is appended as itself. A
            // merge result is never merged again: "e" plus U+0301 plus U+0308 gives U+00E9,
            // followed by U+0308 kept separately.
            if(unicodeAccent && buffer.length() > 0){
                int index = buffer.length() - 1;
                char lastChar = buffer.charAt(index);
                int composedChar = composeAccent(codePoint, lastChar);
                if(composedChar != 0){
                    // composition successful: remove the single el from the end of StringBuffer
                    codePoint = composedChar;
                    // The base char is removed before the composed code point is appended below,
                    // so the pair shrinks to one character.
                    buffer.deleteCharAt(index);
                }
            }
            
            // add normal characters. the way this is done, control characters such as the backspace or delete must be 
            // detected explicitly with a KeyListener
            if(Character.isDefined(codePoint)){
                // Code points the platform does not define are silently dropped. toChars yields
                // two chars for a supplementary code point.
                buffer.append(Character.toChars(codePoint));
            }
        }
        return buffer.toString();
    }
    
    /**
     * Table lookup from a mark and an ASCII base letter to a precomposed Latin-1 code point. For
     * example, tilde (0x0303) with 'N' gives 0x00d1, but tilde with 'E' has no entry and falls
     * through.
     */
    public static int composeAccent(int accent, char character){
        
        if(accent == 0x0300){ // grave accent
            if(character == 'A') return 0x00c0;
            if(character == 'E') return 0x00c8;
            if(character == 'I') return 0x00cc;
            if(character == 'O') return 0x00d2;
            if(character == 'U') return 0x00d9;
            if(character == 'a') return 0x00e0;
            if(character == 'e') return 0x00e8;
            if(character == 'i') return 0x00ec;
            if(character == 'o') return 0x00f2;
            if(character == 'u') return 0x00f9;
        }else if(accent == 0x0301){ // acute accent
            if(character == 'A') return 0x00c1;
            if(character == 'E') return 0x00c9;
            if(character == 'I') return 0x00cd;
            if(character == 'O') return 0x00d3;
            if(character == 'U') return 0x00da;
            if(character == 'Y') return 0x00dd;
            if(character == 'a') return 0x00e1;
            if(character == 'e') return 0x00e9;
            if(character == 'i') return 0x00ed;
            if(character == 'o') return 0x00f3;
            if(character == 'u') return 0x00fa;
            if(character == 'y') return 0x00fd;
        }else if(accent == 0x0302){ // circumflex accent
            if(character == 'A') return 0x00c2;
            if(character == 'E') return 0x00ca;
            if(character == 'I') return 0x00ce;
            if(character == 'O') return 0x00d4;
            if(character == 'U') return 0x00db;
            if(character == 'a') return 0x00e2;
            if(character == 'e') return 0x00ea;
            if(character == 'i') return 0x00ee;
            if(character == 'o') return 0x00f4;
            if(character == 'u') return 0x00fb;
        }else if(accent == 0x0303){ // tilde
            if(character == 'A') return 0x00c3;
            if(character == 'N') return 0x00d1;
            if(character == 'O') return 0x00d5;
            if(character == 'a') return 0x00e3;
            if(character == 'n') return 0x00f1;
            if(character == 'o') return 0x00f5;
        }else if(accent == 0x0308){ // umlaut
            if(character == 'A') return 0x00c4;
            if(character == 'E') return 0x00cb;
            if(character == 'I') return 0x00cf;
            if(character == 'O') return 0x00d6;
            if(character == 'U') return 0x00dc;
            if(character == 'a') return 0x00e4;
            if(character == 'e') return 0x00eb;
            if(character == 'i') return 0x00ef;
            if(character == 'o') return 0x00f6;
            if(character == 'u') return 0x00fc;
        }else if(accent == 0x030a){ // ring
            if(character == 'A') return 0x00c5;
            if(character == 'a') return 0x00e5;
        }else if(accent == 0x0327){ // cedilla
            if(character == 'C') return 0x00c7;
            if(character == 'c') return 0x00e7;
        }
        // 0 signals that no precomposed form exists, for an unlisted mark or an unlisted letter.
        return 0;
    }
    
    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }
    
    public void keyTyped(KeyEvent e) {
        int keyCode = e.getKeyCode();
        char keyChar = e.getKeyChar();
    }

}
