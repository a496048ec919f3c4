package net.raltaren.system.slider;

import java.util.Timer;
import java.util.TimerTask;

import net.raltaren.system.Appearances;

/**
 * Animates the horizontal scroll offset of a section step by step.
 */
class ScrollTask extends TimerTask {
  int from;
  int to;
  float step;

  final Section owner;

  // Timer running this task, taken from the section when the task is made (scrollTo assigns the
  // new timer before it makes the task).
  private Timer timer;

  /*-------------------------------------------------------------------------*
   * Constructors
   *-------------------------------------------------------------------------*/

  ScrollTask
  (
    Section owner,
    int to,
    int time
  )
  {
    super();

    this.owner = owner;
    timer = owner.scrollTimer;
    from = owner.offsetX;
    this.to = to;
    // Step per tick: distances over 8 use half, at most 8; shorter ones move at least 1. 100 gives
    // 8, 10 gives 5, 6 gives 6.
    int steps = Math.abs(to - from);
    steps = steps > 8
      ? Math.min(steps / 2, 8)
      : Math.max(steps, 1);

    step = to > from
      ? (float)steps
      : -steps;
  }


  @Override
  public void run()
  {
    int pos = Math.round(owner.offsetX + step);

    // Ends once the next position reaches or passes the target; the last tick lands exactly on it.
    if (((from < to) && (pos >= to)) | ((from > to) && (pos <= to)))
    {
      // Scroll finished
      owner.offsetX = to;
      // Cleared through the section so that scrollTo finds no timer.
      timer.cancel();
      if (owner.scrollTimer == timer)
      {
        owner.scrollTimer = null;
      }
    }
    else
    {
      owner.offsetX = pos;
    }

    owner.parent.valid = false;
    Appearances.requestRepaint(0);
    return;
  } // run()

} // ScrollTask
