/*
 * Merges a letter and a following combining diacritical mark (grave, acute, circumflex, tilde,
 * umlaut, ring above or cedilla) into one precomposed Latin-1 character. stripAccents scans the
 * input by code point. For each of the seven marks it passes the mark and the last character
 * already written to composeAccent, which returns the composed code or 0. The class also
 * implements KeyListener, but its handlers act on no event, and the static methods share no state.
 */
package net.raltaren.system;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class AccentNormalizer implements KeyListener {
    

    /**
     * Composes combining diacritical marks with the preceding letter into single Latin-1 characters.
     * Returns the input unchanged on Java versions below 1.5.
     */
    public static String stripAccents(String input) {
        // Only the first three characters of java.version are parsed: "1.8.0_292" gives "1.8" and
        // "17.0.2" gives "17.", and both parse to floats of at least 1.5.
        String revisionNumber = System.getProperty("java.version");
        String majorMinor = revisionNumber.length() > 3 ? revisionNumber.substring(0, 3) : revisionNumber;
        
        // Versions below 1.5, and version strings that cannot be parsed, return the input
        // unchanged; the latter also print the stack trace.
        try { if(Float.parseFloat(majorMinor) < 1.5) return input; }
        catch (NumberFormatException e) {e.printStackTrace(); return input; }
        
        int position;
        StringBuffer output = new StringBuffer();

        for(int index=0; index<input.length(); index++) {
            // charCode keeps the original code point, because codePoint may be replaced by the
            // composed character.
            int codePoint = input.codePointAt(index), charCode = codePoint;

            // These are the seven combining marks that composeAccent knows; every other code point
            // is copied as it is.
            boolean extendedCode =
                    codePoint == 768 | codePoint == 769  | codePoint == 770 | codePoint == 771  | codePoint == 776 |
                    codePoint == 778 | codePoint == 807;

            if(extendedCode)
                if((position = output.length() - 1) >= 0) {
                    // The mark combines with the last char in the output. For example, "e"
                    // followed by code point 769 gives composeAccent(769, 'e') = 233, so the 'e'
                    // is deleted and 233 is appended in its place.
                    codePoint = composeAccent(charCode, output.charAt(position));
                    // An unsupported pair (0) keeps the letter, and the mark itself is appended
                    // after it; a mark with nothing before it is also kept.
                    if (codePoint != 0) output.deleteCharAt(position); else codePoint = charCode;
                }
            // Code points that Character.isDefined rejects are dropped from the result.
            if(Character.isDefined(codePoint)) output.append(Character.toChars(codePoint));
            // Uses the width of the original code point, so a two-unit character is consumed whole
            // before the loop increment.
            index += Character.charCount(charCode) - 1;
        }

        return output.toString();
    }

    /**
     * Matches only the ASCII letters listed, so any other pair, such as grave over 'y' or cedilla
     * over 'a', falls through to 0.
     */
    public static int composeAccent(int diacritic, char vocal) {
        // compose diacritic plus basic letter to Latin one character including diacritic

        if(diacritic==768) {					// grave
            if(vocal=='A') return 192;
            if(vocal=='E') return 200;
            if(vocal=='I') return 204;
            if(vocal=='O') return 210;
            if(vocal=='U') return 217;
            if(vocal=='a') return 224;
            if(vocal=='e') return 232;
            if(vocal=='i') return 236;
            if(vocal=='o') return 242;
            if(vocal=='u') return 249;
        } else
            if(diacritic==769) {				// acute
                if(vocal=='A') return 193;
                if(vocal=='E') return 201;
                if(vocal=='I') return 205;
                if(vocal=='O') return 211;
                if(vocal=='U') return 218;
                if(vocal=='Y') return 221;
                if(vocal=='a') return 225;
                if(vocal=='e') return 233;
                if(vocal=='i') return 237;
                if(vocal=='o') return 243;
                if(vocal=='u') return 250;
                if(vocal=='y') return 253;
            } else
                if(diacritic==770) {				// cirumflex
                    if(vocal=='A') return 194;
                    if(vocal=='E') return 202;
                    if(vocal=='I') return 206;
                    if(vocal=='O') return 212;
                    if(vocal=='U') return 219;
                    if(vocal=='a') return 226;
                    if(vocal=='e') return 234;
                    if(vocal=='i') return 238;
                    if(vocal=='o') return 244;
                    if(vocal=='u') return 251;
                } else
                    if(diacritic==771) {				// tilde
                        if(vocal=='A') return 195;
                        if(vocal=='N') return 209;
                        if(vocal=='O') return 213;
                        if(vocal=='a') return 227;
                        if(vocal=='n') return 241;
                        if(vocal=='o') return 245;
                    } else
                        if(diacritic==776) {				// umlaut
                            if(vocal=='A') return 196;
                            if(vocal=='E') return 203;
                            if(vocal=='I') return 207;
                            if(vocal=='O') return 214;
                            if(vocal=='U') return 220;
                            if(vocal=='a') return 228;
                            if(vocal=='e') return 235;
                            if(vocal=='i') return 239;
                            if(vocal=='o') return 246;
                            if(vocal=='u') return 252;
                        } else
                            if(diacritic==778) {				// ring above
                                if(vocal=='A') return 197;
                                if(vocal=='a') return 229;
                            } else
                                if(diacritic==807) {				// cedilla
                                    if(vocal=='C') return 199;
                                    if(vocal=='c') return 231;
                                }
        return 0;
    }



    // following methods are necessary by KeyListener interface
    public void keyPressed (KeyEvent e) {}
    public void keyReleased(KeyEvent e) {}

    public void keyTyped   (KeyEvent e) {
        int text = e.getKeyCode(), character = e.getKeyChar();
    }
}
