/*
 * Draws an isometric-style outline diagram of a selection of Face objects onto a Graphics2D,
 * fitted into the fixed rectangle bounds. drawDiagram groups the faces' bound values into shared
 * x, row and z grid indices and wraps each face in a PlacedBlock. It then calls drawAll, which
 * traces every block's footprint and corner stubs, sets the static scale from their extent and
 * returns that scaled extent. The gap between that extent and bounds becomes the offset that
 * drawDiagram passes, with the scale, to the child drawers, so drawAll must run first. Geometry is
 * built in unscaled model units with appendTicks, whose x and z steps run along ±30° axes and
 * whose y steps run straight up, and is scaled only when drawn.
 */
package net.raltaren.system;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import net.raltaren.worker.FloatComparator;
import org.jogamp.vecmath.Point3f;

/**
 * All members except drawDashedLine are static, so every call shares scale: updateScale writes it
 * and later drawing reads it.
 */
public class ViewRenderer {
	/**
	 * Converts the ±30° tick angles in appendTicks to radians for AffineTransform.setToRotation.
	 */
	static final double DEG_TO_RAD = Math.PI/180.;

	/**
	 * Target area, in the passed graphics' units: drawAll fits the outline extent to its width and
	 * height and moves the extent's top-left corner onto its x and y.
	 */
	static Rectangle bounds = new Rectangle(40, 280, 515, 462);
	/**
	 * Model-to-device factor; updateScale overwrites it on every drawAll and caps it at 0.1, and
	 * drawDiagram and drawLabel read it afterwards.
	 */
	static float scale = 1;
	/**
	 * Length of the corner stubs, and half the per-index shift: a block with leftIndex or
	 * rightIndex k moves k*tickSize*2 units, so k=2 gives 3200.
	 */
	static int tickSize = 800;
	/**
	 * Vertical model distance between rows; a block's top sits at rowIndex*rowSpacing+border[2],
	 * so rowIndex 1 with border[2]=0 gives 2800.
	 */
	static int rowSpacing = 2800;

	/**
	 * Every element of selection must be a Face, or the casts below throw ClassCastException.
	 */
	public static void drawDiagram(Graphics2D g, ArrayList selection, Locale locale, int w, int h) {
		// A null selection draws nothing; an empty one gives drawAll an empty path whose 0x0
		// bounds updateScale turns into the 0.1 cap.
		if (selection == null) return;
		// Sorts the caller's list in place, so the caller sees the new order; the merge below
		// keeps the first value met in this order.
		Collections.sort(selection, new EntryComparator());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		int n = selection.size();
		ArrayList iList = new ArrayList(n);

		//get all used x, row and Z positions
		ArrayList xPos = new ArrayList();
		// Distinct values of border[1], border[2] and border[5]; a value within tolerance of one
		// already stored is dropped, so the first one met stands for its group.
		ArrayList yPos = new ArrayList();
		ArrayList zPos = new ArrayList();
		for (int i=0; i<n; i++) {
			Face face = (Face)selection.get(i);
			float[] border = face.getBounds();
			//merge xPos, yPos and zPos values if near
			if (!containsNear(xPos, border[1], 15)) xPos.add(Float.valueOf(border[1]));
			// Rows use a wider tolerance of 30 than x and z; indexNear below must use the same
			// tolerances, or a face could miss its group and get -1.
			if (!containsNear(yPos, border[2], 30)) yPos.add(Float.valueOf(border[2]));
			if (!containsNear(zPos, border[5], 15)) zPos.add(Float.valueOf(border[5]));
		}

		//sort them
		FloatComparator fc = new FloatComparator(0);
		// Only xPos uses FloatComparator(1); a face's grid index is its position in these sorted
		// lists, so sorting must finish before indices are taken.
		Collections.sort(xPos, new FloatComparator(1));
		Collections.sort(yPos, fc);
		Collections.sort(zPos, fc);

		//build list of indices
		for (int i=0; i<n; i++) {
			Face face = (Face)selection.get(i);
			float[] border = face.getBounds();
			// Each value was either stored or merged under the same tolerance in the first pass,
			// so a lookup finds a group as long as getBounds returns the same values.
			int xi = indexNear(xPos, border[1], 15);	//back (left)
			int yi = indexNear(yPos, border[2], 30);	//row
			int zi = indexNear(zPos, border[5], 15);	//right
			// The constructor's argument order decides which of xi, yi and zi become leftIndex,
			// rowIndex and rightIndex, which drawAll and the drawers use for placement.
			iList.add(new PlacedBlock(face, xi, yi, zi));
		}

		//draw the outlines, adjusting scale and offset
		Rectangle uses = drawAll(iList, g, w, h);

		//offset from the used bounds to the target bounds
		float offX = (float)(bounds.x-uses.x);
		// drawAll returns the scaled extent before its own translation, so bounds minus that
		// corner repeats the shift it applied; the drawers divide it by the scale because they add
		// it to model coordinates before scaling.
		float offY = (float)(bounds.y-uses.y);
		for (int i=0; i<iList.size(); i++) {
			PlacedBlock pb = (PlacedBlock)iList.get(i);
			Face face = pb.face;
			// Only Cabinet3, EdgeA and Cabinet2 faces get their children drawn; other faces show
			// only as drawAll's outline.
			if (face instanceof Cabinet3 || face instanceof EdgeA ||
				face instanceof Cabinet2) {
				Iterator cIter = face.getChildren();
				while (cIter.hasNext()) {
					Object child = cIter.next();
					// Each known child type goes to its own drawer with stroke width 1, and other
					// types are skipped; getChildren order decides paint order, so later fills
					// cover earlier ones.
					if (child instanceof Cabinet) drawCabinet(pb, (Cabinet)child, g, scale, offX, offY, 1);
					else if (child instanceof Limits) drawLimits(pb, (Limits)child, g, scale, offX, offY, 1);
					else if (child instanceof DrawerUnit) drawDrawer(pb, (DrawerUnit)child, g, scale, offX, offY, 1);
					else if (child instanceof TeeFitting || child instanceof TrackSection ||
							 child instanceof HingedPanel || child instanceof DoorSet)
									drawPanel(pb, (ShapeNode)child, g, scale, offX, offY, 1);
				}
			}
		}
	}

