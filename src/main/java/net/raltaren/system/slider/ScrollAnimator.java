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

		// Beyond 8px the step is at most 8px per tick, so 100px takes about 13 ticks. A distance
		// of 8 or less is covered in one tick.
		int distance = Math.abs(dest - from);

		int d;
		if (distance > 8)
			d = Math.min(distance / 2, 8);
		else
			d = Math.max(distance, 1);

		step = dest > from ? d : -d;
	}

	@Override
	public void run() {
		int s = Math.round(((scroll.scrollOffset) + step));

		// The final tick snaps to the target to avoid overshoot, and the timer is released.
		boolean last = (from < to && s >= to) | (from > to && s <= to);

		if (last) {
			scroll.scrollOffset = to;
			timer.cancel();
			if (scroll.scrollTimer == timer)
				scroll.scrollTimer = null;
		} else {
			scroll.scrollOffset = s;
		}

		scroll.slider.imageDirty = false;
		AppearanceFactory.applyModeFlags(0);
	}

}
