/*
 * Builds and draws outline symbols with Java2D. The add methods each build one GeneralPath from
 * lines and cubic curves at fixed offsets around an anchor point and append it to a caller-owned
 * list. The createRotated methods build a similar upright outline and return it rotated about the
 * anchor. drawShapes scales and translates every shape in such a list onto a Graphics2D,
 * optionally blanking each shape's box first, and getBounds returns the box around the whole list.
 * drawRulers draws tick marks and span labels along two edges from lists of Integer counts.
 */
package net.raltaren.system;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class SymbolRenderer
{
  /**
   * Used by drawRulers for the span labels.
   */
  static final Font smallFont = new Font("Arial", Font.PLAIN, 8);
  static final Font largeFont = new Font("Arial", Font.PLAIN, 10);
  /**
   * Multiplied by a degree value to give the radians that AffineTransform.rotate expects; 90
   * degrees becomes about 1.5708.
   */
  static final double degreesToRadians = Math.PI/180;

  /**
   * Set only by the constructors; drawShapes and drawRulers draw on the Graphics2D passed to them
   * instead.
   */
  Graphics2D g;
  double scale;
  double xOffset;
  double yOffset;

  public SymbolRenderer()
  {
  }

  public SymbolRenderer(Graphics2D g)
  {
    this.g = g;
  }

  public SymbolRenderer(Graphics2D g, float scale)
  {
    this.g = g;
    this.scale = scale;
  }


  public void setScale(double d)
  {
    scale = d;
  }

  public double getScale()
  {
    return scale;
  }

  public void setXOffset(double d)
  {
    xOffset = d;
  }

  public void setYOffset(double d)
  {
    yOffset = d;
  }

  /**
   * Appends every shape unconnected into one path and returns its integer bounding box; every
   * element must be a Shape, or the cast throws ClassCastException.
   */
  public Rectangle getBounds(ArrayList shapes)
  {
    GeneralPath combined;
    int i;
    Shape s;
    Rectangle r;

    combined = new GeneralPath();
    for (i = 0; i < shapes.size(); i++)
    {
      s = (Shape)shapes.get(i);
      combined.append(s, false);
    }
    r = combined.getBounds();
    return r;
  }

  /**
   * Maps each point (px, py) to (s*px + x, s*py + y); with s=2, x=10, y=5 the point (3, 4) lands
   * at (16, 13). The geometry is transformed before drawing, so the 0.3 stroke width is not scaled
   * by s.
   */
  public void drawShapes(Graphics2D g, ArrayList shapes, double x, double y, double s, boolean erase)
  {
    int i;
    Shape untransformed;
    Shape transformed;
    AffineTransform xform;
    Rectangle2D r;

    xform = new AffineTransform(s, 0, 0, s, x, y);
    g.setStroke(new BasicStroke(0.3f));
    for (i = 0; i < shapes.size(); i++)
    {
      untransformed = (Shape)shapes.get(i);
      // Each shape's box is blanked just before that shape is drawn, so a later shape's white box
      // can cover part of an earlier shape's outline where they overlap.
      if (erase)
      {
        r = untransformed.getBounds2D();
        g.setColor(Color.white);
        g.fill(xform.createTransformedShape(r));
      }
      g.setColor(Color.black);
      g.draw(xform.createTransformedShape(untransformed));
    }
  }

  public void drawRulers(Graphics2D g, ArrayList xCount, ArrayList yCount, float xOrg, float yOrg,
    double grid, int gridProgression)
  {
    int lastCount;
    int i, j, delta;
    double d;
    Line2D l;
    String s;
    FontMetrics metrics;
    int ascender;

    g.setColor(Color.black);
    g.setFont(smallFont);
    metrics = g.getFontMetrics();
    lastCount = 0;
    for (i = 0; i < xCount.size(); i++)
    {
      j = ((Integer)xCount.get(i)).intValue();
      // A count j puts its tick at xOrg + (j + 15) * grid; with xOrg=0 and grid=2, a count of 100
      // ticks at x=230.
      d = xOrg + (j + 10 + 5)*grid;
      l = new Line2D.Double(d, yOrg + 9, d, yOrg + 19);
      g.draw(l);

      if (i > 0)
      {
        delta = lastCount - j;
        if (delta < 0) delta = -delta;
        // Only spans of 90 or more get a label. For counts 0 then 100 with grid=2, delta is 100,
        // so the label is centred at 230 + 50*2 = 330.
        if (delta >= 10 * 9)
        {
          s = Integer.valueOf(delta ).toString();
          ascender = metrics.stringWidth(s);
          g.drawString(s, (float)(d + (delta/2.0f*grid - ((double)ascender/2.0f))), yOrg + 18);
        }
      }
      lastCount = j;
    }

    lastCount = 0;
    ascender = metrics.getDescent();
    for (i = 0; i < yCount.size(); i++)
    {
      j = ((Integer)yCount.get(i)).intValue();
      // Counts grow upward, since y decreases as j rises; a count of 100 with grid=2 sits 200
      // units above yOrg.
      d = -j * grid;
      l = new Line2D.Double(xOrg - 6, yOrg + d, xOrg - 16, yOrg + d);
      g.draw(l);

      if (i > 0)
      {
        delta = lastCount - j;
        // Here delta is not made absolute, so a label appears only when the count falls by 90 or
        // more from the previous entry. For counts 100 then 0 with grid=2, the label baseline is
        // at yOrg - 100 + descent.
        if (delta >= 10 * 9)
        {
          s = Integer.valueOf(delta ).toString();
          g.drawString(s, xOrg - 18, (float)(yOrg + d - (delta/2.0f*grid - ascender)));
        }
      }
      lastCount = j;
    }
  }


  public void addCircle(ArrayList shapes, float x, float y)
  {
    Ellipse2D.Double circle;

    circle = new Ellipse2D.Double();
    // The frame is offset by the radius, so (x, y) is the centre of a circle of diameter 30.
    circle.setFrame(x - 15, y - 15, 30, 30);
    shapes.add(circle);
  }



  public void addTerminal(ArrayList shapes, float x, float y, float length)
  {
    GeneralPath g;
    float xw;

    g = new GeneralPath();
    // The shift is applied before xw is computed, so with x=0 and length=100, x becomes 20 and xw
    // 70, and the symbol spans from 20 to xw + 10 = 80.
    x += 20;
    xw = x + (length - 50);

    // These zero-length segments draw nothing useful but add moveTo points at y±11, so getBounds
    // reports a height of 22 even though the rails lie at y±6.
    g.append(new Line2D.Double(x, y - 11, x, y - 11), false);
    g.append(new Line2D.Double(x, y + 11, x, y + 11), false);
    // Each rail is an entry curve from y∓10 to the rail at x + 10, a straight run to xw, and an
    // exit curve flaring back to y∓10. Passing true joins the run and the exit onto the curve
    // before them.
    g.append(new CubicCurve2D.Double(x, y - 10, x + 2, y - 7, x + 6, y - 6, x + 10, y - 6), false);
    g.append(new Line2D.Double(x + 10, y - 6, xw, y - 6), true);
    g.append(new CubicCurve2D.Double(xw, y - 6, xw + 4, y - 6, xw + 8, y - 7, xw + 10, y - 10), true);
    g.append(new CubicCurve2D.Double(x, y + 10, x + 2, y + 7, x + 6, y + 6, x + 10, y + 6), false);
    g.append(new Line2D.Double(x + 10, y + 6, xw, y + 6), true);
    g.append(new CubicCurve2D.Double(xw, y + 6, xw + 4, y + 6, xw + 8, y + 7, xw + 10, y + 10), true);

    shapes.add(g);
  }


  public void addZigzagLine(ArrayList shapes, float x, float y)
  {
    AffineTransform xform;
    Point2D.Float p;
    Line2D l;
    Shape s;
    GeneralPath g;

    g = new GeneralPath();
    xform = new AffineTransform();

    // The four segments of 720, 430, 720 and 430 units are each rotated by ±30 degrees about the
    // previous end point. Their displacements are about (+623.5, -360), (-372.4, -215), (-623.5,
    // +360) and (+372.4, +215), which sum to zero, so the path ends back at (x, y).
    l = new Line2D.Float(x, y, x + 720, y);
    xform.rotate(-Math.PI/6, x, y);
    s = xform.createTransformedShape(l);
    g.append(s, false);
    // The cast holds because GeneralPath stores float coordinates and returns its current point as
    // a Point2D.Float.
    p = (Point2D.Float)g.getCurrentPoint();
    l = new Line2D.Float(p.x, p.y, p.x - 430, p.y);
    xform.setToIdentity(); xform.rotate(Math.PI/6, p.x, p.y);
    s = xform.createTransformedShape(l);
    g.append(s, false);
    p = (Point2D.Float)g.getCurrentPoint();
    l = new Line2D.Float(p.x, p.y, p.x - 720, p.y);
    xform.setToIdentity(); xform.rotate(-Math.PI/6, p.x, p.y);
    s = xform.createTransformedShape(l);
    g.append(s, false);
    p = (Point2D.Float)g.getCurrentPoint();
    l = new Line2D.Float(p.x, p.y, p.x + 430, p.y);
    xform.setToIdentity(); xform.rotate(Math.PI/6, p.x, p.y);
    s = xform.createTransformedShape(l);
    g.append(s, false);

    shapes.add(g);
  }

  public void addBracket(ArrayList shapes, float x, float y, float length)
  {
    GeneralPath g;
    float xw;

    g = new GeneralPath();
    // Only the right end is curved; the left ends of the rails start straight at x + 10. With x=0
    // and length=100: x=6, xw=70, and the curves end at 80.
    x += 6;
    xw = x + (length - 36);

    g.append(new Line2D.Double(x, y - 11, x, y - 11), false);
    g.append(new Line2D.Double(x, y + 11, x, y + 11), false);
    g.append(new Line2D.Double(x + 10, y - 6, xw, y - 6), false);
    g.append(new CubicCurve2D.Double(xw, y - 6, xw + 4, y - 6, xw + 8, y - 7, xw + 10, y - 10), true);
    g.append(new Line2D.Double(x + 10, y + 6, xw, y + 6), false);
    g.append(new CubicCurve2D.Double(xw, y + 6, xw + 4, y + 6, xw + 8, y + 7, xw + 10, y + 10), true);

    shapes.add(g);
  }

  public void addConnector(ArrayList shapes, float x, float y, float length)
  {
    GeneralPath g;
    float xw;

    g = new GeneralPath();
    x += 20;
    // The same rails as addTerminal without the exit curves, and with 48 subtracted instead of 50.
    // With x=0 and length=100: x=20, and the rails end at xw=72.
    xw = x + (length - 48);

    g.append(new Line2D.Double(x, y - 11, x, y - 11), false);
    g.append(new Line2D.Double(x, y + 11, x, y + 11), false);
    g.append(new CubicCurve2D.Double(x, y - 10, x + 2, y - 7, x + 6, y - 6, x + 10, y - 6), false);
    g.append(new Line2D.Double(x + 10, y - 6, xw, y - 6), true);
    g.append(new CubicCurve2D.Double(x, y + 10, x + 2, y + 7, x + 6, y + 6, x + 10, y + 6), false);
    g.append(new Line2D.Double(x + 10, y + 6, xw, y + 6), true);

    shapes.add(g);
  }

  public void addSocket(ArrayList shapes, float x, float y, float length)
  {
    GeneralPath g;
    float xw;

    g = new GeneralPath();
    x += 20;
    // The outline is that of addTerminal, but the 48 offset places the ends 2 units further right.
    // With x=0 and length=100 the exit curves end at 82, not 80.
    xw = x + (length - 48);

    g.append(new Line2D.Double(x, y - 11, x, y - 11), false);
    g.append(new Line2D.Double(x, y + 11, x, y + 11), false);
    g.append(new CubicCurve2D.Double(x, y - 10, x + 2, y - 7, x + 6, y - 6, x + 10, y - 6), false);
    g.append(new Line2D.Double(x + 10, y - 6, xw, y - 6), true);
    g.append(new CubicCurve2D.Double(xw, y - 6, xw + 4, y - 6, xw + 8, y - 7, xw + 10, y - 10), true);
    g.append(new CubicCurve2D.Double(x, y + 10, x + 2, y + 7, x + 6, y + 6, x + 10, y + 6), false);
    g.append(new Line2D.Double(x + 10, y + 6, xw, y + 6), true);
    g.append(new CubicCurve2D.Double(xw, y + 6, xw + 4, y + 6, xw + 8, y + 7, xw + 10, y + 10), true);

    shapes.add(g);
  }

  public void addMirroredConnector(ArrayList shapes, float x, float y, float length)
  {
    GeneralPath g;
    float y0, y1;

    g = new GeneralPath();
    // The vertical counterpart of addSocket, built upward from y. With y=100 and length=100:
    // y0=80, y1=30, and the rails at x±6 run from 70 to 30 before flaring out to y=20.
    y0 = y - 20;
    y1 = y0 - (length - 50);

    g.append(new Line2D.Double(x - 11, y0, x - 11, y0), false);
    g.append(new Line2D.Double(x + 11, y0, x + 11, y0), false);
    g.append(new CubicCurve2D.Double(x - 10, y0, x - 7, y0 - 2, x - 6, y0 - 6, x - 6, y0 - 10), false);
    g.append(new Line2D.Double(x - 6, y0 - 10, x - 6, y1), true);
    g.append(new CubicCurve2D.Double(x - 6, y1, x - 6, y1 - 4, x - 7, y1 - 8, x - 10, y1 - 10), true);

    g.append(new CubicCurve2D.Double(x + 10, y0, x + 7, y0 - 2, x + 6, y0 - 6, x + 6, y0 - 10), false);
    g.append(new Line2D.Double(x + 6, y0 - 10, x + 6, y1), true);
    g.append(new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 4, x + 7, y1 - 8, x + 10, y1 - 10), true);

    shapes.add(g);
  }

  public void addDoubleLeg(ArrayList shapes, float x, float y, float length)
  {
    GeneralPath g;
    float y0, y1;

    g = new GeneralPath();
    y0 = y - 20;
    // Unlike y0, y1 is measured from y rather than from y0. With y=100 and length=150: y0=80 and
    // y1=0, and each leg ends at -58.
    y1 = y - (length - 50);

    g.append(new Line2D.Double(x - 11, y, x - 11, y), false);
    g.append(new Line2D.Double(x + 11, y, x + 11, y), false);

    // Each leg starts 8 below the anchor, bends out from x∓1 to x∓6 over 30 units, runs straight
    // to y1, bends back to x∓1 over 30, and ends with a 28-unit straight tail.
    g.append(new Line2D.Double(x - 1, y + 8, x - 1, y0), false);
    g.append(new CubicCurve2D.Double(x - 1, y0, x - 1, y0 - 10, x - 6, y0 - 10, x - 6, y0 - 30), true);
    g.append(new Line2D.Double(x - 6, y0 - 30, x - 6, y1), true);
    g.append(new CubicCurve2D.Double(x - 6, y1, x - 6, y1 - 10, x - 1, y1 - 20, x - 1, y1 - 30), true);
    g.append(new Line2D.Double(x - 1, y1 - 30, x - 1, y1 - 58), true);

    g.append(new Line2D.Double(x + 1, y + 8, x + 1, y0), false);
    g.append(new CubicCurve2D.Double(x + 1, y0, x + 1, y0 - 10, x + 6, y0 - 10, x + 6, y0 - 30), true);
    g.append(new Line2D.Double(x + 6, y0 - 30, x + 6, y1), true);
    g.append(new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 10, x + 1, y1 - 20, x + 1, y1 - 30), true);
    g.append(new Line2D.Double(x + 1, y1 - 30, x + 1, y1 - 58), true);

    shapes.add(g);
  }

  public void addTwinLines(ArrayList shapes, float x, float y, float length)
  {
    GeneralPath g;
    float xw;

    g = new GeneralPath();
    x += 6;
    // With x=0 and length=30: x=6, xw=18, so two plain lines at y±6 run 12 units long.
    xw = x + (length - 18);

    g.append(new Line2D.Double(x, y - 11, x, y - 11), false);
    g.append(new Line2D.Double(x, y + 11, x, y + 11), false);
    g.append(new Line2D.Double(x, y - 6, xw, y - 6), false);
    g.append(new Line2D.Double(x, y + 6, xw, y + 6), false);

    shapes.add(g);
  }


  public Shape createRotatedCircle(float x, float y, double degrees)
  {
    Ellipse2D.Double o;
    AffineTransform xform;

    o = new Ellipse2D.Double();
    o.setFrame(x - 10, y - 10, 20, 20);
    xform = new AffineTransform();
    // Rotating about the circle's own centre leaves the outline in place; the result is a general
    // path, not an Ellipse2D.
    xform.rotate(degrees * degreesToRadians, x, y);
    return xform.createTransformedShape(o);
  }

  /**
   * Positive degrees turn the outline clockwise on screen, because Java2D's y axis points down.
   * The two lines at x±6 run from y-16 to y-(length-16), so they are length-32 long; a length of
   * 50 gives 18.
   */
  public Shape createRotatedLeads(float x, float y, float length, double degrees)
  {
    GeneralPath g;
    AffineTransform t;
    float y1;

    g = new GeneralPath();
    y1 = y - (length - 16);
    g.append(new Line2D.Double(x - 6, y - 16, x - 6, y1), false);
    g.append(new Line2D.Double(x + 6, y - 16, x + 6, y1), false);

    t = new AffineTransform();
    t.rotate(degrees * degreesToRadians, x, y);
    return t.createTransformedShape(g);
  }

  /**
   * Only the two bends of each addDoubleLeg leg and the straight run between them. Every piece
   * starts its own subpath because connect is false.
   */
  public Shape createRotatedDoubleCurve(float x, float y, float length, double degrees)
  {
    GeneralPath g;
    AffineTransform t;
    float y0, y1;

    g = new GeneralPath();
    y0 = y - 20;
    y1 = y - (length - 50);

    g.append(new CubicCurve2D.Double(x - 1, y0, x - 1, y0 - 10, x - 6, y0 - 10, x - 6, y0 - 30), false);
    g.append(new Line2D.Double(x - 6, y0 - 30, x - 6, y1), false);
    g.append(new CubicCurve2D.Double(x - 6, y1, x - 6, y1 - 10, x - 1, y1 - 20, x - 1, y1 - 30), false);

    g.append(new CubicCurve2D.Double(x + 1, y0, x + 1, y0 - 10, x + 6, y0 - 10, x + 6, y0 - 30), false);
    g.append(new Line2D.Double(x + 6, y0 - 30, x + 6, y1), false);
    g.append(new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 10, x + 1, y1 - 20, x + 1, y1 - 30), false);

    t = new AffineTransform();
    t.rotate(degrees * degreesToRadians, x, y);
    return t.createTransformedShape(g);
  }

  public Shape createRotatedLines(float x, float y, float length, double degrees)
  {
    GeneralPath g;
    AffineTransform t;
    float y0, y1;

    g = new GeneralPath();
    y0 = y - 20;
    y1 = y - (length - 50);

    // Both lines lie to the right of the anchor, at x+8 and x+18, from y-50 to y-(length-50); a
    // length of 150 gives y-50 to y-100.
    g.append(new Line2D.Double(x + 8, y0 - 30, x + 8, y1), false);
    g.append(new Line2D.Double(x + 18, y0 - 30, x + 18, y1), false);

    t = new AffineTransform();
    t.rotate(degrees * degreesToRadians, x, y);
    return t.createTransformedShape(g);
  }

  /**
   * Top, Bottom and Side all delegate unchanged, so they return identical shapes for the same
   * arguments.
   */
  public Shape createRotatedBracketTop(float x, float y, float length, double degrees)
  {
    return createRotatedDoubleCurve(x, y, length, degrees);
  }

  public Shape createRotatedBracketBottom(float x, float y, float length, double degrees)
  {
    return createRotatedDoubleCurve(x, y, length, degrees);
  }

  public Shape createRotatedBracketSide(float x, float y, float length, double degrees)
  {
    return createRotatedDoubleCurve(x, y, length, degrees);
  }

  public Shape createRotatedDoubleLeads(float x, float y, float length, double degrees)
  {
    GeneralPath g;
    AffineTransform t;
    float y0, y1;

    g = new GeneralPath();
    y0 = y - 20;
    // The legs run straight at x±6 from y-50 to y1 = y-(length-54), then curve inward to x±1 over
    // the final 30 units.
    y1 = y - (length - 54);

    g.append(new Line2D.Double(x - 6, y0 - 30, x - 6, y1), false);
    g.append(new CubicCurve2D.Double(x - 6, y1, x - 6, y1 - 10, x - 1, y1 - 20, x - 1, y1 - 30), false);
    g.append(new Line2D.Double(x + 6, y0 - 30, x + 6, y1), false);
    g.append(new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 10, x + 1, y1 - 20, x + 1, y1 - 30), false);

    t = new AffineTransform();
    t.rotate(degrees * degreesToRadians, x, y);
    return t.createTransformedShape(g);
  }
}
