/*
 * Paints a layout plan from the EK object at the head of a list: first a dimension frame, whose
 * size fixes a single scale factor, then pieces, joint markers, outlines, module rectangles and
 * position labels. Helpers build paths in model units around a centre line at originY and scale
 * them with an AffineTransform, so device origins are divided by the scale before use; the outline
 * and label helpers take the raw device origin and divide it themselves. The upper drawings use
 * the full scale and the two views below use half of it. Strokes, colours and fonts set by one
 * helper stay on the Graphics2D for the next; the label and dimension helpers put back the
 * transform and font they change.
 */
package net.raltaren.system;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 全体図を描画させるためのクラスです。
 */
public class TabletopViewPainter {

	/**
	 * Draws the whole layout from the EK at the head of the list; a null list or a head of
	 * another type draws nothing.
	 */
	public static void paintDiagram(Graphics2D g2, ArrayList list, Locale locale, int viewWidth, int viewHeight) {
		// The bundle is loaded before the null check; a null list returns without drawing, while
		// an empty one throws IndexOutOfBoundsException from get(0).
		ResourceBundle bundle = ResourceBundle.getBundle("UI", locale);
		if ( list == null ) return;
		Object obj = list.get(0);
		if ( (obj instanceof EK) == false ) return;
		EK ek = (EK)obj;
		
		float startWidth = ek.endWidthA;
		float endWidth = ek.endWidthB;
		int rowCount = ek.rowCount;
		float gridPitch = ek.gridPitch;
		float depth = ek.depth;
		float boxWidth = ek.boxWidth;
		float centerY = boxWidth / 2;
		
		// Overall length in model units, e.g. ends of 810 and 810 with 3 rows at 900 pitch give
		// 810 + 2700 + 810 = 4320.
		float width = startWidth + gridPitch * rowCount + endWidth;
		float originX = 40;
		float originY = 420;
		
		// アンチエイリアスを設定する
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // Each array is laid out cumulatively from originX: lengths gives the spans between
        // joints, sideRows the sections used by the outlines and the upper dimension row.
        float lengths[] = ek.getSegmentLengths();
        float sideRows[] = ek.getSectionLengths();
		
		// 寸法線を表示する
        float scale = drawDimensionFrame(g2, originX, originY, viewWidth, width, depth, boxWidth, lengths, sideRows);
        
        // Converts the device origin into model units for the helpers below, which scale their
        // shapes by scale; with scale 0.1 the origin (40, 420) becomes (400, 4200).
        originY = originY / scale;
        originX = originX / scale;
        
        // 荷受場左側
        float x0 = originX;
        float xc = 0;
        // Joint index for the left-end diagonal pieces: 3 when the left end is 810 wide, otherwise
        // 2, and one less when flag bit 0x1000 marks a narrow end.
        int jointIdx = startWidth == 810 ? 3 : 2;
        boolean narrowEnd = (ek.layoutFlags&0x1000) != 0;
        // cancel indentation if it's narrow end
        if (narrowEnd) jointIdx--;
        // xc is the distance from the left edge to that joint, e.g. jointIdx 3 sums lengths[0] to
        // lengths[2].
        for (int ich = 0; ich < jointIdx; ich++)
        	xc += lengths[ich];
        // One piece above and one below the centre line, both pivoting on the joint; -135/135
        // points them left and away from the centre line, -45/45 right and away from it.
        drawRotatedPiece(g2, scale, x0+xc, originY-centerY, 381.84f, narrowEnd ? -45 : -135);
        drawRotatedPiece(g2, scale, x0+xc, originY+centerY, 381.84f, narrowEnd ? 45 : 135);
        
        // 荷受場右側
        x0 = originX + width;
        // Mirror of the left side counted from the right end: with 8 lengths and an 810 right end
        // jointIdx is 4, so xc sums lengths[7], lengths[6] and lengths[5]; flag bit 0x2000 adds
        // one, taking one segment off.
        jointIdx = endWidth == 810 ? lengths.length - 4 : lengths.length - 3;
        narrowEnd = (ek.layoutFlags&0x2000) != 0;
        if (narrowEnd) jointIdx++;
        xc = 0;
        for (int ich = lengths.length-1; ich > jointIdx; ich--)
        	xc += lengths[ich];
        drawRotatedPiece(g2, scale, x0-xc, originY-centerY, 381.84f, narrowEnd ? -135 : -45);
        drawRotatedPiece(g2, scale, x0-xc, originY+centerY, 381.84f, narrowEnd ? 135 : 45);
        
        x0 = originX;
        xc = 0;
        // Walks every interior joint: xc is the running sum, so the marker after lengths[ich] sits
        // at the end of that segment.
        for (int ich = 0; ich < lengths.length - 1; ich++) {
        	xc += lengths[ich];
        	// 支柱を表示する
        	drawCapMarker(g2, scale, x0+xc, originY, depth);
        	// A piece starts at each joint and spans the following segment, so neither the first
        	// nor the last segment gets one. With no box width a single piece runs on the centre
        	// line, otherwise one runs at each box edge.
        	if (ich < lengths.length-2) {
        		if (ek.boxWidth == 0)
        			drawRotatedPiece(g2, scale, x0+xc, originY, lengths[ich+1], 0);
        		else {
                	drawRotatedPiece(g2, scale, x0+xc, originY-centerY, lengths[ich+1], 0);
                	drawRotatedPiece(g2, scale, x0+xc, originY+centerY, lengths[ich+1], 0);
        		}
        	}
        }
        
        // 施工指示図を表示する
        drawTabletopOutline(g2, scale, 40, 420, width, depth, startWidth, endWidth, sideRows, false);
        
        // 上部図を表示する
        drawGridOutline(g2, scale, 40, 420, width, depth, sideRows);
        
        // 下部図を表示する
        if ( boxWidth > 0 ) {
            // Modules are placed by translation.z from the layout's midpoint and centred on it:
            // width 4320, z 500 and module width 600 give x = originX + 2160 + 500 - 300. A
            // non-null rotation turns the module 90 degrees.
            ArrayList<XKT> moduleList = ek.getModuleList();
            for (int i = 0; i < moduleList.size(); i++) {
            	XKT xkt = moduleList.get(i);
                float x = originX + width / 2 + xkt.translation.z - xkt.width / 2;
                drawRoundedRect(g2, scale, x, originY,
                		xkt.width, xkt.depth, xkt.rotation == null ? 0 : 90);
            }
        }
        
        // まずラベルを表示する
        String label =  bundle.getString("order.view.upperTabletops") + " (" +  bundle.getString("order.topView") + ")";
        
        // drawDimensionFrame restored the caller's transform, so this 9-point label and its
        // position are in device units.
        g2.setFont(new Font("SansSerif", Font.PLAIN, 9));
        g2.drawString(label, 40, 600);
        
        // Half-scale copy of the grid outline below the label; the helper divides the device
        // origin (40, 650) by this scale itself.
        drawGridOutline(g2, scale / 2, 40, 650, width, depth, sideRows);
        
        // ワークトップ群の割り出し
        drawUpperLabels(g2, scale / 2, ek, 40, 650, width, depth);
        
        // 吊戸群の割り出し
        label =  bundle.getString("order.view.lowerTabletops") + " (" + bundle.getString("order.topView") + ")";
        
        // Left edge of the right-hand view in device units: the layout length plus a 2400 gap, at
        // half scale; e.g. width 4320 and scale 0.1 give 6720 × 0.05 = 336.
        x0 = (width + 2400) * (scale / 2);
        g2.drawString(label, x0, 600);
        
        drawTabletopOutline(g2, scale / 2, x0, 650, width, depth, startWidth, endWidth, sideRows, true);
        
        drawLowerLabels(g2, scale / 2, ek, x0, 650, width, depth);
	}

