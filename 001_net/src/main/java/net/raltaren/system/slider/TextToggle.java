package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

/**
 * A toggle option for an option row in a slider panel.
 * Options are shown as label with checkbox; each click toggles the option.
 */
class TextToggle extends SliderButton 
{
  final OptionRow parent;

  /*-------------------------------------------------------------------------*
   * Constructors
   *-------------------------------------------------------------------------*/

  public TextToggle 
  (
    OptionRow parent,
    Rectangle bounds,
    String label,
    int index
  )
  {
    super(parent, bounds, label, index);
    this.parent = parent;
  } // TextToggle()


  /*-------------------------------------------------------------------------*
   * Public methods
   *-------------------------------------------------------------------------*/

  /**
   * Toggles the option when it is hit.
   *
   * @param x The x position.
   * @param y The y position.
   *
   * @return <code>true</code> if this component handled the button hit.
   */

  @Override
  public boolean hitTest(int x, int y)
  {
    // Every hit flips the state, so the option acts as a checkbox, apart from the other options.
    boolean hit = bounds.contains(x, y);

    if (hit)
    {
      // Toggle
      setSelected(!selected);
    }

    return hit;
  }


  /* (non-Javadoc)
   * @see SliderButton#setSelected(boolean)
   */

  @Override
  public void setSelected (boolean selected)
  {
    if (this.selected != selected)
    {
      // Unlike the image buttons, the row is not told, so its selected index does not change.
      this.selected = selected;
      parent.owner.valid = false;
    }
  }


  /* (non-Javadoc)
   * 
   * @param graphics The graphics context
   * @param x The panel location on screen in the x-dimension.
   * @param y The panel location on screen in the y-dimension.
   */

  @Override
  public void paint (Graphics2D graphics, int x, int y)
  {
    graphics.setColor(Color.white);
    graphics.drawRect(x + bounds.x,
      y + bounds.y,
      bounds.width,
      bounds.height);

    // Draw button name

    String name = "SLIDER.OPTION.X" + label;

    // The key is SLIDER.OPTION.X plus the label; the key text itself is drawn when it is missing.
    try
    {
      name = parent.owner.bundle.getString(name);
    }
    catch (MissingResourceException e)
    {
      // leave unresolvable names untouched
    }

    // The caption sits 28 pixels right of the box's left edge and 10 pixels below its top.
    graphics.drawString(name, x + bounds.x + 28, y + bounds.y + 10);

    // Draw an X on selection

    if (this.selected)
    {
      // A selected toggle shows an X across the box's diagonals.
      graphics.drawLine(x + bounds.x, y + bounds.y,
        x + bounds.x + bounds.width , y + bounds.y + bounds.height);

      graphics.drawLine(x +bounds.x, y + bounds.y + bounds.height,
        x + bounds.x + bounds.width, y + bounds.y);
    }
  } // paint()

} // TextToggle
