/*
 * Printable that renders one page: a header image stretched to the printable width at the top and
 * a footer image near the bottom-right corner.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class ReportPrintable implements Printable
{
	private Component component;
  private Image headerImage;
  private Image footerImage;

  private String title;
  private String subtitle;

	public ReportPrintable(Component component, Image headerImage, Image footerImage,
			String title, String subtitle)
	{
		this.component = component;
    this.headerImage = headerImage;
    this.footerImage = footerImage;
		this.title = title;
    this.subtitle = subtitle;
	}
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	{
		// Any page index above 0 reports NO_SUCH_PAGE, so the print job has one page.
		if (pageIndex > 0) {
			return Printable.NO_SUCH_PAGE;
		}
		Graphics2D graphics = (Graphics2D) g;
		// Moves the origin to the printable area, so (0, 0) is inside the margins.
		graphics.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		graphics.setPaint(Color.black); 

    if (headerImage != null) {
      double width = pageFormat.getImageableWidth();
      // Height keeps the aspect ratio: a 1200 x 300 header on a 480-point width gives ratio 2.5
      // and height 120.
      double widthRatio = headerImage.getWidth(component)/width;
      int height = (int) (headerImage.getHeight(component)/widthRatio);
      graphics.drawImage(headerImage,  0, 0, (int) width, height, component);
    }

    // footer sits at a fixed offset from the bottom-right corner
    int x = (int) pageFormat.getImageableWidth() - 162;
    int y = (int) pageFormat.getImageableHeight() - 58;
    graphics.drawImage(footerImage, x, y, component);
    
		return Printable.PAGE_EXISTS;
	}
}
