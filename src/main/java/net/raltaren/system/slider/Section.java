/*
 * Holds a panel row's spots and routes selection among them. Its spot subclasses select and paint
 * in their own ways: icons, check boxes, character pickers with a drag thumb, scrollable option
 * strips, knobs and comment images. A selection goes through the spot's own select, and most
 * changes set owner.imageDirty to false. getSelectedCommands joins the commands of selected spots
 * with ':', and applyCommands matches such a string back onto the spots. selectSpot treats the
 * first three characters of a command as a group and keeps one spot per group selected, while
 * IconSpot and KnobSpot track the row's single selectedIndex. OptionSpot scrolls with a
 * java.util.Timer whose task changes scrollX on the timer's thread.
 */
package net.raltaren.system.slider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.MissingResourceException;
import java.util.Timer;
import java.util.TimerTask;

import net.raltaren.system.AppearanceFactory;
import net.raltaren.system.System180;

/**
 * Row with spots, the row type of the option, accessory, info and metal-finish panels. Its
 * name is the row's command; its spots show options or set values.
 */
class Section extends PanelRow {

    /**
     * A spot's index must equal its position in this array, because selectSpot and selectedIndex
     * use the index to find the spot.
     */
    Spot[] spots = new Spot[0];
    int dragIndex = -1;

    Section(BasePanel owner) {
        super(owner);
    }

    Section(BasePanel owner, String cmd) {
        super(owner, cmd);
    }