	/**
	 * Outline of a width × depth rectangle starting at cornerX and centred vertically on cornerY,
	 * with corners of radius 12 drawn as cubic curves whose control points sit half a radius from
	 * each corner. A non-zero rotAngle rotates it by that many degrees about the rectangle's
	 * centre in model units, before the scaling takes effect.
	 */
	private static void drawRoundedRect(Graphics2D g2, float scale, float cornerX,
			float cornerY, float width, float depth, float rotAngle) {
		
		AffineTransform tf0 = new AffineTransform();
		tf0.scale(scale, scale);
		if ( rotAngle != 0 ) tf0.rotate(rotAngle * Math.PI / 180, cornerX + width / 2, cornerY);
		
		float cornerR = 12;
		float cornerPR = cornerR / 2;
		// Halved so the vertical extent is cornerY ± depth/2.
		depth /= 2;
        
		GeneralPath path = new GeneralPath();
		path.moveTo(cornerX, cornerY-(depth-cornerR));
        path.curveTo(cornerX, cornerY-(depth-cornerPR),
        		cornerX+cornerPR, cornerY-depth, cornerX+cornerR, cornerY-depth);
        path.lineTo(cornerX+width-cornerR, cornerY-depth);
        path.curveTo(cornerX+(width-cornerPR), cornerY-depth,
        		cornerX+width, cornerY-(depth-cornerPR), cornerX+width, cornerY-(depth-cornerR));
        path.lineTo(cornerX+width, cornerY+(depth-cornerR));
        path.curveTo(cornerX+width, cornerY+(depth-cornerPR),
        		cornerX+(width-cornerPR), cornerY+depth, cornerX+width-cornerR, cornerY+depth);
        path.lineTo(cornerX+cornerR, cornerY+depth);
        path.curveTo(cornerX+cornerPR, cornerY+depth,
        		cornerX, cornerY+(depth-cornerPR), cornerX, cornerY+(depth-cornerR));
        path.closePath();
        Shape roundRect = tf0.createTransformedShape(path);
        
        // White fill first, so outlines already drawn under a module are hidden inside it, then a
        // thin black border.
        g2.setColor(Color.white);
        g2.fill(roundRect);
        g2.setColor(Color.black);
        g2.setStroke(new BasicStroke(0.3f));
        g2.draw(roundRect);
	}

