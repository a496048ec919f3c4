package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;

/**
 * A slider row widget for collecting multiple material options. A trailing '*'
 * on an option's name ends its line; the next option starts a new line.
 */
class FinishSection extends PanelRow
{
  final FinishSlider parent;


  /*-------------------------------------------------------------------------*
   * Constructors
   *-------------------------------------------------------------------------*/

  /**
   * Creates a new FinishSection object.
   *
   * @param parent The parent slider component.
   * @param spec The button specification.
   */

  FinishSection(FinishSlider parent, String spec)
  {
    super(parent);
    this.parent = parent;
    this.name = spec;

    buttonWidth = 34;
    buttonHeight = 34;
    rowSpacing = 38;
    collapsedHeight = 0;

    init();
  } // FinishSection()


  /*-------------------------------------------------------------------------*
   * Public methods
   *-------------------------------------------------------------------------*/


  /* (non-Javadoc)
   * 
   * @see PanelRow#init()
   */

  @Override
  protected void init()
  {
    // Create layout

    String [] choices = name.split(":");
    buttons = new FinishOption [choices.length];
    contentHeight = rowSpacing;

    int x =  12;
    int y = collapsedHeight + 4;
    Rectangle bounds = null;
    FinishOption option = null;

    int count = 0;

    for (int i = 0; i < choices.length; i++)
    {
      // Hidden choices are skipped, and the shown ones take their position in buttons as index.
      if (choices[i].startsWith("X"))
      {
        // Do not show this material

        continue;
      }

      if (i != 0)
      {
        // Check for a row mark

        if (choices[i - 1].endsWith("*"))
        {
          // The option after a '*' starts a new line: x returns to 12, and y and contentHeight grow
          // by 38.
          contentHeight += rowSpacing;

          x = 12;
          y += rowSpacing;
        }
        else
        {
          // Same line: the next slot, 36 pixels right (34 wide plus a 2-pixel gap).
          x += buttonWidth + 2;
        }
      }

      bounds = new Rectangle(x, y, buttonWidth, buttonHeight);
      option = new FinishOption(this, bounds, choices[i].replace("*", ""), count);
      buttons[count++] = option;
    }
    buttons = Arrays.copyOf(buttons, count);

    // "A1:A2*:B1" makes two lines, so contentHeight and expandedHeight are both 76.
    expandedHeight = collapsedHeight + contentHeight;
    currentHeight = expandedHeight;
  } // init()


  /* (non-Javadoc)
   * @param graphics the graphics context
   * @param x The x position of the parent slider panel.
   * @param y The y position of the parent slider panel.
   */
  @Override
  public void paint(Graphics2D graphics, int x, int y)
  {
    for (int i = 0; i < buttons.length; i++)
    {
      buttons[i].paint(graphics, x, y);
    }
  } // paint()

} // FinishSection
