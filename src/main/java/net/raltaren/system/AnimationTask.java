package net.raltaren.system;

import java.util.TimerTask;

import net.raltaren.system.slider.BasePanel;

/**
 * Timer step that moves a panel's height toward end by 32 per tick. At the end it snaps to
 * end and sets the expanded state.
 */
public class AnimationTask extends TimerTask {
    BasePanel target;
    int       start;
    int       end;
    float     step;

    public AnimationTask(BasePanel bp, int height, int end, int threshold) {
        this.target = bp;
        this.start = height;
        this.end = end;

        // The sign of step follows the direction from height to end.
        if (end > height) {
            step = 32.0F;
        } else {
            step = -32.0F;
        }
    }

    @Override
    public void run() {
        int newHeight = Math.round(target.getPanelHeight() + step); // smooth transition adjustment
        // The >= and <= checks snap any overshoot to end. From 0 to 100 it ends on the fourth
        // tick, where 128 is clamped to 100.
        if (start < end && newHeight >= end) {
            target.setDirty(false);
            target.setExpanded(true);
            target.setPanelHeight(end);
            this.cancel();
            target.onExpandChanged();
            AppearanceFactory.applyModeFlags(0);
            target.setDirty(true);
        } else if (start > end && newHeight <= end) {
            target.setDirty(false);
            target.setExpanded(false);
            target.setPanelHeight(end);
            this.cancel();
            target.onExpandChanged();
            AppearanceFactory.applyModeFlags(0);
            target.setDirty(true);
        } else {
            target.setDirty(false);
            target.setPanelHeight(newHeight);
            AppearanceFactory.applyModeFlags(0);
        }
    }
}