	//merge if the difference is less than c
	private static boolean containsNear(ArrayList list, float v, float c) {
		Iterator i = list.iterator();
		while (i.hasNext()) {
			float f = ((Float)i.next()).floatValue();
			// The test is inclusive: with f=100 and c=15, v=115 matches but 115.5 does not; an
			// empty list gives false.
			if (v > f + c || v < f - c) continue;
			return true;
		}
		return false;
	}

	//index of the first value within c, -1 if none
	private static int indexNear(ArrayList list, float v, float c) {
		Iterator i = list.iterator();
		int x = 0;
		while (i.hasNext()) {
			float f = ((Float)i.next()).floatValue();
			// The count is the position in the list's current order, so after sorting it is a grid
			// index; with no match the loop falls through to -1.
			if (v > f + c || v < f - c) {x++; continue; }
			return x;
		}
		return -1;
	}

	public void drawDashedLine(Graphics g, int x0, int y0, int x1, int y1) {
		// Draws on a copy of g and disposes it, so the caller's stroke is left as it was.
		Graphics2D g2 = (Graphics2D)g.create();
		// Width 3 with the one-element dash array 9 gives 9-unit dashes separated by 9-unit gaps.
		g2.setStroke(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{9}, 0));
		g2.drawLine(x0, y0, x1, y1);
		g2.dispose();
	}

	/**
	 * lines is never drawn: its current point only marks where each stub or edge starts, while
	 * points collects what is drawn and measured.
	 */
	private static Rectangle drawAll(ArrayList iList, Graphics2D g, float w, float h) {
		// Saved so the translation made for drawing can be undone before returning.
		AffineTransform org = g.getTransform();
		GeneralPath lines = new GeneralPath();
		GeneralPath points = new GeneralPath();
		AffineTransform at = new AffineTransform();
		for (int i=0; i<iList.size(); i++) {
			PlacedBlock pb = (PlacedBlock)iList.get(i);
			Face face = pb.face;
			float rectTop, rectBottom;
			Point3f p0 = face.getWorldVertex(0);
			Point3f p1 = face.getWorldVertex(1);
			float[] border = face.getBounds();
			float dz = border[5]-border[4];
			float dx = border[1]-border[0];
			// right is true when the first two world vertices share x, and chooses whether each
			// plinth step below runs along dx or dz.
			boolean right = (p0.x==p1.x);	//vertical or horizontal
			// Example: rowIndex 1, border[2]=0, border[3]=720 gives rectTop 2800 and rectBottom
			// 6320; both are negated below because screen y grows downward.
			rectTop = pb.rowIndex*rowSpacing+border[2];
			rectBottom = (pb.rowIndex+1)*rowSpacing+border[3];
			GeneralPath dashes = new GeneralPath();
			//move to upper left corner
			lines.moveTo(0, 0-rectTop);
			// Moves from the row height to the grid position: x is border[1] shifted by 1600 per
			// leftIndex and z is border[4] shifted by 1600 per rightIndex, so border[1]=3000 with
			// leftIndex 2 gives x=-200.
			appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
			if (face instanceof Cabinet3 || face instanceof Cabinet2 || face instanceof EdgeA) {
				//plinth back left
				Point2D.Float p = (Point2D.Float)lines.getCurrentPoint();
				dashes.moveTo(p.x,  p.y);
				// Stubs go into dashes from a moveTo at the corner, so each is a separate subpath,
				// while lines advances along the plinth edge to the next corner.
				appendTicks(dashes, right?0:-tickSize, 0, right?-tickSize:0, false);
				appendTicks(lines, right?dx:0, 0, right?0:dz, false);

				//plinth back right
				p = (Point2D.Float)lines.getCurrentPoint();
				dashes.moveTo(p.x, p.y);
				appendTicks(dashes, right?0:-tickSize, 0, right?-tickSize:0, false);

				// Returns to the top placement so the front corners are reached from the same
				// start as the back ones.
				lines.moveTo(0, 0-rectTop);
				appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);

				//plinth front left
				appendTicks(lines, right?0:dx, 0,  right?dz:0, false);
				p = (Point2D.Float)lines.getCurrentPoint();
				dashes.moveTo(p.x, p.y);
				appendTicks(dashes, right?0:tickSize, 0, right?tickSize:0, false);

				//plinth front right
				appendTicks(lines, right?dx:0, 0,  right?0:dz, false);
				p = (Point2D.Float)lines.getCurrentPoint();
				dashes.moveTo(p.x, p.y);
				appendTicks(dashes, right?0:tickSize, 0, right?tickSize:0, false);

				// With the 4 flag set and the 2 flag clear, connector stubs are added at the front
				// corners from the bottom height; the 8 flag below does the same at the back, and
				// both can apply.
				if ((face.connectState&2)==0 && (face.connectState&4)!=0) {
					//line from bottom to top
					lines.moveTo(0, 0-rectBottom);
					appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);

					//connector front left
					appendTicks(lines, right?0:dx, 0,  right?0:0, false);
					p = (Point2D.Float)lines.getCurrentPoint();
					dashes.moveTo(p.x, p.y);
					appendTicks(dashes, right?0:tickSize, 0, right?-tickSize:0, false);

					//connector front right
					appendTicks(lines, right?dx:0, 0,  right?0:dz, false);
					p = (Point2D.Float)lines.getCurrentPoint();
					dashes.moveTo(p.x, p.y);
					appendTicks(dashes, right?0:tickSize, 0, right?-tickSize:0, false);
				}
				if ((face.connectState&2)==0 && (face.connectState&8)!=0) {
					//line from bottom to top
					lines.moveTo(0, 0-rectBottom);
					appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);

					//connector back left
					appendTicks(lines, right?0:0, 0,  right?dz:0, false);
					p = (Point2D.Float)lines.getCurrentPoint();
					dashes.moveTo(p.x, p.y);
					appendTicks(dashes, right?0:-tickSize, 0, right?tickSize:0, false);

					//connector back right
					appendTicks(lines, right?dx:0, 0,  right?0:dz, false);
					p = (Point2D.Float)lines.getCurrentPoint();
					dashes.moveTo(p.x, p.y);
					appendTicks(dashes, right?0:-tickSize, 0, right?tickSize:0, false);
				}
			}
			// This block's stubs join points as separate subpaths, so they count toward the
			// measured extent.
			points.append(dashes, false);

			//line from bottom to top
			lines.moveTo(0, 0-rectBottom);
			appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
			Point2D.Float p = (Point2D.Float)lines.getCurrentPoint();
			points.moveTo(p.x, p.y);
			// Two connected edges, dz then dx, from the bottom placement form the visible part of
			// each footprint; connect=true joins them to the preceding moveTo.
			appendTicks(points, 0, 0, dz, true);
			appendTicks(points, dx, 0, 0, true);
		}

		//update scaling for the new elements and translate them
		Rectangle ptsBounds = points.getBounds();
		// Must run before the transform below and before drawDiagram reads scale for the children.
		updateScale(bounds, ptsBounds);

		//lines
		at.setToIdentity();
		at.scale(scale, scale);
		g.setColor(Color.gray);
		g.setStroke(new BasicStroke(0.1f));
		// The shape is scaled first and the graphics only translated, so the 0.1 stroke width is
		// not shrunk by the scale.
		Shape lineShape = at.createTransformedShape(points);
		Rectangle lineGeom = lineShape.getBounds();
		//translate to image position
		g.translate(0, 0);
		// Moves the scaled extent's top-left corner onto bounds.x, bounds.y; a corner at
		// (-300,-200) is shifted by (340,480).
		g.translate(bounds.x-lineGeom.x, bounds.y-lineGeom.y);
		g.draw(lineShape);
		// Restores the caller's transform so the shift does not reach later drawing.
		g.setTransform(org);

		g.translate(0, 0);
		return lineGeom;
	}

	/**
	 * Fits the extent into the area keeping its aspect: 515x462 against 8000x6000 gives min(0.077,
	 * 0.064)=0.064. A zero extent side divides to infinity, so an empty extent ends at the cap.
	 */
	private static void updateScale(Rectangle area, Rectangle stream) {
		//default scale is 1.0f
		scale = Math.min((float)area.height/(float)stream.height,
			(float)area.width/(float)stream.width);
		// Small diagrams are not enlarged past 0.1: a 2000x2000 extent would give 0.23 and is cut
		// to 0.1.
		if (scale>0.1f) scale = 0.1f;
	}

	/**
	 * Appends up to three segments, x then y then z, each starting at the path's current point and
	 * leaving its end as the new one; the path needs a current point whenever a component is
	 * non-zero, since getCurrentPoint gives null otherwise. x runs left and up at 30°, y straight
	 * up, z right and up: x=100 from the origin ends near (-86.6,-50). Zero components add
	 * nothing, negative ones reverse direction, and connect=true turns each segment's moveTo into
	 * a lineTo.
	 */
	private static void appendTicks(GeneralPath gp, float x, float y, float z, boolean connect) {
		AffineTransform at = new AffineTransform();
		if (x!=0) {
			Point2D.Float p = (Point2D.Float)gp.getCurrentPoint();
			Line2D tLine = new Line2D.Float(p.x, p.y, p.x-x, p.y);
			// Rotating about p keeps the segment anchored at the current point while turning it by
			// 30°.
			at.setToRotation(30*DEG_TO_RAD, p.x, p.y);
			gp.append(at.createTransformedShape(tLine), connect);
		}
		if (y!=0) {
			Point2D.Float p = (Point2D.Float)gp.getCurrentPoint();
			Line2D tLine = new Line2D.Float(p.x, p.y, p.x, p.y-y);
			gp.append(tLine, connect);
		}
		if (z!=0) {
			Point2D.Float p = (Point2D.Float)gp.getCurrentPoint();
			Line2D tLine = new Line2D.Float(p.x, p.y, p.x+z, p.y);
			at.setToRotation(-30*DEG_TO_RAD, p.x, p.y);
			gp.append(at.createTransformedShape(tLine), connect);
		}
	}

	/**
	 * Draws a cabinet child as a white footprint parallelogram with a gray outline and a label; a
	 * slot-2 child is placed at the block's bottom height, with a gray line dropping from its
	 * footprint centre.
	 */
	private static void drawCabinet(PlacedBlock pb, ShapeNode sn, Graphics2D g2, float s, float offX, float offZ, float stroke) {
		Face face = pb.face;
		float[] border = face.getBounds();
		// Offsets arrive in device units; dividing by s lets them join model coordinates and the
		// later scale by s restores them, so offX 340 at s=0.05 becomes 6800.
		offX /= s;
		offZ /= s;

		GeneralPath lines = new GeneralPath();
		GeneralPath plinth = new GeneralPath();
		AffineTransform at = new AffineTransform();
		float dz = (border[5]-border[4]);
		float dx = (border[1]-border[0]);
		float rectTop = pb.rowIndex*rowSpacing+border[2];
		float rectDown = (pb.rowIndex+1)*rowSpacing+border[3];
		//top cabinet
		if (sn.slot==2) {
			// For slot 2, rectTop is reused as a length: one row spacing plus the face height,
			// e.g. 2800+720=3520.
			rectTop = rowSpacing + (border[3]-border[2]);
			GeneralPath lift = new GeneralPath();
			lines.moveTo(offX, offZ-rectDown);
			appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
			//lift +dz/2, -dx/2
			appendTicks(lines, 0, 0, dz/2, true);
			appendTicks(lines, dx/2, 0, 0, true);
			//line up
			Point2D.Float p = (Point2D.Float)lines.getCurrentPoint();
			lift.moveTo(p.x, p.y);
			// A negative y step runs downward on screen, so this line drops rectTop units from the
			// footprint centre reached by dz/2 and dx/2.
			appendTicks(lift, 0, -rectTop, 0, false);
			at.setToIdentity();
			at.scale(s, s);
			g2.setColor(Color.gray);
			g2.setStroke(new BasicStroke(0.1f));
			g2.draw(at.createTransformedShape(lift));
		}

		GeneralPath rect = new GeneralPath();
		lines.moveTo(offX, offZ-(sn.slot==2?rectDown:rectTop));
		appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
		//set rect to current and draw
		Point2D.Float p = (Point2D.Float)lines.getCurrentPoint();
		rect.moveTo(p.x, p.y);
		// Edges dz, dx and -dz plus closePath give a parallelogram, filled white before its
		// outline is stroked over it.
		appendTicks(rect, 0, 0, dz, true);
		appendTicks(rect, dx, 0, 0, true);
		appendTicks(rect, 0, 0, -dz, true);
		rect.closePath();
		at.setToIdentity();
		at.scale(s, s);
		Shape rectShape = at.createTransformedShape(rect);
		g2.setColor(Color.white);
		g2.fill(rectShape);
		g2.setColor(Color.gray);
		// The stroke applies to an already scaled shape, so its width is in device units.
		g2.setStroke(new BasicStroke(stroke));
		g2.draw(rectShape);

		AffineTransform org = g2.getTransform();
		// The 256-unit font is drawn under a transform scaled by s, so at s=0.05 it renders at
		// size 12.8, in step with the geometry.
		g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
		at = new AffineTransform(org);
		at.scale(s, s);
		g2.setTransform(at);

		//set lines back to top left
		lines.moveTo(offX, offZ-(sn.slot==2?rectDown:rectTop));
		appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
		// The label anchor is 40 units past the far z edge and halfway along x, reached on the
		// same cursor path so it lines up with the footprint.
		appendTicks(lines, 0, 0, dz+40, true);
		appendTicks(lines, dx/2, 0, 0, true);
		p = (Point2D.Float)lines.getCurrentPoint();
		g2.setColor(Color.gray);
		g2.drawString(sn.getName2(), p.x, p.y);
		g2.setTransform(org);
	}

	private static void drawLimits(PlacedBlock pb, Limits sn, Graphics2D g2, float s, float offX, float offZ, float stroke) {
		Face face = pb.face;
		float[] border = face.getBounds();
		Point3f pl, pr, p3, p4;
		// Slot 4 picks vertices 0, 4, 7 and 3, any other slot 1, 5, 6 and 2; right then depends on
		// whether pl and p4 share z.
		pl = face.getWorldVertex(sn.slot==4?0:1);
		pr = face.getWorldVertex(sn.slot==4?4:5);
		p3 = face.getWorldVertex(sn.slot==4?7:6);
		p4 = face.getWorldVertex(sn.slot==4?3:2);
		offX /= s;
		offZ /= s;
		GeneralPath lines = new GeneralPath();
		GeneralPath trapez = new GeneralPath();
		AffineTransform at = new AffineTransform();
		float dz = (border[5]-border[4]);
		float dx = (border[1]-border[0]);
		float rowDz = (border[3]-border[2]);

		float rectUp = offZ-(pb.rowIndex*rowSpacing+border[2]);
		boolean right = (pl.z==p4.z);
		//set side coordinates
		lines.moveTo(offX, rectUp);
		appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
		// The nested ternaries give: not right and slot 4, a dx step along x; right and not slot
		// 4, a dz step along z; otherwise no step. The next line adds one tickSize whose axis and
		// sign depend on right and slot.
		appendTicks(lines, right?0:sn.slot==4?dx:0, 0, right?sn.slot==4?0:dz:0, false);
		appendTicks(lines, right?0:sn.slot==4?tickSize:-tickSize, 0, right?sn.slot==4?-tickSize:tickSize:0, false);
		Point2D.Float p = (Point2D.Float)lines.getCurrentPoint();
		trapez.moveTo(p.x, p.y);
		//trapez will be front-down side, its front right and to both sides adjusted
		float dax = p4.x>pl.x?p4.x-pl.x:pl.x-p4.x;
		float daz = p4.z>pl.z?p4.z-pl.z:pl.z-p4.z;

		// Up by the face height, across by dax and daz together, down again and closed: a
		// parallelogram of the face's height over the pl-p4 span.
		appendTicks(trapez, 0, rowDz, 0, true);
		appendTicks(trapez, dax, 0, daz, true);
		appendTicks(trapez, 0, -rowDz, 0, true);
		trapez.closePath();
		at.setToIdentity();
		at.scale(s, s);
		Shape shape = at.createTransformedShape(trapez);
		g2.setColor(Color.white);
		g2.fill(shape);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(stroke));
		g2.draw(shape);

		//text to back-down (side) side
		appendTicks(lines, 0, 0, p4.z-pl.z+40, false);
		// The label's z step above uses the signed p4.z-pl.z plus 40, not daz, so when p4.z is
		// below pl.z it moves the other way.
		p = (Point2D.Float)lines.getCurrentPoint();
		AffineTransform org = g2.getTransform();
		g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
		at = new AffineTransform(org);
		at.scale(s, s);
		g2.setTransform(at);
		g2.setColor(Color.gray);
		g2.drawString(sn.getName2(), p.x, p.y);
		g2.setTransform(org);
	}

	private static void drawDrawer(PlacedBlock pb, DrawerUnit sn, Graphics2D g2, float s, float offX, float offZ, float stroke) {
		Face face = pb.face;
		float[] border = face.getBounds();
		Point3f pl, pr, p3, p4;
		// Slot 16 picks vertices 0, 1, 5, 4, any other slot 3, 2, 6, 7; right holds when pl and pr
		// share x.
		pl = face.getWorldVertex(sn.slot==16?0:3);
		pr = face.getWorldVertex(sn.slot==16?1:2);
		p3 = face.getWorldVertex(sn.slot==16?5:6);
		p4 = face.getWorldVertex(sn.slot==16?4:7);
		offX /= s;
		offZ /= s;

		GeneralPath lines = new GeneralPath();
		GeneralPath trapez = new GeneralPath();
		AffineTransform at = new AffineTransform();
		float drawerHeight = border[3]-border[2];
		float dz = (border[5]-border[4]);
		float dx = (border[1]-border[0]);

		float rectUp = offZ-(pb.rowIndex*rowSpacing+border[2]);
		boolean right = (pl.x==pr.x);
		//side lines
		lines.moveTo(offX, rectUp);
		appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
		// For slot 16 this step is zero, so the first stub starts at the placed corner; otherwise
		// it first crosses dx or dz to the opposite edge.
		appendTicks(lines, right?sn.slot==16?0:dx:0, 0,  right?0:sn.slot==16?0:dz, false);

		Point2D.Float p = (Point2D.Float)lines.getCurrentPoint();
		trapez.moveTo(p.x, p.y);
		// Each stub is one tickSize, negative for slot 16 and positive otherwise; the pair marks
		// both ends of the edge and is drawn thin and gray.
		appendTicks(trapez, right?sn.slot==16?-tickSize:tickSize:0, 0,  right?0:sn.slot==16?-tickSize:tickSize, false);

		appendTicks(lines, right?0:dx, 0,  right?dz:0, false);
		p = (Point2D.Float)lines.getCurrentPoint();
		trapez.moveTo(p.x, p.y);
		appendTicks(trapez, right?sn.slot==16?-tickSize:tickSize:0, 0,  right?0:sn.slot==16?-tickSize:tickSize, false);
		at.setToIdentity();
		at.scale(s, s);
		g2.setColor(Color.gray);
		g2.setStroke(new BasicStroke(0.1f));
		g2.draw(at.createTransformedShape(trapez));

		//set lines back to top left
		at.setToIdentity();
		trapez = new GeneralPath();
		// lines is placed again from scratch because the stub pass left its current point at the
		// far end of the edge.
		lines.moveTo(offX, rectUp);
		appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
		appendTicks(lines, right?sn.slot==16?0:dx:0, 0,  right?0:sn.slot==16?0:dz, false);
		appendTicks(lines, right?sn.slot==16?-tickSize:tickSize:0, 0,  right?0:sn.slot==16?-tickSize:tickSize, false);
		p = (Point2D.Float)lines.getCurrentPoint();
		//draw trapez
		trapez.moveTo(p.x, p.y);
		// drawerHeight is border[3]-border[2], so the front face is as tall as the face's vertical
		// extent, e.g. 720 for bounds 0..720.
		appendTicks(trapez, 0, drawerHeight, 0, true);
		appendTicks(trapez, right?0:dx, 0, right?dz:0, true);
		appendTicks(trapez, 0, -drawerHeight, 0, true);
		trapez.closePath();
		at.setToIdentity();
		at.scale(s, s);
		Shape shape = at.createTransformedShape(trapez);
		g2.setColor(Color.white);
		g2.fill(shape);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(stroke));
		g2.draw(shape);

		//text to front-down side
		appendTicks(lines, 0, 0, right?dz+40:40, false);
		// This anchor is the tick-shifted corner moved dz+40 along z when right, or 40 otherwise.
		p = (Point2D.Float)lines.getCurrentPoint();
		AffineTransform org = g2.getTransform();
		g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
		at = new AffineTransform(org);
		at.scale(s, s);
		g2.setTransform(at);
		g2.setColor(Color.gray);
		g2.drawString(sn.getName2(), p.x, p.y);
		g2.setTransform(org);
	}

	/**
	 * Draws a panel-type child as a white parallelogram of height sn.height with thin gray stubs
	 * at both ends of its edge, then adds inner lines by type: a full-height centre line for
	 * extended TeeFitting or typeSide-2 TrackSection, a crossbar 180 below the top (plus a centre
	 * line when dual) for HingedPanel, and a half-height crossbar for DoorSet.
	 */
	private static void drawPanel(PlacedBlock pb, ShapeNode sn, Graphics2D g2, float s, float offX, float offZ, float stroke) {
		Face face = pb.face;
		float[] border = face.getBounds();
		Point3f pl, pr, p3, p4;
		// Bit 0x10 set picks vertices 0, 1, 5, 4 and clear picks 3, 2, 6, 7, matching slot 16 in
		// drawDrawer.
		pl = face.getWorldVertex((sn.slot&0x10)!=0?0:3);
		pr = face.getWorldVertex((sn.slot&0x10)!=0?1:2);
		p3 = face.getWorldVertex((sn.slot&0x10)!=0?5:6);
		p4 = face.getWorldVertex((sn.slot&0x10)!=0?4:7);
		offX /= s;
		offZ /= s;

		GeneralPath lines = new GeneralPath();
		GeneralPath rect = new GeneralPath();
		AffineTransform at = new AffineTransform();
		float dz = (border[5]-border[4]);
		float dx = (border[1]-border[0]);
		float rectUp = offZ-(pb.rowIndex*rowSpacing+border[2]);
		float rectDown = sn.height;
		boolean right = (pl.x==pr.x);

		//side lines
		lines.moveTo(offX, rectUp);
		appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
		appendTicks(lines, right?(sn.slot&0x10)!=0?0:dx:0, 0,  right?0:(sn.slot&0x10)!=0?0:dz, false);
		Point2D.Float p = (Point2D.Float)lines.getCurrentPoint();
		rect.moveTo(p.x, p.y);
		appendTicks(rect, right?(sn.slot&0x10)!=0?-tickSize:tickSize:0, 0,  right?0:(sn.slot&0x10)!=0?-tickSize:tickSize, false);

		appendTicks(lines, right?0:dx, 0,  right?dz:0, false);
		p = (Point2D.Float)lines.getCurrentPoint();
		rect.moveTo(p.x, p.y);
		appendTicks(rect, right?(sn.slot&0x10)!=0?-tickSize:tickSize:0, 0,  right?0:(sn.slot&0x10)!=0?-tickSize:tickSize, false);
		at.setToIdentity();
		at.scale(s, s);
		g2.setColor(Color.gray);
		g2.setStroke(new BasicStroke(0.1f));
		g2.draw(at.createTransformedShape(rect));
		at.setToIdentity();

		//initial coordinate
		lines.moveTo(offX, rectUp);
		appendTicks(lines, border[1]-(pb.leftIndex*tickSize*2), 0, border[4] + (pb.rightIndex*tickSize*2), false);
		appendTicks(lines, right?(sn.slot&0x10)!=0?0:dx:0, 0,  right?0:(sn.slot&0x10)!=0?0:dz, false);
		appendTicks(lines, right?(sn.slot&0x10)!=0?-tickSize:tickSize:0, 0,  right?0:(sn.slot&0x10)!=0?-tickSize:tickSize, false);
		p = (Point2D.Float)lines.getCurrentPoint();
		//trapez with given height
		GeneralPath trapez = new GeneralPath();
		trapez.moveTo(p.x, p.y);
		appendTicks(trapez, 0, rectDown, 0, true);
		appendTicks(trapez, right?0:dx, 0,  right?dz:0, true);
		appendTicks(trapez, 0, -rectDown, 0, true);
		trapez.closePath();
		// left keeps the tick-shifted start corner; the branches below move lines on, but the
		// label is anchored here.
		Point2D.Float left = (Point2D.Float)lines.getCurrentPoint();
		// Each instanceof guards its own cast, so the non-short-circuit | never casts the wrong
		// type.
		boolean door2 = (sn instanceof TeeFitting && ((TeeFitting)sn).extended) |
			(sn instanceof TrackSection && ((TrackSection)sn).typeSide==2);
		// Inner lines are separate subpaths started by moveTo, so fill adds no area for them and
		// the outline pass strokes them as lines.
		if (door2) {
			//draw line to center for sections
			appendTicks(lines, right?0:dx/2, 0,  right?dz/2:0, false);
			p = (Point2D.Float)lines.getCurrentPoint();
			trapez.moveTo(p.x, p.y);
			appendTicks(trapez, 0, rectDown, 0, false);
		} else
		if (sn instanceof HingedPanel) {
			HingedPanel hp = (HingedPanel)sn;
			if (hp.dual) {
				//second door
				appendTicks(lines, right?0:dx/2, 0,  right?dz/2:0, false);
				p = (Point2D.Float)lines.getCurrentPoint();
				trapez.moveTo(p.x, p.y);
				appendTicks(trapez, 0, rectDown-180, 0, false);
			}
			// Restarts from left so the crossbar spans the full width at rectDown-180.
			lines.moveTo(left.x, left.y);
			appendTicks(lines, 0, rectDown-180, 0, false);
			p = (Point2D.Float)lines.getCurrentPoint();
			trapez.moveTo(p.x, p.y);
			appendTicks(trapez, right?0:dx, 0,  right?dz:0, true);
		} else
		if (sn instanceof DoorSet) {
			//draw line to center
			appendTicks(lines, 0, rectDown/2, 0, false);
			// lines now sits rectDown/2 above the start corner, so the DoorSet line crosses at
			// half height.
			p = (Point2D.Float)lines.getCurrentPoint();
			trapez.moveTo(p.x, p.y);
			appendTicks(trapez, right?0:dx, 0,  right?dz:0, false);

		}
		at.setToIdentity();
		at.scale(s, s);
		Shape shape = at.createTransformedShape(trapez);
		g2.setColor(Color.white);
		g2.fill(shape);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(stroke));
		g2.draw(shape);
		// drawLabel scales by the static scale, which equals s here because drawDiagram passes
		// scale.
		drawLabel(g2, sn.getName2(), left, right?dz+40:40);
	}

	/**
	 * Draws s at pl moved d model units along z, with the 256-unit font under the static scale; a
	 * null string draws nothing.
	 */
	private static void drawLabel(Graphics2D g2, String s, Point2D.Float pl, float d) {
		if (s==null) return;
		GeneralPath lines = new GeneralPath();
		lines.moveTo(pl.x, pl.y);
		appendTicks(lines, 0, 0, d, false);
		pl = (Point2D.Float)lines.getCurrentPoint();
		AffineTransform org = g2.getTransform();
		g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
		AffineTransform at = new AffineTransform(org);
		at.scale(scale, scale);
		g2.setTransform(at);
		g2.setColor(Color.gray);
		g2.drawString(s, pl.x, pl.y);
		g2.setTransform(org);
	}
}
