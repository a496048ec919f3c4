/*
 * Builds java.awt geometry for a drawing and paints it. The add* methods append outline shapes to
 * a caller's list: circles, paired rails with curved or plain ends, and a forked pair. The
 * createRotated* methods return one shape turned by a degree angle about the point (x,y).
 * getBounds measures a list of such shapes, and drawShapes paints it under a uniform scale plus
 * offset. drawRulers draws tick marks and distance labels from lists of Integer positions. Lists
 * are raw ArrayLists, so any element that is not a Shape (or an Integer, for marks) fails with
 * ClassCastException at its cast.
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
import java.util.ArrayList;

public class ShapeFactory {
	public ShapeFactory() {
	}

	public ShapeFactory(Graphics2D g2D) {
		graphics = g2D;
	}
	Graphics2D graphics;

	public ShapeFactory(Graphics2D g2D, float scale) {
		graphics = g2D;
		this.scale = scale;
	}

	/**
	 * These default to 0.0, so getScale returns 0 until setScale or the (Graphics2D, float)
	 * constructor sets a value.
	 */
	double scale, xOffset, yOffset;
	public void setScale(double s) {
		this.scale = s;
	}
	public double getScale() {
		return scale;
	}
	public void setXOffset(double xOff) {
		this.xOffset = xOff;
	}
	public void setYOffset(double yOff) {
		this.yOffset = yOff;
	}

	final static Font smallFont = new Font("Arial", Font.PLAIN, 8);
	final static Font mediumFont = new Font("Arial", Font.PLAIN, 10);
	/**
	 * Converts the degree angles of the createRotated* methods to radians, for example 90 to π/2.
	 */
	final static double DEG_TO_RAD = Math.PI / 180;

	/**
	 * Unions every shape into one path and returns its integer bounding box. A shape list that is
	 * empty yields the seed line's box of width 10 and height 0 at the origin.
	 */
	public Rectangle getBounds(ArrayList shapes) {
		GeneralPath shapeTotal = new GeneralPath();
		// The seed line keeps (0,0) through (10,0) inside the result. A lone addCircle at
		// (100,100), framed 85..115, therefore gives x 0..115 and y 0..115, not 85..115.
		Line2D line = new Line2D.Double(0, 0, 10, 0);
		shapeTotal.append(line, false);

		for (int i = 0; i < shapes.size(); i++) {
			Shape shape = (Shape) shapes.get(i);
			shapeTotal.append(shape, false);
		}
		return shapeTotal.getBounds();
	}

	public void drawShapes(Graphics2D g2D, ArrayList shapes, double xOff, double yOff, double scale, boolean isPreview) {
		// Maps each point to (px*scale+xOff, py*scale+yOff) with no rotation. With scale 0.5 and
		// xOff 10, x=100 lands at 60.
		AffineTransform shapeTransform = new AffineTransform(scale, 0, 0, scale, xOff, yOff);
		// The stroke and, after the loop, the black colour stay set on the caller's Graphics2D.
		g2D.setStroke(new BasicStroke(0.3f));

		for (int i = 0; i < shapes.size(); i++) {
			Shape shape = (Shape) shapes.get(i);

			// The white box is filled before each outline is drawn, so a later shape's box covers
			// any earlier outline it overlaps.
			if (isPreview) {
				g2D.setColor(Color.white);
				g2D.fill(shapeTransform.createTransformedShape(shape.getBounds2D()));
			}

			g2D.setColor(Color.black);
			g2D.draw(shapeTransform.createTransformedShape(shape));
		}
	}

	public void drawRulers(Graphics2D g2D, ArrayList marksHorizontal, ArrayList marksVertical, float xOff, float yOff, double scale, int curScale) {
		g2D.setColor(Color.black);
		g2D.setFont(smallFont);
		FontMetrics fontMetrics = g2D.getFontMetrics();
		// draw horizontal marks
		int xLast = 0;
		for (int i = 0; i < marksHorizontal.size(); i++) {
			int x = ((Integer) marksHorizontal.get(i)).intValue();
			// Marks are shifted 15 model units before scaling. For example, x=100 with scale 0.5
			// and xOff 20 gives 77.5.
			double xCurScale = (x + 15) * scale + xOff;

			// Each tick is a 10-pixel vertical line from yOff+9 to yOff+19.
			Line2D line = new Line2D.Double(xCurScale, yOff + 9, xCurScale, yOff + 19);
			g2D.draw(line);

			// The first mark has no predecessor, so it gets a tick but no label.
			if (i > 0) {
				// The absolute value makes horizontal labels independent of mark order.
				int delta = xLast - x;
				if (delta < 0)
					delta = -delta;
				// Gaps under 90 units stay unlabelled. Marks 0, 60, 200 give no label for the 60
				// gap and "140" for the second gap.
				if (delta >= 90) {
					String txt = ((Integer) delta).toString();
					int width = fontMetrics.stringWidth(txt);
					// The label is centred between the previous mark and the current mark.
					g2D.drawString(txt, (float) (xCurScale + (((xLast - x) / 2.0f) * scale - (width / 2.0f))), yOff + 18);
				}
			}
			xLast = x;
		}

		// draw vertical marks
		xLast = 0;
		// The descent is read while smallFont is set, and it moves vertical labels down from the
		// midpoint.
		int descent = fontMetrics.getDescent();
		for (int i = 0; i < marksVertical.size(); i++) {
			int y = ((Integer) marksVertical.get(i)).intValue();
			// The y value is negated, so larger values are drawn higher on screen.
			double yCurScale = -y * scale;

			// Ticks run horizontally from xOff-6 to xOff-16.
			Line2D line = new Line2D.Double(xOff - 6, yOff + yCurScale, xOff - 16, yOff + yCurScale);
			g2D.draw(line);

			if (i > 0) {
				// Unlike the horizontal loop, delta keeps its sign here, so labels appear only
				// when marks are listed in descending order. Previous 300 and current 100 give
				// "200", while an ascending list gives negative deltas and no labels.
				int delta = xLast - y;
				if (delta >= 90) {
					String txt = ((Integer) delta).toString();
					// Text starts two pixels left of the tick's outer end. Its baseline is half
					// the scaled gap above the current tick, plus the descent.
					g2D.drawString(txt, xOff - 18, (float) (yOff + yCurScale - ((delta / 2.0f) * scale - descent)));
				}
			}
			// xLast is reused to hold the previous y mark.
			xLast = y;
		}
	}

	/**
	 * Adds a 30-unit circle centred on (x,y). The point (50,50) gives the frame 35..65.
	 */
	public void addCircle(ArrayList shapes, float x, float y) {
		Ellipse2D.Double ellipse = new Ellipse2D.Double();
		ellipse.setFrame(x - 15, y - 15, 30, 30);
		shapes.add(ellipse);
	}

	/**
	 * Builds an upper rail at y-6 and a lower rail at y+6, each flaring to y±10 at both ends. The
	 * shape is inset 20 units from each end of lineLen. With x=0 and lineLen=100, the flares start
	 * at 20 and end at 80, and the straight run is 30..70, that is lineLen-60 long.
	 */
	public void addArrow(ArrayList shapes, float x, float y, float lineLen) {
		GeneralPath shape = new GeneralPath();

		x += 20;
		float x1 = x + (lineLen - 50);
		// Zero-length marks at y±11 draw no length but widen the path's bounds, which getBounds
		// and the preview fill use.
		Line2D.Double line = new Line2D.Double(x, y - 11, x, y - 11);
		shape.append(line, false);

		line = new Line2D.Double(x, y + 11, x, y + 11);
		shape.append(line, false);

		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x, y - 10, x + 2, y - 7, x + 6, y - 6, x + 10, y - 6);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 10, y - 6, x1, y - 6);
		// Passing true joins the piece to the previous end point, so each rail is one continuous
		// subpath; false starts a new one.
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x1, y - 6, x1 + 4, y - 6, x1 + 8, y - 7, x1 + 10, y - 10);
		shape.append(bezier, true);

		bezier = new CubicCurve2D.Double(x, y + 10, x + 2, y + 7, x + 6, y + 6, x + 10, y + 6);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 10, y + 6, x1, y + 6);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x1, y + 6, x1 + 4, y + 6, x1 + 8, y + 7, x1 + 10, y + 10);
		shape.append(bezier, true);

		shapes.add(shape);
	}

	/**
	 * The left ends are plain, starting at x+10 after the shift of 6, and the right ends flare
	 * out. With x=0 and lineLen=100, the rails run 16..70 and flare to 80.
	 */
	public void addZigzag(ArrayList shapes, float x, float y, float lineLen) {
		GeneralPath shape = new GeneralPath();

		x += 6;
		float x1 = x + (lineLen - 36);
		Line2D.Double line = new Line2D.Double(x, y - 11, x, y - 11);
		shape.append(line, false);

		line = new Line2D.Double(x, y + 11, x, y + 11);
		shape.append(line, false);

		line = new Line2D.Double(x + 10, y - 6, x1, y - 6);
		shape.append(line, false);

		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x1, y - 6, x1 + 4, y - 6, x1 + 8, y - 7, x1 + 10, y - 10);
		shape.append(bezier, true);

		line = new Line2D.Double(x + 10, y + 6, x1, y + 6);
		shape.append(line, false);

		bezier = new CubicCurve2D.Double(x1, y + 6, x1 + 4, y + 6, x1 + 8, y + 7, x1 + 10, y + 10);
		shape.append(bezier, true);

		shapes.add(shape);
	}

	/**
	 * The left ends flare and the right ends are plain at x1. With x=0 and lineLen=100, the flare
	 * spans 20..30 and the rails run 30..72.
	 */
	public void addBracketLeft(ArrayList shapes, float x, float y, float lineLen) {
		GeneralPath shape = new GeneralPath();

		x += 20;
		float x1 = x + (lineLen - 48);
		Line2D.Double line = new Line2D.Double(x, y - 11, x, y - 11);
		shape.append(line, false);

		line = new Line2D.Double(x, y + 11, x, y + 11);
		shape.append(line, false);

		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x, y - 10, x + 2, y - 7, x + 6, y - 6, x + 10, y - 6);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 10, y - 6, x1, y - 6);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x, y + 10, x + 2, y + 7, x + 6, y + 6, x + 10, y + 6);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 10, y + 6, x1, y + 6);
		shape.append(line, true);

		shapes.add(shape);
	}

	/**
	 * Same outline as addArrow, but x1 uses 48 instead of 50, so the rails and the right flares
	 * end 2 units further right (72 and 82 for x=0 and lineLen=100).
	 */
	public void addBracketRight(ArrayList shapes, float x, float y, float lineLen) {
		GeneralPath shape = new GeneralPath();

		x += 20;
		float x1 = x + (lineLen - 48);
		Line2D.Double line = new Line2D.Double(x, y - 11, x, y - 11);
		shape.append(line, false);

		line = new Line2D.Double(x, y + 11, x, y + 11);
		shape.append(line, false);

		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x, y - 10, x + 2, y - 7, x + 6, y - 6, x + 10, y - 6);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 10, y - 6, x1, y - 6);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x1, y - 6, x1 + 4, y - 6, x1 + 8, y - 7, x1 + 10, y - 10);
		shape.append(bezier, true);

		bezier = new CubicCurve2D.Double(x, y + 10, x + 2, y + 7, x + 6, y + 6, x + 10, y + 6);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 10, y + 6, x1, y + 6);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x1, y + 6, x1 + 4, y + 6, x1 + 8, y + 7, x1 + 10, y + 10);
		shape.append(bezier, true);

		shapes.add(shape);
	}

	/**
	 * Vertical counterpart of addArrow that extends toward smaller y, with rails at x±6. With
	 * y=200 and lineLen=100, the start flares reach 170, the rails run to 130 and the end flares
	 * reach 120. The bound markers sit at (x±11, y-20).
	 */
	public void addUpArrow(ArrayList shapes, float x, float y, float lineLen) {
		GeneralPath shape = new GeneralPath();

		y -= 20;
		float y1 = y - (lineLen - 50);
		Line2D.Double line = new Line2D.Double(x - 11, y, x - 11, y);
		shape.append(line, false);

		line = new Line2D.Double(x + 11, y, x + 11, y);
		shape.append(line, false);

		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x - 10, y, x - 7, y - 2, x - 6, y - 6, x - 6, y - 10);
		shape.append(bezier, false);

		line = new Line2D.Double(x - 6, y - 10, x - 6, y1);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x - 6, y1, x- 6, y1 - 4, x - 7, y1 - 8, x - 10, y1 - 10);
		shape.append(bezier, true);

		bezier = new CubicCurve2D.Double(x + 10, y, x + 7, y - 2, x + 6, y - 6, x + 6, y - 10);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 6, y - 10, x + 6, y1);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 4, x + 7, y1 - 8, x + 10, y1 - 10);
		shape.append(bezier, true);

		shapes.add(shape);
	}

	/**
	 * y1 uses the unshifted y, unlike addUpArrow. Each side runs from y+8 to y0, bends out to x±6
	 * at y0-30, runs straight to y1, bends back to x±1 at y1-30 and continues 28 more units. With
	 * y=200 and lineLen=200, the values are 208, 180, 150, 50, 20 and -8. The straight run only
	 * goes upward when lineLen exceeds 100.
	 */
	public void addForkArrows(ArrayList shapes, float x, float y, float lineLen) {
		GeneralPath shape = new GeneralPath();

		float y0 = y - 20;
		float y1 = y - (lineLen - 50);

		Line2D.Double line = new Line2D.Double(x - 11, y, x - 11, y);
		shape.append(line, false);

		line = new Line2D.Double(x + 11, y, x + 11, y);
		shape.append(line, false);

		line = new Line2D.Double(x - 1, y + 8, x - 1, y0);
		shape.append(line, false);

		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x - 1, y0, x - 1, y0 - 10, x - 6, y0 - 10, x - 6, y0 - 30);
		shape.append(bezier, true);

		line = new Line2D.Double(x - 6, y0 - 30, x - 6, y1);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x - 6, y1, x - 6, y1 - 10, x - 1, y1 - 20, x - 1, y1 - 30);
		shape.append(bezier, true);

		line = new Line2D.Double(x - 1, y1 - 30, x - 1, y1 - 58);
		shape.append(line, true);

		line = new Line2D.Double(x + 1, y + 8, x + 1, y0);
		shape.append(line, false);

		bezier = new CubicCurve2D.Double(x + 1, y0, x + 1, y0 - 10, x + 6, y0 - 10, x + 6, y0 - 30);
		shape.append(bezier, true);

		line = new Line2D.Double(x + 6, y0 - 30, x + 6, y1);
		shape.append(line, true);

		bezier = new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 10, x + 1, y1 - 20, x + 1, y1 - 30);
		shape.append(bezier, true);

		line = new Line2D.Double(x + 1, y1 - 30, x + 1, y1 - 58);
		shape.append(line, true);

		shapes.add(shape);
	}

	/**
	 * Two plain rails at y±6. With x=0 and lineLen=100, they run from 6 to 88.
	 */
	public void addDoubleLine(ArrayList shapes, float x, float y, float lineLen) {
		GeneralPath shape = new GeneralPath();

		x += 6;
		float x1 = x + (lineLen - 18);
		Line2D.Double line = new Line2D.Double(x, y - 11, x, y - 11);
		shape.append(line, false);

		line = new Line2D.Double(x, y + 11, x, y + 11);
		shape.append(line, false);

		line = new Line2D.Double(x, y - 6, x1, y - 6);
		shape.append(line, false);

		line = new Line2D.Double(x, y + 6, x1, y + 6);
		shape.append(line, false);

		shapes.add(shape);
	}

	/**
	 * Rotating a circle about its own centre leaves the outline unchanged. The result is a general
	 * path, not an Ellipse2D.
	 */
	public Shape createRotatedCircle(float x, float y, double angle) {
		Ellipse2D.Double ellipse = new Ellipse2D.Double();
		ellipse.setFrame(x - 10, y - 10, 20, 20);

		AffineTransform rotation = new AffineTransform();
		// In Java2D's y-down space a positive angle turns clockwise on screen, and every
		// createRotated* method uses this pivot.
		rotation.rotate(angle * DEG_TO_RAD, x, y);
		return rotation.createTransformedShape(ellipse);
	}

	/**
	 * Before rotation, two lines at x±6 run upward from y-16 to y-lineLen+16. For y=0 and
	 * lineLen=100 that is -16 to -84. An angle of 90 turns them to run rightward from the pivot.
	 */
	public Shape createRotatedLines(float x, float y, float lineLen, double angle) {
		GeneralPath shape = new GeneralPath();

		float y2 = y - (lineLen - 16);
		Line2D.Double line = new Line2D.Double(x - 6, y - 16, x - 6, y2);
		shape.append(line, false);

		line = new Line2D.Double(x + 6, y - 16, x + 6, y2);
		shape.append(line, false);

		AffineTransform rotation = new AffineTransform();
		rotation.rotate(angle * DEG_TO_RAD, x, y);
		return rotation.createTransformedShape(shape);
	}

	/**
	 * Same double profile as the middle of addForkArrows, but without the lead and tail lines.
	 * Each piece is a separate subpath whose end points meet its neighbours'.
	 */
	public Shape createRotatedWave(float x, float y, float lineLen, double angle) {
		GeneralPath shape = new GeneralPath();

		float y0 = y - 20;
		float y1 = y - (lineLen - 50);
		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x - 1, y0, x - 1, y0 - 10, x - 6, y0 - 10, x - 6, y0 - 30);
		shape.append(bezier, false);

		Line2D.Double line = new Line2D.Double(x - 6, y0 - 30, x - 6, y1);
		shape.append(line, false);

		bezier = new CubicCurve2D.Double(x - 6, y1, x - 6, y1 - 10, x - 1, y1 - 20, x - 1, y1 - 30);
		shape.append(bezier, false);

		bezier = new CubicCurve2D.Double(x + 1, y0, x + 1, y0 - 10, x + 6, y0 - 10, x + 6, y0 - 30);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 6, y0 - 30, x + 6, y1);
		shape.append(line, false);

		bezier = new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 10, x + 1, y1 - 20, x + 1, y1 - 30);
		shape.append(bezier, false);

		AffineTransform rotation = new AffineTransform();
		rotation.rotate(angle * DEG_TO_RAD, x, y);
		return rotation.createTransformedShape(shape);
	}

	/**
	 * Both lines lie to the right of the pivot, at x+8 and x+18. Rotation therefore swings them
	 * around (x,y) rather than around their own centre.
	 */
	public Shape createRotatedPair(float x, float y, float lineLen, double angle) {
		GeneralPath shape = new GeneralPath();

		float y0 = y - 20;
		float y1 = y - (lineLen - 50);
		Line2D.Double line = new Line2D.Double(x + 8, y0 - 30, x + 8, y1);
		shape.append(line, false);

		line = new Line2D.Double(x + 18, y0 - 30, x + 18, y1);
		shape.append(line, false);

		AffineTransform rotation = new AffineTransform();
		rotation.rotate(angle * DEG_TO_RAD, x, y);
		return rotation.createTransformedShape(shape);
	}

	/**
	 * Returns exactly what createRotatedWave returns. The Right and Center variants below do the
	 * same, so all three give identical shapes.
	 */
	public Shape createRotatedWaveLeft(float x, float y, float lineLen, double angle) {
		return createRotatedWave(x, y, lineLen, angle);
	}

	public Shape createRotatedWaveRight(float x, float y, float lineLen, double angle) {
		return createRotatedWave(x, y, lineLen, angle);
	}

	public Shape createRotatedWaveCenter(float x, float y, float lineLen, double angle) {
		return createRotatedWave(x, y, lineLen, angle);
	}

	/**
	 * Only the upper bends are drawn, so the pair narrows from x±6 to x±1 at the far end. With y=0
	 * and lineLen=200, the lines run -50 to -146 and the bends end at -176.
	 */
	public Shape createRotatedTriple(float x, float y, float lineLen, double angle) {
		GeneralPath shape = new GeneralPath();

		float y0 = y - 20;
		float y1 = y - (lineLen - 54);
		Line2D.Double line = new Line2D.Double(x - 6, y0 - 30, x - 6, y1);
		shape.append(line, false);


		CubicCurve2D.Double bezier = new CubicCurve2D.Double(x - 6, y1, x - 6, y1 - 10, x - 1, y1 - 20, x - 1, y1 - 30);
		shape.append(bezier, false);

		line = new Line2D.Double(x + 6, y0 - 30, x + 6, y1);
		shape.append(line, false);

		bezier = new CubicCurve2D.Double(x + 6, y1, x + 6, y1 - 10, x + 1, y1 - 20, x + 1, y1 - 30);
		shape.append(bezier, false);

		AffineTransform rotation = new AffineTransform();
		rotation.rotate(angle * DEG_TO_RAD, x, y);
		return rotation.createTransformedShape(shape);
	}

	// closed four-segment outline, each segment tilted by 30 degrees
	public void createRotatedLinesList(ArrayList shapes, float x, float y) {
		// π/6 is 30 degrees.
		final double pi_div_6 = Math.PI / 6;

		GeneralPath shapeTotal = new GeneralPath();
		AffineTransform rotation = new AffineTransform();

		// Rotating by -30° about the start sends this segment up and right, ending near (x+623.5,
		// y-360). The later sides go up-left for 430, down-left for 720 and down-right for 430.
		// Their offsets cancel, so the outline returns to (x,y) as a parallelogram, but each side
		// is a separate subpath.
		Line2D.Float line = new Line2D.Float(x, y, x + 720, y);
		rotation.rotate(-pi_div_6, x, y);
		shapeTotal.append(rotation.createTransformedShape(line), false);

		// Each side starts at the previous side's end. The cast relies on GeneralPath being the
		// float-precision Path2D.
		Point2D.Float p = (Point2D.Float) shapeTotal.getCurrentPoint();
		line = new Line2D.Float(p.x, p.y, p.x - 430, p.y);
		// Resetting the transform makes each rotation pivot only on the new point. Without it the
		// rotations would compound.
		rotation.setToIdentity();
		rotation.rotate(pi_div_6, p.x, p.y);
		shapeTotal.append(rotation.createTransformedShape(line), false);

		p = (Point2D.Float) shapeTotal.getCurrentPoint();
		line = new Line2D.Float(p.x, p.y, p.x - 720, p.y);
		rotation.setToIdentity();
		rotation.rotate(-pi_div_6, p.x, p.y);
		shapeTotal.append(rotation.createTransformedShape(line), false);

		p = (Point2D.Float) shapeTotal.getCurrentPoint();
		line = new Line2D.Float(p.x, p.y, p.x + 430, p.y);
		rotation.setToIdentity();
		rotation.rotate(pi_div_6, p.x, p.y);
		shapeTotal.append(rotation.createTransformedShape(line), false);

		shapes.add(shapeTotal);
	}

}
