/*
 * Draws furniture modules and their parts as a slanted three-axis projection onto a Graphics2D,
 * with modules spread apart by rank. render groups module extents into column, row and depth
 * ranks. layoutLayers then strokes a grey guide outline and sets the shared static scale so that
 * outline fits into bounds. Next, each child of an ES, EA or EC module goes to a type-specific
 * method that fills a white outline, strokes it and may add a text label. All geometry is built in
 * unscaled units with appendGuide, then multiplied by scale and shifted by the offset that
 * layoutLayers returns, so layoutLayers must run before any part is drawn.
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
import java.awt.Stroke;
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

public class MountingDrawer {
    final static double DEG_TO_RAD = Math.PI / 180.0;
    /**
     * Device-space target for the layout; layoutLayers moves the scaled outline's top-left corner
     * to (40, 280) and sizes it to fit 515 by 462.
     */
    static Rectangle bounds = new Rectangle(40, 280, 515, 462);
    /**
     * Shared state: fitScale overwrites it on every layoutLayers call, and render and drawLabel
     * read it afterwards, so the default of 1 only holds before the first layout.
     */
    static float scale = 1f;
    /**
     * columnWidth is the tick length and half the spacing per column or depth rank, so each rank
     * shifts a module 1600 units along a slanted axis; layerHeight is the vertical spacing per row
     * rank.
     */
    static int columnWidth = 800, layerHeight = 2800;

    /**
     * Pairs a module with its three ranks, each an index into a sorted cluster list: rank 0 is the
     * largest ext[1], the smallest ext[2] and the smallest ext[5].
     */
    static class LayerSlot {
        LayerSlot(FurnitureModule mod, int column, int row, int depth) {
            element = mod;
            this.column = column;
            this.row = row;
            this.depth = depth;
        }
        int column, row, depth;
        FurnitureModule element;
    }

    /**
     * True when an entry lies within error of key, bounds included: with error 15 and an entry of
     * 1000, keys from 985 to 1015 match and 1016 does not. Every element must be a Float or the
     * cast throws.
     */
    private static boolean containsNear(ArrayList haystack, float key, float error) {
        Iterator itr = haystack.iterator();
        while ( itr.hasNext() ) {
            float value = ((Float) itr.next()).floatValue();
            if ( !((key > value + error) | (key < value - error)) )
                return true;
        }
        return false;
    }

    /**
     * Same tolerance test as containsNear, but returns the position of the first matching entry in
     * list order, or -1 when none matches.
     */
    private static int indexNear(ArrayList haystack, float key, float error) {
        int index = 0;
        Iterator itr = haystack.iterator();
        while ( itr.hasNext() ) {
            float value = ((Float) itr.next()).floatValue();
            if ( !((key > value + error) | (key < value - error)) )
                return index;
            index++;
        }
        return -1;
    }

    /**
     * Works on a copy from create() and disposes it, so the caller's stroke is left as it was; a
     * one-element dash array gives 9 units on and 9 off, drawn 3 wide.
     */
    public void drawDashedLine(Graphics g,int x1,int y1,int x2,int y2){
        Graphics2D g2= (Graphics2D)g.create();
        float dash_pattern[]={9};
        Stroke dashed1=new BasicStroke(3,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL,0,dash_pattern,0);
        g2.setStroke(dashed1);
        g2.drawLine(x1,y1,x2,y2);
        g2.dispose();
    }

    /**
     * Sorts the caller's list in place and returns without drawing anything when it is null.
     */
    public static void render(Graphics2D g2, ArrayList layers, Locale locale, int frameWidth, int frameHeight) {
        if ( layers == null )
            return;

        // The sort fixes the drawing order; each part is filled white before being stroked, so
        // parts drawn later cover lines drawn earlier.
        Collections.sort(layers, new ShapeOrderComparator());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int numparts = layers.size();
        ArrayList slotlist = new ArrayList(numparts),
                columnValues = new ArrayList(),
                rowValues = new ArrayList(),
                depthValues = new ArrayList();

        // A value joins a list only when no existing entry lies within tolerance (15 for ext[1]
        // and ext[5], 30 for ext[2]), so entries end up more than the tolerance apart; ext[1]
        // values 1000, 1010 and 2000 give [1000, 2000].
        for ( int i=0; i < numparts; i++ ) {
            FurnitureModule mod = (FurnitureModule)layers.get(i);
            float[] ext = mod.getExtents();
            if ( !containsNear(columnValues, ext[1], 15) )
                columnValues.add(new Float(ext[1]));
            if ( !containsNear(rowValues, ext[2], 30) )
                rowValues.add(new Float(ext[2]));
            if ( !containsNear(depthValues, ext[5], 15) )
                depthValues.add(new Float(ext[5]));
        }

        // Sorting turns each list index into a rank; columnValues is sorted descending, the other
        // two lists ascending.
        FloatComparator ascending = new FloatComparator(FloatComparator.ASCENDING);
        Collections.sort(columnValues, new FloatComparator(FloatComparator.DESCENDING));
        Collections.sort(rowValues, ascending);
        Collections.sort(depthValues, ascending);

        // indexNear cannot return -1 here, because in the first pass each value was either added
        // or matched an entry, and nothing was removed; with columns sorted as [2000, 1000], a
        // module at 1010 gets column 1.
        for ( int i=0; i < numparts; i++ ) {
            FurnitureModule mod = (FurnitureModule)layers.get(i);
            float[] ext = mod.getExtents();
            int column = indexNear(columnValues, ext[1], 15);
            int row = indexNear(rowValues, ext[2], 30);
            int depth = indexNear(depthValues, ext[5], 15);
            slotlist.add(new LayerSlot(mod, column, row, depth));
        }

        // Must come before the drawing loop: it sets the static scale, and it returns the scaled
        // outline bounds from which dX and dY repeat the shift it used, so parts line up with the
        // outline.
        Rectangle r = layoutLayers(slotlist, g2, frameWidth, frameHeight);
        // dX and dY are device pixels: if r.x is -300, dX is 340, and with scale 0.05 each draw
        // method turns it into 6800 unscaled units, which scaling maps back to 340.
        float dX = bounds.x - r.x;
        float dY = bounds.y - r.y;

        for(int i=0; i < slotlist.size(); i++){
            LayerSlot ls = (LayerSlot)slotlist.get(i);
            FurnitureModule mod = ls.element;

            // Only children of these three module types are drawn; a child matching none of the
            // type tests below is skipped.
            if ( mod instanceof ES | mod instanceof EA | mod instanceof EC ) {
                Iterator citr = mod.getChildren();
                while (citr.hasNext()){
                    Object child=citr.next();
                    if(child instanceof B_)
                        drawBeamLabel(ls, (B_)child, g2, scale,dX,dY, 1f);
                    else if(child instanceof S2)
                        drawWallSpan(ls, (S2)child, g2, scale,dX,dY, 1f);
                    else if(child instanceof V_)
                        drawColumnSpan(ls, (V_)child, g2, scale,dX,dY, 1f);
                    else if(child instanceof T2 |
                            child instanceof TS |
                            child instanceof AT |
                            child instanceof AS){
                        drawFramedLabel(ls, (Component2)child, g2, scale,dX,dY, 1f);
                    }
                    else if(child instanceof LS){
                        drawPlainSpan(ls, (Component2)child, g2, scale,dX,dY, 1f);
                    }
                }
            }
        }
    }

    /**
     * gp is walked only to find corners through getCurrentPoint and is never drawn; outline
     * gathers each module's ticks and top edges. The caller's transform is restored before the
     * bounds of the scaled outline are returned.
     */
    private static Rectangle layoutLayers(ArrayList slotlist, Graphics2D g2, float frameWidth, float frameHeight) {
        AffineTransform at = g2.getTransform();
        GeneralPath gp = new GeneralPath(), outline = new GeneralPath();
        AffineTransform trans = new AffineTransform();

        for(int i=0; i < slotlist.size(); i++){
            LayerSlot ls = (LayerSlot)slotlist.get(i);
            FurnitureModule mod = ls.element;

            // Positions are relative to the origin: bottom and top are heights above it, so row 1
            // with ext[2] 0 and ext[3] 700 gives bottom 2800 and top 3500.
            float xPos = 0, yPos = 0, top, bottom;
            float width, height;
            Point3f f1, f2;
            f1 = mod.getCorner(0);
            f2 = mod.getCorner(1);
            float[] ext = mod.getExtents();
            // height here is the ext[4]..ext[5] span, laid along the right-slanting axis, while
            // width runs along the left-slanting one.
            height = ext[5]-ext[4];
            width = ext[1]-ext[0];
            // Compares the x of corners 0 and 1 and chooses which axis each edge and tick follows.
            boolean norm = (f1.x==f2.x);

            bottom = ls.row * layerHeight + ext[2];
            top = (ls.row + 1) * layerHeight + ext[3];

            GeneralPath ticks = new GeneralPath();
            gp.moveTo(xPos, yPos - bottom);
            // Module origin: ext[1] minus column rank times 1600 along the left-slanting axis,
            // then ext[4] plus depth rank times 1600 along the right-slanting axis; column rank 1
            // with ext[1] 1000 gives -600, so the step reverses.
            appendGuide(gp, ext[1] - ls.column * columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);

            // ticks collects the ticks of length columnWidth at the module's corners and is appended
            // to outline, which is drawn.
            if ( mod instanceof ES | mod instanceof EC | mod instanceof EA ) {
                Point2D.Float pt = (Point2D.Float)gp.getCurrentPoint();
                ticks.moveTo(pt.x, pt.y);
                // Each tick starts at gp's current corner; the two corners on one edge get ticks
                // of -columnWidth and the two on the opposite edge get +columnWidth, so they point
                // away from the module.
                appendGuide(ticks, (norm?0:-columnWidth), 0, (norm?-columnWidth:0), false);

                appendGuide(gp, (norm?width:0), 0, (norm?0:height), false);
                pt = (Point2D.Float)gp.getCurrentPoint();
                ticks.moveTo(pt.x, pt.y);
                appendGuide(ticks, (norm?0:-columnWidth), 0, (norm?-columnWidth:0), false);

                gp.moveTo(xPos, yPos - bottom);
                appendGuide(gp, ext[1] - ls.column *columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);

                appendGuide(gp, (norm?0:width), 0, (norm?height:0), false);
                pt = (Point2D.Float)gp.getCurrentPoint();
                ticks.moveTo(pt.x, pt.y);
                appendGuide(ticks, (norm?0:columnWidth), 0, (norm?columnWidth:0), false);

                appendGuide(gp, (norm?width:0), 0, (norm?0:height), false);
                pt = (Point2D.Float)gp.getCurrentPoint();
                ticks.moveTo(pt.x, pt.y);
                appendGuide(ticks, (norm?0:columnWidth), 0, (norm?columnWidth:0), false);

                // Extra ticks at the top level are added only when bit 2 of connectedFaces is
                // clear; bit 4 and bit 8 each add two, along different edges.
                if ( (mod.connectedFaces & 2) ==0 && (mod.connectedFaces & 4) !=0 ) {
                    gp.moveTo(xPos, yPos - top);
                    appendGuide(gp, ext[1] - ls.column * columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);

                    appendGuide(gp, (norm?0:width), 0, (norm?0:0), false);
                    pt = (Point2D.Float)gp.getCurrentPoint();
                    ticks.moveTo(pt.x, pt.y);
                    appendGuide(ticks, (norm?0:columnWidth), 0, (norm?-columnWidth:0), false);

                    appendGuide(gp, (norm?width:0), 0, (norm?0:height), false);
                    pt = (Point2D.Float)gp.getCurrentPoint();
                    ticks.moveTo(pt.x, pt.y);
                    appendGuide(ticks, (norm?0:columnWidth), 0, (norm?-columnWidth:0), false);
                }

                if ( (mod.connectedFaces & 2) ==0 && (mod.connectedFaces & 8) !=0 ) {
                    gp.moveTo(xPos, yPos - top);
                    appendGuide(gp, ext[1] - ls.column * columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);

                    appendGuide(gp, (norm?0:0), 0, (norm?height:0), false);
                    pt = (Point2D.Float)gp.getCurrentPoint();
                    ticks.moveTo(pt.x, pt.y);
                    appendGuide(ticks, (norm?0:-columnWidth), 0, (norm?columnWidth:0), false);

                    appendGuide(gp, (norm?width:0), 0, (norm?0:height), false);
                    pt = (Point2D.Float)gp.getCurrentPoint();
                    ticks.moveTo(pt.x, pt.y);
                    appendGuide(ticks, (norm?0:-columnWidth), 0, (norm?columnWidth:0), false);
                }
            }

            // outline is the only path this method strokes, and its bounds set the scale.
            outline.append(ticks, false);

            // Every slot, whatever its type, adds two joined edges at its top level: height along
            // the right-slanting axis, then width along the left-slanting one.
            gp.moveTo(xPos, yPos - top);
            appendGuide(gp, ext[1] - ls.column *columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);
            Point2D.Float pt = (Point2D.Float)gp.getCurrentPoint();
            outline.moveTo(pt.x, pt.y);

            appendGuide(outline, 0, 0, height, true);
            appendGuide(outline, width, 0, 0, true);
        }

        // An empty layers list leaves an empty path whose bounds have zero size, and fitScale then
        // settles at 0.1.
        Rectangle r = outline.getBounds();
        fitScale(bounds, r);

        trans.setToIdentity();
        trans.scale(scale, scale);
        Shape s;

        g2.setColor(Color.gray);
        g2.setStroke(new BasicStroke(0.1f));

        // The path is scaled first and the scaled bounds are measured, so the translation puts the
        // scaled top-left corner exactly at bounds.x, bounds.y; scaled bounds at (-15, -300) give
        // a shift of (55, 580).
        s = trans.createTransformedShape(outline);
        r = s.getBounds();
        g2.translate(0, 0);
        g2.translate(bounds.x-r.x, bounds.y-r.y);
        g2.draw(s);

        // Restoring the transform keeps the shift from building up; render applies it again to the
        // parts through dX and dY.
        g2.setTransform(at);
        g2.translate(0, 0);

        return r;
    }

    /**
     * Takes the smaller ratio so both dimensions fit, capped at 0.1: an outline of 20000 by 10000
     * gives min(0.0462, 0.0258) = 0.0258, while 2000 by 2000 gives 0.231, capped to 0.1. A zero
     * dimension gives an infinite ratio, so the other one decides.
     */
    private static void fitScale(Rectangle boundsRect, Rectangle shapeBounds){
        scale = Math.min((float)boundsRect.height/(float)shapeBounds.height, (float)boundsRect.width/(float)shapeBounds.width);
        if(scale > 0.1F)
            scale = 0.1F;
    }

    /**
     * Appends up to three segments, skipping each length that is zero, and each starts where the
     * last ended. With y pointing down, hlen goes left and up at 30 degrees, vlen goes straight up
     * and dlen goes right and up at 30 degrees; from (0,0), hlen 100 ends at (-86.6, -50).
     * Negative lengths reverse the direction. The path needs a current point first. draw true
     * joins the segment to the current subpath for closePath and fill; false starts a new subpath,
     * but the segment still shows when the path is stroked.
     */
    private static void appendGuide(GeneralPath gp, float hlen, float vlen, float dlen, boolean draw){
        Line2D.Float l;
        Point2D.Float pt;
        Shape s;
        AffineTransform at = new AffineTransform();

        if(hlen != 0){
            pt = (Point2D.Float)gp.getCurrentPoint();
            l = new Line2D.Float(pt.x, pt.y, pt.x - hlen, pt.y);

            // Rotating about pt keeps the segment's start fixed, so it stays attached to the
            // current point.
            at.setToRotation(30 * DEG_TO_RAD, pt.x, pt.y);
            s = at.createTransformedShape(l);
            gp.append(s, draw);
        }

        if(vlen != 0){
            pt = (Point2D.Float)gp.getCurrentPoint();
            l = new Line2D.Float(pt.x, pt.y, pt.x, pt.y - vlen);
            gp.append(l, draw);
        }

        if(dlen != 0){
            pt = (Point2D.Float)gp.getCurrentPoint();
            l = new Line2D.Float(pt.x, pt.y, pt.x + dlen, pt.y);

            at.setToRotation(-30 * DEG_TO_RAD, pt.x, pt.y);
            s = at.createTransformedShape(l);
            gp.append(s, draw);
        }
    }

    /**
     * Draws a B_ part as a parallelogram at the module's top level when faces is 2, or at its
     * bottom level otherwise. In the top case it also draws a grey line dropping from the centre
     * of that face, then places the assembly label.
     */
    private static void drawBeamLabel(LayerSlot ls, Component2 mp, Graphics2D g2, float scale, float xPos, float yPos, float strokeWidth){
        FurnitureModule mod = ls.element;
        float width, dropLength, depth;
        float top, bottom;
        float[] ext = mod.getExtents();
        GeneralPath gp = new GeneralPath(), genpath = new GeneralPath();
        AffineTransform trans = new AffineTransform();

        // The offsets arrive in device pixels; dividing by scale turns them into unscaled units,
        // so scaling the finished path restores them.
        xPos /= scale;
        yPos /= scale;

        depth = ext[5]-ext[4];
        width = ext[1]-ext[0];
        bottom = ls.row * layerHeight + ext[2];
        top = (ls.row + 1) * layerHeight + ext[3];

        if(mp.faces==2){
            // Covers one full layer plus the module's own vertical span: ext[2] 0 and ext[3] 700
            // give 3500.
            dropLength=layerHeight+(ext[3]-ext[2]);
            gp = new GeneralPath();
            genpath.moveTo(xPos, yPos - top);
            appendGuide(genpath, ext[1] - ls.column *columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);

            // Half the depth, then half the width, reaches the centre of the top parallelogram.
            appendGuide(genpath, 0, 0, depth/2, true);
            appendGuide(genpath, width/2, 0, 0, true);
            Point2D.Float pt = (Point2D.Float)genpath.getCurrentPoint();
            gp.moveTo(pt.x, pt.y);

            // A negative vlen draws downward, because screen y grows downward.
            appendGuide(gp, 0, -dropLength, 0, false);

            // update transform
            trans.setToIdentity();
            trans.scale(scale, scale);

            // derive drawing tools
            g2.setColor(Color.gray);
            g2.setStroke(new BasicStroke(0.1F));

            // draw transformed path
            g2.draw(trans.createTransformedShape(gp));
        }

        gp = new GeneralPath();
        // genpath is not reset; moveTo starts a new subpath, and only the new current point is
        // used.
        genpath.moveTo(xPos, yPos - (mp.faces==2?top:bottom));
        appendGuide(genpath, ext[1] - ls.column *columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);
        Point2D.Float pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        // Three joined edges, then closePath back to the start, form the fourth side along the
        // width.
        appendGuide(gp, 0, 0, depth, true);
        appendGuide(gp, width, 0, 0, true);
        appendGuide(gp, 0, 0, -depth, true);
        gp.closePath();

        trans.setToIdentity();
        trans.scale(scale, scale);

        Shape s = trans.createTransformedShape(gp);
        // The white fill hides lines from slots drawn earlier before the outline is stroked.
        g2.setColor(Color.white);
        g2.fill(s);
        g2.setColor(Color.gray);
        g2.setStroke(new BasicStroke(strokeWidth));
        g2.draw(s);

        AffineTransform at = g2.getTransform();
        g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
        AffineTransform textat = new AffineTransform(at);
        textat.scale(scale, scale);
        // Scales on top of the caller's transform, so pt must already include the render offset;
        // the caller's transform is restored afterwards.
        g2.setTransform(textat);
        genpath.moveTo(xPos, yPos - (mp.faces==2?top:bottom));
        appendGuide(genpath, ext[1] - ls.column *columnWidth *2, 0, ext[4] + ls.depth * columnWidth *2, false);
        // Moving depth+40 along the right-slanting axis and half the width along the left places
        // the text just past the face's far edge.
        appendGuide(genpath, 0, 0, depth+40, true);
        appendGuide(genpath, width/2, 0, 0, true);
        pt = (Point2D.Float)genpath.getCurrentPoint();
        g2.setColor(Color.gray);
        if (mp.getAssemblyPosition() != null)
            g2.drawString(mp.getAssemblyPosition(), pt.x, pt.y);
        g2.setTransform(at);
    }

    /**
     * Draws an S2 part as a vertical-sided face between corners p1 and p4 (corners 0 and 3 when
     * faces is 4, else 1 and 2), set columnWidth away from the module; norm holds when those
     * corners share z.
     */
    private static void drawWallSpan(LayerSlot ls, Component2 mp, Graphics2D g2, float scale, float xPos, float yPos, float strokeWidth){
        FurnitureModule mod = ls.element;
        float[] ext = mod.getExtents();
        Point3f p1, p4;
        p1 = mod.getCorner(mp.faces == 4 ? 0 : 1);
        mod.getCorner(mp.faces == 4 ? 4 : 5);
        mod.getCorner(mp.faces == 4 ? 7 : 6);
        p4 = mod.getCorner(mp.faces == 4 ? 3 : 2);
        GeneralPath gp = new GeneralPath(), genpath = new GeneralPath();
        AffineTransform trans = new AffineTransform();

        xPos /= scale;
        yPos /= scale;

        float depth, width, top;
        depth = ext[5]-ext[4];
        width = ext[1]-ext[0];
        top = ext[3]-ext[2];
            // offset to the module's base within its row
        yPos -= ls.row * layerHeight + ext[2];
        boolean norm = (p1.z==p4.z);

        genpath.moveTo(xPos, yPos);
        appendGuide(genpath, ext[1] - ls.column*columnWidth*2, 0, ext[4] + ls.depth*columnWidth*2, false);
        // The first step reaches the module side chosen by faces and norm, and the second steps
        // columnWidth away from it, its sign again chosen by faces, so the face stands apart from
        // the module.
        appendGuide(genpath, (norm?0:(mp.faces == 4? width : 0)), 0, (norm?(mp.faces == 4? 0: depth):0), false);
        appendGuide(genpath, (norm?0:(mp.faces == 4? columnWidth: -columnWidth)), 0, (norm?(mp.faces == 4? -columnWidth: columnWidth):0), false);
        Point2D.Float pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        // Absolute differences make the top edge run in the positive direction along both axes,
        // whatever the order of the corners.
        width = p4.x > p1.x ? p4.x - p1.x : p1.x - p4.x;
        depth = p4.z > p1.z ? p4.z - p1.z : p1.z - p4.z;
        appendGuide(gp, 0, top, 0, true);
        // Width then depth, each skipped at zero, so corners that differ in both x and z give a
        // bent top edge.
        appendGuide(gp, width, 0, depth, true);
        appendGuide(gp, 0, -top, 0, true);
        gp.closePath();

        trans.setToIdentity();
        trans.scale(scale, scale);

        Shape s = trans.createTransformedShape(gp);
        g2.setColor(Color.white);
        g2.fill(s);
        g2.setColor(Color.black);
        g2.setStroke(new BasicStroke(strokeWidth));
        g2.draw(s);

        // The label sits at the signed z difference plus 40 along the right-slanting axis,
        // measured from the face's base start.
        appendGuide(genpath, 0, 0, (p4.z-p1.z)+40, false);
        pt = (Point2D.Float)genpath.getCurrentPoint();

        AffineTransform at = g2.getTransform();
        g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
        AffineTransform textat = new AffineTransform(at);
        textat.scale(scale, scale);
        g2.setTransform(textat);
        g2.setColor(Color.gray);
        if (mp.getAssemblyPosition() != null)
            g2.drawString(mp.getAssemblyPosition(), pt.x, pt.y);
        g2.setTransform(at);
    }

    /**
     * Draws a V_ part: thin grey ticks of columnWidth at both ends of one module edge (from
     * corners 0 and 1 when faces is 16, else 3 and 2), then a full-height face standing at the far
     * ends of those ticks.
     */
    private static void drawColumnSpan(LayerSlot ls, Component2 mp, Graphics2D g2, float scale, float xPos, float yPos, float strokeWidth){     FurnitureModule mod = ls.element;
        float[] ext = mod.getExtents();
        Point3f p1, p2;
        p1 = mod.getCorner(mp.faces == 16 ? 0 : 3);
        p2 = mod.getCorner(mp.faces == 16 ? 1 : 2);
        mod.getCorner(mp.faces == 16 ? 5 : 6);
        mod.getCorner(mp.faces == 16 ? 4 : 7);
        GeneralPath gp = new GeneralPath(), genpath = new GeneralPath();
        AffineTransform trans = new AffineTransform();

        xPos /= scale;
        yPos /= scale;

        float depth, width, top;
        top = ext[3]-ext[2];
        depth = ext[5]-ext[4];
        width = ext[1]-ext[0];
            // offset to the module's base within its row
        yPos -= ls.row * layerHeight + ext[2];
        boolean norm = (p1.x==p2.x);

        genpath.moveTo(xPos, yPos);
        appendGuide(genpath, ext[1] - ls.column*columnWidth*2, 0, ext[4] + ls.depth*columnWidth*2, false);
        // Zero when faces is 16; otherwise the full width (norm) or depth reaches the opposite
        // edge.
        appendGuide(genpath, (norm?(mp.faces == 16? 0: width):0), 0, (norm?0: (mp.faces == 16? 0: depth)), false);
        Point2D.Float pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        // The tick runs along the axis the edge does not use: -columnWidth when faces is 16,
        // +columnWidth otherwise.
        appendGuide(gp, (norm?(mp.faces == 16? -columnWidth: columnWidth):0), 0, (norm?0:(mp.faces == 16? -columnWidth: columnWidth)), false);

        appendGuide(genpath, (norm?0:width), 0, (norm?depth:0), false);
        pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, (norm?(mp.faces == 16? -columnWidth: columnWidth):0), 0, (norm?0:(mp.faces == 16? -columnWidth: columnWidth)), false);

        trans.setToIdentity();
        trans.scale(scale, scale);

        g2.setColor(Color.gray);
        g2.setStroke(new BasicStroke(0.1f));
        g2.draw(trans.createTransformedShape(gp));

        // Both paths are rebuilt; genpath replays the edge offset and the tick, so the face starts
        // at the tick's far end.
        trans.setToIdentity();
        gp = new GeneralPath();
        genpath = new GeneralPath();

        genpath.moveTo(xPos, yPos);
        appendGuide(genpath, ext[1] - ls.column*columnWidth*2, 0, ext[4] + ls.depth*columnWidth*2, false);
        appendGuide(genpath, (norm?(mp.faces == 16? 0: width):0), 0, (norm?0: (mp.faces == 16? 0: depth)), false);
        appendGuide(genpath, (norm?(mp.faces == 16? -columnWidth: columnWidth):0), 0, (norm?0:(mp.faces == 16? -columnWidth: columnWidth)), false);
        pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, 0, top, 0, true);
        appendGuide(gp, (norm?0:width), 0, (norm?depth:0), true);
        appendGuide(gp, 0, -top, 0, true);
        gp.closePath();

        trans.setToIdentity();
        trans.scale(scale, scale);

        Shape s = trans.createTransformedShape(gp);
        g2.setColor(Color.white);
        g2.fill(s);
        g2.setColor(Color.black);
        g2.setStroke(new BasicStroke(strokeWidth));
        g2.draw(s);

        // The label sits depth+40 along the right-slanting axis when norm holds, 40 otherwise,
        // from the face's base start.
        appendGuide(genpath, 0, 0, (norm?depth+40:40), false);
        pt = (Point2D.Float)genpath.getCurrentPoint();

        AffineTransform at = g2.getTransform();
        g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
        AffineTransform textat = new AffineTransform(at);
        textat.scale(scale, scale);
        g2.setTransform(textat);
        g2.setColor(Color.gray);
        if (mp.getAssemblyPosition() != null)
            g2.drawString(mp.getAssemblyPosition(), pt.x, pt.y);
        g2.setTransform(at);
    }

    /**
     * Same layout as drawColumnSpan, but the side is chosen by bit 0x10 of faces and the face
     * height comes from mp.height; T2, TS, AT and AS add inner lines.
     */
    private static void drawFramedLabel(LayerSlot ls, Component2 mp, Graphics2D g2, float scale, float xPos, float yPos, float strokeWidth){
        FurnitureModule mod = ls.element;
        float[] ext = mod.getExtents();
        Point3f p1, p2;
        p1 = mod.getCorner((mp.faces & 0x10) !=0 ? 0 : 3);
        p2 = mod.getCorner((mp.faces & 0x10) !=0 ? 1 : 2);
        mod.getCorner((mp.faces & 0x10) !=0 ? 5 : 6);
        mod.getCorner((mp.faces & 0x10) !=0 ? 4 : 7);
        GeneralPath gp = new GeneralPath(), genpath = new GeneralPath();
        AffineTransform trans = new AffineTransform();

        xPos /= scale;
        yPos /= scale;

        float depth, width, height;
        height = mp.height;
        depth = ext[5]-ext[4];
        width = ext[1]-ext[0];
            // offset to the module's base within its row
        yPos -= ls.row * layerHeight + ext[2];
        boolean norm = (p1.x==p2.x);

        genpath.moveTo(xPos, yPos);
        appendGuide(genpath, ext[1] - ls.column*columnWidth*2, 0, ext[4] + ls.depth*columnWidth*2, false);
        appendGuide(genpath, (norm?((mp.faces & 0x10) !=0 ? 0: width):0), 0, (norm?0: ((mp.faces & 0x10) !=0? 0: depth)), false);
        Point2D.Float pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, (norm?((mp.faces & 0x10) !=0? -columnWidth: columnWidth):0), 0, (norm?0:((mp.faces & 0x10) !=0? -columnWidth: columnWidth)), false);

        appendGuide(genpath, (norm?0:width), 0, (norm?depth:0), false);
        pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, (norm?((mp.faces & 0x10) !=0? -columnWidth: columnWidth):0), 0, (norm?0:((mp.faces & 0x10) !=0? -columnWidth: columnWidth)), false);

        trans.setToIdentity();
        trans.scale(scale, scale);

        g2.setColor(Color.gray);
        g2.setStroke(new BasicStroke(0.1f));
        g2.draw(trans.createTransformedShape(gp));

        trans.setToIdentity();
        gp = new GeneralPath();
        genpath = new GeneralPath();

        genpath.moveTo(xPos, yPos);
        appendGuide(genpath, ext[1] - ls.column*columnWidth*2, 0, ext[4] + ls.depth*columnWidth*2, false);
        appendGuide(genpath, (norm?((mp.faces & 0x10) !=0? 0: width):0), 0, (norm?0: ((mp.faces & 0x10) !=0? 0: depth)), false);
        appendGuide(genpath, (norm?((mp.faces & 0x10) !=0? -columnWidth: columnWidth):0), 0, (norm?0:((mp.faces & 0x10) !=0? -columnWidth: columnWidth)), false);
        pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, 0, height, 0, true);
        appendGuide(gp, (norm?0:width), 0, (norm?depth:0), true);
        appendGuide(gp, 0, -height, 0, true);
        gp.closePath();
        // Saves the face's base start before genpath is walked further; the AT branch and the
        // label go back to it.
        Point2D.Float pt2 = (Point2D.Float)genpath.getCurrentPoint();

        // Each operand guards its cast with instanceof; a double-winged T2, or a TS with wingType
        // 2, gets a full-height line at mid-edge.
        if((mp instanceof T2 && ((T2)mp).doubleWinged) |
            (mp instanceof TS && ((TS)mp).wingType==2)){
            appendGuide(genpath, (norm?0:width/2), 0, (norm?depth/2:0), false);
            pt = (Point2D.Float)genpath.getCurrentPoint();
            gp.moveTo(pt.x, pt.y);
            appendGuide(gp, 0, height, 0, false);
        }
        else if(mp instanceof AT){
            if(((AT)mp).doubleWinged){
                appendGuide(genpath, (norm?0:width/2), 0, (norm?depth/2:0), false);
                pt = (Point2D.Float)genpath.getCurrentPoint();
                gp.moveTo(pt.x, pt.y);
                appendGuide(gp, 0, height-180, 0, false);
            }
            // Needed because the double-winged branch left genpath at mid-edge.
            genpath.moveTo(pt2.x, pt2.y);
            appendGuide(genpath, 0, height-180, 0, false);
            pt = (Point2D.Float)genpath.getCurrentPoint();
            gp.moveTo(pt.x, pt.y);
            appendGuide(gp, (norm?0:width), 0, (norm?depth:0), true);
        }
        else if(mp instanceof AS){
            appendGuide(genpath, 0, height/2, 0, false);
            pt = (Point2D.Float)genpath.getCurrentPoint();
            gp.moveTo(pt.x, pt.y);
            appendGuide(gp, (norm?0:width), 0, (norm?depth:0), false);
        }

        trans.setToIdentity();
        trans.scale(scale, scale);

        // Inner lines enclose no area, so the fill ignores them and only the stroke shows them.
        Shape s = trans.createTransformedShape(gp);
        g2.setColor(Color.white);
        g2.fill(s);
        g2.setColor(Color.black);
        g2.setStroke(new BasicStroke(strokeWidth));
        g2.draw(s);

        // drawLabel skips the text when the assembly position is null.
        drawLabel(g2, mp.getAssemblyPosition(), pt2, (norm?depth+40:40));
    }

    /**
     * Draws an LS part the same way as drawFramedLabel, with the ticks, the face of height
     * mp.height and the label, but without inner lines.
     */
    private static void drawPlainSpan(LayerSlot ls, Component2 mp, Graphics2D g2, float scale, float xPos, float yPos, float strokeWidth){     FurnitureModule mod = ls.element;
        float[] ext = mod.getExtents();
        Point3f p1, p2;
        p1 = mod.getCorner((mp.faces & 0x10)!=0 ? 0 : 3);
        p2 = mod.getCorner((mp.faces & 0x10)!=0 ? 1 : 2);
        mod.getCorner((mp.faces & 0x10)!=0 ? 5 : 6);
        mod.getCorner((mp.faces & 0x10)!=0 ? 4 : 7);
        GeneralPath gp = new GeneralPath(), genpath = new GeneralPath();
        AffineTransform trans = new AffineTransform();

        xPos /= scale;
        yPos /= scale;

        float depth, width, height;
        height = mp.height;
        depth = ext[5]-ext[4];
        width = ext[1]-ext[0];

            // offset to the module's base within its row
        yPos -= ls.row * layerHeight + ext[2];
        boolean norm = (p1.x==p2.x);

        genpath.moveTo(xPos, yPos);
        appendGuide(genpath, ext[1] - ls.column*columnWidth*2, 0, ext[4] + ls.depth*columnWidth*2, false);
        appendGuide(genpath, (norm?((mp.faces & 0x10)!=0? 0: width):0), 0, (norm?0: ((mp.faces & 0x10)!=0? 0: depth)), false);
        Point2D.Float pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, (norm?((mp.faces & 0x10)!=0? -columnWidth: columnWidth):0), 0, (norm?0:((mp.faces & 0x10)!=0? -columnWidth: columnWidth)), false);

        appendGuide(genpath, (norm?0:width), 0, (norm?depth:0), false);
        pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, (norm?((mp.faces & 0x10)!=0? -columnWidth: columnWidth):0), 0, (norm?0:((mp.faces & 0x10)!=0? -columnWidth: columnWidth)), false);

        trans.setToIdentity();
        trans.scale(scale, scale);

        g2.setColor(Color.gray);
        g2.setStroke(new BasicStroke(0.1f));
        g2.draw(trans.createTransformedShape(gp));

        trans.setToIdentity();
        gp = new GeneralPath();
        genpath = new GeneralPath();

        genpath.moveTo(xPos, yPos);
        appendGuide(genpath, ext[1] - ls.column*columnWidth*2, 0, ext[4] + ls.depth*columnWidth*2, false);
        appendGuide(genpath, (norm?((mp.faces & 0x10)!=0? 0: width):0), 0, (norm?0: ((mp.faces & 0x10)!=0? 0: depth)), false);
        appendGuide(genpath, (norm?((mp.faces & 0x10)!=0? -columnWidth: columnWidth):0), 0, (norm?0:((mp.faces & 0x10)!=0? -columnWidth: columnWidth)), false);
        pt = (Point2D.Float)genpath.getCurrentPoint();
        gp.moveTo(pt.x, pt.y);

        appendGuide(gp, 0, height, 0, true);
        appendGuide(gp, (norm?0:width), 0, (norm?depth:0), true);
        appendGuide(gp, 0, -height, 0, true);
        gp.closePath();
        // Base start of the face, used as the label anchor.
        Point2D.Float pt2 = (Point2D.Float)genpath.getCurrentPoint();

        trans.setToIdentity();
        trans.scale(scale, scale);

        Shape s = trans.createTransformedShape(gp);
        g2.setColor(Color.white);
        g2.fill(s);
        g2.setColor(Color.black);
        g2.setStroke(new BasicStroke(strokeWidth));
        g2.draw(s);

        drawLabel(g2, mp.getAssemblyPosition(), pt2, (norm?depth+40:40));
    }

    /**
     * Uses the static scale rather than a parameter, so it must run after layoutLayers. The anchor
     * moves hShift along the right-slanting axis: 40 from (0,0) lands at (34.6, -20). The 256-unit
     * font at scale 0.05 comes out about 12.8 pixels high.
     */
    private static void drawLabel(Graphics2D g2, String labelText, Point2D.Float pt, float hShift){
        if(labelText==null)
            return;

        GeneralPath genpath = new GeneralPath();
        genpath.moveTo(pt.x, pt.y);

        appendGuide(genpath, 0, 0, hShift, false);
        pt = (Point2D.Float)genpath.getCurrentPoint();

        AffineTransform at = g2.getTransform();
        g2.setFont(new Font("SansSerif", Font.PLAIN, 256));
        AffineTransform textat = new AffineTransform(at);
        textat.scale(scale, scale);
        g2.setTransform(textat);
        g2.setColor(Color.gray);
        g2.drawString(labelText, pt.x, pt.y);
        g2.setTransform(at);
    }
}
