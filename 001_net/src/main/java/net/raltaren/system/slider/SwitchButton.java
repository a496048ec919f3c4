package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

/**
 * An option button for an option row in a slider panel which shows one of
 * two images. When clicked, the image alternates.
 */
class SwitchButton extends SliderButton 
{
  /**
   * Indicates if the button is showing the alternate description.
   */
  boolean toggled = false;
  /**
   * Returned by getLabel while toggled; may be null until set.
   */
  private String alternateText = null;

  final OptionRow parent;


  /*-------------------------------------------------------------------------*
   * Constructors
   *-------------------------------------------------------------------------*/

  public SwitchButton 
  (
    OptionRow parent,
    Rectangle bounds,
    String label,
    String alternateText,
    int index
  )
  {
    super(parent, bounds, label, index);
    this.parent = parent;
    this.alternateText = alternateText;
  } // SwitchButton()


  /*-------------------------------------------------------------------------*
   * Public methods
   *-------------------------------------------------------------------------*/

  @Override
  public String getLabel()
  {
    // The label swaps with the toggle state, and so does the image in paint.
    if (toggled)
    {
      return alternateText;
    }

    return label;
  }


  public void setAlternateText (String alternateText)
  {
    this.alternateText = alternateText;
  }


  /* (non-Javadoc)
   * @see SliderButton#hitTest(int, int)
   */

  @Override
  public boolean hitTest (int x, int y)
  {
    boolean hit = bounds.contains(x, y);

    if (hit)
    {
      // A hit flips only the shown label; the selected state and the row selection stay as they
      // are.
      toggled = !toggled;
      parent.owner.valid = false;
    }

    return hit;
  }


  /* (non-Javadoc)
   * @see SliderButton#setSelected(boolean)
   */

  @Override
  public void setSelected (boolean selected)
  {
    // Selection is ignored, so selected keeps its initial value and the frame below depends on
    // that alone.
    return; 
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
    // Nothing is drawn when no image is found for the current label.
    Image image = System180.getImage(getLabel()+".png", true);

    if (image != null)
    {
      graphics.drawImage(image, 
        x + bounds.x + (bounds.width - image.getWidth(null)) / 2,
        y + bounds.y + (bounds.height - image.getHeight(null)) / 2, null);
    }

    // Draw round corner rect on selection

    if (this.selected)
    {
      graphics.setColor(Color.white);
      graphics.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1,
          bounds.width + 1, bounds.height + 1, 6, 6);
    }
  } // paint()

} // SwitchButton
