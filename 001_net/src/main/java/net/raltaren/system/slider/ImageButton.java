package net.raltaren.system.slider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;

import net.raltaren.system.System180;

/**
 * An image option for an option row in a slider panel.
 * When clicked, an unselected option becomes selected and its border is
 * stroked in orange.
 */
class ImageButton extends SliderButton 
{
  /**
   * The owning option row, which is told about selections.
   */
  final OptionRow parent;


  /*-------------------------------------------------------------------------*
   * Constructors
   *-------------------------------------------------------------------------*/

  public ImageButton 
  (
    OptionRow parent,
    Rectangle bounds,
    String label,
    int index
  )
  {
    super(parent, bounds, label, index);
    this.parent = parent;
  } // ImageButton()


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
    boolean hit = bounds.contains(x, y);

    // Only an unselected button changes; a hit on the selected one still returns true, so the row
    // stays a radio group with one choice.
    if (hit && !selected)
    {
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
      this.selected = selected;

      if (selected)
      {
        // The row learns the new index; deselecting is not reported.
        parent.select(index);
      }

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
    Image image = System180.getImage(label+".png", true);

    if (image != null)
    {
      graphics.setColor(Color.white);
      // A white backing one pixel larger than the bounds lies under the image.
      graphics.fillRoundRect(x + bounds.x - 1, y + bounds.y - 1, 
          bounds.width + 1, bounds.height + 1, 6, 6);

      graphics.drawImage(image, 
        x + bounds.x + (bounds.width - image.getWidth(null)) / 2,
        y + bounds.y + (bounds.height - image.getHeight(null)) / 2, null);
    }
    else
    {
      graphics.setColor(Color.white);
      graphics.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, 
          bounds.width + 1, bounds.height + 1, 6, 6);
    }

    // Draw a wide orange round corner rect on selection

    if (this.selected)
    {
      // The stroke is saved and restored so the 2-pixel width does not carry over to later
      // drawing.
      Stroke wideStroke = graphics.getStroke();
      graphics.setStroke(new BasicStroke(2.0f));
      graphics.setColor(Color.orange);
      graphics.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1,
          bounds.width + 1, bounds.height + 1, 6, 6);

      graphics.setStroke(wideStroke);
    }
    else
    {
      // Unselected buttons get a dark grey frame in the same place, so the layout doesn't shift on
      // selection.
      graphics.setColor(Color.darkGray);
      graphics.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1,
          bounds.width + 1, bounds.height + 1, 6, 6);
    }
  } // paint()

} // ImageButton
