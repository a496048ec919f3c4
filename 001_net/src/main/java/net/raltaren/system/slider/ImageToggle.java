package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

/**
 * A selectable image option for a row in a slider panel.
 * When clicked, the option is selected and its border is highlighted.
 */
class ImageToggle extends SliderButton 
{
  /**
   * The owning row; select(index) is reported to it and its owner's valid flag is cleared.
   */
  final MetalFinishRow parent;

  /*-------------------------------------------------------------------------*
   * Constructors
   *-------------------------------------------------------------------------*/

  public ImageToggle 
  (
    MetalFinishRow parent,
    Rectangle bounds,
    String label,
    int index
  )
  {
    super(parent, bounds, label, index);
    this.parent = parent;
  } // ImageToggle()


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
  public boolean hitTest(int x, int y)
  {
    // A hit only selects, never deselects, so clicking a selected toggle keeps it on and the row
    // acts as a radio group.
    boolean hit = bounds.contains(x, y);

    if (hit)
    {
      setSelected(hit);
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
      this.selected = selected;

      if (selected)
      {
        // Only selecting is reported to the row; a deselect leaves the row's index alone.
        parent.select(index);
      }

      // Any change of state clears the panel's valid flag.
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
    // The image name is "29" plus the label plus ".png"; without it an empty white frame stands
    // in.
    Image image = System180.getImage("29"+label+".png", true);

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
      // The selection frame is one pixel larger on each side and uses whatever colour the context
      // holds: white after the fallback frame, otherwise the earlier colour.
      graphics.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1,
          bounds.width,
          bounds.height,
          8, 8);
    }
  } // paint()

} // ImageToggle