	private static void drawCapMarker(Graphics2D g2, float scale, float x, float y, float pillarDepth) {
		
		GeneralPath path = new GeneralPath();
		
        // Marker height follows the depth in steps: under 1080 gives 660, under 1260 gives 930,
        // otherwise depth - 270; e.g. 1500 gives 1230, so the lines run y ± 615.
        float capH =
        	pillarDepth < 1080 ? 660 :
        		pillarDepth < 1260 ? 930 : pillarDepth - 270;
        capH /= 2;
        
        Line2D.Float line = new Line2D.Float(x-20, y-capH, x-20, y+capH);
        path.append(line, false);
        
        line = new Line2D.Float(x+20, y-capH, x+20, y+capH);
        path.append(line, false);
        
        line = new Line2D.Float(x-20, y-(capH-5), x+20, y-(capH-5));
        path.append(line, false);
        
        line = new Line2D.Float(x-20, y+(capH-5), x+20, y+(capH-5));
        path.append(line, false);
        
        AffineTransform tf = new AffineTransform();
		tf.scale(scale, scale);
        Shape capMark = tf.createTransformedShape(path);
        
        g2.setStroke(new BasicStroke(0.5f));
        g2.setColor(new Color(0.5f, 0.5f, 0.5f, 0.8f));
        g2.draw(capMark);
	}

