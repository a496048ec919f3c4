package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;

/**
 * A sidebar module for selecting different material and surface finishes.
 */
public class FinishSlider extends SliderPanel implements ImageObserver
{
  float valueA;
  float valueB;
  float valueC;
  String labelD;
  String labelE;
  String labelF;


  /**
   * Creates a new FinishSlider object.
   * 
   * @param location The panel location on screen.
   */
  public FinishSlider (Point location)
  {
    super(location);
    // Keys for this panel start with SLIDER.FINISH.
    keyPrefix = "SLIDER.FINISH";
    
    try
    {
      title = bundle.getString(keyPrefix+".TITLE");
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
   * Creates a finish section for the given button specification.
   */
  protected FinishSection createSection (String spec)
  {
    return new FinishSection(this, spec);
  }


  /**
   * Rebuilds the sections and reapplies the latest command selection.
   */

  public void reset()
  {
    valid = false;
    // setLabels rebuilds the sections and drops their selections, which applyCommandSelection then
    // restores.
    setLabels(labels);
    applyCommandSelection();
  } // reset()


  /**
   * Selects the buttons matching the latest command.
   */

  public void applyCommandSelection()
  {
    System.out.println(this + ".setSectionSelection()");
    valid = false;

    for (int i = 0; i < labels.length; i++)
    {
      // Sections with a spec of one character or less are skipped.
      if (labels[i].length() > 1)
      {
        // Scan section for button with value equal to latest selected command

        String rCMD = Appearances.getLastCommand();
        System.out.println("rCMD:" + rCMD);

        if (rCMD != null)
        {
          // The command is found as a substring of the spec; pos / 3 takes every option to fill
          // three characters with its ':', so "AB" in "XY:AB:CD" is at 3 and gives button 1.
          int pos = labels[i].indexOf(rCMD);

          if (pos != -1)
          {
            int buttonIndex = pos/3;

            if (buttonIndex != rows[i].selectedIndex)
            {
              // The row and the button are both updated, since setSelected alone does nothing on a
              // button already marked selected.
              rows[i].select(buttonIndex);
              rows[i].buttons[buttonIndex].setSelected(true);
            }
          }
        }
      }
    }
  } // applyCommandSelection()


  /* (non-Javadoc)
   * 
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
      // MODE_FI runs when expanded reads false after the toggle.
      setExpandedAnimated(!expanded, true);

      if (!expanded)
      {
        Appearances.executeFunction("MODE_FI");
      }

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
          // x is passed as it is, since finish sections are not offset horizontally here.
          if (!rows[i].buttons [j].hitTest(x, y))
          {
            continue;
          }
  
          // The option label is itself the finish command.
          buffer.append(rows[i].buttons[j].label);
  
          break;
        }

        String command = buffer.toString();

        if (command.length() > 0)
        {
          Appearances.applyFinish(command);
          return true;
        }

        // A hit in a row that misses every option runs MODE_FI.
        Appearances.executeFunction("MODE_FI");
        return true;
      }

      y -= currentHeight;

      if (y < 0)
      {
        break;
      }
    }

    // Do not propagate this event

    return true;
  } // onClick()


  /* (non-Javadoc)
   * @see SliderPanel#setExpandedAnimated(boolean, boolean)
   */

  @Override
  public boolean setExpandedAnimated
  (
    boolean expanded,
    boolean animated
  )
  {
    return super.setExpandedAnimated(expanded, animated);
  }


  /**
   * Intercepts the default paint sequence to add the selected material name.
   *
   * @param graphics the graphics context
   * @param x The panel location on screen in the x-dimension.
   * @param y The panel location on screen in the y-dimension.
   */

  @Override
  public void paint(Graphics2D graphics, int x, int y)
  {
    super.paint(graphics, x, y);

    // Indicate selected section material.

    if (rows[0].selectedIndex != -1)
    {
      // The title is measured before the small font is set, so the material name starts 22 pixels
      // past the title.
      int w = graphics.getFontMetrics().stringWidth(title);
      graphics.setFont(smallFont);

      // Row 0's selected label names the material; SLIDER.FINISH.<label> gives its localised name,
      // else the label is shown.
      String rnn = rows[0].buttons[rows[0].selectedIndex].label;
      try
      {
        rnn = bundle.getString(keyPrefix + "." + rnn);
      }
      catch (MissingResourceException e)
      {
        // use handled default
      }

      graphics.drawString(rnn, x + 22 + w, y + 16);
    }
  } // paint()


  /* (non-Javadoc)
   * @see SliderPanel#createRow(java.lang.String)
   */

  @Override
  protected SliderRow createRow(String title)
  {
    return createSection(title);
  } // createRow()

} // FinishSlider
