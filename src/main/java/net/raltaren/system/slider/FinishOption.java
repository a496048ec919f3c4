package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

/**
 * A FinishOption is a button to select a specific material from a list of all
 * materials in a particular group.
 * When a material button is selected, a round corner rect is drawn around it.
 */
class FinishOption extends Button
{
  /**
   * The owning section; parent.parent is the FinishSlider whose valid flag is cleared.
   */
  final FinishSection parent;


  /*-------------------------------------------------------------------------*
   * Constructors
   *-------------------------------------------------------------------------*/

  public FinishOption 
  (
    FinishSection parent,
    Rectangle bounds, 
    String label,
    int index
  )
  {
    super(parent, bounds, label, index);
    this.parent = parent;
  } // FinishOption()


  /*-------------------------------------------------------------------------*
   * Public methods
   *-------------------------------------------------------------------------*/

  /**
   * Changes the appearance of an option and triggers an action.
   *
   * @param x The x position.
   * @param y The y position.
   *
   * @return <code>true</code> if this component handled the button hit.
   *         If a hit is handled, the metafinish rowworks as radio collection
   *         of options instead of just a row of buttons.
   */

  @Override
  public boolean handleClick(int x, int y)
  {
    // A hit only selects, so a selected option stays on and the section acts as a radio group.
    boolean hit = bounds.contains(x, y);

    if (hit)
    {
      setSelected(hit);
    }

    return hit;
  }


  /* (non-Javadoc)
   * @see Button#setSelected(boolean)
   */

  @Override
  public void setSelected (boolean selected)
  {
    if (this.selected != selected)
    {
      this.selected = selected;

      if (selected)
      {
        // The section learns the new index; deselecting is not reported.
        parent.select(index);
      }

      parent.parent.imageDirty = false;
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
    // The image name is "29" plus the label plus ".png"; without it a white frame two pixels
    // smaller than the bounds stands in.
    Image image = System180.loadImage("29"+text+".png", true);

    if (image != null)
    {
      graphics.drawImage(image,
        x + bounds.x + (bounds.width - image.getWidth(null)) / 2,
        y + bounds.y + (bounds.height - image.getHeight(null)) / 2, null);
    }
    else
    {
      graphics.setColor(Color.white);
      graphics.drawRoundRect(x + bounds.x, y + bounds.y, 
          bounds.width - 2, bounds.height - 2, 6, 6);
    }

    // Draw round corner rect on selection

    if (this.selected)
    {
      // The selection frame is one pixel outside the bounds and uses whatever colour the context
      // holds: white after the fallback frame, otherwise the earlier colour.
      graphics.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1,
          bounds.width, bounds.height, 8, 8);
    }
  } // paint()

} // FinishOption