	/**
	 * Outline of a bar along +x from (x, y) to (x+length, y): a shaft 20 units high that flares
	 * into rounded heads 30 units high around each end point.
	 */
	private static void drawRotatedPiece(Graphics2D g2, float scale, float x,
			float y, float length, float rotAngle) {
		GeneralPath path = new GeneralPath();
        
        path.moveTo(x+length-40, y-10);
        path.curveTo(x+length-30, y-10, x+length-15, y-15, x+length-15, y-15);
        path.lineTo(x+length+5, y-15);
        path.curveTo(x+length+10, y-15, x+length+15, y-10, x+length+15, y-5);
        path.lineTo(x+length+15, y+5);
        path.curveTo(x+length+15, y+10, x+length+10, y+15, x+length+5, y+15);
        path.lineTo(x+length-15, y+15);
        path.curveTo(x+length-30, y+10, x+length-40, y+10, x+length-40, y+10);
        path.lineTo(x+40, y+10);
        path.curveTo(x+30, y+10, x+15, y+15, x+15, y+15);
        path.lineTo(x-5, y+15);
        path.curveTo(x-10, y+15, x-15, y+10, x-15, y+5);
        path.lineTo(x-15, y-5);
        path.curveTo(x-15, y-10, x-10, y-15, x-5, y-15);
        path.lineTo(x+15, y-15);
        path.curveTo(x+30, y-10, x+40, y-10, x+40, y-10);
        path.closePath();
        
        AffineTransform tf = new AffineTransform();
		tf.scale(scale, scale);
		// Rotation is about the start point (x, y) in model units, so an angled piece stays
		// attached to its joint; scaling follows.
		if ( rotAngle != 0 ) tf.rotate(rotAngle * Math.PI / 180, x, y);
        Shape polySh = tf.createTransformedShape(path);
        
        g2.setStroke(new BasicStroke(0.3f));
        g2.setColor(new Color(0.5f, 0.5f, 0.5f, 0.8f));
        g2.draw(polySh);
	}
	
	/**
	 * Draws assembly positions of XKD children of each XKP; children with no
	 * position are skipped. The caller's transform and font are restored on return.
	 */
	private static void drawUpperLabels(Graphics2D g2, float scale, EK ek, float originX, float originY, float width, float height) {
		// Origins come in device units; dividing by scale puts them in the model units of the
		// scaled transform set below.
		originX /= scale;
		originY /= scale;
		float offsetX = width / 2;
		
		AffineTransform tf = g2.getTransform();
		Font font = g2.getFont();

        AffineTransform tf2 = new AffineTransform(tf);
        tf2.scale(scale, scale);
        g2.setTransform(tf2);
        
        // 文字のレイアウトを指定する
        int fontSize = 128;
        // 128 model units, which appear as 128 × scale on the device.
        g2.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        
        FontMetrics fm = g2.getFontMetrics();
		
		g2.setColor(Color.black);
		// Only XKD parts directly under XKP children of ek are labelled.
		Iterator iter = ek.childGroup.getAllChildren();
		while (iter.hasNext()) {
			Component2 child = (Component2)iter.next();
			if ((child instanceof XKP) == false)
				continue;
			Iterator iter2 = child.childGroup.getAllChildren();
			while (iter2.hasNext()) {
				Component2 part = (Component2)iter2.next();
				if ( (part instanceof XKD) == false ) continue;
				String name = part.getAssemblyPosition();
				if (name == null) continue;
				int sw = fm.stringWidth(name);
				// Text is centred on the part's z translation from the layout's midpoint and
				// placed above the centre line by its x translation; the metrics come from the
				// scaled transform, so sw is in model units too.
				g2.drawString(name, originX+offsetX + part.translation.z - (float)sw / 2, originY-part.translation.x);
			}
		}
		
		// Restores the caller's transform and font saved at entry.
		g2.setTransform(tf);
        g2.setFont(font);
	}
	
