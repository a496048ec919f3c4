package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;

/**
 * A sidebar module for selecting the dimensions of the work area.
 */
public class DimensionSlider extends SliderPanel implements ImageObserver
{
  /**
   * The y position of the scroller widget.
   */
  int scrollY = 0;

  /**
   * The x position of the scroller widget.
   */
  int selectedX = 0;

  /**
   * The gap between the grip widget left edge and the position where the drag
   * started.
   */
  int gapX = 0;

  /**
   * The gap between the grip widget top edge and the position where the drag
   * started.
   */
  int gapY = 0;

  /**
   * The position of the last drag.
   */
  int lastY = 0;

  /**
   * The currently selected scrollbar widget.
   */
  int selectedRow = -1;

  /**
   * Indicates the scroller has reached the top of the slider scroll area.
   */
  boolean atTop = false;

  /**
   * Inidcates the scroller has reached the bottom of the slider scroll area.
   */
  boolean atBottom = false;


  /**
   * Creates a new DimensionSlider object.
   * 
   * @param location The panel location on screen.
   */
  public DimensionSlider (Point location)
  {
    // The superclass constructor runs first so that bundle and the default title exist before the
    // lookup below.
    super(location);
    
    try
    {
      // A missing key keeps the default title.
      title = bundle.getString("SLIDER.DIMENSION.TITLE");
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
   * Creates a dimension section for the given button specification.
   */
  protected Section createSection (String spec)
  {
    return new Section(this, spec);
  }


  /* (non-Javadoc)
   * 
   * @see SliderPanel#setItems(java.lang.String[],
   *      java.lang.String[], java.lang.String[])
   */

  @Override
  public void setItems (
    String [] descriptions,
    String [] identifiers,
    String [] defaults)
  {
    // Cleared because every row is replaced below.
    valid = false;

    labels = descriptions;
    choices = identifiers;
    values = defaults;

    // One section per description; identifiers and defaults are read at the same index, so both
    // must be at least as long as descriptions.
    rows = new Section [labels.length];

    for (int i = 0; i < labels.length; i++)
    {
      rows[i] = createSection(descriptions[i]);
      
      String dimensionTitle = defaults[i];
      try
      {
        // The key is SLIDER.DIMENSION. followed by the default value; without that key the raw
        // default value is shown.
        dimensionTitle = bundle.getString("SLIDER.DIMENSION."+defaults[i]);
      }
      catch (MissingResourceException e)
      {
        // use plain hardcoded title
      }
      // use localized title
      rows[i].label = dimensionTitle;
    }
  }


  /**
   * Selects three globally equal dimension values.
   *
   * @param w The width dimension.
   * @param h The height dimension.
   * @param d The depth dimension.
   */

  public void selectDimensions3 (float w, float h, float d)
  {
    // A float turns into text such as "40.0" for 40f; the ".0" is cut below so whole numbers match
    // labels like "40", while 40.5f stays "40.5".
    String [] values =
    {
      new String(w + ""), new String(h + ""), new String(d + "")
    };

    // Only the first three rows are matched, so the panel must hold at least three rows.
    for (int i = 0; i < values.length; i++)
    {
      if (values[i].endsWith(".0"))
      {
        values[i] = values [i].substring(0, values[i].length() - 2);
      }

      for (int j = 0; j < rows[i].buttons.length; j++)
      {
        String dim = rows[i].buttons [j].label;
        // Only the text after the last asterisk is compared, so "*a*40" compares as "40"; a label
        // without an asterisk is compared whole.
        dim = dim.substring(dim.lastIndexOf('*') + 1, dim.length());

        // A value that matches no button leaves that row's earlier selection in place.
        if (dim.equals(values [i]))
        {
          rows[i].buttons[j].setSelected(true);

          break;
        }
      }
    }

    // Scrolls the wide rows to their selection without animation.
    setSectionsExpanded(false);
  } // selectDimensions3()


  /**
   * Selects six dimensionsn values.
   *
   * @param v0 Start x-position.
   * @param w0 Start width dimension.
   * @param v1 Start y-position.
   * @param h0 Start height dimension.
   * @param v2 Start z-postition.
   * @param d0 Start depth dimension.
   */

  public void selectDimensions6 (
    float v0, 
    float w0, 
    float v1, 
    float h0, 
    float v2, 
    float d0)
  {
    String [] values =
    {
      new String(v0 + ""), new String(w0 + ""), new String(v1 + ""),
      new String(h0 + ""), new String(v2 + ""), new String(d0 + "")
    };

    // Walks every row against six values, so this panel must hold no more than six rows.
    for (int i = 0; i < rows.length; i++)
    {
      if (values[i].endsWith(".0"))
      {
        values[i] = values [i].substring(0, values[i].length() - 2);
      }

      for (int j = 0; j < rows[i].buttons.length; j++)
      {
        String dim = rows[i].buttons [j].label;
        dim = dim.substring(dim.lastIndexOf('*') + 1, dim.length());

        if (dim.equals(values [i]))
        {
          rows[i].buttons[j].setSelected(true);

          break;
        }
      }
    }

    setSectionsExpanded(false);
  } // selectDimensions6()


  /*
   * (non-Javadoc)
   * 
   * @see SliderPanel#onClick(int, int)
   */

  @Override
  public boolean onClick (int x, int y)
  {
    // onRelease measures horizontal movement from lastY, so this stores the x of the click.
    lastY = x;

    // This widget is transparent where not drawn with itens, so
    // it does not handle hits which aren't on items.

    if (y >= getBounds().height)
    {
      // Clicks below the panel are not handled and fall through.
      return false;
    }

    // Hit on the slider title bar to open/close slider.

    if (y < padding.top)
    {
      if (expanded)
      {
        // Collapsing the panel first sends the "__" command.
        Appearances.sendCommand(0, "__");
      }

      setExpandedAnimated(!expanded, true);

      return true;
    }

    // Hit the currently selected dimension for scroller options.

    y -= padding.top;
    // scrollY adds up the row heights above the hit, so it ends at the grip's y measured from the
    // panel top.
    scrollY = padding.top;

    for (int i = 0; i < rows.length; i++)
    {
      int currentHeight = rows[i].getCurrentHeight();

      // y is relative to row i here; a hit exactly on the border goes to the upper row.
      if ((y >= 0) && (y <= currentHeight))
      {
        StringBuffer buffer = new StringBuffer();

        for (int j = 0; j < rows[i].buttons.length; j++)
        {
          // Read before hitTest, which selects the hit option, so a click on the option that was
          // already selected is still seen as such.
          int selectedIndex = rows[i].selectedIndex;

          // Button bounds ignore scrolling, so the row's scroll offset is taken out of x.
          if (!rows[i].buttons [j].hitTest(x - rows[i].offsetX, y))
          {
            continue;
          }
  
          // Clicking the current option grabs it as the scroller: the grip takes its on-screen x
          // and row y, and no command is sent.
          if (j == selectedIndex)
          {
            selectedRow = i;
            ((Section)rows[i]).selected = true;
  
            selectedX = rows[i].buttons[j].bounds.x + rows[i].offsetX;
            scrollY += rows[i].buttons [j].bounds.y;

            return true;
          }
  
          if (rows[i].buttons [j] instanceof SectionOption)
          {
            // The command is the row identifier followed by the option label.
            buffer.append(choices [i]);
            buffer.append(rows[i].buttons[j].label);
          }

          break;
        }

        String command = buffer.toString();

        if (command.length() > 0)
        {
          Appearances.sendCommand(0, command);
        }

        // Exlude all other dimension rows

        return true;
      }

      // Moves on to the next row; y becomes relative to its top.
      scrollY += currentHeight;
      y -= currentHeight;

      if (y < 0)
      {
        break;
      }
    }

    // Clicks inside the panel are consumed even when no option is hit.
    return true;
  } // onClick()


  /* (non-Javadoc)
   * @see SliderPanel#onDrag(int, int)
   */

  @Override
  public boolean onDrag (int x, int y)
  {
    // Every drag clears the edge flags that scrollToEnd and scrollToStart set.
    atTop = false;
    atBottom = false;

    // Hit the currently selected dimension for scroller options.

    if (selectedRow != -1)
    {
      // While grabbed, the drag is handled as a click 16 pixels into the 30-pixel grip, so the
      // grip position counts rather than the pointer.
      x = selectedX + 16;
      y = scrollY + 16;

      // Any drag ends the grab, so the grip is drawn no more.
      valid = false;
      ((Section)rows[selectedRow]).selected = false;
      selectedRow = -1;

      y -= padding.top;
      scrollY = padding.top;

      for (int i = 0; i < rows.length; i++)
      {
        int currentHeight = rows[i].getCurrentHeight();

        if ((y >= 0) && (y <= currentHeight))
        {
          StringBuffer buffer = new StringBuffer();

          for (int j = 0; j < rows[i].buttons.length; j++)
          {
            if (!rows[i].buttons [j].hitTest(x - rows[i].offsetX, y))
            {
              continue;
            }
    
            if (rows[i].buttons [j] instanceof SectionOption)
            {
              // Rows 0, 1 and 2 prefix the label with W_, H_ and D_; any other row sends the label
              // alone.
              String prefix = i == 0? "W_": i == 1? "H_": i == 2? "D_": "";
              buffer.append(prefix);
              buffer.append(rows[i].buttons[j].label);
            }
            
            // Only a hit button gets here; the rows then scroll to their selection with animation.
            setSectionsExpanded(true);

            break;
          }
    
          String command = buffer.toString();
  
          if (command.length() > 0)
          {
            Appearances.sendCommand(0, command);
          }

          return true;
        }

        scrollY += currentHeight;
        y -= currentHeight;

        if (y < 0)
        {
          break;
        }
      }

      return true;
    }

    // Nothing grabbed: only re-centres the selections and leaves the event unhandled.
    setSectionsExpanded(true);

    return false;
  }


  /* (non-Javadoc)
   * @see SliderPanel#onRelease(int, int)
   */

  @Override
  public boolean onRelease (int x, int y)
  {
    // Only move the scroller when a dimension is grabbed.

    if (selectedRow == -1)
    {
      return false;
    }

    // lastY holds the x of the click or of the previous call, so this is the horizontal movement.
    int movedX = x - lastY;

    if (movedX == 0)
    {
      return false;
    }

    if (y <= padding.top)
    {
      return false;
    }

    if (y >= getBounds().height)
    {
      return false;
    }

    valid = false;

    // The grip travels from x 12 to the lesser of the row width minus 44 and 258; for a row 200
    // wide that is 156.
    int minX = 12;
    int maxX = Math.min(rows[selectedRow].fullWidth - 44, 258);

    // A grip outside this range stays in place and only the reference x is updated.
    if ((selectedX > maxX) || (selectedX < minX))
    {
      lastY = x;

      return true;
    }

    selectedX += movedX;

    // Turning back from an edge stops the edge scroll that is running.
    if (atTop && (movedX < 0))
    {
      atTop = false;
      ((Section)rows[selectedRow]).stopScroll();
    }

    if (atBottom && (movedX > 0))
    {
      atBottom = false;
      ((Section)rows[selectedRow]).stopScroll();
    }

    // selectedX already includes movedX, so a grip past a bound is clamped to it: at maxX 156, 150
    // plus a move of 10 becomes 156.
    if (selectedX > maxX)
    {
      selectedX = maxX;
      
      // At the right bound the row scrolls to its end only if it isn't already doing so and hasn't
      // reached offset width - fullWidth.
      if (!atTop && (width > maxX) &&
          (rows[selectedRow].offsetX > (width - rows[selectedRow].fullWidth)))
      {
        ((Section)rows[selectedRow]).scrollToEnd(true);
      }
    }
    else if (selectedX < minX)
    {
      selectedX = minX;

      // At the left bound a row scrolled to the left scrolls back to offset 0.
      if (!atBottom && (width > maxX) && (rows[selectedRow].offsetX < 0))
      {
        ((Section)rows[selectedRow]).scrollToStart(true);
      }
    }

    lastY = x;

    return true;
  } // onRelease()


  /**
   * Intercepts the default paint sequence to draw the selectable object.
   *
   * @param graphics the graphics context
   * @param x The panel location on screen in the x-dimension.
   * @param y The panel location on screen in the y-dimension.
   */

  @Override
  public void paint (Graphics2D graphics, int x, int y)
  {
    super.paint(graphics, x, y);

    // Draw the scroller grip around the grabbed dimension.

    if (selectedRow != -1)
    {
      // The 30x30 grip is drawn at the grab position, offset by the panel location.
      graphics.drawRoundRect(x + selectedX, y + scrollY, 30, 30, 6, 6);
    }
  } // paint()


  /**
   * Scrolls the first three sections to their selected option when they are
   * wider than the panel.
   *
   * @param expanded Whether or not to animate the scrolling
   */

  public void setSectionsExpanded (boolean expanded)
  {
    // Rows 0 to 2 must exist; a row no wider than the panel is left alone. The parameter only
    // chooses animation.
    if (rows[0].fullWidth > width)
    {
      ((Section)rows[0]).scrollToSelected(expanded);
    }

    if (rows[1].fullWidth > width)
    {
      ((Section)rows[1]).scrollToSelected(expanded);
    }

    if (rows[2].fullWidth > width)
    {
      ((Section)rows[2]).scrollToSelected(expanded);
    }
  }


  /*
   * (non-Javadoc)
   * @see SliderPanel#createRow(java.lang.String)
   */

  @Override
  protected SliderRow createRow (String title)
  {
    return createSection(title);
  }
}
