/*
 * Lays out a run of a given width as child parts. initialize stores the segment widths and calls
 * layoutRow, which grows a left and a right piece by steps of sideD until the rest fits within
 * maxSpan, then recurses on the middle rest. For each piece, findLeftSegments or findRightSegments
 * picks the covered segment indices and leaves the leftExtra and rightExtra offsets that the
 * directly following addPart call reads, so each such pair of calls must stay together. addPart
 * records each piece's centre offset and width in valuesByKey, then adds XKM labels through
 * addPartLabels and XKD parts, naming each through assignUniqueName. The print and draw methods
 * are separate helpers that write tables to the console and PNG plan images under the user's
 * Documents/KSERIE folder.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Child parts live in childGroup, which refreshAppearance and setAppearance walk to forward each
 * call to every child.
 */
public class XKP extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * restoreState uses this value in place of the mode argument it receives, and the constructor
	 * hands it to buildGraph.
	 */
	protected int mode = 0;

	/**
	 * Bit 0x100 turns on the sealing-line layout in layoutRow, where wide ends become parts of
	 * their own and no half-step balancing happens; bit 0x4000 together with a positive depth3
	 * sets the counter argument passed to XKD parts.
	 */
	protected int flags;
	/**
	 * initialize passes sideA as the middle length still to place, sideB and sideC as the left and
	 * right end widths, and sideD as the step size; the constructor sets width to
	 * sideA+sideB+sideC.
	 */
	protected float sideA, sideB, sideC, sideD;
	float depth3;

	/**
	 * Part of an end width that the outermost segment does not cover, or the whole end once
	 * sealing mode made it a part of its own; layoutRow uses (a - leftShift) so only the covered
	 * part counts.
	 */
	private float leftShift, rightShift;
	/**
	 * Written by findLeftSegments and findRightSegments and read as part offsets by the next
	 * addPart call; each find call overwrites both.
	 */
	private float leftExtra, rightExtra;

	/**
	 * Segment widths in left-to-right order; the find methods walk them from index 0 or from the
	 * last index and need them to cover the whole run, or the walk runs past the array.
	 */
	float[] segmentWidths;
	XKT[] sections;

	/**
	 * Maps each piece's centre offset (Float) to its width (Float), sorted by offset so getValues
	 * returns widths in ascending offset order; a second piece at the same offset replaces the
	 * first.
	 */
	TreeMap valuesByKey = new TreeMap();

	/**
	 * Pieces wider than 2200 that produced parts get an extra CustomItem carrying their part
	 * count.
	 */
	public float limitWidth = 200f*11f;
	/**
	 * 2250, fixed when the field is initialised, so changing limitWidth later does not move it;
	 * layoutRow splits the run whenever its total exceeds this.
	 */
	public float maxSpan = limitWidth + 50f;

	public XKP() {
	}

	/**
	 * Height is fixed at 32 and width is the sum of the first three sides; flags is stored before
	 * buildGraph runs.
	 */
	public XKP(float a, float b, float c, float d, float dp, float dp3, int appCode, int flags) {
		this.selected = true;
		this.highlighted = false;
		this.height = 32f;
		this.width = a + b + c;
		this.sideA = a;
		this.sideB = b;
		this.sideC = c;
		this.sideD = d;
		this.depth = dp;
		this.depth3 = dp3;
		this.appearanceCode = appCode;
		this.flags = flags;
		buildGraph(mode);
	}

	/**
	 * Row n collects every combination with r*x + a + b = n, for r from 2 to 12, five x values and
	 * six (a, b) pairs; e.g. r=2, x=63, a=b=9 gives n=144 and appends "(9-63*2-9) " to row 144.
	 * The largest sum, 12*108+81+81=1458, stays below the 1460 rows.
	 */
	public void printDimensionTable() {
		ArrayList table = new ArrayList();

		for (int i = 0; i < 1460; i++)
			table.add("" + i + " ");

		for (int r = 2; r < 2+11; r++) {

			for (int t = 0; t < 5; t++) {
				int x = (t==0) ? 63 : ((t==1) ? 72 : ((t==2) ? 81 : (t==3) ? 90 : 108));

				for (int k = 0; k < 6; k++) {
					int a = (k==0) ? 9 : (k==1) ? 36 : (k==2) ? 36 : (k==3) ? 81 : (k==4) ? 81 : 81;
					int b = (k==0) ? 9 : (k==1) ? 9 : (k==2) ? 36 : (k==3) ? 9 : (k==4) ? 36 : 81;
					int n = r*x + a + b;

					String note = "("+a+"-"+x+"*"+r+"-"+b+")" + " ";
					String h = (String)table.get(n);
					h += note;
					table.set(n, h);
				}

			}

		}

		for (int i = 0; i < table.size(); i++) {
			System.out.println(table.get(i));
		}
	}


	/** Prints each sum once, together with all combinations that give it. **/
	public void printSortedTable() {

		// table holds one string per distinct sum and keys holds the matching Integer at the same
		// index, so indexOf on keys finds the row to extend.
		ArrayList table = new ArrayList();
		ArrayList keys = new ArrayList();

		// r runs 2, 4, ... 24 and t runs 1 to 3, so x is 720, 810 or 900; k gives the pairs
		// (360,360), (810,360) and (810,810). E.g. r=2, x=720, a=b=360 gives 2160.
		for (int r = 2; r < 25; r+=2) {
			for (int t = 1; t < 4; t++) {
				int x = (t==0) ? 630 : ((t==1) ? 720 : ((t==2) ? 810 : (t==3) ? 900 : 1080));

				for (int k = 0; k < 3; k++) {
					int a = (k==0) ? 360 : (k==1) ? 810 : 810;
					int b = (k==0) ? 360 : (k==1) ? 360 : 810;
					int n = r*x + a + b;

					String key = n + " ";
					String note = "("+a+"-"+x+"*"+r+"-"+b+")" + " ";

					Integer nkey = new Integer(n);
					int idx = keys.indexOf(nkey);

					if (idx == -1) {
						keys.add(nkey);
						table.add(new String(key+note));
					} else {
						String h = (String)table.get(idx);
						h += note;
						table.set(idx, h);
					}

				}

			}

		}

		// Only table is sorted; keys keeps its insertion order and is not read afterwards.
		Collections.sort(table, new LeadingNumberComparator(this));
		for (int i = 0; i < table.size(); i++) {
			System.out.println(table.get(i));
		}

	}


	/**
	 * Calls drawHdImage for n from 2 to 5, depth from 81 to 162 in steps of 9 and r of 72, 81 or
	 * 90 with a=b=36, skipping any case where r*n-54 exceeds 270: n=4, r=81 gives 270 and is
	 * drawn, n=4, r=90 gives 306 and is skipped, and every n=5 case is at least 306, so none of
	 * those is drawn.
	 */
	public void generateAll() {

		for (int n = 2; n <= 5; n++) {

			for (int d = 9*9; d <= 18*9; d += 9) {

				for (int r = 8*9; r <= 10*9; r += 9) {
					int a = 4*9, b = 4*9;

					int sumWidth = r*n - 54;

					if (sumWidth <= 30*9) {

						drawHdImage(r, n, a, b, d, 0);

					}

				}

			}

		}

	}

	/**
	 * Draws a white rounded body of width a+r*n+b and height depth, centred on a 310-pixel-high
	 * image 100 pixels wider than the body, with square outlines along both long sides, optional
	 * end squares and slot marks, then saves it as a PNG named from the inputs.
	 */
	private void drawCtImage(int r, int n, int a, int b, int depth, int flags) {
		System.out.println("drawCT(r:"+r+", n:"+n+", a:"+a+", b:"+b+", d:"+depth+", flags:"+flags+")");

		int width = a+r*n+b;
		int imageWidth = width + 100;
		int imageHeight = 310;
		int centerX = imageWidth/2, centerY = imageHeight/2;

		try {
			BufferedImage bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

			Graphics2D ig2 = bi.createGraphics();
			ig2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ig2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Color color1 = new Color(0.5f, 0.5f, 0.5f, 0.8f);
			ig2.setColor(color1);

			// k items span r*n at pitch p, each square v=54 wide is centred in its pitch by m, and
			// the row moves by f when the ends differ; e.g. r=81, n=3 gives k=3, p=81, m=13. An
			// r*n below 72 makes k 0, and the division for p throws ArithmeticException.
			int k = r*n/72, v = 54, s = v/2, p = r*n/k, m = (p - v)/2;
			int f = (b-a)/2;

			for (int i = 0; i < k; i++) {
				// Item i starts half of (k - 2i) pitches left of centre; for k=3, p=81, i=0 that
				// is 121 pixels left, plus m.
				int x = centerX - (p * (k - i * 2) / 2) + m-f;

				// Two outlines 9 pixels apart above the body and two below; the body fill drawn
				// later hides the parts that overlap it.
				ig2.drawRoundRect(x, centerY - (depth/2 + s) - 9, v, v, 24, 24);
				ig2.drawRoundRect(x, centerY - (depth/2 + s), v, v, 24, 24);
				ig2.drawRoundRect(x, centerY + (depth/2 - (s-9)), v, v, 24, 24);
				ig2.drawRoundRect(x, centerY + (depth/2 - s), v, v, 24, 24);
			}

			// End squares appear only at depths of 126 or more.
			if (depth >= 126) {

				ig2.drawRoundRect(centerX - (width/2 + s) - 9, centerY - s, v, v, 24, 24);
				ig2.drawRoundRect(centerX - (width/2 + s), centerY - s, v, v, 24, 24);
				ig2.drawRoundRect(centerX + (width/2 - (s-9)), centerY - s, v, v, 24, 24);
				ig2.drawRoundRect(centerX + (width/2 - s), centerY - s, v, v, 24, 24);

			}

			// The body is filled after the squares so its white covers whatever part of them
			// overlaps it.
			ig2.setColor(Color.WHITE);
			ig2.fillRoundRect(centerX - width/2, centerY - depth/2, width, depth, 18, 18);
			ig2.setColor(Color.BLACK);
			ig2.drawRoundRect(centerX - width/2, centerY - depth/2, width, depth, 18, 18);

			ig2.setColor(new Color(0.5f, 0.5f, 0.5f, 1.0f));
			// One slot mark per r-wide section along the centre line: the first and last are r-45
			// long, the inner ones r-18.
			if (depth >= 108) {

				for (int i = 0; i < n; i++) {
					if (i == 0) {
						ig2.drawRoundRect(centerX - r*n/2 + 36 - f, centerY - 6, r-45, 12, 6, 6);
					} else if (i == n-1) {
						ig2.drawRoundRect(centerX - r*n/2 + r*i + 9 - f, centerY - 6, r-45, 12, 6, 6);
					} else {
						ig2.drawRoundRect(centerX - r*n/2 + r*i + 9 - f, centerY - 6, r-18, 12, 6, 6);
					}
				}

			}

			String postfix = "";
			// flags 0 writes the size line with a fixed middle value of 750; flags 2 adds the
			// width mark and a "W" file suffix; any other value adds neither.
			if (flags == 0) {

				Color c =ig2.getColor();
				color1 = new Color(0.0f, 0.0f, 0.0f, 0.8f);
				ig2.setColor(color1);

				Font f0 = ig2.getFont();
				f0 = new Font(null, Font.BOLD, 16);
				ig2.setFont(f0);

				StringBuffer sizes = new StringBuffer();
				sizes.append("B/H/T: ");
				sizes.append(width);
				sizes.append("/");
				sizes.append(75*10);
				sizes.append("/");
				sizes.append(depth);

				String dimensionString = sizes.toString();
				float fw = ig2.getFontMetrics().stringWidth(dimensionString);

				ig2.drawString(dimensionString, centerX - fw/2f, imageHeight-10);

			} else if (flags == 2) {
				postfix = "W";

				drawWidthMark(ig2, centerX, centerY, width);

			}



			ig2.dispose();

			// The name joins hex(n-2), depth/9-9, r/9-7, a/9-1, b/9-1 and the suffix; e.g. n=3,
			// depth=81, r=81, a=b=36, flags 0 gives KC_10233.png. The folder is not created here,
			// and a write failure is printed before the method returns.
			ImageIO.write(bi, "png", new File(System.getProperty("user.home") + "/Documents/KSERIE/KC_" + Integer.toHexString(n-2).toUpperCase() + "" + (depth/9-9) + "" + (r/9-7) + "" + ((a/9)-1) + "" + ((b/9)-1)+ postfix + ".png"));

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * Works like drawCtImage, but everything drawn before the label is rotated by PI/30 about the
	 * centre, and the side items are small outline shapes placed and omitted at random, so two
	 * runs give different images.
	 */
	private void drawHdImage(int r, int n, int a, int b, int depth, int flags) {
		System.out.println("drawHD(r:"+r+", n:"+n+", a:"+a+", b:"+b+", d:"+depth+", flags:"+flags+")");

		Color colorOedemA = new Color(0.5f, 0.5f, 0.5f, 0.8f);

		int width = a+r*n+b;
		int imageWidth = width + 100;
		int imageHeight = 310;
		int centerX = imageWidth/2, centerY = imageHeight/2;

		try {
			BufferedImage bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

			Graphics2D ig2 = bi.createGraphics();
			ig2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ig2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			AffineTransform oldTransform = ig2.getTransform();

			// drehwinkel
			double rotation = Math.PI/30;
			ig2.transform(AffineTransform.getRotateInstance(rotation, centerX, centerY));


			// Same layout as drawCtImage with v=24, so r*n must again be at least 72.
			int k = r*n/72, v = 24, s = v/2, p = r*n/k, m = (p - v)/2;
			int f = (b-a)/2;

			ig2.setColor(colorOedemA);


			Composite oldComposite = ig2.getComposite();
			Random rand = new Random();
			for (int i = 0; i < k; i++) {

				// An item is skipped when nextInt(12/k) returns 1. For k=3 the draw is from 0 to
				// 3, so about three in four items appear; for k from 7 to 12 the bound is 1 and
				// every item is drawn; a k above 12 makes the bound 0, and nextInt throws
				// IllegalArgumentException.
				if (rand.nextInt(12/k) != 1) {
					int x = centerX - (p * (k - i * 2) / 2) + m-f + (rand.nextInt(48) - 24);
					int y = centerY - (depth/2 + 28) + (rand.nextInt(24) - 24);
					ig2.drawOval(x, y, 18, 14);
					{
						// Clearing erases the pixels under the shape before its outline is drawn
						// with the previous composite, so lines already drawn are cut away inside
						// it.
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillRoundRect(x+6, y+7, 6, 20, 6, 6);
						ig2.setComposite(oldComposite);
						ig2.drawRoundRect(x+6, y+7, 6, 20, 6, 6);
					}
					{
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillOval(x-3, y+18, 24, 20);
						ig2.setComposite(oldComposite);
						ig2.drawOval(x-3, y+18, 24, 20);
					}
				}

				if (rand.nextInt(12/k) != 1) {
					int x = centerX - (p * (k - i * 2) / 2) + m-f + (rand.nextInt(48) - 24);
					int y = centerY + (depth/2 + 14) + rand.nextInt(24);
					ig2.drawOval(x, y, 18, 14);

					{
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillRoundRect(x+6, y-15, 6, 20, 6, 6);
						ig2.setComposite(oldComposite);
						ig2.drawRoundRect(x+6, y-15, 6, 20, 6, 6);
					}
					{
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillOval(x-3, y-24, 24, 20);
						ig2.setComposite(oldComposite);
						ig2.drawOval(x-3, y-24, 24, 20);
					}
				}

			}

			// End items use the same random test and appear only at depths of 108 or more.
			if (depth >= 108) {

				if (rand.nextInt(12/k) != 1) {
					int x = (centerX - (width/2 + 28) + (rand.nextInt(24) - 24));
					int y = centerY - s + (rand.nextInt(24) - 12);
					ig2.drawOval(x, y, 14, 18);
					{
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillRoundRect(x+7, y+6, 20, 6, 6, 6);
						ig2.setComposite(oldComposite);
						ig2.drawRoundRect(x+7, y+6, 20, 6, 6, 6);
					}
					{
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillOval(x+18, y-3, 20, 24);
						ig2.setComposite(oldComposite);
						ig2.drawOval(x+18, y-3, 20, 24);
					}
				}


				if (rand.nextInt(12/k) != 1) {
					int x = (centerX + (width/2 + 13) + rand.nextInt(24));
					int y = centerY - s + (rand.nextInt(24) - 12);
					ig2.drawOval(x, y, 14, 18);
					{
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillRoundRect(x-15, y+6, 20, 6, 6, 6);
						ig2.setComposite(oldComposite);
						ig2.drawRoundRect(x-15, y+6, 20, 6, 6, 6);
					}
					{
						ig2.setComposite(AlphaComposite.Clear);
						ig2.fillOval(x-24, y-3, 20, 24);
						ig2.setComposite(oldComposite);
						ig2.drawOval(x-24, y-3, 20, 24);
					}

				}


			}

			// Drawn after the items so the white body covers any overlap.
			ig2.setColor(Color.WHITE);
			ig2.fillRoundRect(centerX - width/2, centerY - depth/2, width, depth, 18, 18);
			ig2.setColor(Color.BLACK);
			ig2.drawRoundRect(centerX - width/2, centerY - depth/2, width, depth, 18, 18);

			ig2.setColor(new Color(0.5f, 0.5f, 0.5f, 1.0f));
			if (depth >= 108) {

				for (int i = 0; i < n; i++) {
					if (i == 0) {
						ig2.drawRoundRect(centerX - r*n/2 + 36 - f, centerY - 6, r-45, 12, 6, 6);
					} else if (i == n-1) {
						ig2.drawRoundRect(centerX - r*n/2 + r*i + 9 - f, centerY - 6, r-45, 12, 6, 6);
					} else {
						ig2.drawRoundRect(centerX - r*n/2 + r*i + 9 - f, centerY - 6, r-18, 12, 6, 6);
					}
				}

			}

			String postfix = "";
			if (flags == 0) {
				// Restoring the transform before the text keeps the label upright.
				ig2.setTransform(oldTransform);

				Color c =ig2.getColor();
				Color color1 = new Color(0.0f, 0.0f, 0.0f, 0.8f);
				ig2.setColor(color1);

				Font f0 = ig2.getFont();
				f0 = new Font(null, Font.BOLD, 16);
				ig2.setFont(f0);

				StringBuffer sizes = new StringBuffer();
				sizes.append("B/H/T: ");
				sizes.append(width);
				sizes.append("/");
				sizes.append(107*10);
				sizes.append("/");
				sizes.append(depth);

				String dimensionString = sizes.toString();
				float fw = ig2.getFontMetrics().stringWidth(dimensionString);

				ig2.drawString(dimensionString, centerX - fw/2f, imageHeight-10);

			} else if (flags == 2) {
				postfix = "W";

				{
					// Same arrow and text as drawWidthMark, except that the arrow stays rotated
					// and the transform is reset only before the text.
					Color c =ig2.getColor();
					Color color1 = new Color(0.0f, 0.0f, 0.0f, 0.8f);
					ig2.setColor(color1);

					Stroke oldStroke = ig2.getStroke();
					ig2.setStroke(new BasicStroke(2f));
					ig2.drawLine(centerX - width/2 + 4, centerY, centerX + width/2 - 4, centerY);
					ig2.setStroke(oldStroke);

					GeneralPath path = new GeneralPath();

					path.moveTo(centerX - width/2 + 2f, centerY);
					path.lineTo(centerX - width/2 + 12f, centerY - 8f);
					path.lineTo(centerX - width/2 + 12f, centerY + 8f);
					path.closePath();

					path.moveTo(centerX + width/2 - 2f, centerY);
					path.lineTo(centerX + width/2 - 12f, centerY - 8f);
					path.lineTo(centerX + width/2 - 12f, centerY + 8f);
					path.closePath();

					ig2.fill(path);


					ig2.setTransform(oldTransform);

					StringBuffer sizes = new StringBuffer();
					sizes.append("Minimum Beite ");
					sizes.append(width);
					sizes.append(" cm");

					Font f0 = ig2.getFont();
					ig2.setFont(new Font(null, Font.BOLD, 18));

					String dimensionString = sizes.toString();
					float fw = ig2.getFontMetrics().stringWidth(dimensionString);

					ig2.drawString(dimensionString, centerX - fw/2f, 30);
					ig2.setFont(f0);

					ig2.setColor(c);
				}

			}



			ig2.dispose();

			// Same naming scheme as drawCtImage, with an HD_ prefix.
			ImageIO.write(bi, "png", new File(System.getProperty("user.home") + "/Documents/KSERIE/HD_" + Integer.toHexString(n-2).toUpperCase() + "" + (depth/9-9) + "" + (r/9-7) + "" + ((a/9)-1) + "" + ((b/9)-1)+ postfix + ".png"));

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * Variant with k = n/2 pairs of larger squares (v=60), small bars beside each pair, end
	 * squares only where an end width is 81 at depth 162, and divider lines; an n below 2 makes k
	 * 0, and the division for p throws ArithmeticException.
	 */
	private void drawWbImage(int r, int n, int a, int b, int depth, int flags) {
		System.out.println("drawWB(r:"+r+", n:"+n+", a:"+a+", b:"+b+", d:"+depth+", flags:"+flags+")");

		int width = a+r*n+b;
		int imageWidth = width + 100;
		int imageHeight = 310;
		int centerX = imageWidth/2, centerY = imageHeight/2;

		try {
			BufferedImage bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

			Graphics2D ig2 = bi.createGraphics();
			ig2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ig2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Color color1 = new Color(0.5f, 0.5f, 0.5f, 0.8f);
			ig2.setColor(color1);

			int k = n/2, v = 60, s = v/2, p = r*n/k, m = (p - v)/2;
			int f = (b-a)/2;

			for (int i = 0; i < k; i++) {
				int x = centerX - (p * (k - i * 2) / 2) + m-f;

				ig2.drawRoundRect(x, centerY - (depth/2 + (s+9)), v, v, 24, 24);
				ig2.drawRoundRect(x, centerY - (depth/2 + s), v, v, 24, 24);

				ig2.drawRoundRect(x-6, centerY - (depth/2 + (s-12)), 6, 30, 6, 6);
				ig2.drawRoundRect(x+v, centerY - (depth/2 + (s-12)), 6, 30, 6, 6);

				ig2.drawRoundRect(x, centerY + (depth/2 - (s-9)), v, v, 24, 24);
				ig2.drawRoundRect(x, centerY + (depth/2 - s), v, v, 24, 24);

				ig2.drawRoundRect(x-6, centerY + (depth/2 - (s-12)), 6, 30, 6, 6);
				ig2.drawRoundRect(x+v, centerY + (depth/2 - (s-12)), 6, 30, 6, 6);
			}


			// Left end decoration is drawn only for the single case a=81, depth=162; the block
			// below checks b for the right end.
			if (a == 81 && depth == 162) {

				ig2.drawRoundRect(centerX - (width/2 + (s+9)), centerY - s, v, v, 24, 24);
				ig2.drawRoundRect(centerX - (width/2 + s), centerY - s, v, v, 24, 24);

				ig2.drawRoundRect(centerX - (width/2 + (s-12)), centerY - (s+6), 30, 6, 6, 6);
				ig2.drawRoundRect(centerX - (width/2 + (s-12)), centerY + s, 30, 6, 6, 6);

			}

			if (b == 81 && depth == 162) {

				ig2.drawRoundRect(centerX + (width/2 - (s-9)), centerY - s, v, v, 24, 24);
				ig2.drawRoundRect(centerX + (width/2 - s), centerY - s, v, v, 24, 24);

				ig2.drawRoundRect(centerX + (width/2 - (s-12)), centerY - (s+6), 30, 6, 6, 6);
				ig2.drawRoundRect(centerX + (width/2 - (s-12)), centerY + s, 30, 6, 6, 6);

			}

			ig2.setColor(Color.WHITE);
			ig2.fillRoundRect(centerX - width/2, centerY - depth/2, width, depth, 18, 18);
			ig2.setColor(Color.BLACK);
			ig2.drawRoundRect(centerX - width/2, centerY - depth/2, width, depth, 18, 18);


			ig2.setColor(new Color(0.5f, 0.5f, 0.5f, 1.0f));
			// Marks where the 81-wide end meets the middle, plus a bar depth-126 high, which is 36
			// at depth 162.
			if (a == 81 && depth == 162) {
				ig2.drawLine(centerX - (width/2 - a), centerY - depth/2, centerX - (width/2 - a), centerY + depth/2);
				ig2.drawRoundRect(centerX - (width/2 - 60), centerY - (depth - 126)/2, 12, depth - 126, 6, 6);
			}

			if (b == 81 && depth == 162) {
				ig2.drawLine(centerX + (width/2 - b), centerY - depth/2, centerX + (width/2 - b), centerY + depth/2);
				ig2.drawRoundRect(centerX + (width/2 - 72), centerY - (depth - 126)/2, 12, depth - 126, 6, 6);
			}

			// A divider is drawn at every second inner joint, measured from the left end a; for
			// n=5, i runs from 1 to 3 and only i=2 draws, at 2r past the end.
			for (int i = 1; i < n-1; i++) {
				// nur jedes 2.
				if (i%2==0)
					ig2.drawLine(centerX - (width/2 - a) + i*r, centerY - depth/2, centerX - (width/2 - a) + i*r, centerY + depth/2);
			}


			if (depth >= 108) {

				for (int i = 0; i < n; i++) {
					if (i == 0) {
						ig2.drawRoundRect(centerX - r*n/2 + 36 - f, centerY - 6, r-45, 12, 6, 6);
					} else if (i == n-1) {
						ig2.drawRoundRect(centerX - r*n/2 + r*i + 9 - f, centerY - 6, r-45, 12, 6, 6);
					} else {
						ig2.drawRoundRect(centerX - r*n/2 + r*i + 9 - f, centerY - 6, r-18, 12, 6, 6);
					}
				}

			}

			String postfix = "";
			// flags 1 adds the depth mark with suffix "D", and flags 2 adds the width mark with
			// "W".
			if (flags == 0) {

				Color c =ig2.getColor();
				color1 = new Color(0.0f, 0.0f, 0.0f, 0.8f);
				ig2.setColor(color1);

				Font f0 = ig2.getFont();
				f0 = new Font(null, Font.BOLD, 16);
				ig2.setFont(f0);

				StringBuffer sizes = new StringBuffer();
				sizes.append("B/H/T: ");
				sizes.append(width);
				sizes.append("/");
				sizes.append(75*10);
				sizes.append("/");
				sizes.append(depth);

				String dimensionString = sizes.toString();
				float fw = ig2.getFontMetrics().stringWidth(dimensionString);

				ig2.drawString(dimensionString, centerX - fw/2f, imageHeight-10);

			} else if (flags == 1) {
				postfix = "D";

				drawDepthMark(ig2, centerX, centerY, depth);

			} else if (flags == 2) {
				postfix = "W";

				drawWidthMark(ig2, centerX, centerY, width);

			}



			ig2.dispose();

			ImageIO.write(bi, "png", new File(System.getProperty("user.home") + "/Documents/KSERIE/KB_" + Integer.toHexString(n-2).toUpperCase() + "" + (depth/9-9) + "" + (r/9-7) + "" + ((a/9)-1) + "" + ((b/9)-1)+ postfix + ".png"));

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * Draws a vertical double arrow across the full depth, with the line inset 4 pixels and the
	 * tips 2 pixels, and a centred label 30 pixels from the top; color, stroke and font are put
	 * back so the caller's state is kept.
	 */
	private void drawDepthMark(Graphics2D ig2, int centerX, int centerY, int depth) {

		Color c =ig2.getColor();
		Color color1 = new Color(0.0f, 0.0f, 0.0f, 0.8f);
		ig2.setColor(color1);

		Stroke oldStroke = ig2.getStroke();
		ig2.setStroke(new BasicStroke(2f));
		ig2.drawLine(centerX, centerY - (depth/2-4), centerX, centerY + (depth/2-4));
		ig2.setStroke(oldStroke);

		GeneralPath path = new GeneralPath();

		// Each arrowhead is a triangle 10 pixels deep and 16 wide.
		path.moveTo(centerX, centerY - (depth/2-2));
		path.lineTo(centerX - 8f, centerY - (depth/2-12));
		path.lineTo(centerX + 8f, centerY - (depth/2-12));
		path.closePath();

		path.moveTo(centerX, centerY + (depth/2-2));
		path.lineTo(centerX - 8f, centerY + (depth/2-12));
		path.lineTo(centerX + 8f, centerY + (depth/2-12));
		path.closePath();

		ig2.fill(path);

		StringBuffer work2 = new StringBuffer();
		work2.append("Minimum Tiefe ");
		work2.append(depth);
		work2.append(" cm");

		Font f0 = ig2.getFont();
		ig2.setFont(new Font(null, Font.BOLD, 18));

		String dimensionString2 = work2.toString();
		float fw2 = ig2.getFontMetrics().stringWidth(dimensionString2);

		ig2.drawString(dimensionString2, centerX - fw2/2f, 30);
		ig2.setFont(f0);

		ig2.setColor(c);
	}

	/**
	 * Horizontal counterpart of drawDepthMark, spanning the full width along the centre line.
	 */
	private void drawWidthMark(Graphics2D ig2, int centerX, int centerY, int width) {

		Color c =ig2.getColor();
		Color color1 = new Color(0.0f, 0.0f, 0.0f, 0.8f);
		ig2.setColor(color1);

		Stroke oldStroke = ig2.getStroke();
		ig2.setStroke(new BasicStroke(2f));
		ig2.drawLine(centerX - width/2 + 4, centerY, centerX + width/2 - 4, centerY);
		ig2.setStroke(oldStroke);

		GeneralPath path = new GeneralPath();

		path.moveTo(centerX - width/2 + 2f, centerY);
		path.lineTo(centerX - width/2 + 12f, centerY - 8f);
		path.lineTo(centerX - width/2 + 12f, centerY + 8f);
		path.closePath();

		path.moveTo(centerX + width/2 - 2f, centerY);
		path.lineTo(centerX + width/2 - 12f, centerY - 8f);
		path.lineTo(centerX + width/2 - 12f, centerY + 8f);
		path.closePath();

		ig2.fill(path);

		StringBuffer work2 = new StringBuffer();
		work2.append("Minimum Beite ");
		work2.append(width);
		work2.append(" cm");

		Font f0 = ig2.getFont();
		ig2.setFont(new Font(null, Font.BOLD, 18));

		String dimensionString2 = work2.toString();
		float fw2 = ig2.getFontMetrics().stringWidth(dimensionString2);

		ig2.drawString(dimensionString2, centerX - fw2/2f, 30);
		ig2.setFont(f0);

		ig2.setColor(c);
	}

	/**
	 * Scales the whole source image to the given size. The output format is the text after the
	 * last dot of destFile, and with no dot the whole name is used. ImageIO.read returns null when
	 * no reader fits, and the following getType then throws a NullPointerException that is not
	 * caught here.
	 */
	public static void resizeImage(String srcFile, String destFile, int width, int height) {
		try {
			BufferedImage bi = ImageIO.read(new File(srcFile));
			BufferedImage newBI = new BufferedImage(width, height, bi.getType());
			Graphics2D g = newBI.createGraphics();
			g.drawImage(bi, 0, 0, width, height, null);
			g.dispose();
			ImageIO.write(newBI, destFile.substring(destFile.lastIndexOf(".") + 1), new File(destFile));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns a new list of the widths in ascending offset order; changing the list leaves the map
	 * unchanged.
	 */
	public ArrayList getValues() {
		ArrayList list = new ArrayList(valuesByKey.values());

		return list;
	}

	public float[] getValuesArray() {
		ArrayList list = getValues();

		float[] values = new float[list.size()];

		int i = 0;
		for (Iterator it = list.iterator(); it.hasNext();) {
			Float number = (Float)it.next();
			// A null entry becomes NaN.
			values[i++] = (number != null) ? number.floatValue() : Float.NaN;
		}
		return values;
	}

	/**
	 * Resets the name counters to 1, then lays out the whole run with nothing placed on either
	 * side yet; the shadow is added afterwards from the translation held in transform.
	 */
	public void initialize(float[] rA, XKT[] ti) {
		this.segmentWidths = rA;
		this.sections = ti;
		this.tag = tag;

		dCount = 1;
		mCount = 1;

		layoutRow(sideA+sideB+sideC, sideA, sideB, sideC, sideD, 0, 0);
		Vector3f trlt = new Vector3f();
		transform.get(trlt);
		// Shadow half-extents are depth/2 - 270 across and width/2 - 90 along; e.g. depth 1080 and
		// width 2340 give 270 and 1080.
		float hx = depth*0.5f - 270f;
		float hz = width*0.5f - 90f;
		float y;

		// The shadow is offset by the negated translation height.
		y = -trlt.y;
		Point3f[] shadowY = {
				new Point3f(-hx, y, hz),
				new Point3f(-hx, y, -hz),
				new Point3f(hx, y, -hz),
				new Point3f(hx, y, hz)
		};
		// add shadow
		innerGroup.addChild(new ShadowGroup(shadowY));

	}


	/**
	 * Gives the part the name of an existing child with the same key, or a new numbered name.
	 */
	private void assignUniqueName(Component2 c) {
		// A new part is matched against children of the same kind by key, and the first match's
		// name is reused, so equal parts share a name. The part is added only after this call, so
		// it never matches itself. E.g. two XKD parts with the same key both become D1, and a
		// third with another key becomes D2; parts of any other kind are left unnamed here.
		String key = c.getKey();

		if (c instanceof XKD) {

			if (childGroup != null) {
				Enumeration children = childGroup.getAllChildren();

				while (children.hasMoreElements()) {
					Component2 child = (Component2)children.nextElement();
					if (child instanceof XKD) {
						if (child.getKey().equals(key)) {
							c.setName(child.getName());
							return;
						}
					}
				}
			}

			c.setName("D" + dCount);
			dCount++;

		} else if (c instanceof XKM) {

			if (childGroup != null) {
				Enumeration children = childGroup.getAllChildren();

				while (children.hasMoreElements()) {
					Component2 child = (Component2)children.nextElement();
					if (child instanceof XKM) {
						if (child.getKey().equals(key)) {
							c.setName(child.getName());
							return;
						}
					}
				}
			}

			c.setName("M" + mCount);
			mCount++;

		}
	}

	/**
	 * Next numbers for new D and M names; initialize resets both to 1.
	 */
	private int dCount, mCount;

	/**
	 * width is the whole run, remaining the middle length still to place, a and b the end widths,
	 * s the step, and leftOffset and rightOffset the lengths already placed from each end; piece
	 * centre positions are measured from the middle of width.
	 */
	private void layoutRow(float width, float remaining, float a, float b, float s, float leftOffset, float rightOffset) {

		// 810: in sealing mode, ends at least this wide become parts of their own, and the longer
		// side is not shortened below this value.
		final float limit = 270f*3f;

		boolean sealingLines = (flags & 0x100) != 0;
		boolean miterSide = !sealingLines;

		// So (a - leftShift) is segmentWidths[0] when a is non-zero and 0 otherwise, and (b -
		// rightShift) is likewise the last width or 0.
		leftShift = (a!=0) ? a - segmentWidths[0] : 0;
		rightShift = (b!=0 && b != segmentWidths[segmentWidths.length-1]) ? b - segmentWidths[segmentWidths.length-1] : 0;

		float wA = a;
		float wB = b;
		// wide ends become parts of their own
		if (sealingLines) {

			// A left end of 810 or more becomes a "DA" part of width a centred at a/2 - width/2;
			// setting leftShift to a makes (a - leftShift) 0, and wA = 0 starts k from nothing.
			if (a >= limit) {

				addPart("DA", a, 270f, 0f, findLeftSegments(a-270, 270), depth, depth3, appearanceCode, a/2f-width/2f);

				leftOffset += a;
				leftShift = a;

				wA = 0f;
			}
			if (b >= limit) {

				addPart("DB", b, 270f, 0f, findRightSegments(b-270, 270), depth, depth3, appearanceCode, -(b/2f-width/2f));

				rightOffset += b;
				rightShift = b;

				wB = 0f;
			}

		}


		// Cap on each side's growth; in sealing mode the loop narrows it for each side.
		float limitP = maxSpan - 1f*s;
		float k = wA, r = wB;

		int c1 = 0, c2 = 0;
		// The run is split only when the remainder plus both ends exceeds maxSpan. E.g. with s=90,
		// remaining 1800 and ends of 270 each, the total is 2340 > 2250; each loop pass moves 90
		// to each side until remaining is 0, leaving k=r=1170, and the pieces are centred at -585
		// and +585.
		if (remaining+k+r > maxSpan) {

			while (remaining > 0) {

				// Each full pass gives one step to each side that is still within its cap; a side
				// past its cap sets c1 or c2 instead.
				if (remaining >= 2f*s) {
					if (sealingLines) {
						// In sealing mode the cap becomes the covered end width plus one step.
						limitP = Math.min(a-leftShift+s, maxSpan-1f*s);
					}

					if (!(k > limitP)) {
						k += s;
						remaining -= s;
					} else {
						c1 = 1;
					}

					if (sealingLines) {
						limitP = Math.min(b-rightShift+s, maxSpan-1f*s);
					}
					if (!(r > limitP)) {
						r += s;
						remaining -= s;
					} else {
						c2 = 1;
					}

				}

				// remain?
				if (remaining == 0) {

					// if equal k/r
					if (miterSide) {
						// Without sealing lines, a one-step difference is split so both sides end
						// equal: k=3s and r=2s both become 2.5s.
						if (k-r == s) {
							k -= s/2.0;
							r += s/2.0;
						} else if (r-k == s) {
							r -= s/2.0;
							k += s/2.0;
						}
					}

				} else if (remaining == s) {

					// With one step left, it is split half and half when both sides allow, and
					// otherwise goes to the shorter side (to r when they are equal). E.g. a
					// remaining of 1890 in the example above leaves 90 after ten passes, and
					// k=r=1170 become 1215 each.
					float maxK = maxSpan - s;

					if (miterSide && !(k > maxK) && !(r > maxK)) {
						k += s/2.0;
						r += s/2.0;
						remaining -= s;

						break;
					}

					if (k >= r) {
						if (!(r > maxK)) {
							r += s;
							remaining -= s;

							break;
						}
					} else {
						if (!(k > maxK)) {
							k += s;
							remaining -= s;

							break;
						}
					}

					// Both sides are past maxK. Without sealing lines they take half a step each
					// if that keeps them within maxK+s/2; otherwise each gives back half a step
					// when it is at least 1.5s, leaving two steps for the recursive call. With
					// sealing lines the longer side gives back a full step if it stays at or above
					// limit.
					if (k > maxK && r > maxK) {

						if (miterSide) {
							if (!(k > maxK+s/2.0) && !(r > maxK+s/2.0)) {
								k += s/2.0;
								r += s/2.0;
								remaining -= s;
								break;
							}

							// opt: 3/2 optimal
							if (!(k < 1.5*s) && !(r < 1.5*s)) {
								k -= s/2.0;
								r -= s/2.0;
								remaining += s;
							}

							break;

						} else if (k > r) {

							if (!(k-s < limit)) {
								k -= s;
								remaining += s;
							}

						} else if (r > k) {

							if (!(r-s < limit)) {
								r -= s;
								remaining += s;
							}

						}

						if ((remaining+s) < maxSpan) {
							System.out.println(" ((k + r) < max)");
						}

					}

					break;
				}

				// Both sides have reached their cap, or less than two steps are left, so the rest
				// goes to the recursive call.
				if ((c1 == 1 && c2 == 1) || remaining < 2f*s) {
					break;
				}

			}


			{
				// The segment search starts past the covered end (leftOffset + a - leftShift) and
				// must come right before addPart, which reads the extras it leaves; the first
				// piece from the left is "CL", later ones "IL".
				int[] rAa0 = findLeftSegments(k - (a - leftShift), leftOffset+(a - leftShift));
				addPart(leftOffset==0 ? "CL" : "IL", k, rightExtra+(a - leftShift), leftExtra, rAa0, depth, depth3, appearanceCode, k/2f-width/2f+leftOffset);
				leftOffset += k;
			}
			{
				// Mirror for the right piece, centred at -(r/2 - width/2) - rightOffset.
				int[] rA0b = findRightSegments(r - (b - rightShift), rightOffset+(b - rightShift));
				addPart(rightOffset==0 ? "CR" : "IR", r, leftExtra+(b - rightShift), rightExtra, rA0b, depth, depth3, appearanceCode, -(r/2f-width/2f)-rightOffset);
				rightOffset += r;
			}

			if (remaining > 0) {
				// The nested call gets zero ends, so its shifts are 0 and no end part is split off
				// again.
				layoutRow(width, remaining, 0f, 0f, s, leftOffset, rightOffset);
			}

		} else if (leftOffset == 0 || rightOffset == 0) {
			// on one side only or remain section

			{
				// No split is needed and at most one side is placed: one piece of remaining+k+r
				// centred at (leftOffset - rightOffset)/2. It is "O" when nothing is placed yet,
				// "CL" when only the left is free, and "CR" when only the right is.
				int[] rA0b = 	(leftOffset == 0) ? findLeftSegments(remaining + k - (a - leftShift), leftOffset+(a - leftShift))
						:findRightSegments(remaining + r - (b - rightShift), rightOffset+(b - rightShift));
				addPart(leftOffset == 0 && rightOffset == 0 ? "O" : (leftOffset!=0 && rightOffset!=0) ? "IL" : leftOffset==0 ? "CL" : "CR", remaining+k+r,
						leftOffset==0 ? rightExtra+(a - leftShift) : leftExtra+(b - rightShift), leftOffset==0 ? leftExtra+(b - rightShift) : rightExtra+(a - leftShift), rA0b, depth, depth3, 	appearanceCode, (leftOffset-rightOffset)/2f);
			}

		} else {
			// both only remain section and if != 0

			{
				// With both sides placed, the middle remainder becomes one "IR" piece whose
				// segments are found from the right end.
				int[] rA0b = findRightSegments(remaining + r - (b - rightShift), rightOffset+(b - rightShift));
				addPart("IR", remaining+k+r, leftExtra+(b - rightShift), (rightExtra+(a - leftShift)), rA0b, depth, depth3, appearanceCode, (leftOffset-rightOffset)/2f);
			}

		}

		return;

	}

	/**
	 * Returns the indices of the segments that meet a stretch of length k starting sum from the
	 * left end. Segments up to sum are skipped, with rightExtra holding sum minus their total,
	 * which is negative when the last skipped one reaches into the stretch; that segment is then
	 * included. leftExtra ends as k minus the covered length. E.g. widths all 90, sum 270 and k
	 * 360 give [3,4,5,6] with both extras 0.
	 */
	private int[] findLeftSegments(float k, float sum) {

		float l = 0, r = 0;
		int i = 0;
		int done = -1;
		int done2 = -1;

		rightExtra = leftExtra = 0;
		// If k is 0 or less, no segment is visited and the result is the single index -1.
		for (; l < k; ) {

			if (sum > r) {
				r += segmentWidths[i];
				rightExtra = sum -r;
			} else {
				if (done == -1) {
					done = rightExtra < 0 ? i-1 : i;
				}
				done2 = i;

				l += segmentWidths[i];
				leftExtra = k - (l - rightExtra);
			}
			i++;

		}
		int[] rAa0 = new int[done2-done+1];
		for (i = 0; i < rAa0.length; i++) {
			rAa0[i] = done++;
		}
		return rAa0;

	}

	/**
	 * Mirror walk from the last index: the roles of the two extras swap, and the indices come back
	 * in descending order.
	 */
	private int[] findRightSegments(float k, float sum) {

		float l = 0, r = 0;
		int i = segmentWidths.length-1;
		int done = -1;
		int done2 = -1;

		leftExtra = rightExtra = 0;
		for (; l < k; ) {

			if (sum > r) {
				r += segmentWidths[i];
				leftExtra = sum -r;
			} else {
				if (done == -1) {
					done = leftExtra < 0 ? i+1 : i;
					if (leftExtra < 0) {

					}
				}
				done2 = i;

				l += segmentWidths[i];
				rightExtra = k - (l - leftExtra);
			}
			i--;

		}
		int[] rAa0 = new int[done-done2+1];
		for (i = 0; i < rAa0.length; i++) {
			// An index past the end is printed, and that entry stays 0.
			if (done >= segmentWidths.length) {
				System.out.println("!!! rA.length:"+segmentWidths.length+" i0:"+done);
			} else {
				rAa0[i] = done;
			}
			done--;
		}
		return rAa0;

	}

	/**
	 * Returns a reversed copy for the mirrored second label half; the input is unchanged.
	 */
	private float[] reverse(float[] rA) {

		float[] newRa = new float[rA.length];
		for (int i = 0; i < rA.length; i++) {
			newRa[rA.length - 1 - i] = rA[i];
		}
		return newRa;
	}


	/**
	 * Records the piece, then adds its labels and one or two XKD parts at height 24 and position
	 * offset; right pieces (CR, IR) are turned 180 degrees.
	 */
	private void addPart(String id, float width, float aOffset, float bOffset, int[] rA, float depth, float depth2, int appearanceCode, float offset) {
		boolean counter = (depth2 > 0) && ((flags & 0x4000) != 0);
		float y = 24f;

		// The piece is stored before the width check, so pieces narrower than 630 still appear in
		// getValues although no part is built for them.
		valuesByKey.put(new Float(offset), new Float(width));

		if (width < 630f) {
			System.out.println("!w:"+width);
			return;
		}

		int partCount = 0;

		addPartLabels(id, width, aOffset, bOffset, rA, depth, depth2, appearanceCode, offset);

		// A sealing-mode end piece becomes one XKD with depth and width swapped in its first size
		// arguments, turned -90 degrees for "DA" and +90 for "DB"; it leaves partCount at 0.
		if (id.startsWith("D")) {
			Component2 dsc = new XKD(id.substring(0, 1), depth, 20f-4f, width, aOffset, bOffset, rA, depth2, counter, appearanceCode);
			dsc.setRotationDegrees(0, id.equals("DA") ? -90 : 90, 0);

			dsc.setPosition(0, y, offset);
			((XKD)dsc).setKeyData(segmentWidths, sections);

			assignUniqueName(dsc);
			addC(dsc, null);

		} else {

			// Above a depth of 1440 the part is split into two halves of depth/2 at -depth/4 and
			// +depth/4; the half on the + side is always the turned one, and the second half
			// created gets aOffset and bOffset swapped.
			if (depth > 1440f) {

				if (id.equals("O")) {

					Component2 dsc1 = new XKD("U1", width, 20f-4f, depth*0.5f, aOffset, bOffset, rA, depth2, counter, appearanceCode);
					dsc1.setPosition(-depth*0.25f, y, offset);
					((XKD)dsc1).setKeyData(segmentWidths, sections);
					assignUniqueName(dsc1);
					addC(dsc1, null);
					partCount++;

					Component2 dsc2 = new XKD("U2", width, 20f-4f, depth*0.5f, bOffset, aOffset, rA, depth2, counter, appearanceCode);
					dsc2.setRotationDegrees(0, 180, 0);
					dsc2.setPosition(+depth*0.25f, y, offset);
					((XKD)dsc2).setKeyData(segmentWidths, sections);
					assignUniqueName(dsc2);
					addC(dsc2, null);
					partCount++;

				} else if (id.equals("CL")|id.equals("IL")) {

					// End pieces use L1/L2 and inner pieces T1/T2, while "O" uses U1/U2.
					Component2 dsc1 = new XKD(id.equals("CL") ? "L1" : "T1", width, 20f-4f, depth*0.5f, aOffset, bOffset, rA, depth2, counter, appearanceCode);
					dsc1.setPosition(-depth*0.25f, y, offset);
					((XKD)dsc1).setKeyData(segmentWidths, sections);
					assignUniqueName(dsc1);
					addC(dsc1, null);
					partCount++;

					Component2 dsc2 = new XKD(id.equals("CL") ? "L2" : "T2", width, 20f-4f, depth*0.5f, bOffset, aOffset, rA, depth2, counter, appearanceCode);
					dsc2.setRotationDegrees(0, 180, 0);
					dsc2.setPosition(+depth*0.25f, y, offset);
					((XKD)dsc2).setKeyData(segmentWidths, sections);
					assignUniqueName(dsc2);
					addC(dsc2, null);
					partCount++;

				} else {

					Component2 dsc1 = new XKD(id.equals("CR") ? "L1" : "T1", width, 20f-4f, depth*0.5f, aOffset, bOffset, rA, depth2, counter, appearanceCode);
					dsc1.setRotationDegrees(0, 180, 0);
					dsc1.setPosition(+depth*0.25f, y, offset);
					((XKD)dsc1).setKeyData(segmentWidths, sections);
					assignUniqueName(dsc1);
					addC(dsc1, null);
					partCount++;

					Component2 dsc2 = new XKD(id.equals("CR") ? "L2": "T2", width, 20f-4f, depth*0.5f, bOffset, aOffset, rA, depth2, counter, appearanceCode);
					dsc2.setPosition(-depth*0.25f, y, offset);
					((XKD)dsc2).setKeyData(segmentWidths, sections);
					assignUniqueName(dsc2);
					addC(dsc2, null);
					partCount++;

				}

			} else {

				// A single part is named by the first letter of the id, e.g. "C" for both CL and
				// CR.
				Component2 dsc = new XKD(id.substring(0, 1), width, 20f-4f, depth, aOffset, bOffset, rA, depth2, counter, appearanceCode);
				if (id.equals("CR")|id.equals("IR")) {
					dsc.setRotationDegrees(0, 180, 0);
				}
				dsc.setPosition(0, y, offset);
				((XKD)dsc).setKeyData(segmentWidths, sections);
				assignUniqueName(dsc);
				addC(dsc, null);
				partCount++;

			}

		}

		// Only pieces wider than limitWidth that built parts get the extra item, so end parts
		// never do.
		if (width > limitWidth && partCount > 0) {
			Component2 cc = new CustomItem("YT____14402250__", partCount);
			addC(cc, null);
		}

	}

	/**
	 * Labels take the actual segment widths (rA0) rather than indices, and a label depth cDepth
	 * stepped from the piece depth: below 1080 it is 720, below 1260 it is 990, and otherwise
	 * depth-180, e.g. 1350 gives 1170.
	 */
	private void addPartLabels(String id, float width, float aOffset, float bOffset, int[] rA, float depth, float depth2, int appearanceCode, float offset) {

		float[] rA0 = new float[rA.length];
		for (int i = 0; i < rA0.length; i++) {
			rA0[i] = segmentWidths[rA[i]];
		}


		float cy = 4f+4f;
		float cDepth;
		if (depth < 1080) {
			cDepth = 720;
		} else if (depth < 1260) {
			cDepth = 990;
		} else {
			cDepth = depth-180;
		}

		// Each end offset trims the label: by 90 for an offset of 270 or more, by 30 for a smaller
		// positive one, and not at all otherwise. E.g. aOffset 270 and bOffset 0 give w = width-90
		// and a centre shift c of 45, added for left pieces and subtracted for right ones.
		float d0 = aOffset >= 270 ? 90f : aOffset > 0 ? 30f : 0f;
		float d1 = bOffset >= 270 ? 90f : bOffset > 0 ? 30f : 0f;
		if (id.startsWith("D")) {
			// End label is 90 shorter than the part and moved 45 towards the middle of the run.
			Component2 cmi = new XKM(id.substring(0, 1), cDepth, 20f-4f, width-180f*0.5f,  aOffset-90, 0f, rA0, depth2, 514);
			cmi.setRotationDegrees(0, id.equals("DA") ? -90 : 90, 0);

			cmi.setPosition(0, cy, offset+(id.equals("DA") ? +45 : -45));
			assignUniqueName(cmi);
			addC(cmi, null);

		} else {

			float w = width-(d0+d1);
			float a = aOffset-d0, b = bOffset-d1;
			float c = (d0-d1)/2f;

			// Labels split in two from a depth of 1080, while parts split only above 1440; the
			// second half gets a reversed copy of the widths along with the swapped offsets.
			if (depth < 1080) {

				Component2 cmi = new XKM(id.substring(0, 1), w, 20f-4f, cDepth, a, b, rA0, depth2, 514);
				if (id.equals("CR")|id.equals("IR")) {
					cmi.setRotationDegrees(0, 180, 0);
					cmi.setPosition(0, cy, offset-(c));
				} else {
					cmi.setPosition(0, cy, offset+(c));
				}
				assignUniqueName(cmi);
				addC(cmi, null);

			} else {

				if (id.equals("O")) {

					Component2 cmi1 = new XKM("U", w, 20f-4f, cDepth*0.5f, a, b, rA0, depth2, 514);
					cmi1.setPosition(-cDepth*0.25f, cy, offset+c);
					assignUniqueName(cmi1);
					addC(cmi1, null);
					Component2 cmi2 = new XKM("U", w, 20f-4f, cDepth*0.5f, b, a, reverse(rA0), depth2, 514);
					cmi2.setRotationDegrees(0, 180, 0);
					cmi2.setPosition(+cDepth*0.25f, cy, offset+c);
					assignUniqueName(cmi2);
					addC(cmi2, null);

				} else if (id.equals("CL")|id.equals("IL")) {

					Component2 cmi1 = new XKM(id.equals("CL") ? "L1" : "T", w, 20f-4f, cDepth*0.5f, a, b, rA0, depth2, 514);
					cmi1.setPosition(-cDepth*0.25f, cy, offset+c);
					assignUniqueName(cmi1);
					addC(cmi1, null);
					Component2 cmi2 = new XKM(id.equals("CL") ? "L2" : "T", w, 20f-4f, cDepth*0.5f, b, a, reverse(rA0), depth2, 514);
					cmi2.setRotationDegrees(0, 180, 0);
					cmi2.setPosition(+cDepth*0.25f, cy, offset+c);
					assignUniqueName(cmi2);
					addC(cmi2, null);

				} else {

					Component2 cmi1 = new XKM(id.equals("CR") ? "L1" : "T", w, 20f-4f, cDepth*0.5f, a, b, rA0, depth2, 514);
					cmi1.setRotationDegrees(0, 180, 0);
					cmi1.setPosition(+cDepth*0.25f, cy, offset-c);
					assignUniqueName(cmi1);
					addC(cmi1, null);

					Component2 cmi2 = new XKM(id.equals("CR") ? "L2" : "T", w, 20f-4f, cDepth*0.5f, b, a, reverse(rA0), depth2, 514);
					cmi2.setPosition(-cDepth*0.25f, cy, offset-c);
					assignUniqueName(cmi2);
					addC(cmi2, null);

				}

			}

		}



	}


	/**
	 * Ignores every call; the layout is not rebuilt.
	 */
	@Override
	public void resize(float w, float b, float h) {
		// not supported
	}

	/**
	 * Forwards the call to each child; the part itself does nothing.
	 */
	@Override
	public void refreshAppearance() {
		if (childGroup != null) {
			Enumeration en = childGroup.getAllChildren();
			while (en.hasMoreElements()) {
				Component2 child = (Component2)en.nextElement();
				child.refreshAppearance();
			}
		}
	}

	/**
	 * Children are handled first, then the inherited handling for this part, all with the same
	 * CompoundEdit.
	 */
	@Override
	public void setAppearance(int code, int customColor, CompoundEdit ce) {

		if (childGroup != null) {
			Enumeration en = childGroup.getAllChildren();
			while (en.hasMoreElements()) {
				((Component2)en.nextElement()).setAppearance(code, customColor, ce);
			}
		}
		super.setAppearance(code, customColor, ce);
	}


	/**
	 * Always restores with this.mode and ignores the mode argument.
	 */
	@Override
	protected void restoreState(HashMap stateMap, int mode) {
		super.restoreState(stateMap, this.mode);
	}

	@Override
	public String getTypeName() {
		return null;
	}

	@Override
	public void reapplyAppearance() {
	}


	/**
	 * Returns the cached key or builds a new one.
	 * @see Component2#getKey()
	 */
	@Override
	public String getKey() {
		// The key is built once, and this method never clears cachedId, so later changes to width,
		// height, depth or appearanceCode do not show in it.
		if (cachedId == null) {

			StringBuffer sb = new StringBuffer("XKP");
			sb.append(formatFourDigits(width));
			sb.append(formatFourDigits(height));
			sb.append(formatFourDigits(depth));
			sb.append(System180.formatCode(appearanceCode));

			cachedId = sb.toString();
		}
		return cachedId;
	}

}