	/**
	 * Same as drawUpperLabels, but labels XKM children instead.
	 */
	private static void drawLowerLabels(Graphics2D g2, float scale, EK ek, float originX, float originY, float width, float height) {
		originX /= scale;
		originY /= scale;
		float offsetX = width / 2;
		
		AffineTransform tf = g2.getTransform();
		Font font = g2.getFont();

        AffineTransform tf2 = new AffineTransform(tf);
        tf2.scale(scale, scale);
        g2.setTransform(tf2);
        
        // 文字のレイアウトを指定する
        int fontSize = 128;
        g2.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        
        FontMetrics fm = g2.getFontMetrics();
		
		g2.setColor(Color.black);
		Iterator iter = ek.childGroup.getAllChildren();
		while (iter.hasNext()) {
			Component2 child = (Component2)iter.next();
			if ((child instanceof XKP) == false)
				continue;
			Iterator iter2 = child.childGroup.getAllChildren();
			while (iter2.hasNext()) {
				Component2 part = (Component2)iter2.next();
				// XKM parts instead of XKD; conversion and placement match drawUpperLabels.
				if ( (part instanceof XKM) == false ) continue;
				String name = part.getAssemblyPosition();
				if (name == null) continue;
				int sw = fm.stringWidth(name);
				g2.drawString(name, originX+offsetX + part.translation.z - (float)sw / 2, originY-part.translation.x);
			}
		}
		
		g2.setTransform(tf);
        g2.setFont(font);
	}

	private static void drawPlaceholder(Graphics2D g2, float scale, float originX, float originY,
			float width, float height) {
	}

	/**
	 * Rounded outline, width long and height tall, centred on originY with corner radius 90, plus
	 * a divider at each internal section boundary.
	 */
	private static void drawGridOutline(Graphics2D g2, float scale, float originX, float originY,
			float width, float height, float[] sideRows) {
		originX /= scale;
		originY /= scale;
		float cornerR = 90;
		float cornerPR = cornerR / 2;
		float shapeW = width;
		float shapeH = height / 2;
        
        GeneralPath path = new GeneralPath();
        
        path.moveTo(originX,   originY-(shapeH-cornerR));
        path.curveTo(originX,  originY-(shapeH-cornerPR),
        		originX+cornerPR, originY-shapeH, originX+cornerR, originY-shapeH);
        path.lineTo(originX+shapeW-cornerR, originY-shapeH);
        path.curveTo(originX+(shapeW-cornerPR), originY-shapeH,
        		originX+shapeW, originY-(shapeH-cornerPR), originX+shapeW, originY-(shapeH-cornerR));
        path.lineTo(originX+shapeW, originY+(shapeH-cornerR));
        path.curveTo(originX+shapeW, originY+(shapeH-cornerPR),
        		originX+(shapeW-cornerPR), originY+shapeH, originX+shapeW-cornerR, originY+shapeH);
        path.lineTo(originX+cornerR, originY+shapeH);
        path.curveTo(originX+cornerPR, originY+shapeH,
        		originX, originY+(shapeH-cornerPR), originX, originY+(shapeH-cornerR));
        path.closePath();
        // A centre line is added only when the outline is taller than 1440, i.e. half-height over
        // 720.
        if (shapeH > 720) {
	        float x = originX;
	        for (int ich = 0; ich < sideRows.length; ich++) {
	        	// End sections exactly 810 long get no centre line; with sideRows {810, 900, 900,
	        	// 810} only the middle two do. x advances either way.
	        	if (sideRows[ich] != 810 || !(ich == 0 | ich == sideRows.length - 1)) {
		        	Line2D.Float divLine = new Line2D.Float(x, originY, x+sideRows[ich], originY);
		        	path.append(divLine, false);
	        	}
	        	x += sideRows[ich];
	        }
        }
        float x = originX;
        // Dividers at the running sums: for the example above at 810, 1710 and 2610.
        for (int ich = 0; ich < sideRows.length - 1; ich++) {
        	x += sideRows[ich];
        	Line2D.Float divLine = new Line2D.Float(x, originY-shapeH, x, originY+shapeH);
        	path.append(divLine, false);
        }
        AffineTransform tf = new AffineTransform();
		tf.scale(scale, scale);
        Shape shape = tf.createTransformedShape(path);
        
        g2.setStroke(new BasicStroke(0.5f));
        g2.setColor(Color.black);
        g2.draw(shape);
	}
	
