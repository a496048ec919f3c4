/*
 * Timer task that moves a ScrollList's scrollOffset toward a target in fixed steps. The
 * constructor captures the list's timer, the start offset and a signed step, and each run adds the
 * step. Once the offset reaches or passes the target, the task snaps to it, cancels the timer and
 * clears the list's timer field if it still holds this timer. Every tick also resets the slider's
 * imageDirty flag and calls AppearanceFactory.applyModeFlags(0).
 */
package net.raltaren.system.slider;

import java.util.Timer;
import java.util.TimerTask;

import net.raltaren.system.AppearanceFactory;

class ScrollAnimator extends TimerTask {
	int from;
	int to;
	float step;

	final ScrollList scroll;

	// The timer running this task: scrollTo sets it on the list before it makes the task.
	private final Timer timer;

	ScrollAnimator(ScrollList scroll, int dest, int duration) {
		super();

		this.scroll = scroll;
		this.timer = scroll.scrollTimer;
		this.from = scroll.scrollOffset;
		this.to = dest;

		// Step examples: a distance of 30 gives min(15, 8) = 8px per tick, a distance of 5 gives 5
		// so one tick finishes, and a distance of 0 gives 1.
		int distance = Math.abs(dest - from);

		int stepSize;
		if (distance > 8)
			stepSize = Math.min(distance / 2, 8);
		else
			stepSize = Math.max(distance, 1);

		step = dest > from ? stepSize : -stepSize;
	}

	@Override
	public void run() {
		int offset = Math.round(((scroll.scrollOffset) + step));

		// Overshoot counts as arrival in either direction; scrollTo returns early when the target
		// equals the offset, so from and to differ for tasks it starts.
		boolean last = (from < to && offset >= to) | (from > to && offset <= to);

		if (last) {
			scroll.scrollOffset = to;
			timer.cancel();
			// The field is cleared only if scrollTo has not already installed a newer timer.
			if (scroll.scrollTimer == timer)
				scroll.scrollTimer = null;
		} else {
			scroll.scrollOffset = offset;
		}

		scroll.slider.imageDirty = false;
		AppearanceFactory.applyModeFlags(0);
	}

}
