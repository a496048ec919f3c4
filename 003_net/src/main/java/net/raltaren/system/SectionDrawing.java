/*
 * Splits a run of cabinets into segments no longer than limitLength and builds the dimension and
 * member child nodes for each one. It also holds offline helpers that print tables of length
 * combinations and render PNG layout drawings. The constructor stores the end and middle lengths.
 * setup then takes the per-section lengths and cabinets, resets the naming counters and calls
 * layoutSegments, which carves pieces from both ends inward and recurses on what remains. Each
 * piece goes to addSegment, which records its width in valueMap, adds member nodes through
 * addMeshSegment and then adds dimension nodes. findIndices and findIndicesR leave leftExtra and
 * rightExtra set as a side result, so each must run right before the addSegment call that reads
 * them.
 */
package net.raltaren.system;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Scene node that owns the generated segment children; its own resize and rebuildGeometry do
 * nothing, and appearance changes are forwarded to the children in subGroup.
 */
public class SectionDrawing extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * Stays 0 in the shown code; the constructor hands it to initGraph.
	 */
	protected int mode = 0;

	/**
	 * Bit 0x100 switches layoutSegments to front-drawer layout; bit 0x4000 together with a
	 * positive depth6 marks dimension nodes as drawer nodes in addSegment.
	 */
	protected int flags = 0;

	/**
	 * The constructor passes leftLen to layoutSegments as the length still to be distributed,
	 * midLen as the left end piece and rightLen as the right end piece; width is their sum.
	 */
	protected float leftLen = 0.0f;
	protected float midLen = 0.0f;
	protected float rightLen = 0.0f;
	/**
	 * Step size that layoutSegments adds to or takes from a piece at a time.
	 */
	protected float endLen = 0.0f;

	/**
	 * Length of each section in left-to-right order; findIndices walks it from index 0,
	 * findIndicesR from the last index, and addMeshSegment copies the entries a segment covers.
	 */
	float[] segmentLengths;
	/**
	 * Handed to every DimensionNode through initKeys.
	 */
	Cabinet4[] sections;

	/**
	 * Passed down as the r argument of addSegment and addMeshSegment, where a value above zero can
	 * enable the drawer flag.
	 */
	float depth6 = 0.0f;

	/**
	 * Part of the left end piece beyond the first section; layoutSegments sets it to the whole end
	 * length once that end becomes its own segment, so m-leftOffset then drops to 0.
	 */
	private float leftOffset = 0;
	private float rightOffset = 0;
	/**
	 * Side results of the last findIndices or findIndicesR call: how far the segment's start or
	 * end lies from a section boundary, negative when a section reaches past it.
	 */
	private float rightExtra;
	private float leftExtra;

	/**
	 * Maps each segment's centre offset to its width; being a TreeMap, getValues returns the
	 * widths ordered by offset from the most negative.
	 */
	TreeMap valueMap = new TreeMap();

	public float maxLength = 2200.0f;
	/**
	 * Evaluated once at construction, so with maxLength 2200 this is 2250, and a later change to
	 * maxLength does not move it.
	 */
	public float limitLength = maxLength + 50.0f;

	/**
	 * Externalizable needs a public no-argument constructor for reading an instance back.
	 */
	public SectionDrawing() {}

	/**
	 * Fixes height at 32 and makes the node locked and not selectable before the graph is built
	 * from the given lengths.
	 */
	public SectionDrawing(float l, float m, float r, float e, float d, float d6, int i, int f) {
		super();
		locked = true;
		selectable = false;
		height = 32.0f;
		
		width = l + m + r;
		leftLen = l;
		midLen = m;
		rightLen = r;
		endLen = e;
		depth = d;

		depth6 = d6;

		appearanceId = i;
		flags = f;

		initGraph(mode);
	}

	/**
	 * Prints 1460 numbered lines, one per total length, and appends to each line every
	 * left/module/count/right combination that sums to it.
	 */
	public void printTable() {
		
		ArrayList txtList = new ArrayList();
		
		// The largest total is 12*108+81+81 = 1458, so 1460 lines always leave room for the set
		// calls below.
		for (int i = 0; i < 1440+20; i+=1) {
			txtList.add(i+" ");
		}

		for (int j = 2; j < 13; j++) {
			for (int k = 0; k < 5; k++) {
				
				int d = k == 0 ? 63 : k == 1 ? 72 : k == 2 ? 81 : k == 3 ? 90 : 108;
				
				for (int m = 0; m < 6; m++) {
					// The six m cases pair left and right as (9,9), (36,9), (36,36), (81,9),
					// (81,36) and (81,81).
					int l = m == 0 ? 9 : m == 1 ? 36 : m == 2 ? 36 : m == 3 ? 81 : m == 4 ? 81 : 81;
					int r = m == 0 ? 9 : m == 1 ? 9 : m == 2 ? 36 : m == 3 ? 9 : m == 4 ? 36 : 81;
					int i = j*d+l+r;
					String s = "("+l+"-"+d+"*"+j+"-"+r+") ";
					txtList.set(i, (String)txtList.get(i)+s);
				}
			}
		}
		
		for (int i = 0; i < txtList.size(); i++) {
			System.out.println(txtList.get(i));
		}

	}
	
	/**
	 * Lists only the totals that occur, one line each, with all combinations giving that total on
	 * the same line.
	 */
	public void printSortedTable() {

		ArrayList txtList = new ArrayList();
		ArrayList intList = new ArrayList();

		for (int j = 2; j < 25; j+=2) {
			// k runs from 1 to 3, so d takes 720, 810 and 900.
			for (int k = 1; k < 4; k++) {
				
				int d = k == 0 ? 630 : k == 1 ? 720 : k == 2 ? 810 : k == 3 ? 900 : 1080;
				
				for (int m = 0; m < 3; m++) {
					int l = m == 0 ? 360 : m == 1 ? 810 : 810;
					int r = m == 0 ? 360 : m == 1 ? 360 : 810;
					// For example j=2, d=720, l=r=360 gives 2160, and the line starts "2160
					// (360-720*2-360) ".
					int i = j*d+l+r;
					
					String s = i+" ";
					String t = "("+l+"-"+d+"*"+j+"-"+r+") ";
					Integer ii = Integer.valueOf(i);
					// intList holds the totals at the same indices as their lines in txtList, so a
					// repeated total extends the existing line instead of adding one.
					int ix = intList.indexOf(ii);
					if (ix==-1) {
						intList.add(ii);
						txtList.add(new String(s+t));
					} else {
						txtList.set(ix, (String)txtList.get(ix)+t);
					}
					
				}
				
			}
		}

		Collections.sort(txtList, new LeadingNumberComparator(this));

		for (int i = 0; i < txtList.size(); i++) {
			System.out.println(txtList.get(i));
		}

	}

	/**
	 * Renders drawHD2 caption images for 2 to 5 sections, depths 81 to 162 in steps of 9, section
	 * widths 72, 81 and 90, with both ends fixed at 36.
	 */
	public void generateDrawings() {
		for (int j = 2; j <= 5; j++) {
			for (int d = 81; d <= 162; d+=9) {
				for (int b = 72; b <= 90; b+=9) {
					for (int a = 36; a <= 36; a+=9) {
						// Keeps only rows whose section run minus 54 is at most 270; for example
						// j=4, b=81 gives 270 and is drawn, while j=4, b=90 gives 306 and is
						// skipped.
						if (j*b-54 <= 270) {
							drawHD2(b,j,a,a,d, 0);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Draws a layout image of a cabinet row and writes it as PNG to
	 * ~/Documents/KSERIE.
	 */
	private void drawCT2(int b, int j, int l, int r, int d, int mode) {
		System.out.println("drawCT(r:"+b+", n:"+j+", a:"+l+", b:"+r+", d:"+d+", flags:"+mode+")");

		// b is the section width, j the section count, l and r the end widths and d the depth; the
		// body is l+b*j+r wide, with 100 added for the margin around it.
		int imageWidth = l + b*j + r;
		int wType = 54;
		int wW = wType;
		int margin = 100;
		int iW = imageWidth + margin;
		int bH = 750;
		int iH = 310;
		int offsX = iW / 2;
		int offsY = iH / 2;
		
		try {

			BufferedImage bi = new BufferedImage(iW, iH, BufferedImage.TYPE_INT_ARGB);

			Graphics2D ig = bi.createGraphics();

			ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ig.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			float gray = 0.5f;
			float alpha = 0.8f;
			ig.setColor(new Color(gray, gray, gray, alpha));

			// One tab slot per 72 units of the section run, each ww wide; wBL centres a 54-wide
			// tab in its slot, for example b=72, j=2 gives n=2, ww=72, wBL=9.
			int n = (b*j)/72;
			int w = wType;
			int halfW = w/2;
			int ww = (b*j)/n;
			int wBL = (ww-wW)/2;
			// Shifts the tab and bone positions by half the difference of the end widths, so they
			// start where the section run starts rather than at the body's centre.
			int wTL = (r-l)/2;
			
			// Tabs along the top and bottom edges
			for (int i = 0; i < n; i++) {
				// top tab(s)
				int x = offsX - (ww*(n-2*i)/2) + wBL - (wTL);
				int y;
				y = offsY-(d/2+halfW+9);
				ig.drawRoundRect(x, y, wW, w, 24, 24);
				y = offsY-(d/2+halfW);
				ig.drawRoundRect(x, y, wW, w, 24, 24);
				// bottom tab(s)
				y = offsY+(d/2-(halfW-9));
				ig.drawRoundRect(x, y, wW, w, 24, 24);
				y = offsY+(d/2-halfW);
				ig.drawRoundRect(x, y, wW, w, 24, 24);
			}

			// Side tabs are added only for depths of 126 or more.
			if (d >= 126) {
				// left / right
				int x = offsX-(imageWidth/2+halfW+9);
				int y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
				x = offsX-(imageWidth/2+halfW);
				y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
				x = offsX+(imageWidth/2-(halfW-9));
				y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
				x = offsX+(imageWidth/2-halfW);
				y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
			}
			
			ig.setColor(Color.WHITE);
			ig.fillRoundRect(offsX-imageWidth/2, offsY-d/2, imageWidth, d, 18, 18);
			ig.setColor(Color.BLACK);
			ig.drawRoundRect(offsX-imageWidth/2, offsY-d/2, imageWidth, d, 18, 18);

			ig.setColor(new Color(gray, gray, gray, 1f));

			// Bones appear only for depths of 108 or more; the first starts 36 into the section
			// run, the others 9 past each section boundary, and the outer two are b-45 wide
			// against b-18 for the inner ones.
			if (d >= 108) {
				// Bones
				for (int i = 0; i < j; i++) {
					if (i == 0) {
						ig.drawRoundRect(offsX-b*j/2+36-wTL, offsY-6, b-45, 12, 6, 6);
					} else if (i == (j-1)) {
						ig.drawRoundRect(offsX-b*j/2+(b*i)+9-wTL, offsY-6, b-45, 12, 6, 6);
					} else {
						ig.drawRoundRect(offsX-b*j/2+(b*i)+9-wTL, offsY-6, b-18, 12, 6, 6);
					}
				}
			}

			String suffix = "";
			// Mode 0 adds the size caption and mode 2 adds the width arrow with suffix W; any
			// other mode adds no text.
			if (mode==0) {
				// Caption
				Color c1 = ig.getColor();
				ig.setColor(new Color(0, 0, 0, 0.8f));
				Font f1 = ig.getFont();
				ig.setFont(new Font(null, Font.BOLD, 16));
				StringBuilder sb = new StringBuilder();
				sb.append("B/H/T: ");
				sb.append(imageWidth);
				sb.append("/");
				sb.append(bH);
				sb.append("/");
				sb.append(d);
				String txt = sb.toString();
				float tl = ig.getFontMetrics().stringWidth(txt);
				ig.drawString(txt, offsX-tl/2, iH-10);
			} else
			if (mode==2) {
				// Width labels
				suffix = "W";
				drawWidthLabel(ig, offsX, offsY, imageWidth);
			}

			// Finalize
			ig.dispose();

			// The name packs j-2 in hex and the depth, section and end widths as step counts; for
			// example j=3, d=126, b=72, l=r=36 writes KC_15133.png.
			ImageIO.write(bi, "png",
					new File(System.getProperty("user.home") + "/Documents/KSERIE/KC_"+Integer.toHexString(j-2).toUpperCase()+(d/9-9)+(b/9-7)+(l/9-1)+(r/9-1)+suffix+".png"));

		} catch (IOException ie) {
			ie.printStackTrace();
		}

	}

	
	/**
	 * Like drawCT2 but with the body turned by a small fixed angle about the image centre and with
	 * randomly jittered items around it instead of tabs.
	 */
	private void drawHD2(int b, int j, int l, int r, int d, int mode) {
		System.out.println("drawHD(r:"+b+", n:"+j+", a:"+l+", b:"+r+", d:"+d+", flags:"+mode+")");

		Color dr = new Color(.5f, .5f, .5f, 0.8f);

		int imageWidth = l + b*j + r;
		int wType = 24;
		int wW = wType;
		int margin = 100;
		int iW = imageWidth + margin;
		int bH = 1070;
		int iH = 310;
		int offsX = iW/2;
		int offsY = iH/2;

		try {

			BufferedImage bi = new BufferedImage(iW, iH, BufferedImage.TYPE_INT_ARGB);

			Graphics2D ig = bi.createGraphics();

			ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ig.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			AffineTransform savedAT = ig.getTransform();
			// Everything up to the caption is drawn in this rotated frame; savedAT is restored
			// before any text is drawn so that labels stay level.
			ig.transform(AffineTransform.getRotateInstance(0.10471975511965978, offsX, offsY));

			int n = (b*j)/72;
			int w = wType;
			int ww = (b*j)/n;
			int wBL = (ww-wW)/2;
			int wTL = (r-l)/2;

			ig.setColor(dr);
			Composite inz = ig.getComposite();

			// Randomly placed items along the top and bottom edges
			Random rand = new Random();
			for (int i = 0; i < n; i++) {
				int x;
				int y;

				// An item is left out when nextInt returns 1; for n=2 that is nextInt(6), so about
				// one in six is omitted, and for n=4 about one in three.
				if (rand.nextInt(12/n) != 1) {
					// top item(s)
					x = offsX - (ww*(n-2*i)/2) + wBL - (wTL) + (rand.nextInt(48)-24);
					y = offsY-(d/2+28)+(rand.nextInt(24)-24);
					ig.drawOval(x, y, 18, 14);
					// The Clear composite erases what lies under the stem and the lower oval
					// before they are outlined, so overlapping outlines are hidden.
					ig.setComposite(AlphaComposite.Clear);
					ig.fillRoundRect(x+6, y+7, 6, 6+14, 6, 6);
					ig.setComposite(inz);
					ig.drawRoundRect(x+6, y+7, 6, 6+14, 6, 6);
					ig.setComposite(AlphaComposite.Clear);
					ig.fillOval(x-3, y+18, 18+6, 14+6);
					ig.setComposite(inz);
					ig.drawOval(x-3, y+18, 18+6, 14+6);
				}

				if (rand.nextInt(12/n) != 1) {
					// bottom item(s)
					x = offsX - (ww*(n-2*i)/2) + wBL - (wTL) + (rand.nextInt(48)-24);
					// Bottom items are jittered 0 to 23 downward, mirroring the top items' 1 to 24
					// upward.
					y = offsY+(d/2+14)+rand.nextInt(24);
					ig.drawOval(x, y, 18, 14);
					ig.setComposite(AlphaComposite.Clear);
					ig.fillRoundRect(x+6, y-15, 6, 6+14, 6, 6);
					ig.setComposite(inz);
					ig.drawRoundRect(x+6, y-15, 6, 6+14, 6, 6);
					ig.setComposite(AlphaComposite.Clear);
					ig.fillOval(x-3, y-24, 18+6, 14+6);
					ig.setComposite(inz);
					ig.drawOval(x-3, y-24, 18+6, 14+6);
				}
			}

			// Side items appear only for depths of 108 or more.
			if (d >= 108) {
				if (rand.nextInt(12/n) != 1) {
					// left
					int x = offsX-(imageWidth/2+28)+(rand.nextInt(24)-24);
					int y = offsY-w/2+(rand.nextInt(24)-12);
					ig.drawOval(x, y, 14, 18);
					ig.setComposite(AlphaComposite.Clear);
					ig.fillRoundRect(x+7, y+6, 6+14, 6, 6, 6);
					ig.setComposite(inz);
					ig.drawRoundRect(x+7, y+6, 6+14, 6, 6, 6);
					ig.setComposite(AlphaComposite.Clear);
					ig.fillOval(x+18, y-3, 14+6, 18+6);
					ig.setComposite(inz);
					ig.drawOval(x+18, y-3, 14+6, 18+6);
				}
				if (rand.nextInt(12/n) != 1) {
					// right
					int x = offsX+(imageWidth/2+13)+rand.nextInt(24);
					int y = offsY-w/2+(rand.nextInt(24)-12);
					ig.drawOval(x, y, 14, 18);
					ig.setComposite(AlphaComposite.Clear);
					ig.fillRoundRect(x-15, y+6, 6+14, 6, 6, 6);
					ig.setComposite(inz);
					ig.drawRoundRect(x-15, y+6, 6+14, 6, 6, 6);
					ig.setComposite(AlphaComposite.Clear);
					ig.fillOval(x-24, y-3, 14+6, 18+6);
					ig.setComposite(inz);
					ig.drawOval(x-24, y-3, 14+6, 18+6);
				}
			}

			ig.setColor(Color.WHITE);
			ig.fillRoundRect(offsX-imageWidth/2, offsY-d/2, imageWidth, d, 18, 18);
			ig.setColor(Color.BLACK);
			ig.drawRoundRect(offsX-imageWidth/2, offsY-d/2, imageWidth, d, 18, 18);

			ig.setColor(new Color(.5f, .5f, .5f, 1f));

			if (d >= 108) {
				// Bones
				for (int i = 0; i < j; i++) {
					if (i == 0) {
						ig.drawRoundRect(offsX-b*j/2+36-wTL, offsY-6, b-45, 12, 6, 6);
					} else if (i == (j-1)) {
						ig.drawRoundRect(offsX-b*j/2+(b*i)+9-wTL, offsY-6, b-45, 12, 6, 6);
					} else {
						ig.drawRoundRect(offsX-b*j/2+(b*i)+9-wTL, offsY-6, b-18, 12, 6, 6);
					}
				}
			}

			String suffix = "";

			if (mode==0) {
				// Caption
				ig.setTransform(savedAT);
				Color c1 = ig.getColor();
				ig.setColor(new Color(0, 0, 0, 0.8f));
				Font f1 = ig.getFont();
				ig.setFont(new Font(null, Font.BOLD, 16));
				StringBuilder sb = new StringBuilder();
				sb.append("B/H/T: ");
				sb.append(imageWidth);
				sb.append("/");
				sb.append(bH);
				sb.append("/");
				sb.append(d);
				String txt = sb.toString();
				float tl = ig.getFontMetrics().stringWidth(txt);
				ig.drawString(txt, offsX-tl/2, iH-10);
			} else
			if (mode==2) {
				// Width labels
				suffix = "W";
				Color c1 = ig.getColor();
				ig.setColor(new Color(0, 0, 0, 0.8f));
				Stroke st1 = ig.getStroke();
				ig.setStroke(new BasicStroke(2));
				// Duplicates drawWidthLabel, except that the arrow is drawn while rotated and the
				// transform is reset before the text.
				ig.drawLine(offsX-imageWidth/2+4, offsY, offsX+imageWidth/2-4, offsY);
				ig.setStroke(st1);
				GeneralPath path = new GeneralPath();
				path.moveTo(offsX - imageWidth / 2 + 2, offsY);
				path.lineTo(offsX - imageWidth / 2 + 12, offsY - 8);
				path.lineTo(offsX - imageWidth / 2 + 12, offsY + 8);
				path.closePath();
				path.moveTo(offsX + imageWidth / 2 - 2, offsY);
				path.lineTo(offsX + imageWidth / 2 - 12, offsY - 8);
				path.lineTo(offsX + imageWidth / 2 - 12, offsY + 8);
				path.closePath();
				ig.fill(path);
				ig.setTransform(savedAT);
				StringBuilder sb = new StringBuilder();
				sb.append("Minimum Beite ");
				sb.append(imageWidth);
				sb.append(" cm");
				Font f1 = ig.getFont();
				ig.setFont(new Font(null, Font.BOLD, 18));
				String txt = sb.toString();
				float tl = ig.getFontMetrics().stringWidth(txt);
				ig.drawString(txt, offsX-tl/2, 30);
				ig.setFont(f1);
				ig.setColor(c1);
			}

			// Finalize
			ig.dispose();

			ImageIO.write(bi, "png",
					new File(System.getProperty("user.home") + "/Documents/KSERIE/HD_"+Integer.toHexString(j-2).toUpperCase()+(d/9-9)+(b/9-7)+(l/9-1)+(r/9-1)+suffix+".png"));

		} catch (IOException ie) {
			ie.printStackTrace();
		}

	}

	/**
	 * Variant with one wider tab per pair of sections, small bars beside each tab, optional end
	 * tabs and divider lines between section pairs.
	 */
	private void drawWB2(int b, int j, int l, int r, int d, int mode) {
		System.out.println("drawWB(r:"+b+", n:"+j+", a:"+l+", b:"+r+", d:"+d+", flags:"+mode+")");

		int imageWidth = l + b*j + r;
		int wType = 60;
		int wW = wType;
		int margin = 100;
		int iW = imageWidth + margin;
		int bH = 750;
		int iH = 310;
		int offsX = iW / 2;
		int offsY = iH / 2;
		
		try {

			BufferedImage bi = new BufferedImage(iW, iH, BufferedImage.TYPE_INT_ARGB);

			Graphics2D ig = bi.createGraphics();

			ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ig.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			float gray = 0.5f;
			float alpha = 0.8f;
			ig.setColor(new Color(gray, gray, gray, alpha));

			// One tab per two sections, so ww spans two sections; for example j=4 gives n=2 and
			// ww=2*b.
			int n = j/2;
			int w = wType;
			int halfW = w/2;
			int ww = (b*j)/n;
			int wBL = (ww-wW)/2;
			int wTL = (r-l)/2;
			
			// Tabs along the top and bottom edges
			for (int i = 0; i < n; i++) {
				// top tab(s)
				int x = offsX - (ww*(n-2*i)/2) + wBL - (wTL);
				int x2;
				int y;
				y = offsY-(d/2+(halfW+9));
				ig.drawRoundRect(x, y, wW, w, 24, 24);
				y = offsY-(d/2+halfW);
				ig.drawRoundRect(x, y, wW, w, 24, 24);
				// The 6-wide bars sit on both sides of each tab, at x-6 and at x+w.
				x2 = x-6;
				y = offsY-(d/2+(halfW-12));
				ig.drawRoundRect(x2, y, 6, 30, 6, 6);
				x2 = x+w;
				y = offsY-(d/2+(halfW-12));
				ig.drawRoundRect(x2, y, 6, 30, 6, 6);
				// bottom tab(s)
				y = offsY+(d/2-(halfW-9));
				ig.drawRoundRect(x, y, wW, w, 24, 24);
				y = offsY+(d/2-halfW);
				ig.drawRoundRect(x, y, wW, w, 24, 24);
				x2 = x-6;
				y = offsY+(d/2-(halfW-12));
				ig.drawRoundRect(x2, y, 6, 30, 6, 6);
				x2 = x+w;
				y = offsY+(d/2-(halfW-12));
				ig.drawRoundRect(x2, y, 6, 30, 6, 6);
			}

			// End tabs, the end divider lines and the end bar are drawn only when that end is 81
			// wide and the depth is 162.
			if (l==81 && d==162) {
				// left
				int x = offsX-(imageWidth/2+(halfW+9));
				int y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
				x = offsX-(imageWidth/2+halfW);
				y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
				x = offsX-(imageWidth/2+(halfW-12));
				y = offsY-(w/2+6);
				ig.drawRoundRect(x, y, 30, 6, 6, 6);
				x = offsX-(imageWidth/2+(halfW-12));
				y = offsY+w/2;
				ig.drawRoundRect(x, y, 30, 6, 6, 6);
			}

			if (r==81 && d==162) {
				// right
				int x = offsX+(imageWidth/2-(halfW-9));
				int y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
				x = offsX+(imageWidth/2-halfW);
				y = offsY-w/2;
				ig.drawRoundRect(x, y, w, w, 24, 24);
				x = offsX+(imageWidth/2-(halfW-12));
				y = offsY-(w/2+6);
				ig.drawRoundRect(x, y, 30, 6, 6, 6);
				x = offsX+(imageWidth/2-(halfW-12));
				y = offsY+w/2;
				ig.drawRoundRect(x, y, 30, 6, 6, 6);
			}

			ig.setColor(Color.WHITE);
			ig.fillRoundRect(offsX-imageWidth/2, offsY-d/2, imageWidth, d, 18, 18);
			ig.setColor(Color.BLACK);
			ig.drawRoundRect(offsX-imageWidth/2, offsY-d/2, imageWidth, d, 18, 18);

			ig.setColor(new Color(gray, gray, gray, 1f));

			if (l==81 && d==162) {
				int x = offsX-(imageWidth/2-l);
				ig.drawLine(x, offsY-d/2, x, offsY+d/2);

				ig.drawRoundRect(offsX-(imageWidth/2-60), offsY-(d-126)/2, 12, d-126, 6, 6);
			}
			if (r==81 && d==162) {
				int x = offsX+(imageWidth/2-r);
				ig.drawLine(x, offsY-d/2, x, offsY+d/2);

				ig.drawRoundRect(offsX+(imageWidth/2-72), offsY-(d-126)/2, 12, d-126, 6, 6);
			}

			// A divider is drawn after every second section, at the end width plus i*b from the
			// body's left edge; for j=6 that is at i=2 and i=4.
			for (int i = 1; i < j-1; i++) {
				if (i%2==0) {
					int x = offsX-(imageWidth/2-l)+(i*b);
					ig.drawLine(x, offsY-d/2, x, offsY+d/2);
				}
			}

			if (d >= 108) {
				// Bones
				for (int i = 0; i < j; i++) {
					if (i == 0) {
						ig.drawRoundRect(offsX-b*j/2+36-wTL, offsY-6, b-45, 12, 6, 6);
					} else if (i == (j-1)) {
						ig.drawRoundRect(offsX-b*j/2+(b*i)+9-wTL, offsY-6, b-45, 12, 6, 6);
					} else {
						ig.drawRoundRect(offsX-b*j/2+(b*i)+9-wTL, offsY-6, b-18, 12, 6, 6);
					}
				}
			}

			String suffix = "";
			if (mode==0) {
				// Caption
				Color c1 = ig.getColor();
				ig.setColor(new Color(0, 0, 0, 0.8f));
				Font f1 = ig.getFont();
				ig.setFont(new Font(null, Font.BOLD, 16));
				StringBuilder sb = new StringBuilder();
				sb.append("B/H/T: ");
				sb.append(imageWidth);
				sb.append("/");
				sb.append(bH);
				sb.append("/");
				sb.append(d);
				String txt = sb.toString();
				float tl = ig.getFontMetrics().stringWidth(txt);
				ig.drawString(txt, offsX-tl/2, iH-10);
			} else
			if (mode==1) {
				// Depth labels
				suffix = "D";
				drawDepthLabel(ig, offsX, offsY, d);
			} else
			if (mode==2) {
				// Width labels
				suffix = "W";
				drawWidthLabel(ig, offsX, offsY, imageWidth);
			}

			// Finalize
			ig.dispose();

			ImageIO.write(bi, "png",
					new File(System.getProperty("user.home") + "/Documents/KSERIE/KB_"+Integer.toHexString(j-2).toUpperCase()+(d/9-9)+(b/9-7)+(l/9-1)+(r/9-1)+suffix+".png"));

		} catch (IOException ie) {
			ie.printStackTrace();
		}

	}

	/**
	 * Draws a vertical double arrow through the centre spanning the depth less 4 at each end, with
	 * the depth caption near the top, then restores the colour, stroke and font it changed.
	 */
	private void drawDepthLabel(Graphics2D ig, int offsX, int offsY, int d) {
		Color c1 = ig.getColor();
		ig.setColor(new Color(0, 0, 0, 0.8f));
		Stroke st1 = ig.getStroke();
		ig.setStroke(new BasicStroke(2));
		ig.drawLine(offsX, offsY-(d/2-4), offsX, offsY+(d/2-4));
		ig.setStroke(st1);
		GeneralPath path = new GeneralPath();
		path.moveTo(offsX, offsY-(d/2-2));
		path.lineTo(offsX-8, offsY-(d/2-12));
		path.lineTo(offsX+8, offsY-(d/2-12));
		path.closePath();
		path.moveTo(offsX, offsY+(d/2-2));
		path.lineTo(offsX-8, offsY+(d/2-12));
		path.lineTo(offsX+8, offsY+(d/2-12));
		path.closePath();
		ig.fill(path);
		StringBuilder sb = new StringBuilder();
		sb.append("Minimum Tiefe ");
		sb.append(d);
		sb.append(" cm");
		Font f1 = ig.getFont();
		ig.setFont(new Font(null, Font.BOLD, 18));
		String txt = sb.toString();
		float tl = ig.getFontMetrics().stringWidth(txt);
		ig.drawString(txt, offsX-tl/2, 30);
		ig.setFont(f1);
		ig.setColor(c1);
	}

	/**
	 * Horizontal counterpart of drawDepthLabel, spanning the full body width and captioning it.
	 */
	private void drawWidthLabel(Graphics2D ig, int offsX, int offsY, int imageWidth) {
		Color c1 = ig.getColor();
		ig.setColor(new Color(0, 0, 0, 0.8f));
		Stroke st1 = ig.getStroke();
		ig.setStroke(new BasicStroke(2));
		ig.drawLine(offsX-imageWidth/2+4, offsY, offsX+imageWidth/2-4, offsY);
		ig.setStroke(st1);
		GeneralPath path = new GeneralPath();
		path.moveTo(offsX - imageWidth / 2 + 2, offsY);
		path.lineTo(offsX - imageWidth / 2 + 12, offsY - 8);
		path.lineTo(offsX - imageWidth / 2 + 12, offsY + 8);
		path.closePath();
		path.moveTo(offsX + imageWidth / 2 - 2, offsY);
		path.lineTo(offsX + imageWidth / 2 - 12, offsY - 8);
		path.lineTo(offsX + imageWidth / 2 - 12, offsY + 8);
		path.closePath();
		ig.fill(path);
		StringBuilder sb = new StringBuilder();
		sb.append("Minimum Beite ");
		sb.append(imageWidth);
		sb.append(" cm");
		Font f1 = ig.getFont();
		ig.setFont(new Font(null, Font.BOLD, 18));
		String txt = sb.toString();
		float tl = ig.getFontMetrics().stringWidth(txt);
		ig.drawString(txt, offsX-tl/2, 30);
		ig.setFont(f1);
		ig.setColor(c1);
	}

	/**
	 * Scales the source image to the given size and writes it in the format named by the target's
	 * extension, so "out.png" is written as png; I/O errors are printed, not thrown.
	 */
	public static void resizeImage(String sourceFile, String fileName, int width, int height) {

		try {

			BufferedImage originalImage = ImageIO.read(new File(sourceFile));

			BufferedImage bi = new BufferedImage(width, height, originalImage.getType());

			Graphics2D g = bi.createGraphics();

			g.drawImage(originalImage, 0, 0, width, height, null);

			g.dispose();

			ImageIO.write(bi, fileName.substring(fileName.lastIndexOf(".")+1), new File(fileName));

		} catch (IOException ie) {
			ie.printStackTrace();
		}

	}

	public ArrayList getValues() {
		// A new list in key order, so callers can change it without touching valueMap.
		return new ArrayList(valueMap.values());
	}

	public float[] getValueArray() {
		ArrayList values = getValues();
		float[] array = new float[values.size()];
		
		int i = 0;
		Iterator it = values.iterator();
        while(it.hasNext()){
        	Float fl = (Float)it.next();
        	// A null width becomes NaN, so the array always matches the list in length.
        	array[i++] = fl != null ? fl.floatValue() : Float.NaN;
        }
		
		return array;
	}

	/**
	 * Must run before any child exists: it sets the arrays that layoutSegments and the node
	 * builders index into, and it resets the counters so that new names start at D1 and M1.
	 */
	public void setup(float[] lengths, Cabinet4[] cabs) {

		segmentLengths = lengths;
		sections = cabs;
		
		label = label;

		dCounter = 1;
		mCounter = 1;
		
		// The first call starts with nothing taken from either side, so ofsX and gapR are 0.
		layoutSegments(this.leftLen+this.midLen+this.rightLen, this.leftLen, this.midLen, this.rightLen, this.endLen, 0.0f, 0.0f);

		// Setup floor
		Vector3f v = new Vector3f();
		this.transform.get(v);
		// The floor quad is inset 270 from each depth edge and 90 from each width edge; for
		// example depth 1440 and width 3000 give half sizes 450 and 1410.
		float d2 = (float)this.depth*0.5f-270;
		float w2 = (float)this.width*0.5f-90;
		// Negating the node's own y translation puts the floor at y 0 of the parent frame.
		float y = (float)-v.y;

		Point3f[] pA = new Point3f[] {
				new Point3f(-d2, y, +w2),
				new Point3f(-d2, y, -w2),
				new Point3f(+d2, y, -w2),
				new Point3f(+d2, y, +w2)
		};

		FloorShape floor = new FloorShape(pA);
		shapeGroup.addChild(floor);
	}



	/**
	 * A dimension or member node takes the name of an existing child of the same kind with the
	 * same base key; otherwise it gets the next D or M number, and nodes of other types stay
	 * unnamed.
	 */
	private void assignName(ShapeNode node) {
		
		String mK = node.getBaseKey();
		
		if (node instanceof DimensionNode) {
			boolean found = false;
			if (subGroup!=null) {
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					ShapeNode sn = (ShapeNode)it.next();
					if (sn instanceof DimensionNode) {
						if(sn.getBaseKey().equals(mK)) {
							node.setName(sn.getName2());
							found = true;
							break;
						}
					}
				}
			}
			
			if (!found) {
				node.setName("D"+dCounter);
				dCounter++;
			}
			
		} else if (node instanceof MemberNode) {
			boolean found = false;
			if (subGroup!=null) {
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					ShapeNode sn = (ShapeNode)it.next();
					if (sn instanceof MemberNode) {
						if(sn.getBaseKey().equals(mK)) {
							node.setName(sn.getName2());
							found = true;
							break;
						}
					}
				}
			}
			
			if (!found) {
				node.setName("M"+mCounter);
				mCounter++;
			}
		}
	}

	private int dCounter;

	private int mCounter;

	/**
	 * wAll is the total width, l the length still to place, m and r the left and right end pieces,
	 * e the step, and ofsX and gapR the lengths already taken from the left and right.
	 */
	private void layoutSegments(float wAll, float l, float m, float r, float e, float ofsX, float gapR) {
		
		float mw = 810f;
		
		boolean frontDrawers = (this.flags & 0x100)!=0;
		
		// Without front drawers, the balancing below keeps the two pieces within half a step of
		// each other.
		boolean ensureFullCabinetSpaces = !frontDrawers;
		
		// leftOffset is zero when there is no left end, and rightOffset is zero when the right end
		// matches the last section exactly.
		this.leftOffset = m!=0.0f ? m-segmentLengths[0] : 0;
		this.rightOffset = r!=0.0f && !(r==segmentLengths[segmentLengths.length-1]) ? r - segmentLengths[segmentLengths.length-1] : 0;
		float lL = m;
		float lR = r;

		float mD = 270;
		
		// With front drawers, an end of at least mw becomes its own DA or DB segment at depth 270,
		// and the middle pieces then start from zero on that side.
		if (frontDrawers) {
			if (m >= mw) {
				// A long middle part becomes a segment of its own
				addSegment("DA", m, mD, 0.0f, findIndices(m-mD, mD), depth, depth6, appearanceId, (m/2.0f-wAll/2.0f));
				ofsX += m;
				lL = 0;
				this.leftOffset = m;
			}
			if (r >= mw) {
				// A long middle part becomes a segment of its own
				addSegment("DB", r, mD, 0.0f, findIndicesR(r-mD, mD), depth, depth6, appearanceId, -(r/2.0f-wAll/2.0f));
				gapR += r;
				lR = 0;
				this.rightOffset = r;
			}
		}

		float maxL = limitLength-e;
		
		boolean lXF = false;
		boolean rXF = false;

		// Only a run longer than limitLength is split; shorter runs fall to the single-segment
		// branch at the end.
		if ((l+lL+lR) > limitLength) {
			
			// Each pass moves one step from l to each side while that side is still at most maxL;
			// lXF and rXF record which side is full.
			while (l > 0) {
				
				if (l >= e*2.) {
					
					if (frontDrawers) {
						maxL = Math.min(m-leftOffset+e, limitLength-e);
					}
					
					if (lL <= maxL) {
						lL += e;
						l  -= e;
					} else {
						lXF = true;
					}

					if (frontDrawers) {
						maxL = Math.min(r-rightOffset+e, limitLength-e);
					}
					if (lR <= maxL) {
						lR += e;
						l  -= e;
					} else {
						rXF = true;
					}
				}
				
				
				
				if (l == 0) {
					// Equally divide the available space
					if (ensureFullCabinetSpaces==true) {
						// Moves half a step from the longer side when they differ by exactly one
						// step; for example 1530 and 1440 with e=90 become 1485 each.
						if ((float)lL-(float)lR == e) {
							lL -= e/2.0;
							lR += e/2.0;
						} else if (lR-lL == e) {
							lR -= e/2.;
							lL += e/2.;
						}
					}
				} else
				if (l == e) {

					float maxSpacer = limitLength-e;
					
					// Special case for last spacer strip
					if (ensureFullCabinetSpaces==true && !(lL>maxSpacer) && !(lR>maxSpacer)) {
						lL += e/2.0;
						lR += e/2.0;
						l -= e;
						break;
					}
					
				// Otherwise the leftover step goes to the shorter side if that side is still
				// within maxSpacer.
				if ((lL >= lR && !(lR > maxSpacer)) || (lL<lR && !(lL > maxSpacer))) {
					if (lL >= lR) {
						if (!(lR > maxSpacer)) {
							lR += e;
							l -= e;
							break;
						}
					} else {
						if (!(lL > maxSpacer)) {
							lL += e;
							l -= e;
							break;
						}
					}
				}
				
				// With both sides past maxSpacer, the pieces are either grown by half a step each
				// or shrunk by half a step each, returning a step to l.
				if (lL > maxSpacer && lR > maxSpacer) {
					
					if (ensureFullCabinetSpaces==true) {
						// Both sides reached the maximum
						if (!(lL>maxSpacer+e/2.0) && !(lR>maxSpacer+e/2.0)) {
							// Enlarge
							lL += e/2.0;
							lR += e/2.0;
							l -= e;
						} else if (!(lL<e*1.5) && !(lR<e*1.5)) {
							// Shrink the interim space
							lL -= e/2.0;
							lR -= e/2.0;
							l += e;
						}
					} else {
						// Or we have to reduce the length, shrink the interim space
						if (lL > lR) {
							if (!(lL-e < mw)) {
								lL -= e;
								l  += e;
							}
						} else
						if (lR > lL) {
							if (!(lR-e < mw)) {
								lR -= e;
								l  += e;
							}
						}
						
						
						if (l + e < limitLength) {
							System.out.println(" ((k + r) < max)");
						}
						
						
					}
					
					break;
				}
				
				}
				
				

				if (lXF & rXF) break;
			}

			// For l=2880, e=90 and no ends, 16 passes give two 1440 pieces centred at -720 and
			// +720 with nothing left over.
			int[] indicesL = findIndices(lL-(m-leftOffset), ofsX+(m-leftOffset));
			addSegment(ofsX==0 ? "CL" : "IL", lL, leftExtra+(m-leftOffset), rightExtra, indicesL, depth, depth6, appearanceId, (lL/2.0f-wAll/2)+ofsX);

			ofsX += lL;

			// findIndicesR resets leftExtra and rightExtra, so the right segment reads the values
			// from its own lookup.
			int[] indicesR = findIndicesR(lR-(r-rightOffset), gapR+(r-rightOffset));
			addSegment(gapR==0 ? "CR" : "IR", lR, rightExtra+(r-rightOffset), leftExtra, indicesR, depth, depth6, appearanceId, (-(lR/2.0f-wAll/2))-gapR);

			gapR += lR;

			// Whatever lies between the two pieces is laid out again with no end pieces; a nonzero
			// ofsX and gapR name those segments IL and IR.
			if (l > 0)
				layoutSegments(wAll, l, 0, 0, e, ofsX, gapR);
			
		} else {
			// Width of elements “l” will fit the available space
			
			if (ofsX!=0 && gapR!=0) {
				// An inner remainder is placed midway between what has been taken on each side, at
				// (ofsX-gapR)/2.
				int[] indicesR = findIndicesR(l+lR-(r-rightOffset), gapR+(r-rightOffset));
				addSegment("IR", l+lL+lR, rightExtra+(r-rightOffset), leftExtra+(m-leftOffset), indicesR, depth, depth6, appearanceId, ((ofsX-gapR)/2.0f));
			} else {
				int[] indicesL =
						ofsX!=0 ?
							findIndicesR(   l+lR-(r-rightOffset),     gapR+(r-rightOffset)) :
								findIndices(lL+l-(m-leftOffset), ofsX+(m-leftOffset));
				// O means the whole run is one segment; CL means only the right side was taken so
				// far and CR only the left.
				addSegment(ofsX==0&&gapR==0 ? "O" : (ofsX!=0&&gapR!=0) ? "IL" : (ofsX==0 ? "CL" : "CR"), l+lL+lR, ofsX==0 ? leftExtra+(m-leftOffset) : rightExtra+(r-rightOffset), ofsX==0 ? rightExtra+(r-rightOffset) : leftExtra+(m-leftOffset), indicesL, depth, depth6, appearanceId, ((ofsX-gapR)/2.0f));
			}
		}
	}

	/**
	 * Walks sections from the left, skipping those that end before ofsX, and then collects indices
	 * until l is covered; the sections must reach ofsX+l, or the walk runs past the array end.
	 */
	private int[] findIndices(float l, float ofsX) {
		int i0 = -1;
		int i1 = -1;
		float ofsL = 0;
		float ofsR = 0;
		leftExtra = 0.0f;
		rightExtra = 0.0f;
		
		int i = 0;
		// For lengths {600,600,600}, ofsX=0 and l=900, this returns {0,1} and leaves rightExtra at
		// -300, since section 1 reaches 300 past the segment end.
		while (ofsR < l) {
			if (ofsX<=ofsL) {
				if (i0==-1)
					i0 = leftExtra<0.0f ? i-1 : i;
				i1 = i;
				ofsR += segmentLengths[i];
				rightExtra = l - (ofsR - leftExtra);
			} else {
				ofsL+=segmentLengths[i];
				leftExtra = ofsX - ofsL;
			}
			i++;
		}
		
		int[] result = new int[i1-i0+1];
		for (int k = 0; k < result.length; k++) {
			result[k] = i0;
			i0++;
		}
		return result;
	}
	
	/**
	 * Mirror of findIndices starting from the last section, with the roles of leftExtra and
	 * rightExtra swapped; the result lists indices from right to left.
	 */
	private int[] findIndicesR(float l, float ofsX) {
		int i0 = -1;
		int i1 = -1;
		float ofsL = 0;
		float ofsR = 0;
		rightExtra = 0.0f;
		leftExtra = 0.0f;
		
		int i = segmentLengths.length-1;
		while (ofsR < l) {
			if (ofsX<=ofsL) {
				if (i0==-1) {
					i0 = rightExtra<0.0f ? i+1 : i;
					if (rightExtra<0.0f) {
					}
				}
				i1 = i;
				ofsR += segmentLengths[i];
				leftExtra = l - (ofsR - rightExtra);
			} else {
				ofsL+=segmentLengths[i];
				rightExtra = ofsX - ofsL;
			}
			i--;
		}
		
		int[] result = new int[i0-i1+1];
		for (i = 0; i < result.length; i++) {
			// An index at or past the array end is not stored, so its slot keeps 0, and it is
			// printed instead.
			if (i0<segmentLengths.length) {
				result[i] = i0;
			} else
				System.out.println("!!! rA.length:"+segmentLengths.length+" i0:"+i0);
			i0--;
		}
		return result;
	}

	/**
	 * Take a float array of segment lengths and reverse the order of the
	 * items.
	 * 
	 * @param fs a float array
	 * @return the reversed float array
	 */
	private float[] reversed(float[] fs) {
		float[] result = new float[fs.length];
		
		for (int i = 0; i < fs.length; i++) {
			result[fs.length-1-i] = fs[i];
		}
			
		return result;
	}

	/**
	 * Adds the dimension nodes of one segment together with its member nodes.
	 */
	private void addSegment(String name, float w, float ofsL, float ofsR, int[] indices, float d, float r, int i, float offsX) {

		// The drawer flag needs both a positive depth6 and flag bit 0x4000.
		boolean drawer = (r>0.0f && (this.flags & 0x4000)!=0) ? true : false;
		// Recorded before the width check, so a segment narrower than 630 still appears in
		// getValues but gets no nodes.
		valueMap.put(offsX,w);
		float y = 24f;
		
		if (w<630) {
			System.out.println("!w:"+w);
			return;
		}
		
		int segmentCount = 0;
		
		addMeshSegment(name, w, ofsL, ofsR, indices, d, r, i, offsX);
		
		// DA and DB segments get one dimension node turned a quarter turn, with depth and width
		// swapped in the constructor; they never add the TypedItem below because segmentCount
		// stays 0.
		if (name.startsWith("D")) {
			ShapeNode dn = new DimensionNode(name.substring(0,1), d, 16f, w, ofsL, ofsR, indices, r, drawer, i);
			dn.setRotationDegrees(0, name.equals("DA") ? -90 : 90, 0);
			
			dn.setTranslation(0, y, offsX);
			((DimensionNode)dn).initKeys(segmentLengths, sections);
			assignName(dn);
			addC(dn, null);
		} else if (d>1440f) {
				
			if (name.equals("O")) {
				
				ShapeNode dn = new DimensionNode("U1", w, 16f, d/2f, ofsL, ofsR, indices, r, drawer, i);
				dn.setTranslation(-d/4f, y, offsX);
				((DimensionNode)dn).initKeys(segmentLengths, sections);
				assignName(dn);
				addC(dn, null);
				segmentCount++;
				dn = new DimensionNode("U2", w, 16f, d/2f, ofsR, ofsL, indices, r, drawer, i);
				dn.setRotationDegrees(0, 180, 0);
				dn.setTranslation(+d/4f, y, offsX);
				((DimensionNode)dn).initKeys(segmentLengths, sections);
				assignName(dn);
				addC(dn, null);
				segmentCount++;
				
			} else
			if (name.equals("CL") | name.equals("IL")) {

				ShapeNode dn = new DimensionNode(name.equals("CL") ? "L1" : "T1", w, 16f, d/2f, ofsL, ofsR, indices, r, drawer, i);
				dn.setTranslation(-d/4f, y, offsX);
				((DimensionNode)dn).initKeys(segmentLengths, sections);
				assignName(dn);
				addC(dn, null);
				segmentCount++;
				dn = new DimensionNode(name.equals("CL") ? "L2" : "T2", w, 16f, d/2f, ofsR, ofsL, indices, r, drawer, i);
				dn.setRotationDegrees(0, 180, 0);
				dn.setTranslation(+d/4f, y, offsX);
				((DimensionNode)dn).initKeys(segmentLengths, sections);
				assignName(dn);
				addC(dn, null);
				segmentCount++;
				
			} else {

				// For CR and IR the rotated node comes first and sits at +d/4, mirroring the
				// left-side order.
				ShapeNode dn = new DimensionNode(name.equals("CR") ? "L1" : "T1", w, 16f, d/2f, ofsL, ofsR, indices, r, drawer, i);
				dn.setRotationDegrees(0, 180, 0);
				dn.setTranslation(+d/4f, y, offsX);
				((DimensionNode)dn).initKeys(segmentLengths, sections);
				assignName(dn);
				addC(dn, null);
				segmentCount++;
				dn = new DimensionNode(name.equals("CR") ? "L2" : "T2", w, 16f, d/2f, ofsR, ofsL, indices, r, drawer, i);
				dn.setTranslation(-d/4f, y, offsX);
				((DimensionNode)dn).initKeys(segmentLengths, sections);
				assignName(dn);
				addC(dn, null);
				segmentCount++;
			}
		} else {
			ShapeNode dn = new DimensionNode(name.substring(0,1), w, 16f, d, ofsL, ofsR, indices, r, drawer, i);
			if (name.equals("CR") | name.equals("IR")) {
				dn.setRotationDegrees(0, 180, 0);
			}
			dn.setTranslation(0, y, offsX);
			((DimensionNode)dn).initKeys(segmentLengths, sections);
			assignName(dn);
			addC(dn, null);
			segmentCount++;
		}
		
		// A segment wider than maxLength adds one extra TypedItem, carrying the number of
		// dimension nodes just added.
		if (w>maxLength && segmentCount>0) {
			addC(new TypedItem("YT____14402250__", segmentCount), null);
		}

	}

	/**
	 * Adds the member nodes of one segment.
	 */
	private void addMeshSegment(String name, float w, float ofsL, float ofsR, int[] indices, float d, float r, int i, float offsX) {

		// Lengths of the sections this segment covers, in the order given by indices.
		float[] fa = new float[indices.length];
		for (int j = 0; j < fa.length; j++) {
			fa[j] = segmentLengths[indices[j]];
		}
		
		float fy = 8.0f;
		
		// Inner depth: 720 below 1080, 990 from 1080 up to 1260, and d-180 above that, so d=1440
		// gives 1260.
		float nw = d<1080f ? 720f : d<1260f ? (1260f-270f) : d-180f;
		
		// Each end is trimmed by 90 when its offset is at least 270, by 30 when it is smaller but
		// positive, and not at all otherwise; for example w=1800, ofsL=300, ofsR=0 gives mW=1710
		// and a shift of 45.
		float bewel1 = (ofsL>=270f) ? 90f : (ofsL>0f)?30f:0f;
		float bewel2 = (ofsR>=270f) ? 90f : (ofsR>0f)?30f:0f;
		float ofsLM = ofsL - bewel1;
		float ofsRM = ofsR - bewel2;
		float mW = w-(bewel1+bewel2);
		float ofsMAll = (bewel1-bewel2)/2f;
		
		if (name.startsWith("D")) {
			// Front-drawer members are 90 shorter than the segment and moved 45 along it, in the
			// direction that depends on DA or DB.
			ShapeNode dn = new MemberNode(name.substring(0,1), nw, 16f, w-90, ofsL-90, 0, fa, r, 514);
			dn.setRotationDegrees(0, name.equals("DA") ? -90 : 90, 0);
			dn.setTranslation(0, fy, offsX+(name.equals("DA") ? 45 : -45));
			assignName(dn);
			addC(dn, null);
		} else {
			
			// This test uses the full depth, so below 1080 one member spans the whole inner depth.
			if (d<1080)
			{
				ShapeNode dn = new MemberNode(name.substring(0,1), mW, 16f, nw, ofsLM, ofsRM, fa, r, 514);
				
				// The 180 turn mirrors the member, so the centre shift is negated to land in the
				// same place.
				if (name.equals("CR") | name.equals("IR")) {
					dn.setRotationDegrees(0, 180, 0);
					dn.setTranslation(0, fy, offsX-ofsMAll);
				} else 
				{
					dn.setTranslation(0, fy, offsX+ofsMAll);
				}
				
				assignName(dn);
				addC(dn, null);

			} else {
				ShapeNode dn;
				
				if (name.equals("O")) {
					
					dn = new MemberNode("U", mW, 16f, nw/2f, ofsLM, ofsRM, fa, r, 514);
					dn.setTranslation(-nw/4f, fy, offsX+ofsMAll);
					assignName(dn);
					addC(dn, null);

					// The back-to-back half faces the other way, so it gets the section lengths
					// reversed and the end offsets swapped.
					dn = new MemberNode("U", mW, 16f, nw/2f, ofsRM, ofsLM, reversed(fa), r, 514);
					dn.setRotationDegrees(0, 180, 0);
					dn.setTranslation(+nw/4f, fy, offsX+ofsMAll);
					assignName(dn);
					addC(dn, null);
					
				} else
				if (name.equals("CL") | name.equals("IL")) {

					dn = new MemberNode(name.equals("CL") ? "L1" : "T", mW, 16f, nw/2f, ofsLM, ofsRM, fa, r, 514);
					dn.setTranslation(-nw/4f, fy, offsX+ofsMAll);
					assignName(dn);
					addC(dn, null);

					dn = new MemberNode(name.equals("CL") ? "L2" : "T", mW, 16f, nw/2f, ofsRM, ofsLM, reversed(fa), r, 514);
					dn.setRotationDegrees(0, 180, 0);
					dn.setTranslation(+nw/4f, fy, offsX+ofsMAll);
					assignName(dn);
					addC(dn, null);
					
				} else {

					dn = new MemberNode(name.equals("CR") ? "L1" : "T", mW, 16f, nw/2f, ofsLM, ofsRM, fa, r, 514);
					dn.setRotationDegrees(0, 180, 0);
					dn.setTranslation(+nw/4f, fy, offsX-ofsMAll);
					assignName(dn);
					addC(dn, null);

					dn = new MemberNode(name.equals("CR") ? "L2" : "T", mW, 16f, nw/2f, ofsRM, ofsLM, reversed(fa), r, 514);
					dn.setTranslation(-nw/4f, fy, offsX-ofsMAll);
					assignName(dn);
					addC(dn, null);
				}
				
			}
		}

	}

	@Override
	public void resize(float w, float h, float d, CompoundEdit ce) {
	}

	@Override
	public void refreshAppearance() {
		// Does nothing before any children exist.
		if (subGroup!=null) {
			for (Iterator it = subGroup.getAllChildren(); it.hasNext();) {
				ShapeNode item = (ShapeNode)it.next();
				item.refreshAppearance();
			}
		}
		
	}

	@Override
	public void setAppearance(int role, int appearanceId, CompoundEdit ce) {
		
		if (subGroup!=null) {
			for (Iterator it = subGroup.getAllChildren(); it.hasNext();) {
				ShapeNode item = (ShapeNode)it.next();
				item.setAppearance(role, appearanceId, ce);
			}
		}
		
		// Children are updated before this node's own appearance is set.
		super.setAppearance(role, appearanceId, ce);
	}
	
	@Override
	public void applyAppearance(Appearance ap, int typeCode) {

		// Passes the appearance only to the children, not to this node.
		if (subGroup!=null) {
			for (Iterator it = subGroup.getAllChildren(); it.hasNext();) {
				ShapeNode item = (ShapeNode)it.next();
				item.applyAppearance(ap, typeCode);
			}
		}
		
	}

	@Override
	public String getShapeName(int type) {
		return null;
	}

	@Override
	public void rebuildGeometry() {}

	@Override
	public String getBaseKey() {
		
		// Built on the first call from width, height, depth and the appearance key, and then
		// reused while cachedKey stays non-null.
		if (cachedKey==null) {
			StringBuilder sb = new StringBuilder();
			sb.append("XKP");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			sb.append(padToFourDigits(depth));
			sb.append(System180.appearanceKey(appearanceId));
			cachedKey = sb.toString();
		}

		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap hm, int loadVersion) {
		super.restoreState(hm, mode);
	}

}