	/**
	 * Draws the tabletop outline, shallower than the grid outline and inset at both ends. With
	 * dimensionMode it also gets a centre line and section dividers and is drawn black at 0.5;
	 * otherwise dark grey at 0.2.
	 */
	private static void drawTabletopOutline(Graphics2D g2, float scale, float originX, float originY,
			float width, float height, float widthBf, float widthAf, float[] sideRows, boolean dimensionMode) {
		
		// Depth in steps from the given height: under 1080 gives 720, under 1260 gives 990,
		// otherwise height - 180.
		float depth =
				height < 1080 ? 720 :
					height < 1260 ? 990 : height - 180;
		// Each end is cut back by 90 when that end is wider than 180, otherwise by 30.
		float cutB = widthBf > 180 ? 90 : 30;
		float cutA = widthAf > 180 ? 90 : 30;
		
		float cornerR = 45;
		float cornerPR = cornerR / 2;
		float shapeW = width;
		float shapeH = depth / 2;
		
		originX /= scale;
		float x0 = originX + cutB;
		originY /= scale;
		// For width 4320 and two 810 ends: x0 = originX + 90 and shapeW = 4140.
		shapeW -= cutB + cutA;
        
        GeneralPath path = new GeneralPath();
        
        path.moveTo(x0,   originY-(shapeH-cornerR));
        path.curveTo(x0,  originY-(shapeH-cornerPR),
        		x0+cornerPR, originY-shapeH, x0+cornerR, originY-shapeH);
        path.lineTo(x0+shapeW-cornerR, originY-shapeH);
        path.curveTo(x0+(shapeW-cornerPR), originY-shapeH,
        		x0+shapeW, originY-(shapeH-cornerPR), x0+shapeW, originY-(shapeH-cornerR));
        path.lineTo(x0+shapeW, originY+(shapeH-cornerR));
        path.curveTo(x0+shapeW, originY+(shapeH-cornerPR),
        		x0+(shapeW-cornerPR), originY+shapeH, x0+shapeW-cornerR, originY+shapeH);
        path.lineTo(x0+cornerR, originY+shapeH);
        path.curveTo(x0+cornerPR, originY+shapeH,
        		x0, originY+(shapeH-cornerPR), x0, originY+(shapeH-cornerR));
        path.closePath();
        
        if (dimensionMode) {
	        // Half-depth over 360 means depth over 720, i.e. height of at least 1080; below that
	        // depth is 720 and the centre line is left out.
	        if (shapeH > 360) {
		        float x = originX;
		        for (int ich = 0; ich < sideRows.length; ich++) {
		        	if (sideRows[ich] != 810 || !(ich == 0 | ich == sideRows.length - 1)) {
			        	// In the first and last sections the centre line is trimmed by the end
			        	// cuts so it stays inside the outline; 810-long end sections are skipped
			        	// as in drawGridOutline.
			        	Line2D.Float divLine = new Line2D.Float(ich == 0 ? x+cutB : x, originY,
			        			ich == sideRows.length - 1 ? x+sideRows[ich]-cutA : x+sideRows[ich], originY);
			        	path.append(divLine, false);
		        	}
		        	x += sideRows[ich];
		        }
	        }
	        float x = originX;
	        for (int ich = 0; ich < sideRows.length - 1; ich++) {
	        	x += sideRows[ich];
	        	Line2D.Float divLine = new Line2D.Float(x, originY-shapeH, x, originY+shapeH);
	        	path.append(divLine, false);
	        }
        }
        AffineTransform tf = new AffineTransform();
		tf.scale(scale, scale);
        Shape shape = tf.createTransformedShape(path);
        
        // The 0.2 stroke is replaced by 0.5 in dimension mode.
        g2.setStroke(new BasicStroke(0.2f));
        if (dimensionMode) {
        	g2.setStroke(new BasicStroke(0.5f));
			g2.setColor(Color.black);
		} else
			g2.setColor(new Color(0.3f, 0.3f, 0.3f));
        g2.draw(shape);
	}
	
