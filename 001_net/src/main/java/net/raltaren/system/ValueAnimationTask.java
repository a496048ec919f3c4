/*
 * Timer task that moves a slider panel's height 32 pixels per run toward the end value, refreshing
 * the appearance on each step.
 */
package net.raltaren.system;

import java.util.TimerTask;

public class ValueAnimationTask extends TimerTask
{
	net.raltaren.system.slider.SliderPanel target;
	int start;
	int end;
	float step;
	
	public ValueAnimationTask(net.raltaren.system.slider.SliderPanel target, int start, int end, int length)
	{
		this.target = target;
		this.start = start;
		this.end = end;
		// Direction is fixed at construction: +32 when growing, -32 otherwise.
		step = end > start ? 32.0F : -32.0F;
	}
	
	public void run() 
	{
		final int next = Math.round(target.getHeight() + step);
		
		// On reaching or passing the end, the height is clamped, expanded set, the task cancelled
		// and the panel notified; start 0, end 100 runs 32, 64, 96, then stops at 100.
		if ( (start < end) && (next >= end) )
		{
			target.setValid(false);
			target.setExpanded(true);
			target.setHeight(end);
			cancel();
			target.onStateChanged();
			Appearances.refreshAppearance(0);
			target.setValid(true);
			return;		
		}
		else if ( (start > end) && (next <= end) )
		{
			target.setValid(false);
			target.setExpanded(false);
			target.setHeight(end);
			cancel();
			target.onStateChanged();
			Appearances.refreshAppearance(0);
			target.setValid(true);
			return;	
		}
		else
		{
			target.setValid(false);
			target.setHeight(next);
			Appearances.refreshAppearance(0);
		}
	}
}
