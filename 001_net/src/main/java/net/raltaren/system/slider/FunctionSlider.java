package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;

/**
 * A sidebar widget drawer for panel sections with function button groups.
 */
public class FunctionSlider extends SliderPanel implements ImageObserver
{
  /**
   * Creates a new FunctionSlider object.
   * 
   * @param location The panel location on screen.
   */
  public FunctionSlider (Point location)
  {
    super(location);
    // Keys for this panel start with SLIDER.FUNCTION.
    keyPrefix = "SLIDER.FUNCTION";
    
    try
    {
      title = bundle.getString(keyPrefix + ".TITLE");
    }
    catch (MissingResourceException e)
    {
      // leave default title
    }
  }


  /*-------------------------------------------------------------------------*
   * Public methods
   *-------------------------------------------------------------------------*/

  /**
   * Creates a button panel for the given button specification.
   */
  protected ButtonPanel createSection (String spec)
  {
    return new ButtonPanel(this, spec);
  } // createSection()


  /* 
   * (non-Javadoc)
   * @see SliderPanel#setLabels(java.lang.String[])
   */

  @Override
  public void setLabels(String [] descriptions)
  {
    valid = false;
    labels = descriptions;
    // Creates ButtonPanel rows directly instead of through createSection, so overriding
    // createSection has no effect on rows built here.
    rows = new ButtonPanel [labels.length];

    for (int i = 0; i < labels.length; i++)
    {
      rows[i] = new ButtonPanel(this, descriptions[i]);
    }
  } // setLabels()


  /* 
   * (non-Javadoc)
   * @see SliderPanel#onClick(int, int)
   */

  @Override
  public boolean onClick(int x, int y)
  {
    // This widget is transparent where not drawn with itens, so
    // it does not handle hits which aren't on items.

    if (y >= getBounds().height)
    {
      return false;
    }

    // Hit on the slider title bar to open/close slider.

    if (y < padding.top)
    {
      setExpandedAnimated(!expanded, true);

      return true;
    }

    // Hit one of the options to execute a command.

    y -= padding.top;

    for (int i = 0; i < rows.length; i++)
    {
      int currentHeight = rows[i].getCurrentHeight();

      if ((y >= 0) && (y <= currentHeight))
      {
        StringBuffer buffer = new StringBuffer();

        for (int j = 0; j < rows[i].buttons.length; j++)
        {
          // x is passed unshifted; hitTest may change the button's state as well as report the
          // hit.
          if (!rows[i].buttons[j].hitTest(x, y))
          {
            continue;
          }

          // Only ToggleButton objects perform an action

          if (rows[i].buttons[j] instanceof ToggleButton)
          {
            // The label is the name of the function run below.
            buffer.append(rows[i].buttons[j].label);
          }

          // Stops at the first hit so only one button acts.
          break;
        }

        String command = buffer.toString();

        if (command.length() > 0)
        {
          Appearances.executeFunction(command);
        }

        // Only process one row

        return true;
      }

      // Moves on to the next row; y becomes relative to its top.
      y -= currentHeight;

      if (y < 0)
      {
        break;
      }
    }

    // Do not propagate this event

    return true;
  } // onClick()


  /**
   * Intercepts the default paint sequence to add the selected function name.
   *
   * @param graphics the graphics context
   * @param x The panel location on screen in the x-dimension.
   * @param y The panel location on screen in the y-dimension.
   */

  @Override
  public void paint(Graphics2D graphics, int x, int y)
  {
    super.paint(graphics, x, y);

    // Indicate collected selected toolset selection.

    if (rows[0].selectedIndex != -1)
    {
      // The title is measured in the font set before this point; the function name starts 22
      // pixels past it.
      int w = graphics.getFontMetrics().stringWidth(title);
      String rnn = rows[0].buttons[rows[0].selectedIndex].label;
      try
      {
        // SLIDER.FUNCTION.<label> gives the localised name, else the label is shown.
        rnn = bundle.getString(keyPrefix + "." + rnn);
      }
      catch (MissingResourceException e)
      {
        // use handled default
      }

      graphics.setFont(smallFont);
      graphics.setColor(textColor);
      graphics.drawString(rnn, x + 22 + w, y + 16);
    }
  } // paint()


  /* (non-Javadoc)
   * @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int, int, int, int)
   */

  @Override
  public boolean imageUpdate
  (
    Image image,
    int infoflags,
    int x,
    int y,
    int width,
    int height
  )
  {
    // false tells AWT that this observer wants no further updates about the image.
    return false;
  } // imageUpdate()


  /* (non-Javadoc)
   * @see SliderPanel#createRow(java.lang.String)
   */
  @Override
  protected SliderRow createRow (String title)
  {
    return createSection(title);
  } // createRow()

} // FunctionSlider