	/**
	 * 寸法線・寸法値を描画します。
	 * @param g2 グラフィックス
	 * @param originX 原点X座標
	 * @param originY 原点Y座標
	 * @param viewW 表示幅
	 * @param wallFull 開口外寸
	 * @param wallDepth 荷受面全高
	 * @param wallLegSize 脚寸法
	 * @param rowSizes 各列寸法
	 * @param sideRows 裏面各列寸法
	 * @return Graphics2D#scale() 用の座標換算係数
	 */
	private static float drawDimensionFrame(Graphics2D g2, float originX,
			float originY, float viewW, float wallFull, float wallDepth, float wallLegSize,
			float[] rowSizes, float[] sideRows) {

		// Saves the caller's transform and font; both are put back before returning.
		AffineTransform oldTf = g2.getTransform();
        Font font = g2.getFont();

		float regWallDepth = wallDepth;
        float shapeH;
        shapeH = regWallDepth / 2;
        
        GeneralPath path = new GeneralPath();
        
        // The frame is built in model units around (0, 0) at the left end of the centre line; the
        // translate below moves it to the device origin.
        float prevX = 0;
        int margin = 64;
        Line2D.Float frameLine;
        
        // 基準横線 / 鴨居-長押間
        frameLine = new Line2D.Float(prevX-margin, -shapeH-300,
        		prevX+wallFull+margin, -shapeH-300);
        path.append(frameLine, false);
        
        frameLine = new Line2D.Float(prevX-margin, shapeH+300+margin,
        		prevX+wallFull+margin, shapeH+300+margin);
        path.append(frameLine, false);
        
        // 縦線 / 荷受面各列-鴨居
        for (int ich = 0; ich < sideRows.length; ich++) {
	        frameLine = new Line2D.Float(prevX, -shapeH, prevX, -shapeH-(300+margin));
	        path.append(frameLine, false);
	        prevX += sideRows[ich];
        }
        frameLine = new Line2D.Float(prevX, -shapeH, prevX, -shapeH-(300+margin));
        path.append(frameLine, false);
        
        // 縦線 / 荷受面各列-長押
        prevX = 0;
        for (int ich = 0; ich < rowSizes.length; ich++) {
	        frameLine = new Line2D.Float(prevX, shapeH, prevX, shapeH+300+margin+margin);
	        path.append(frameLine, false);
	        prevX += rowSizes[ich];
        }
        frameLine = new Line2D.Float(prevX, shapeH, prevX, shapeH+300+margin+margin);
        path.append(frameLine, false);

        // Vertical dimensions go to the right of the run: the box width 300 past it when
        // wallLegSize is positive, then the full depth another 300 further.
        prevX = wallFull;
        // 箱幅
        if ( wallLegSize > 0 ) {
        	float legY0 = wallLegSize/2;
	        frameLine = new Line2D.Float(prevX, -legY0, prevX + 300+margin, -legY0);
	        path.append(frameLine, false);
	        frameLine = new Line2D.Float(prevX, legY0, prevX + 300+margin, legY0);
	        path.append(frameLine, false);
	        frameLine = new Line2D.Float(prevX+300, -(legY0+margin), prevX+300, legY0+margin);
	        path.append(frameLine, false);
	        prevX += 300;
        }
        
        //　横線 / 基準横線-鴨居
        frameLine = new Line2D.Float(wallFull, -shapeH, prevX + 300+margin, -shapeH);
        // Extension lines from the top and bottom edges out to the depth dimension line, whose x
        // is 300 past prevX.
        path.append(frameLine, false);
        
        frameLine = new Line2D.Float(wallFull, shapeH, prevX + 300+margin, shapeH);
        path.append(frameLine, false);
        
        frameLine = new Line2D.Float(prevX+300, -(shapeH+margin), prevX+300, shapeH+margin);
        path.append(frameLine, false);

        // 座標値から平行移動座標のための寸法を算出
        Rectangle bounds = path.getBounds();
        // Graphics2D#scale()用の拡大縮小率を算出
        float ratio = viewW / (bounds.width+600);
        // 縮尺を制限する
        if ( ratio > 0.1f ) ratio = 0.1f;
        
        // ratio fits the frame's bounds plus 600 of padding into viewW, capped at 0.1; e.g. bounds
        // 5000 wide and viewW 800 give 800/5600 ≈ 0.143, which is cut to 0.1.
        g2.setColor(Color.black);

        // Scales on top of the caller's transform, so device positions are model units times
        // ratio.
        AffineTransform tf2 = new AffineTransform(oldTf);
        tf2.scale(ratio, ratio);
        g2.setTransform(tf2);
    	// Identity transform, so dimensionFrame is an unchanged copy of the path in model units.
    	Shape dimensionFrame = new AffineTransform().createTransformedShape(path);
        
        g2.setStroke(new BasicStroke(0.1f));
        // Origin divided by ratio to give model units, truncated to int; with ratio 0.1 the device
        // origin (40, 420) becomes (400, 4200).
        g2.translate((int)(originX/ratio), (int)(originY/ratio));
        g2.draw(dimensionFrame);
        
        // 文字のレイアウトを指定する
        int fontSize = 64;
        g2.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        
        FontMetrics fm = g2.getFontMetrics();
        prevX = 0;
        for (int ich = 0; ich < sideRows.length; ich++) {
	        // Values are truncated to whole numbers, e.g. 900.7 is printed as 900.
	        String str = Integer.valueOf((int)sideRows[ich]).toString();
	        int sw = fm.stringWidth(str);
	        // Each label is centred within its span, just above the upper reference line.
	        g2.drawString(str, prevX+(sideRows[ich]-sw)/2, -shapeH-(300+margin));
	        prevX += sideRows[ich];
        }
        
        prevX = 0;
        for (int ich = 0; ich < rowSizes.length; ich++) {
	        String str = Integer.valueOf((int)rowSizes[ich]).toString();
	        int sw = fm.stringWidth(str);
	        g2.drawString(str, prevX+(rowSizes[ich]-sw)/2, shapeH+300);
	        prevX += rowSizes[ich];
        }

        prevX = wallFull;
        if ( wallLegSize > 0 ) {
	        String str = Integer.valueOf((int)wallLegSize).toString();
	        int sw = fm.stringWidth(str);
	        // 回転の変換を指定するためのAffineTransformを生成
	        AffineTransform tf3 = new AffineTransform(tf2);
	        // tf3 copies tf2, which lacks the translate applied above, so the origin is added by
	        // hand; rotating by -90 degrees about the dimension line makes the text read upward.
	        tf3.rotate(-Math.PI/2, prevX+300+originX/ratio, originY/ratio);
	        g2.setTransform(tf3);
	        g2.drawString(str, prevX+300-sw/2.0f+originX/ratio, originY/ratio-fontSize);
	        // Going back to tf2 drops the earlier translate; the depth label below adds the origin
	        // itself in the same way.
	        g2.setTransform(tf2);
	        prevX += 300;
        }
        
        // Full depth label, rotated the same way at the last vertical dimension line.
        String str = Integer.valueOf((int)regWallDepth).toString();
        int sw = fm.stringWidth(str);
        // 回転の変換を指定するためのAffineTransformを生成
        AffineTransform tf3 = new AffineTransform(tf2);
        tf3.rotate(-Math.PI/2, prevX+300+originX/ratio, originY/ratio);
        g2.setTransform(tf3);
        g2.drawString(str, prevX+300-sw/2.0f+originX/ratio, originY/ratio-fontSize);
        g2.setTransform(tf2);
        
        // Restores the transform and font saved at entry.
        g2.setTransform(oldTf);
        g2.setFont(font);
        g2.translate(0, 0);
        
    	// Returned so paintDiagram can scale the remaining drawings to match the frame.
    	return ratio;
	}
}