    /**
     * Appends each selected spot's getCmd followed by ':'. Selected spots "A" and "B" give "A:B:",
     * and no selection gives an empty string. A CommentSpot contributes its comment while the
     * comment is shown.
     */
    public String getSelectedCommands() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < spots.length; i++) {
            if (spots[i].selected) {
                str.append(spots[i].getCmd());
                str.append(':');
            }
        }
        return str.toString();
    }

    /**
     * A null command, or one of three characters or fewer, changes nothing. Otherwise every spot
     * whose command starts with the same three characters ends up selected only if it is spot idx.
     * For example, choosing "ABC1" deselects "ABC2" but leaves "XYZ1" alone. Every spot here needs
     * a non-null command.
     */
    public void selectSpot(int idx) {
        String code = spots[idx].cmd;
        if ( code!=null && code.length() > 3) {
            String id = code.substring(0, 3);
            for (Spot s : spots) {
                if (s.cmd.startsWith(id)) {
                    s.selected = s.index == idx;
                }
            }
            owner.imageDirty = false;
        }
    }

    public void applyCommands(String str) {
        boolean update = false;
        // split drops the empty piece after the trailing ':' left by getSelectedCommands, so that
        // output reads straight back in. Every spot whose command matches a piece is selected.
        String[] cmds = str.split(":");
        for (int i = 0; i < cmds.length; i++) {
            for (int j = 0; j < spots.length; j++) {
                if (spots[j].cmd.equals(cmds[i]) && !spots[j].selected) {
                    // Goes through each spot's own select, skipping spots that are already
                    // selected so they are kept.
                    spots[j].select(true);
                    owner.imageDirty = false;
                }
            }
        }
    }

    public void onTap() {
    }

    /**
     * Base spot: bounds are relative to the row, and each paint call adds the x, y offset it is
     * given.
     */
    class Spot {
        Rectangle bounds;
        String cmd;
        int index;
        boolean clearable = false;
        boolean selectable = true;
        boolean enabled = true;
        boolean selected;
        boolean filled;
        String title = null;

        public Spot(Rectangle b, String cmd, int idx) {
            bounds = b;
            this.cmd = cmd;
            index = idx;
        }

        public Spot(Rectangle b, String cmd, int idx, boolean drawBg) {
            bounds = b;
            this.cmd = cmd;
            index = idx;
            filled = drawBg;
        }

        /**
         * Sets the flag directly, skipping the owner marking and group handling that select does.
         */
        public void setSelected(boolean b) {
            selected = b;
        }

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String s) {
            cmd = s;
        }

        public void setEnabled(boolean b) {
            enabled = b;
        }

        public void setTitle(String s) {
            title = s;
        }

        /**
         * A hit always calls select(true); depending on the subclass, that may toggle, advance or
         * snap.
         */
        public boolean hitTest(int mx, int my) {
            // whether mouse clicked in bounds of this spot
            boolean hit = bounds.contains(mx, my);
            if (hit) {
                select(hit);
            }
            return hit;
        }

        public void select(boolean on) {
            // select or deselect
            if (selected != on) {
                selected = on;
                owner.imageDirty = false;
            }
        }

        public void paint(Graphics2D g2d, int x, int y) {
            paintFrame(g2d, x, y, true);
        }

        /**
         * A selected spot gets a 2 px frame in selectColor that starts one pixel up and to the
         * left. Otherwise the plain outline is drawn only when draw is true, so KnobSpot shows no
         * outline until it is selected.
         */
        protected void paintFrame(Graphics2D g2d, int x, int y, boolean draw) {
            if (selected) {
                // create a frame
                Stroke origStroke = g2d.getStroke();
                g2d.setStroke(new BasicStroke(2));
                g2d.setColor(owner.selectColor);
                g2d.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1,
                        bounds.width + 1, bounds.height + 1, 6, 6);
                g2d.setStroke(origStroke);
            } else if (draw) {
                g2d.setColor(owner.outlineColor);
                g2d.drawRoundRect(x + bounds.x, y + bounds.y, bounds.width,
                        bounds.height, 6, 6);
            }
        }
    }

    class IconSpot extends Spot {

        public IconSpot(Rectangle b, String cmd, int idx) {
            super(b, cmd, idx);
        }

        public IconSpot(Rectangle b, String cmd, int idx, boolean drawBg) {
            super(b, cmd, idx, drawBg);
        }

        @Override
        public void select(boolean on) {
            // Behaves like a radio button across the row: selecting this spot first deselects the
            // spot at selectedIndex. Deselecting leaves selectedIndex as it was.
            if (selected != on) {
                selected = on;
                if (on) {
                    if (selectedIndex != -1 && selectedIndex != index) {
                        spots[selectedIndex].select(false);
                    }
                    selectedIndex = index;
                }
                owner.imageDirty = false;
            }
        }

        @Override
        public void paint(Graphics2D g2d, int x, int y) {
            if (filled) {
                g2d.setColor(Color.white);
                g2d.fillRoundRect(x + bounds.x, y + bounds.y, bounds.width,
                        bounds.height, 6, 6);
            }
            // The image name is the command plus ".png"; it is looked up on every paint and
            // centred in the bounds.
            String path = cmd + ".png";
            Image img = System180.loadImage( path, true);
            if (img != null) { // draw image in center
                g2d.drawImage(img, x + bounds.x + (bounds.width - img.getWidth(null)) / 2,
                        y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
            }
            paintFrame(g2d, x, y, true);
        }
    }

    class CheckSpot extends Spot {
        boolean showLabel = false;;

        public CheckSpot(Rectangle b, String cmd, int idx,
                boolean clearable, boolean selectable) {
            super(b, cmd, idx);
            this.clearable = clearable;
            this.selectable = selectable;
        }

        /**
         * Selecting an already selected spot clears it only if it is clearable. An unselected
         * selectable spot goes through selectSpot, which also deselects the rest of its group. A
         * spot that is not selectable just turns on, without marking the image. Deselecting
         * affects only clearable spots.
         */
        @Override
        public void select(boolean on) {
            if (on) {
                if (selected) {
                    if (clearable) {
                        selected = false;
                        owner.imageDirty = false;
                    }
                } else if (selectable) {
                    selectSpot(index);
                } else {
                    selected = true;
                }
            } else if (selected && clearable) {
                selected = false;
                owner.imageDirty = false;
            }
        }

        @Override
        public void paint(Graphics2D g2d, int x, int y) {
            // In label mode the text key is "SLIDER.OPTION.X" plus the command, and the key itself
            // is shown when no text exists. A selected box is crossed out rather than framed.
            if (showLabel) {
                g2d.setColor(BasePanel.textColor);
                g2d.setFont(BasePanel.smallFont);
                x += bounds.x;
                y += bounds.y - 2;
                g2d.drawRect(x, y, bounds.width, bounds.height);
                // draw label
                String s = "SLIDER.OPTION.X" + cmd;
                try {
                    s = owner.strings.getString(s);
                } catch (MissingResourceException e) {
                }
                g2d.drawString(s, x + 28, y + 11);
                if (selected) {// cross out
                    g2d.drawLine(x, y, x + bounds.width, y + bounds.height);
                    g2d.drawLine(x, y + bounds.height, x + bounds.width, y);
                }
            } else {
                // draw image
                String path = cmd + ".png";
                Image img = System180.loadImage( path, true);
                if (img != null) {
                    g2d.drawImage(img, x + bounds.x, y + bounds.y, null);
                }
                paintFrame(g2d, x, y, true);
            }
        }
    }

    class CharSpot extends Spot {
        char[] chars;
        int minX, maxX;
        float trackLength = 0;
        Rectangle valueBox;
        Rectangle thumb;
        String value;
        int mode;
        int charIndex = 0;

        /**
         * valueBox sits idx*50 px right of the bounds, so the index also sets horizontal
         * placement. The thumb track spans the bounds width minus one thumb. Mode 7 offers
         * letters, digits and a space, mode 3 digits and a space, and any other mode digits only.
         * The value starts at the first character.
         */
        public CharSpot(Rectangle b, String cmd, int idx, int mode) {
            super(b, cmd, idx);
            this.mode = mode;
            valueBox = new Rectangle(b.x + idx * 50, b.y, 40, 40);
            thumb = new Rectangle(b.x, b.y + 45, 30, 30);
            minX = b.x;
            maxX = b.x + b.width - thumb.width;
            trackLength = maxX - minX;
            if (mode == 7) {
                chars = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
                        'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
                        'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0',
                        '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ' };
            } else if (mode == 3) {
                chars = new char[] { '0', '1', '2', '3', '4', '5', '6',
                        '7', '8', '9', ' ' };
            } else {
                chars = new char[] { '0', '1', '2', '3', '4', '5', '6',
                        '7', '8', '9' };
            }
            value = String.valueOf(chars[charIndex]);
        }

        @Override
        public boolean hitTest(int mx, int my) {
            // The thumb counts as a hit only while the spot is selected. A thumb hit does not call
            // select, so grabbing the thumb does not advance the character.
            boolean hit = valueBox.contains(mx, my);

            if (hit) {
                select(hit);
            }
            if (!hit && selected) {
                hit = thumb.contains(mx, my);
            }
            return hit;
        }

        public boolean hitThumb(int mx, int my) {
            return thumb.contains(mx, my);
        }

        public String getValue() {
            return value;
        }

        @Override
        public void select(boolean on) {
            // Only select(true) on an already selected spot advances one character; select(false)
            // deselects it.
            if (selected != on) {
                // select or deselect
                selected = on;
                if (selectable && on) {
                    selectSpot(index);
                }
                owner.imageDirty = false;
            } else if (selected) {
                // advance to the next character
                setCharIndex(charIndex + 1);
            }
        }

        public void setCharIndex(int val) {
            if (val < chars.length ) {
                charIndex = val;
                value = String.valueOf(chars[charIndex]);
                float spacing = chars.length > 1 ? (float) (maxX - minX)
                        / (chars.length - 1) : 0;
                // Spaces the thumb evenly along the track from minX. With a 300 px track and
                // 11 characters, each step is 30 px, so index 10 puts thumb.x at minX + 300.
                // Indexes at or past the end are ignored, so repeated taps stop at the last
                // character.
                thumb.x = Math.round(val * spacing) + minX;
            }
        }

        /**
         * A character that is not in the set leaves the spot unchanged.
         */
        public void setChar(char c) {
            for (int i = 0; i < chars.length; i++) {
                if (c == chars[i]) {
                    setCharIndex(i);
                    return;
                }
            }
        }

        /**
         * dx is relative to the thumb's current position, and the new position is clamped to the
         * track before it is mapped to a character.
         */
        public void moveThumb(int dx) {
            float spacing = (float) chars.length / trackLength;
            int x = thumb.x + dx;
            x = Math.max(minX, Math.min(maxX, x));
            thumb.x = x;
            // The clamped position maps over the full track. At the right end, (x - minX)
            // equals trackLength and gives chars.length, which the next line pulls back to the last
            // index. With 10 characters on a 300 px track, the middle gives round(150 * 10 /
            // 300) = 5.
            int val = Math.round((x - minX) * spacing);
            val = Math.min(val, chars.length - 1);
            if (val != charIndex) {
                charIndex = val;
                value = String.valueOf(chars[charIndex]);
            }
        }

        public boolean hitEdge(int mx, int my) {
            return false;
        }

        @Override
        public void paint(Graphics2D g2d, int x, int y) {
            g2d.setColor(enabled ? BasePanel.textColor : BasePanel.dimColor);
            // Centres the value in valueBox. While selected, it draws the track line, a 12 px
            // handle at the thumb centre and a frame around valueBox, all 60 px below valueBox's
            // top.
            g2d.setFont(new Font(null, Font.BOLD, 16));
            FontMetrics mets = g2d.getFontMetrics();
            int w = mets.stringWidth(value);
            g2d.setColor(enabled ? Color.white : BasePanel.dimColor);
            g2d.drawString(value, x + valueBox.x + (valueBox.width - w)
                    * 0.5f, y + valueBox.y + (valueBox.height + 8) * 0.5f);
            if (selected) {
                int ws = Math.round(thumb.width / 2f);
                int yl = y + valueBox.y + 60;
                g2d.drawLine(x + bounds.x + ws, yl,
                        x + bounds.x + bounds.width - ws, yl);
                // draw moving handle
                g2d.fillOval(x + thumb.x + thumb.width / 2 - 6, yl - 6, 12,
                        12);
                // create a frame
                Stroke origStroke = g2d.getStroke();
                g2d.setStroke(new BasicStroke(2));
                g2d.setColor(owner.selectColor);
                g2d.drawRoundRect(x + valueBox.x - 1, y + valueBox.y - 1,
                        valueBox.width + 1, valueBox.height + 1, 6, 6);
                g2d.setStroke(origStroke);
            } else {
                g2d.setColor(enabled ? Color.white : BasePanel.dimColor);
                g2d.drawRoundRect(x + valueBox.x, y + valueBox.y, 38, 38,
                        6, 6);
            }
        }
    }

    /**
     * A horizontal strip with one slot per '&'-separated option and a thumb that snaps onto slots.
     * When the strip is wider than the bounds, scrollX shifts the drawn and hit-tested slots.
     */
    class OptionSpot extends Spot {
        int slot;
        String[] options;
        int anchor;
        int optionIndex = 0;
        Rectangle thumb;
        Rectangle[] slots;
        int gap = 12;
        boolean atLeft, atRight;
        Timer animTimer;
        int scrollX;

        public OptionSpot(Rectangle b, String cmd, int idx) {
            super(b, cmd, idx);
            thumb = new Rectangle(b.x, b.y + 20, 38, 38);
            setCmd(cmd);
        }

        @Override
        public void setTitle(String s) {
            title = s;
        }

        public int getIndex() {
            return optionIndex;
        }

        public String getLabel() {
            // Left-pads the option to three characters with zeros, so "7" gives "007"; any space
            // inside the option also becomes '0'.
            return String.format("%3s", options[optionIndex]).replace(' ', '0');

        }

        /**
         * max is the last thumb position that fits both the bounds and the strip. With 5 slots, a
         * 38 px thumb, a 12 px gap and 200 px bounds, the strip ends 238 px in and max is 162 px
         * in. Hitting the right wall then scrolls to -38. scrollTo sets atLeft and snapRight sets
         * atRight, so each wall starts its animation once. Moving back the other way clears the
         * flag and cancels the animation.
         */
        public void scrollBy(int dx) {
            // scroll thumb and widget smoothly
            int min = bounds.x;
            int maxS = bounds.x + bounds.width;
            int maxW = bounds.x + (slots.length - 1) * (thumb.width + gap)
                    + thumb.width;
            int max = Math.min(maxS, maxW) - thumb.width;
            int val = thumb.x + dx;
            if (atLeft && dx < 0) {
                atLeft = false;
                cancelAnim();
            }
            if (atRight && dx > 0) {
                atRight = false;
                cancelAnim();
            }
            if (val > max) {
                val = max;
                // right wall reached
                if (!atLeft && maxW > maxS) {
                    scrollTo(bounds.x + bounds.width - maxW, true);
                }
            } else if (val < min) {
                val = min;
                // left wall reached
                if (!atRight && maxW > maxS) {
                    snapRight(0, true);
                }
            }
            thumb.x = val;
        }

        @Override
        public boolean hitTest(int mx, int my) {
            boolean hit = false;
            for (int i = 0; i < slots.length; i++) {
                // Slot rectangles keep their unscrolled positions, so the mouse x has scrollX
                // taken off before the test.
                if (slots[i].contains(mx - scrollX, my)) {
                    hit = true;
                    optionIndex = i;
                    break;
                }
            }
            if (hit) {
                select(hit);
            }
            return hit;
        }

        public boolean hitThumb(int mx, int my) {
            boolean hit = thumb.contains(mx, my);
            if (hit) {
                select(hit);
            }
            return hit;
        }

        /**
         * If the thumb is right of the current slot, this picks the last slot whose left edge lies
         * before the thumb centre. If it is left, this picks the first slot whose left edge plus
         * half a thumb lies past the thumb. select then moves the thumb onto the chosen slot; the
         * mouse position is not read.
         */
        public boolean snapToSlot(int mx, int my) {
            boolean hit = false;
            if (thumb.x > slots[optionIndex].x + scrollX) {
                for (int i = slots.length - 1; i >= 0; i--) {
                    if (thumb.x + thumb.width / 2 > slots[i].x + scrollX) {
                        hit = true;
                        optionIndex = i;
                        break;
                    }
                }
            } else if (thumb.x < slots[optionIndex].x + scrollX) {
                for (int i = 0; i < slots.length; i++) {
                    if (thumb.x < slots[i].x + scrollX + thumb.width / 2) {
                        hit = true;
                        optionIndex = i;
                        break;
                    }
                }
            }
            select(true);
            return hit;
        }

        @Override
        public void select(boolean on) {
            // The selected flag is not used here; true only places the thumb on the current slot
            // at the current scroll.
            if (on) {
                thumb.x = slots[optionIndex].x + scrollX;
            }
            owner.imageDirty = false;
        }

        public String getCode() {
            // For example, option "7" gives "TXB007".
            return "TXB" + getLabel();
        }

        /**
         * Each token loses its first three characters and all underscores, so "ABC_12&ABC_34"
         * gives options "12" and "34" with slots 50 px apart. Scroll and choice reset to the first
         * slot. thumb must already exist, and each token needs at least three characters.
         */
        @Override
        public void setCmd(String cmd) {
            this.cmd = cmd;
            String[] tokens = cmd.split("&");
            int n = tokens.length;
            options = new String[n];
            slots = new Rectangle[n];
            for (int i = 0; i < n; i++) {
                // parse sliderCmd string
                options[i] = tokens[i].substring(3).replace("_", "");
                // create a slot for each option
                slots[i] = new Rectangle(bounds.x + i
                        * (thumb.width + gap), thumb.y, thumb.width,
                        thumb.width);// slot as wide as thumb
            }
            scrollX = 0;
            optionIndex = 0;
            select(true);
        }

        @Override
        public void paint(Graphics2D g2d, int x, int y) {
            // Options are drawn at their scrolled positions, clipped to the bounds plus one pixel
            // on each side. The thumb frame is not shifted by scrollX, because thumb.x already
            // includes it. The clip must be a Rectangle2D for the cast below.
            Shape org = g2d.getClip();
            g2d.setFont(new Font(null, Font.BOLD, 12));
            int yl;
            yl = y + bounds.y + thumb.height / 2;

            g2d.setColor(enabled ? BasePanel.textColor : BasePanel.dimColor);
            FontMetrics mets = g2d.getFontMetrics();
            if (title != null) {
                g2d.drawString(title, x + bounds.x, y + bounds.y + 12);
            }
            // option text
            g2d.setFont(new Font(null, Font.BOLD, 14));
            mets = g2d.getFontMetrics();
            g2d.setClip(((Rectangle2D) org).createIntersection(new Rectangle(x
                    + bounds.x - 1, y + bounds.y, bounds.width + 2,
                    bounds.height)));
            // draw options
            for (int i = 0; i < options.length; i++) {
                int w = mets.stringWidth(options[i]);
                int xg = x + bounds.x + scrollX + i * (thumb.width + gap);
                g2d.setColor(enabled ? Color.white : BasePanel.dimColor);
                g2d.drawString(options[i], xg + (thumb.width - w) * 0.5f,
                        y + thumb.y + (thumb.height + 8) * 0.5f);
                g2d.setColor(owner.outlineColor);
                g2d.drawRoundRect(xg, y + slots[i].y,
                        slots[i].width, slots[i].height, 6, 6);
            }
            // create a frame
            Stroke origStroke = g2d.getStroke();
            g2d.setStroke(new BasicStroke(2));
            g2d.setColor(enabled ? owner.selectColor : BasePanel.dimColor);
            g2d.drawRoundRect(x + thumb.x, y + thumb.y, thumb.width,
                    thumb.height, 6, 6);
            g2d.setStroke(origStroke);
            g2d.setClip(org);
        }

        protected void scrollTo(int val, boolean animated) {
            atLeft = true;
            animateTo(val, animated);
        }

        protected void snapRight(int val, boolean animated) {
            atRight = true;
            animateTo(val, animated);
        }

        protected void cancelAnim() {
            if (animTimer != null) {
                animTimer.cancel();
            }
        }

        /**
         * Cancels any running timer before starting a new one, so only the latest target animates.
         * A target equal to scrollX does nothing and leaves any running animation going.
         */
        public void animateTo(int val, boolean animated) {
            if (val != scrollX) {
                if (animTimer != null) {
                    animTimer.cancel();
                }
                if (animated) {
                    animTimer = new Timer();
                    // The first step runs after 10 ms, and later steps follow every 40 ms until
                    // ScrollTask reaches its target.
                    animTimer.schedule(new ScrollTask(val, 200), 10L, 40L);
                } else {
                    scrollX = val;
                    owner.imageDirty = false;
                }

            }
        }

        private class ScrollTask extends TimerTask {
            int startX;
            int endX;
            float step;
            // The timer running this task: animateTo sets animTimer before it makes the task.
            final Timer ownTimer = animTimer;

            /**
             * The step is half the distance capped at 8, or the distance itself (at least 1) when
             * it is 8 or less. Going from 0 to -38 gives a step of -8. Going from 0 to 5 gives a
             * step of 5, which finishes in one tick.
             */
            ScrollTask(int endValue, int duration) {
                startX = scrollX;
                endX = endValue;
                int dx = Math.abs(endValue - startX);
                // compress step when element is near
                if (dx > 8) {
                    dx = Math.min(dx / 2, 8);
                } else
                    dx = Math.max(dx, 1);
                step = (endValue > startX ? (float) dx : -dx);
            }

            @Override
            public void run() {
                // Snaps to endX once a step reaches or passes it, then stops its own timer.
                // animTimer is cleared only if no newer animation has replaced it. Each tick also
                // calls AppearanceFactory.applyModeFlags(0).
                int x = Math.round(scrollX + step);
                if ((startX < endX && x >= endX) | (startX > endX
                        && x <= endX)) {
                    scrollX = endX;
                    ownTimer.cancel();
                    if (animTimer == ownTimer)
                        animTimer = null;
                } else {
                    scrollX = x;
                }
                owner.imageDirty = false;
                AppearanceFactory.applyModeFlags(0);
            }
        }
    }

    class KnobSpot extends Spot {
        int value;

        public KnobSpot(Rectangle b, String cmd, int idx) {
            super(b, cmd, idx);
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps the x offset linearly to a value and stores its low byte in cmd as two uppercase
         * hex digits. Offset 12 gives 10, so cmd is "0A". Offset 112 gives (int)(100 * 0.3803419)
         * + 10 = 48, so cmd is "30".
         */
        public void setOffset(int dx) {
            bounds.x = dx;
            float f = 0.3803419f;
            value = (int) ((dx - 12) * f) + 10;
            cmd = String.format("%02X", value & 0xFF);
        }

        @Override
        public void select(boolean on) {
            if (selected != on) {
                selected = on;
                if (on) {
                    if (selectedIndex != -1 && selectedIndex != index) {
                        spots[selectedIndex].select(false);
                    }
                    selectedIndex = index;
                }
                owner.imageDirty = false;
            }
        }

        @Override
        public void paint(Graphics2D g2d, int x, int y) {
            // Text is centred across buttonWidth rather than the spot's own width. A command
            // starting with '*' must contain a second '*' for the stripping below.
            g2d.setColor(BasePanel.textColor);
            g2d.setFont(BasePanel.smallFont);
            // strip the enclosing '*' markers for display
            String s = cmd.startsWith("*") ? cmd.substring(1, cmd
                    .lastIndexOf('*'))
                    : cmd;
            FontMetrics mets = g2d.getFontMetrics();
            int width = mets.stringWidth(s);

            g2d.drawString(s, x + bounds.x
                    + (buttonWidth - width) * 0.5f, y + bounds.y + 18);

            // Passing false keeps unselected knobs without an outline.
            paintFrame(g2d, x, y, false);
        }
    }

    class CommentSpot extends Spot {
        boolean showComment = false;
        private String comment = null;

        public CommentSpot(Rectangle b, String cmd, String cmt,
                int idx) {
            super(b, cmd, idx);
            comment = cmt;
        }

        /**
         * While the comment is shown, getSelectedCommands and the image name both use the comment
         * text instead of the command.
         */
        @Override
        public String getCmd() {
            if (showComment) {
                return comment;
            }
            return cmd;
        }

        @Override
        public void select(boolean on) {
            // Tapping a selected spot switches between command and comment without marking the
            // image. select(false) is ignored, so these spots lose selection only when selectSpot
            // picks another spot in their group.
            if (on) {
                if (selected) {
                    showComment = !showComment;
                } else if (selectable) {
                    selectSpot(index);
                } else {
                    selected = true;
                }
            }
        }

        @Override
        public void paint(Graphics2D g2d, int x, int y) {
            // draw image
            String path = getCmd() + ".png";
            Image img = System180.loadImage( path, true);
            if (img != null) { // draw image in center
                g2d.drawImage(img, x + bounds.x + (bounds.width - img.getWidth(null)) / 2,
                        y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
            }
            paintFrame(g2d, x, y, true);
        }
    }

}
