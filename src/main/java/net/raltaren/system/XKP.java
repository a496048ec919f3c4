/*
 * Lays out a run of consecutive segments into pieces and builds the child components for each
 * piece. The segment widths arrive through setLayout. The class also carries standalone helpers
 * that print dimension tables and render plan images to PNG files. setLayout stores the widths,
 * builds the rack of per-segment options through clearSelection, then calls layoutSegments, which
 * picks piece spans from both ends inwards, maps each span onto segment indices with
 * findLeftSegments or findRightSegments and passes it to addPiece and addRailPieces. The find
 * methods leave leftEdgeOffset and rightEdgeOffset in fields that the next addPiece call reads, so
 * each find must run directly before its addPiece. setSelectedIndex and selectCM place, toggle and
 * remove table options in the rack slots left free, and positionMap keeps each piece's centre and
 * width for getOptionValues and the saved state.
 */
package net.raltaren.system;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class XKP
  extends Component2
  implements Externalizable, SelectionEditor
{
  private static final long serialVersionUID = 0L;
  /**
   * Passed to initGroups and to super.restoreState; this class never assigns it after the
   * initializer.
   */
  protected int sectionIndex = 0;
  /**
   * Only bit 0x100, read in layoutSegments and setSelectedIndex, and bit 0x4000, read in addPiece,
   * are tested here.
   */
  protected int layoutFlags;
  /**
   * The three widths sum to the total laid out; setLayout passes them to layoutSegments as r, L
   * and R in that order.
   */
  protected float leftWidth;
  protected float centerWidth;
  protected float rightWidth;
  /**
   * Step k by which layoutSegments grows each side span; every span change is a whole or half
   * multiple of it.
   */
  protected float raster;
  /**
   * Widths of the consecutive segments from left to right; the rack gets one slot per entry and
   * the find methods index into it. Stays null until setLayout or restoreState sets it, and
   * clearSelection does nothing while it is null.
   */
  float[] segmentWidths;
  /**
   * Pieces handed in by setLayout; clearSelection turns each enabled one into a table selection
   * and then sets this to null, so they are applied once.
   */
  XKT[] pieces;
  /**
   * Second depth passed to every child; setSelectedIndex places tables only when it is above 0 and
   * at least the table dimension plus 90.
   */
  float depth2;
  /**
   * L minus the width of the first segment, or L itself once a chain piece has taken the whole
   * left part; L - leftOverhang is therefore the first segment's width or 0, the amount the next
   * left piece skips.
   */
  private float leftOverhang;
  private float rightOverhang;
  /**
   * Scratch values written by findLeftSegments and findRightSegments and read by the addPiece call
   * that follows; each find call resets both to 0 before its walk.
   */
  private float leftEdgeOffset;
  private float rightEdgeOffset;
  /**
   * Maps each piece's centre offset dx to its width, sorted by dx; addPiece fills it, and it is
   * saved under state key 166.
   */
  TreeMap positionMap = new TreeMap();
  
  /**
   * Pieces wider than this get an extra CX part in addPiece.
   */
  public float maxLength = 2200.0F;
  /**
   * Set from the default maxLength when the object is built, so 2250; changing maxLength later
   * leaves it unchanged.
   */
  public float maxSpan = maxLength + 50.0F;
  
  /**
   * Next number for door and shelf assembly positions; setLayout resets both to 1 and
   * assignChildId advances them.
   */
  private int nextDoorIndex;
  private int nextShelfIndex;
  
  /**
   * Option switch group holding one slot per segment; created by clearSelection and required by
   * addPiece, setSelectedIndex, selectCM and restoreState.
   */
  protected OptionSwitchGroup rack;
  
  /**
   * Externalizable requires a public no-argument constructor; fields keep their defaults here
   * until state is restored.
   */
  public XKP() {}
  
  /**
   * Height is fixed at 32 and width is the sum of the three parts. segmentWidths is still null
   * here, so the clearSelection reached through initGroups returns at once.
   */
  public XKP(float leftPartWidth, float middlePartWidth, float rightPartWidth, float raster, float depth, float depth2, int appearanceCode, int layoutFlags)
  {
    locked = true;
    individual = false;
    height = 32.0F;
    width = (leftPartWidth + middlePartWidth + rightPartWidth);
    leftWidth = leftPartWidth;
    centerWidth = middlePartWidth;
    rightWidth = rightPartWidth;
    this.raster = raster;
    this.depth = depth;
    this.depth2 = depth2;
    this.appearanceCode = appearanceCode;
    this.layoutFlags = layoutFlags;
    // Runs after every field is set; because segmentWidths is still null no rack is built, so the
    // first setLayout finds rack null and builds it.
    initGroups(sectionIndex);
  }
  
  /**
   * Rebuilds the base groups, then the rack; the rack part only happens once segmentWidths is
   * known.
   */
  @Override
  protected void initGroups(int sectionIndex)
  {
    super.initGroups(sectionIndex);
    clearSelection();
  }
  
  /**
   * Prints 1460 rows, one per total length, each listing every left-raster-count-right combination
   * that sums to that total.
   */
  public void printDimensionTable()
  {
    ArrayList dimensionTable = new ArrayList();
    
    // The largest index reached is 12 * 108 + 81 + 81 = 1458, so 1460 rows cover every sum.
    for (int i = 0; i < 1460; i++) {
      dimensionTable.add(i + " ");
    }
    for (int i = 2; i < 13; i++) {
      for (int j = 0; j < 5; j++) {
        int mmw = j == 0 ? 63 : j == 1 ? 72 : j == 2 ? 81 : j == 3 ? 90 : 108;
        for (int k = 0; k < 6; k++) {
          // k picks one of six (right, left) pairs: (9,9), (36,9), (36,36), (81,9), (81,36),
          // (81,81).
          int mmr = k == 0 ? 9 : k == 1 ? 36 : k == 2 ? 36 : k == 3 ? 81 : k == 4 ? 81 : 81;
          int mml = k == 0 ? 9 : k == 1 ? 9 : k == 2 ? 36 : k == 3 ? 9 : k == 4 ? 36 : 81;
          // Example: i = 2, mmw = 63, k = 0 gives 126 + 9 + 9 = 144, so row 144 gets "(9-63*2-9)
          // ".
          int index = i * mmw + mmr + mml;
          String distanceText = "(" + mmr + "-" + mmw + "*" + i + "-" + mml + ") ";
          String d = (String)dimensionTable.get(index);
          d = d + distanceText;
          dimensionTable.set(index, d);
        }
      }
    }
    
    for (int i = 0; i < dimensionTable.size(); i++) {
      System.out.println(dimensionTable.get(i));
    }
  }
  
  /**
   * Collects distinct totals of i * mmw + mmr + mml for even counts i from 2 to 24 and prints them
   * in numeric order, each followed by every combination that yields it.
   */
  public void printSortedTable()
  {
    ArrayList dimensionTable = new ArrayList();
    ArrayList indices = new ArrayList();
    
    for (int i = 2; i < 25; i += 2) {
      // j runs from 1 to 3, so mmw takes only 720, 810 and 900.
      for (int j = 1; j < 4; j++) {
        int mmw = j == 0 ? 630 : j == 1 ? 720 : j == 2 ? 810 : j == 3 ? 900 : 1080;
        for (int k = 0; k < 3; k++) {
          int mmr = k == 0 ? 360 : k == 1 ? 810 : 810;
          int mml = k == 0 ? 360 : k == 1 ? 360 : 810;
          // Example: i = 2, mmw = 720, k = 0 gives 1440 + 360 + 360 = 2160, stored as "2160
          // (360-720*2-360) ".
          int index = i * mmw + mmr + mml;
          String distanceText = index + " ";
          String rangeText = "(" + mmr + "-" + mmw + "*" + i + "-" + mml + ") ";
          Integer indexObj = Integer.valueOf(index);
          // indices and dimensionTable are parallel lists: a total seen before has its range text
          // appended to the matching row instead of getting a new row.
          int indexIndex = indices.indexOf(indexObj);
          if (indexIndex == -1) {
            indices.add(indexObj);
            dimensionTable.add(new String(distanceText + rangeText));
          } else {
            String d = (String)dimensionTable.get(indexIndex);
            d = d + rangeText;
            dimensionTable.set(indexIndex, d);
          }
        }
      }
    }
    
    // The comparator orders rows by the number before the first space, so rows appear by total
    // rather than in insertion order.
    Collections.sort(dimensionTable, new NumericPrefixComparator());
    
    for (int i = 0; i < dimensionTable.size(); i++) {
      System.out.println(dimensionTable.get(i));
    }
  }
  
  /**
   * Renders drawHD images for counts n from 2 to 5, depths 81 to 162 in steps of 9 and rasters 72,
   * 81 and 90, with both margins 36 and flags 0.
   */
  public void generateAllDrawings()
  {
    for (int n = 2; n <= 5; n++) {
      for (int d = 81; d <= 162; d += 9) {
        for (int r = 72; r <= 90; r += 9) {
          int a = 36;
          int b = 36;
          // Keeps only runs with r * n at most 324: n = 4 with r = 81 gives 270 and passes, n = 4
          // with r = 90 gives 306 and is skipped.
          if (r * n - 54 <= 270)
          {
            drawHD(r, n, a, b, d, 0);
          }
        }
      }
    }
  }
  
  /**
   * Draws a plan view of a table with knob outlines above, below and, for deep tables, at the
   * ends, and writes it as a KC_ PNG; w = a + rasterValue * n + b and the image has 50 pixels of
   * margin on each side.
   */
  private void drawCT(int rasterValue, int n, int a, int b, int d, int flags)
  {
    System.out.println("drawCT(r:" + rasterValue + ", n:" + n + ", a:" + a + ", b:" + b + ", d:" + d + ", flags:" + flags + ")");
    int w = a + rasterValue * n + b;
    int imageWidth = w + 100;
    int imageHeight = 310;
    int centerX = imageWidth / 2;
    int centerY = imageHeight / 2;
    
    try
    {
      BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
      
      Graphics2D g2 = bufferedImage.createGraphics();
      
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      
      g2.setColor(new Color(0.5F, 0.5F, 0.5F, 0.8F));
      
      // One knob pair per 72 units of raster run; rasterValue * n must be at least 72, or
      // doorCount is 0 and the next division fails. Example: rasterValue 72, n 3 gives 3 doors of
      // width 72 with an inset of (72 - 54) / 2 = 9.
      int doorCount = (rasterValue * n) / 72;
      int knobSize = 54;
      int knobHalf = knobSize / 2;
      int doorWidth = rasterValue * n / doorCount;
      int doorInset = (doorWidth - knobSize) / 2;
      // Half the margin difference shifts the door run so it sits over the rasters rather than the
      // table centre; with equal margins it is 0.
      int marginDelta = (b - a) / 2;
      for (int i = 0; i < doorCount; i++) {
        // Left edge of knob i: the door run is centred on centerX, then the inset is added.
        // Example: w = 288, centerX = 194, 3 doors of 72 gives 194 - 108 + 9 = 95 for i = 0.
        int x1 = centerX - doorWidth * (doorCount - 2 * i) / 2 + doorInset - marginDelta;
        
        // Each position gets two outlines 9 apart, straddling the table edge at the top and
        // mirrored at the bottom.
        g2.drawRoundRect(x1, centerY - (d / 2 + knobHalf + 9), knobSize, knobSize, 24, 24);
        g2.drawRoundRect(x1, centerY - (d / 2 + knobHalf), knobSize, knobSize, 24, 24);
        
        g2.drawRoundRect(x1, centerY + (d / 2 - (knobHalf - 9)), knobSize, knobSize, 24, 24);
        g2.drawRoundRect(x1, centerY + (d / 2 - knobHalf), knobSize, knobSize, 24, 24);
      }
      // End knobs appear only for depths of 126 or more.
      if (d >= 126) {
        int x1 = centerX - (w / 2 + knobHalf + 9);
        
        g2.drawRoundRect(x1, centerY - knobHalf, knobSize, knobSize, 24, 24);
        x1 = centerX - (w / 2 + knobHalf);
        g2.drawRoundRect(x1, centerY - knobHalf, knobSize, knobSize, 24, 24);
        
        x1 = centerX + (w / 2 - (knobHalf - 9));
        g2.drawRoundRect(x1, centerY - knobHalf, knobSize, knobSize, 24, 24);
        x1 = centerX + (w / 2 - knobHalf);
        g2.drawRoundRect(x1, centerY - knobHalf, knobSize, knobSize, 24, 24);
      }
      g2.setColor(Color.WHITE);
      // The table top is filled after the knobs, so it covers their inner halves and only the
      // parts outside the edge stay visible.
      g2.fillRoundRect(centerX - w / 2, centerY - d / 2, w, d, 18, 18);
      g2.setColor(Color.BLACK);
      g2.drawRoundRect(centerX - w / 2, centerY - d / 2, w, d, 18, 18);
      
      g2.setColor(new Color(0.5F, 0.5F, 0.5F, 1.0F));
      // For depths of 108 or more, one bar per raster: the outer two start or end 36 inside the
      // run, the inner ends stop 9 short of each raster boundary. Example: r = 72 gives end bars
      // 27 long and middle bars 54 long.
      if (d >= 108) {
        for (int i = 0; i < n; i++) {
          if (i == 0) {
            g2.drawRoundRect(centerX - rasterValue * n / 2 + 36 - marginDelta, centerY - 6, rasterValue - 45, 12, 6, 6);
          }
          else if (i == n - 1) {
            g2.drawRoundRect(centerX - rasterValue * n / 2 + rasterValue * i + 9 - marginDelta, centerY - 6, rasterValue - 45, 12, 6, 6);
          }
          else {
            g2.drawRoundRect(centerX - rasterValue * n / 2 + rasterValue * i + 9 - marginDelta, centerY - 6, rasterValue - 18, 12, 6, 6);
          }
        }
      }
      // flags 0 adds a dimension caption at the bottom, flags 2 adds the width marker and a W
      // suffix; other values add neither.
      String suffix = "";
      if (flags == 0) {
        Color c = g2.getColor();
        g2.setColor(new Color(0.0F, 0.0F, 0.0F, 0.8F));
        Font font = g2.getFont();
        g2.setFont(new Font(null, Font.BOLD, 16));
        StringBuilder sb = new StringBuilder("B/H/T: ");
        sb.append(w);
        sb.append("/");
        sb.append(750);
        sb.append("/");
        sb.append(d);
        String text = sb.toString();
        FontMetrics metrics = g2.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        g2.drawString(text, centerX - textWidth / 2.0F, imageHeight - 10);
      } else if (flags == 2) {
        suffix = "W";
        drawWidthMarker(g2, centerX, centerY, w);
      }
      g2.dispose();
      
      // Name fields: n - 2 in upper-case hex, then d / 9 - 9, r / 9 - 7, a / 9 - 1 and b / 9 - 1.
      // Example: n 3, d 81, r 72, a = b = 36 gives KC_10133.png in the KSERIE folder under the
      // user's home.
      File outputfile = new File(System.getProperty("user.home") + "/Documents/KSERIE/KC_" + Integer.toHexString(n - 2).toUpperCase() + (d / 9 - 9) + (rasterValue / 9 - 7) + (a / 9 - 1) + (b / 9 - 1) + suffix + ".png");
      
      ImageIO.write(bufferedImage, "png", outputfile);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Same layout as drawCT but tilted, with randomly placed and randomly omitted figure outlines
   * around the table; writes an HD_ PNG named from the same fields.
   */
  private void drawHD(int r, int n, int a, int b, int d, int flags)
  {
    System.out.println("drawHD(r:" + r + ", n:" + n + ", a:" + a + ", b:" + b + ", d:" + d + ", flags:" + flags + ")");
    Color lightGray = new Color(0.5F, 0.5F, 0.5F, 0.8F);
    int w = a + r * n + b;
    int imageWidth = w + 100;
    int imageHeight = 310;
    int centerX = imageWidth / 2;
    int centerY = imageHeight / 2;
    
    try
    {
      BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
      
      Graphics2D g2 = bufferedImage.createGraphics();
      
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      
      // the drawing is tilted by 6 degrees around the image center
      AffineTransform saveAT = g2.getTransform();
      g2.transform(AffineTransform.getRotateInstance(0.10471975511965978, centerX, centerY));
      
      // With r * n at most 324, as generateAllDrawings ensures, doorCount is between 1 and 4,
      // keeping 12 / doorCount at 3 or more.
      int doorCount = (r * n) / 72;
      int hingeSize = 24;
      int hingeHalf = hingeSize / 2;
      int doorWidth = r * n / doorCount;
      int doorInset = (doorWidth - hingeSize) / 2;
      int marginDelta = (b - a) / 2;
      
      g2.setColor(lightGray);
      // Filling with AlphaComposite.Clear erases the pixels beneath, so each later shape hides the
      // outline drawn before it, and its own outline is then drawn over the cleared area.
      Composite backup = g2.getComposite();Composite cleared = AlphaComposite.Clear;
      
      Random random = new Random();
      
      for (int i = 0; i < doorCount; i++) {
        // nextInt(12 / doorCount) returns 1 with probability doorCount / 12 for small counts, so
        // with 3 doors each figure is left out one time in four; 12 / doorCount must stay above 0.
        if (random.nextInt(12 / doorCount) != 1) {
          int x1 = centerX - doorWidth * (doorCount - 2 * i) / 2 + doorInset - marginDelta;
          
          // Shifts x by -24 to 23 and, below, y by -24 to -1, so the figures do not line up.
          x1 += (random.nextInt(48) - 24);
          
          int y1 = centerY - (d / 2 + 28);
          
          y1 += (random.nextInt(24) - 24);
          
          g2.drawOval(x1, y1, 18, 14);
          
          // Clears the area of the rounded bar before outlining it, removing the oval lines that
          // fall inside it.
          g2.setComposite(cleared);
          g2.fillRoundRect(x1 + 6, y1 + 7, 6, 20, 6, 6);
          g2.setComposite(backup);
          
          g2.drawRoundRect(x1 + 6, y1 + 7, 6, 20, 6, 6);
          
          g2.setComposite(cleared);
          g2.fillOval(x1 - 3, y1 + 18, 24, 20);
          g2.setComposite(backup);
          
          g2.drawOval(x1 - 3, y1 + 18, 24, 20);
        }
        
        if (random.nextInt(12 / doorCount) != 1) {
          int x1 = centerX - doorWidth * (doorCount - 2 * i) / 2 + doorInset - marginDelta;
          
          x1 += (random.nextInt(48) - 24);
          
          int y1 = centerY + (d / 2 + 14);
          
          y1 += random.nextInt(24);
          
          g2.drawOval(x1, y1, 18, 14);
          
          g2.setComposite(cleared);
          g2.fillRoundRect(x1 + 6, y1 - 15, 6, 20, 6, 6);
          g2.setComposite(backup);
          
          g2.drawRoundRect(x1 + 6, y1 - 15, 6, 20, 6, 6);
          
          g2.setComposite(cleared);
          g2.fillOval(x1 - 3, y1 - 24, 24, 20);
          g2.setComposite(backup);
          
          g2.drawOval(x1 - 3, y1 - 24, 24, 20);
        }
      }
      // End figures are only tried for depths of 108 or more, each with the same chance of being
      // left out.
      if (d >= 108)
      {
        if (random.nextInt(12 / doorCount) != 1) {
          int x1 = centerX - (w / 2 + 28);
          
          x1 += (random.nextInt(24) - 24);
          
          int y1 = centerY - hingeHalf;
          
          y1 += (random.nextInt(24) - 12);
          
          g2.drawOval(x1, y1, 14, 18);
          
          g2.setComposite(cleared);
          g2.fillRoundRect(x1 + 7, y1 + 6, 20, 6, 6, 6);
          g2.setComposite(backup);
          
          g2.drawRoundRect(x1 + 7, y1 + 6, 20, 6, 6, 6);
          
          g2.setComposite(cleared);
          g2.fillOval(x1 + 18, y1 - 3, 20, 24);
          g2.setComposite(backup);
          
          g2.drawOval(x1 + 18, y1 - 3, 20, 24);
        }
        
        if (random.nextInt(12 / doorCount) != 1) {
          int x1 = centerX + (w / 2 + 13);
          
          x1 += random.nextInt(24);
          
          int y1 = centerY - hingeHalf;
          
          y1 += (random.nextInt(24) - 12);
          
          g2.drawOval(x1, y1, 14, 18);
          
          g2.setComposite(cleared);
          g2.fillRoundRect(x1 - 15, y1 + 6, 20, 6, 6, 6);
          g2.setComposite(backup);
          
          g2.drawRoundRect(x1 - 15, y1 + 6, 20, 6, 6, 6);
          
          g2.setComposite(cleared);
          g2.fillOval(x1 - 24, y1 - 3, 20, 24);
          g2.setComposite(backup);
          
          g2.drawOval(x1 - 24, y1 - 3, 20, 24);
        }
      }
      
      // The top is filled after the figures, so it hides any part of them that overlaps the table.
      g2.setColor(Color.WHITE);
      g2.fillRoundRect(centerX - w / 2, centerY - d / 2, w, d, 18, 18);
      g2.setColor(Color.BLACK);
      g2.drawRoundRect(centerX - w / 2, centerY - d / 2, w, d, 18, 18);
      
      g2.setColor(new Color(0.5F, 0.5F, 0.5F, 1.0F));
      if (d >= 108) {
        for (int i = 0; i < n; i++) {
          if (i == 0) {
            g2.drawRoundRect(centerX - r * n / 2 + 36 - marginDelta, centerY - 6, r - 45, 12, 6, 6);
          }
          else if (i == n - 1) {
            g2.drawRoundRect(centerX - r * n / 2 + r * i + 9 - marginDelta, centerY - 6, r - 45, 12, 6, 6);
          }
          else {
            g2.drawRoundRect(centerX - r * n / 2 + r * i + 9 - marginDelta, centerY - 6, r - 18, 12, 6, 6);
          }
        }
      }
      
      String suffix = "";
      if (flags == 0) {
        // Restores the unrotated transform so the caption is level; g2 is disposed afterwards, so
        // the transform is not set back.
        g2.setTransform(saveAT);
        Color c = g2.getColor();
        g2.setColor(new Color(0.0F, 0.0F, 0.0F, 0.8F));
        Font font = g2.getFont();
        g2.setFont(new Font(null, Font.BOLD, 16));
        StringBuilder sb = new StringBuilder("B/H/T: ");
        sb.append(w);
        sb.append("/");
        sb.append(1070);
        sb.append("/");
        sb.append(d);
        String text = sb.toString();
        FontMetrics metrics = g2.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        g2.drawString(text, centerX - textWidth / 2.0F, imageHeight - 10);
      }
      else if (flags == 2) {
        suffix = "W";
        
        Color c = g2.getColor();
        g2.setColor(new Color(0.0F, 0.0F, 0.0F, 0.8F));
        
        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke(2.0F));
        g2.drawLine(centerX - w / 2 + 4, centerY, centerX + w / 2 - 4, centerY);
        g2.setStroke(stroke);
        
        GeneralPath polyline = new GeneralPath();
        polyline.moveTo(centerX - w / 2 + 2, centerY);
        polyline.lineTo(centerX - w / 2 + 12, centerY - 8);
        polyline.lineTo(centerX - w / 2 + 12, centerY + 8);
        polyline.closePath();
        
        polyline.moveTo(centerX + w / 2 - 2, centerY);
        polyline.lineTo(centerX + w / 2 - 12, centerY - 8);
        polyline.lineTo(centerX + w / 2 - 12, centerY + 8);
        polyline.closePath();
        
        g2.fill(polyline);
        
        // The arrow is drawn in the tilted frame, and the transform is restored only for the
        // caption.
        g2.setTransform(saveAT);
        
        StringBuilder sb = new StringBuilder("Minimum Beite ");
        sb.append(w);
        sb.append(" cm");
        Font font = g2.getFont();
        g2.setFont(new Font(null, Font.BOLD, 18));
        
        String text = sb.toString();
        FontMetrics metrics = g2.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        g2.drawString(text, centerX - textWidth / 2.0F, 30.0F);
        g2.setFont(font);
        g2.setColor(c);
      }
      
      g2.dispose();
      
      // Same name fields as drawCT with the HD_ prefix; each run draws new random positions, so
      // output differs between runs.
      File outputfile = new File(System.getProperty("user.home") + "/Documents/KSERIE/HD_" + Integer.toHexString(n - 2).toUpperCase() + (d / 9 - 9) + (r / 9 - 7) + (a / 9 - 1) + (b / 9 - 1) + suffix + ".png");
      
      ImageIO.write(bufferedImage, "png", outputfile);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Draws a plan view with one wide hinge pair per two rasters, side hinges for margins of 81 on
   * 162-deep tables and divider lines every two rasters, then writes a KB_ PNG.
   */
  private void drawWB(int r, int n, int a, int b, int d, int flags)
  {
    System.out.println("drawWB(r:" + r + ", n:" + n + ", a:" + a + ", b:" + b + ", d:" + d + ", flags:" + flags + ")");
    int w = a + r * n + b;
    int imageWidth = w + 100;
    int imageHeight = 310;
    int centerX = imageWidth / 2;
    int centerY = imageHeight / 2;
    
    try
    {
      BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
      
      Graphics2D g2 = bufferedImage.createGraphics();
      
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      
      g2.setColor(new Color(0.5F, 0.5F, 0.5F, 0.8F));
      
      // One pair per two rasters, rounded down: n 2 or 3 gives 1, n 5 gives 2; n must be at least
      // 2, or the division below fails.
      int doorCount = n / 2;
      int hingeSize = 60;
      int hingeHalf = hingeSize / 2;
      int doorWidth = r * n / doorCount;
      int doorInset = (doorWidth - hingeSize) / 2;
      int marginDelta = (b - a) / 2;
      
      for (int i = 0; i < doorCount; i++)
      {
        int x1 = centerX - doorWidth * (doorCount - 2 * i) / 2 + doorInset - marginDelta;
        
        g2.drawRoundRect(x1, centerY - (d / 2 + (hingeHalf + 9)), hingeSize, hingeSize, 24, 24);
        g2.drawRoundRect(x1, centerY - (d / 2 + hingeHalf), hingeSize, hingeSize, 24, 24);
        
        // Small upright bars 6 wide sit just left and right of each hinge outline.
        g2.drawRoundRect(x1 - 6, centerY - (d / 2 + (hingeHalf - 12)), 6, 30, 6, 6);
        g2.drawRoundRect(x1 + hingeSize, centerY - (d / 2 + (hingeHalf - 12)), 6, 30, 6, 6);
        
        g2.drawRoundRect(x1, centerY + (d / 2 - (hingeHalf - 9)), hingeSize, hingeSize, 24, 24);
        g2.drawRoundRect(x1, centerY + (d / 2 - hingeHalf), hingeSize, hingeSize, 24, 24);
        
        g2.drawRoundRect(x1 - 6, centerY + (d / 2 - (hingeHalf - 12)), 6, 30, 6, 6);
        g2.drawRoundRect(x1 + hingeSize, centerY + (d / 2 - (hingeHalf - 12)), 6, 30, 6, 6);
      }
      
      // Side hinges are drawn only when the margin is exactly 81 and the depth exactly 162; the
      // same test later adds the margin line and the bar inside it.
      if ((a == 81) && (d == 162)) {
        g2.drawRoundRect(centerX - (w / 2 + (hingeHalf + 9)), centerY - hingeHalf, hingeSize, hingeSize, 24, 24);
        g2.drawRoundRect(centerX - (w / 2 + hingeHalf), centerY - hingeHalf, hingeSize, hingeSize, 24, 24);
        g2.drawRoundRect(centerX - (w / 2 + (hingeHalf - 12)), centerY - (hingeHalf + 6), 30, 6, 6, 6);
        g2.drawRoundRect(centerX - (w / 2 + (hingeHalf - 12)), centerY + hingeHalf, 30, 6, 6, 6);
      }
      if ((b == 81) && (d == 162)) {
        g2.drawRoundRect(centerX + (w / 2 - (hingeHalf - 9)), centerY - hingeHalf, hingeSize, hingeSize, 24, 24);
        g2.drawRoundRect(centerX + (w / 2 - hingeHalf), centerY - hingeHalf, hingeSize, hingeSize, 24, 24);
        g2.drawRoundRect(centerX + (w / 2 - (hingeHalf - 12)), centerY - (hingeHalf + 6), 30, 6, 6, 6);
        g2.drawRoundRect(centerX + (w / 2 - (hingeHalf - 12)), centerY + hingeHalf, 30, 6, 6, 6);
      }
      
      g2.setColor(Color.WHITE);
      g2.fillRoundRect(centerX - w / 2, centerY - d / 2, w, d, 18, 18);
      g2.setColor(Color.BLACK);
      g2.drawRoundRect(centerX - w / 2, centerY - d / 2, w, d, 18, 18);
      
      g2.setColor(new Color(0.5F, 0.5F, 0.5F, 1.0F));
      
      if ((a == 81) && (d == 162)) {
        int x1 = centerX - (w / 2 - a);
        g2.drawLine(x1, centerY - d / 2, x1, centerY + d / 2);
        
        x1 = centerX - (w / 2 - 60);
        g2.drawRoundRect(x1, centerY - (d - 126) / 2, 12, d - 126, 6, 6);
      }
      
      if ((b == 81) && (d == 162)) {
        int x1 = centerX + (w / 2 - b);
        g2.drawLine(x1, centerY - d / 2, x1, centerY + d / 2);
        
        x1 = centerX + (w / 2 - 72);
        g2.drawRoundRect(x1, centerY - (d - 126) / 2, 12, d - 126, 6, 6);
      }
      
      // Lines at every even i from 2 to n - 2, measured from the left margin: n = 6 gives lines
      // after rasters 2 and 4.
      for (int i = 1; i < n - 1; i++) {
        if (i % 2 == 0) {
          int x1 = centerX - (w / 2 - a) + i * r;
          g2.drawLine(x1, centerY - d / 2, x1, centerY + d / 2);
        }
      }
      
      if (d >= 108) {
        for (int i = 0; i < n; i++) {
          if (i == 0) {
            g2.drawRoundRect(centerX - r * n / 2 + 36 - marginDelta, centerY - 6, r - 45, 12, 6, 6);
          }
          else if (i == n - 1) {
            g2.drawRoundRect(centerX - r * n / 2 + r * i + 9 - marginDelta, centerY - 6, r - 45, 12, 6, 6);
          }
          else {
            g2.drawRoundRect(centerX - r * n / 2 + r * i + 9 - marginDelta, centerY - 6, r - 18, 12, 6, 6);
          }
        }
      }
      
      String suffix = "";
      if (flags == 0) {
        Color c = g2.getColor();
        g2.setColor(new Color(0.0F, 0.0F, 0.0F, 0.8F));
        Font font = g2.getFont();
        g2.setFont(new Font(null, Font.BOLD, 16));
        StringBuilder sb = new StringBuilder("B/H/T: ");
        sb.append(w);
        sb.append("/");
        sb.append(750);
        sb.append("/");
        sb.append(d);
        String text = sb.toString();
        FontMetrics metrics = g2.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        g2.drawString(text, centerX - textWidth / 2.0F, imageHeight - 10);
      }
      else if (flags == 1) {
        // flags 1 is accepted only here, where it adds the depth marker and a D suffix.
        suffix = "D";
        drawDepthMarker(g2, centerX, centerY, d);
      }
      else if (flags == 2) {
        suffix = "W";
        drawWidthMarker(g2, centerX, centerY, w);
      }
      
      g2.dispose();
      
      File outputfile = new File(System.getProperty("user.home") + "/Documents/KSERIE/KB_" + Integer.toHexString(n - 2).toUpperCase() + (d / 9 - 9) + (r / 9 - 7) + (a / 9 - 1) + (b / 9 - 1) + suffix + ".png");
      
      ImageIO.write(bufferedImage, "png", outputfile);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Draws a vertical double-headed arrow across the depth through the centre and a caption with d
   * at the top, then restores the colour, stroke and font it changed.
   */
  private void drawDepthMarker(Graphics2D g2, int centerX, int centerY, int d) {
    Color c = g2.getColor();
    g2.setColor(new Color(0.0F, 0.0F, 0.0F, 0.8F));
    
    Stroke stroke = g2.getStroke();
    g2.setStroke(new BasicStroke(2.0F));
    // The shaft stops 4 short of each edge and the heads start 2 from the edge, 10 deep and 16
    // wide, so the shaft ends inside the heads.
    g2.drawLine(centerX, centerY - (d / 2 - 4), centerX, centerY + (d / 2 - 4));
    g2.setStroke(stroke);
    
    GeneralPath polyline = new GeneralPath();
    polyline.moveTo(centerX, centerY - (d / 2 - 2));
    polyline.lineTo(centerX - 8, centerY - (d / 2 - 12));
    polyline.lineTo(centerX + 8, centerY - (d / 2 - 12));
    polyline.closePath();
    
    polyline.moveTo(centerX, centerY + (d / 2 - 2));
    polyline.lineTo(centerX - 8, centerY + (d / 2 - 12));
    polyline.lineTo(centerX + 8, centerY + (d / 2 - 12));
    polyline.closePath();
    
    g2.fill(polyline);
    
    StringBuilder sb = new StringBuilder("Minimum Tiefe ");
    sb.append(d);
    sb.append(" cm");
    Font font = g2.getFont();
    g2.setFont(new Font(null, Font.BOLD, 18));
    
    String text = sb.toString();
    FontMetrics metrics = g2.getFontMetrics();
    int textWidth = metrics.stringWidth(text);
    g2.drawString(text, centerX - textWidth / 2.0F, 30.0F);
    g2.setFont(font);
    g2.setColor(c);
  }
  
  /**
   * Horizontal counterpart of drawDepthMarker: arrow across the width at centerY and a caption
   * with w, restoring the colour, stroke and font it changed.
   */
  private void drawWidthMarker(Graphics2D g2, int centerX, int centerY, int w) {
    Color c = g2.getColor();
    g2.setColor(new Color(0.0F, 0.0F, 0.0F, 0.8F));
    
    Stroke stroke = g2.getStroke();
    g2.setStroke(new BasicStroke(2.0F));
    g2.drawLine(centerX - w / 2 + 4, centerY, centerX + w / 2 - 4, centerY);
    g2.setStroke(stroke);
    
    GeneralPath polyline = new GeneralPath();
    polyline.moveTo(centerX - w / 2 + 2, centerY);
    polyline.lineTo(centerX - w / 2 + 12, centerY - 8);
    polyline.lineTo(centerX - w / 2 + 12, centerY + 8);
    polyline.closePath();
    
    polyline.moveTo(centerX + w / 2 - 2, centerY);
    polyline.lineTo(centerX + w / 2 - 12, centerY - 8);
    polyline.lineTo(centerX + w / 2 - 12, centerY + 8);
    polyline.closePath();
    
    g2.fill(polyline);
    
    StringBuilder sb = new StringBuilder("Minimum Beite ");
    sb.append(w);
    sb.append(" cm");
    Font font = g2.getFont();
    g2.setFont(new Font(null, Font.BOLD, 18));
    
    String text = sb.toString();
    FontMetrics metrics = g2.getFontMetrics();
    int textWidth = metrics.stringWidth(text);
    g2.drawString(text, centerX - textWidth / 2.0F, 30.0F);
    g2.setFont(font);
    g2.setColor(c);
  }
  
  /**
   * Reads an image, stretches it to exactly the given size without keeping its proportions and
   * writes it; IOException is printed and swallowed.
   */
  public static void scaleImage(String inputImagePath, String outputImagePath, int scaledWidth, int scaledHeight)
  {
    try {
      File inputFile = new File(inputImagePath);
      BufferedImage inputImage = ImageIO.read(inputFile);
      
      // The output keeps the pixel type of the input image.
      BufferedImage outputImage = new BufferedImage(scaledWidth, scaledHeight, inputImage.getType());
      
      Graphics2D g2d = outputImage.createGraphics();
      g2d.drawImage(inputImage, 0, 0, scaledWidth, scaledHeight, null);
      g2d.dispose();
      
      // the output format follows the extension of the output path
      String formatName = outputImagePath.substring(outputImagePath.lastIndexOf(".") + 1);
      // With no dot in the path, lastIndexOf gives -1 and the whole path becomes the format name.
      ImageIO.write(outputImage, formatName, new File(outputImagePath));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Orders strings of the form "number rest" by the integer before the first space, as rows built
   * by printSortedTable have.
   */
  class NumericPrefixComparator implements Comparator {
    NumericPrefixComparator() {}
    
    @Override
    public int compare(Object o1, Object o2) { if (((o1 instanceof String)) && ((o2 instanceof String))) {
        int index1 = ((String)o1).indexOf(" ");
        Integer i1 = Integer.valueOf(((String)o1).substring(0, index1));
        
        int index2 = ((String)o2).indexOf(" ");
        Integer i2 = Integer.valueOf(((String)o2).substring(0, index2));
        return i1.compareTo(i2);
      }
      // Any non-String argument makes the first one sort before the second.
      return -1;
    }
  }
  
  /**
   * Widths of all recorded pieces in ascending order of their centre offset, as the TreeMap sorts
   * its keys.
   */
  public ArrayList<Float> getOptionValues() {
    return new ArrayList(positionMap.values());
  }
  
  public float[] getValuesArray()
  {
    ArrayList<Float> values = getOptionValues();
    float[] result = new float[values.size()];
    
    int i = 0;
    for (Float value : values) {
      // A null width comes out as NaN so the array keeps one slot per recorded piece.
      result[(i++)] = (value != null ? value.floatValue() : Float.NaN);
    }
    
    return result;
  }
  
  /**
   * Stores the segment widths and pieces, builds the rack on the first call only, restarts door
   * and shelf numbering, and lays out the full width from scratch.
   */
  public void setLayout(float[] widths, XKT[] tablePieces, CompoundEdit ue)
  {
    segmentWidths = widths;
    pieces = tablePieces;
    
    // segmentWidths must be set before clearSelection, which returns without it. clearSelection also consumes the
    // pieces passed here.
    if (rack == null) {
      clearSelection();
    }
    // Restarting at 1 makes the first new XKD and XKM children get D1 and M1.
    nextDoorIndex = 1;
    nextShelfIndex = 1;
    
    // Both chain offsets start at 0, so the first pieces count as outer pieces at each end.
    layoutSegments(leftWidth + centerWidth + rightWidth, leftWidth, centerWidth, rightWidth, raster, 0.0F, 0.0F, ue);
  }
  
  /**
   * Rebuilds the shadow under the component at height y, given in world terms and converted here
   * into the component's frame.
   */
  @Override
  public void update(float y, int flags)
  {
    Vector3f p = new Vector3f();
    transform.get(p);
    // Subtracting the component's own y translation turns the height into a local value.
    y += -p.y;
    
    // Shadow half-extents inset 270 along depth and 90 along width. Example: depth 1080, width
    // 2430 gives dh = 270, dw = 1125.
    float dh = depth * 0.5F - 270.0F;
    float dw = width * 0.5F - 90.0F;
    
    // The overlay group is created once and emptied on later calls, so only one shadow exists at a
    // time.
    if (overlayGroup == null) {
      overlayGroup = new BranchGroup();
      // These capabilities let children be read, replaced and added while the group is live,
      // which the else branch relies on.
      overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
      overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      pivotGroup.addChild(overlayGroup);
    } else {
      overlayGroup.removeAllChildren();
    }
    // Corners go round the rectangle at x = ±dh and z = ±dw in the plane y.
    ShadowGroup shadow = new ShadowGroup(new Point3f[] { new Point3f(-dh, y, dw), new Point3f(-dh, y, -dw), new Point3f(dh, y, -dw), new Point3f(dh, y, dw) });
    
    overlayGroup.addChild(shadow);
  }
  
  /**
   * Accepts only OptionCM options, ignores ones already present, and after adding one removes
   * every XKD and XKM child so the layout can be rebuilt.
   */
  @Override
  public void addOption(Option o, CompoundEdit ue)
  {
    o.getId();
    
    if ((o instanceof OptionCM)) {
      if (options == null) {
        options = new ArrayList();
      }
      // contains uses equals, so an equal option counts as a duplicate.
      if (options.contains(o))
        return;
      super.addOption(o, ue);
      options.add(o);
      
      if (childGroup != null) {
        Iterator iter = childGroup.getAllChildren();
        while (iter.hasNext()) {
          Component2 c = (Component2)iter.next();
          // The non-short-circuit | evaluates both instanceof tests; the result is the same as
          // with ||.
          if (((c instanceof XKD)) | ((c instanceof XKM))) {
            removeC(c, ue);
          }
        }
      }
      // Without an edit object the children stay removed and no layout is rebuilt here.
      if (ue != null) {
        layoutSegments(leftWidth + centerWidth + rightWidth, leftWidth, centerWidth, rightWidth, raster, 0.0F, 0.0F, ue);
      }
    }
  }
  
  /**
   * Drops every equal OptionCM from options, then resets the selection through
   * setSelectedIndex(0), which clears the rack flags and the flags of every XKT child.
   */
  @Override
  public void removeOption(Option o, CompoundEdit ue)
  {
    o.getId();
    
    if (((o instanceof OptionCM)) && (options != null)) {
      for (int i = 0; i < options.size(); i++) {
        Option o1 = options.get(i);
        if (o1.equals(o)) {
          options.remove(o1);
        }
      }
      super.removeOption(o, ue);
      setSelectedIndex(0);
    }
  }
  
  /**
   * Builds a new rack of one slot per segment and adds it to pivotGroup, puts saved OptionCM
   * options back into it, then turns each enabled piece from setLayout into a table selection.
   */
  @Override
  public void clearSelection()
  {
    if (segmentWidths == null)
      return;
    float width = leftWidth + centerWidth + rightWidth;
    // Every call adds another rack to pivotGroup; nothing here removes the previous one.
    rack = new OptionSwitchGroup(segmentWidths.length, width, 0.0F, depth);
    pivotGroup.addChild(rack);
    int occupied = getOptionFlags();
    if ((occupied != 0) && (options != null)) {
      for (int i = 0; i < options.size(); i++) {
        Option o1 = options.get(i);
        if ((o1 instanceof OptionCM)) {
          int index = ((OptionCM)o1).columnCount;
          
          // Each option goes to the slot rack.firstSetIndex derives from its columnCount.
          index = rack.firstSetIndex((long) index);
          rack.setOption(index, (OptionCM)o1, AppearanceFactory.getGeometry("CMB_10000", 69, (OptionCM)o1));
        }
      }
    }
    
    if (pieces != null) {
      for (int i = 0; i < pieces.length; i++) {
        if ((pieces[i] != null) && (pieces[i].partsEnabled)) {
          StringBuilder sb = new StringBuilder();
          sb.append("TX0000:TX000W:");
          // Example: a piece 720 wide gives "TX0000:TX000W:TL0002:TXB720:"; exactly 540 gives
          // TL0001, since the test is strictly greater.
          sb.append((pieces[i].width > 540.0F ? "TL0002:TXB" : "TL0001:TXB") + (int)pieces[i].width);
          sb.append(':');
          String tableCode = sb.toString();
          
          // The global TX code must be set before setSelectedIndex(65536), which reads it to size
          // the tables it places, and selectCM then toggles slot i.
          bi.setGlobal("TX", tableCode, null);
          setSelectedIndex(65536);
          selectCM(i, tableCode, null);
        }
      }
      // Pieces are applied only once; later calls skip this block.
      pieces = null;
    }
  }
  
  /**
   * With bit 0x10000 set, fills every free segment slot with a table option sized from the global
   * TX code and enables the free slots; otherwise passes flags straight to the rack and clears the
   * XKT child flags.
   */
  @Override
  public void setSelectedIndex(int flags)
  {
    if ((flags & 0x10000) != 0) {
      // The negated test also returns for a NaN depth2.
      if (!(depth2 > 0.0F)) {
        return;
      }
      String globalTX = bi.getGlobal("TX");
      int txb = globalTX.indexOf("TXB");
      if (txb == -1) {
        return;
      }
      // Exactly the three characters after TXB are parsed: "TXB720:" gives 720.
      globalTX = globalTX.substring(txb + 3, txb + 6);
      int dimension = Integer.parseInt(globalTX);
      
      int occupied = getOptionFlags();
      
      float runningOffset = 0.0F;
      // runningOffset is the left edge of segment i, the sum of all widths before it.
      for (int i = 0; i < segmentWidths.length; i++) {
        if ((occupied & 1 << i) == 0) {
          // Left corner case: only slot 2 gets a table, turned -90 and placed at its left edge
          // plus 135; slots 0 and 1 are left unchanged.
          boolean parallelCorner = ((layoutFlags & 0x100) != 0) && (!(depth2 < dimension + 90)) && (!(centerWidth != 810.0F)) && (i <= 2);
          
          if (parallelCorner) {
            if (i == 2) {
              OptionTA part = new OptionTA((int)(1L << i), 64, 4, depth / 2.0F, runningOffset + 135.0F, dimension, 120.0F);
              part.setRotation(-90.0F);
              rack.setOption(i, part, AppearanceFactory.getGeometry("CMB_10000", 69, part));
              rack.translateChild(i, new Vector3f(0.0F, 24.0F, 0.0F));
            }
          }
          else
          {
            // Right corner case mirrors the left: only slot length - 3 gets a table, turned 90.
            parallelCorner = ((layoutFlags & 0x100) != 0) && (!(depth2 < dimension + 90)) && (!(rightWidth != 810.0F)) && (i >= segmentWidths.length - 3);
            
            if (parallelCorner) {
              if (i == segmentWidths.length - 3) {
                OptionTA part = new OptionTA((int)(1L << i), 64, 4, depth / 2.0F, runningOffset + 135.0F, dimension, 120.0F);
                part.setRotation(90.0F);
                rack.setOption(i, part, AppearanceFactory.getGeometry("CMB_10000", 69, part));
                rack.translateChild(i, new Vector3f(0.0F, 24.0F, 0.0F));
              }
              
            }
            else if ((i > 0) && (i < segmentWidths.length - 1)) {
              // Interior segments take a centred table only when at least dimension + 90 wide: 720
              // needs 810; narrower slots are emptied. The first and last segments are never
              // filled here.
              if (!(segmentWidths[i] < dimension + 90))
              {
                OptionTA part = new OptionTA((int)(1L << i), 64, 4, depth / 2.0F, runningOffset + segmentWidths[i] / 2.0F, dimension, 120.0F);
                rack.setOption(i, part, AppearanceFactory.getGeometry("CMB_10000", 69, part));
                rack.translateChild(i, new Vector3f(0.0F, 24.0F, 0.0F));
              }
              else {
                rack.setOption(i, null, null);
              }
            }
          }
        }
        runningOffset += segmentWidths[i];
      }
      // Re-read because the placements above change the option flags.
      occupied = getOptionFlags();
      if ((occupied & 0xFF) != 0) {
        // Any option in the low eight slots switches every XKT child to flag 2.
        setPieceFlags(2);
      }
      // Enables the free slots within 24 bits: occupied 0b101 gives 0xFFFFFA.
      occupied = 0xFFFFFF & ~occupied;
      rack.applyFlags(occupied);
    } else {
      rack.applyFlags(flags);
      setPieceFlags(0);
    }
  }
  
  /**
   * Toggles slot i; a slot selected before the call becomes unselected and, for a table option,
   * gets a new XKT child, while a slot that was unselected has its option removed.
   */
  @Override
  public void selectCM(int i, String tableCode, CompoundEdit ue)
  {
    OptionCM option = (OptionCM)rack.options[i];
    if (option == null) {
      return;
    }
    boolean state = rack.isSelected(i);
    rack.setSelected(i, !state);
    if (state)
    {
      boolean refreshObjects = false;
      if ((option instanceof OptionTA)) {
        addOption(option, ue);
        XKT xkt = new XKT(((OptionTA)option).angle, ((OptionTA)option).extent, appearanceCode);
        xkt.setFaces(faces);
        if (((OptionTA)option).rotation != 0.0F) {
          xkt.setRotation(0.0F, ((OptionTA)option).rotation, 0.0F);
        }
        // Rack positions are measured from a corner, so half the depth and half the width are
        // subtracted to place the table relative to this component's centre.
        xkt.setTranslation(option.spacing - depth / 2.0F, 24.0F, option.offset - width / 2.0F);
        xkt.setOptions(tableCode, true, ue);
        addC(xkt, ue);
        refreshObjects = true;
      }
    }
    else {
      if ((childGroup != null) && ((option instanceof OptionTA))) {
        // Children of types XKTA, XKTW, XKTM and CX are removed only when System180.isNewerVersion
        // reports displayVersion as not newer than the given version string.
        boolean legacyMode = !System180.isNewerVersion(System180.displayVersion, "10.4.0.2");
        
        if (legacyMode) {
          Iterator iter = childGroup.getAllChildren();
          while (iter.hasNext()) {
            Object obj = iter.next();
            if (((obj instanceof XKTA)) | ((obj instanceof XKTW)) | ((obj instanceof XKTM)) | ((obj instanceof CX))) {
              removeC((Component2)obj, null);
            }
          }
        }
      }
      removeOption(option, null);
    }
  }
  
  /**
   * Lists every XKT child; childGroup must not be null here.
   */
  public ArrayList<XKT> getChildPieces() {
    ArrayList<XKT> childPieces = new ArrayList();
    Iterator iter = childGroup.getAllChildren();
    while (iter.hasNext()) {
      Object obj = iter.next();
      if ((obj instanceof XKT)) {
        childPieces.add((XKT)obj);
      }
    }
    return childPieces;
  }
  
  /**
   * Forwards flags to every XKT child.
   */
  private void setPieceFlags(int flags) {
    if (childGroup != null) {
      Iterator iter = childGroup.getAllChildren();
      while (iter.hasNext()) {
        Object obj = iter.next();
        if ((obj instanceof XKT)) {
          ((XKT)obj).setSelectedIndex(flags);
        }
      }
    }
  }
  
  // children with the same prefix share one assembly position, new ones get the next number
  private void assignChildId(Component2 c) {
    // The new child is not yet in childGroup when this runs, so it never matches itself. Example:
    // two doors of different prefix get D1 and D2, a third sharing the first one's prefix gets D1
    // again. Other component types get no position.
    String id = c.getPrefix();
    
    if ((c instanceof XKD)) {
      if (childGroup != null) {
        Iterator iter = childGroup.getAllChildren();
        while (iter.hasNext()) {
          Component2 c1 = (Component2)iter.next();
          if (((c1 instanceof XKD)) && (c1.getPrefix().equals(id))) {
            c.setAssemblyPosition(c1.getAssemblyPosition());
            return;
          }
        }
      }
      c.setAssemblyPosition("D" + nextDoorIndex);
      nextDoorIndex += 1;
    } else if ((c instanceof XKM)) {
      if (childGroup != null) {
        Iterator iter = childGroup.getAllChildren();
        while (iter.hasNext()) {
          Component2 c1 = (Component2)iter.next();
          if (((c1 instanceof XKM)) && (c1.getPrefix().equals(id))) {
            c.setAssemblyPosition(c1.getAssemblyPosition());
            return;
          }
        }
      }
      c.setAssemblyPosition("M" + nextShelfIndex);
      nextShelfIndex += 1;
    }
  }
  
  // Splits the width into pieces from both ends inwards, recursing while width is left over.
  private void layoutSegments(float w, float r, float L, float R, float k, float leftChainEndOffset, float rightChainEndOffset, CompoundEdit ue)
  {
    // Pieces narrower than this are not turned into chain pieces, and the non-dual branch will not
    // shrink a span below it.
    float minSpan = 810.0F;
    boolean twinChain = (layoutFlags & 0x100) != 0;
    boolean dualDoor = !twinChain;
    // Example: L = 1080 with a first segment of 270 gives leftOverhang 810, so L - leftOverhang is
    // 270, the width the next left piece skips.
    leftOverhang = (L != 0.0F ? L - segmentWidths[0] : 0.0F);
    rightOverhang = (R != 0.0F ? R - segmentWidths[(segmentWidths.length - 1)] : 0.0F);
    float leftSpan = L;
    float rightSpan = R;
    
    if (twinChain) {
      // Example: L = 1080 becomes a DA piece 1080 wide centred at 540 - w / 2, covering segments
      // from 270 on; the left chain then ends at 1080 and later pieces skip nothing extra, as L -
      // leftOverhang becomes 0.
      if (L >= minSpan)
      {
        int[] indices = findLeftSegments(L - 270.0F, 270.0F);
        addPiece("DA", L, 270.0F, 0.0F, indices, depth, depth2, appearanceCode, L / 2.0F - w / 2.0F, ue);
        leftChainEndOffset += L;
        leftOverhang = L;
        leftSpan = 0.0F;
      }
      if (R >= minSpan) {
        int[] indices = findRightSegments(R - 270.0F, 270.0F);
        addPiece("DB", R, 270.0F, 0.0F, indices, depth, depth2, appearanceCode, -(R / 2.0F - w / 2.0F), ue);
        rightChainEndOffset += R;
        rightOverhang = R;
        rightSpan = 0.0F;
      }
    }
    
    float testMax = maxSpan - k;
    
    boolean leftCapped = false;
    boolean rightCapped = false;
    // Only widths above maxSpan are split. Example: r = 2700, k = 450, L = R = 0: three rounds
    // give both spans 1350 and r 0, placed as CL at -675 and CR at 675.
    if (r + leftSpan + rightSpan > maxSpan) {
      while (r > 0.0F) {
        if (r >= 2.0F * k)
        {
          if (twinChain) {
            // With twin chains each side may grow only up to the width it skips plus one raster,
            // and never past maxSpan - k.
            testMax = Math.min(L - leftOverhang + k, maxSpan - k);
          }
          if (!(leftSpan > testMax)) {
            leftSpan += k;
            r -= k;
          }
          else {
            leftCapped = true;
          }
          if (twinChain) {
            testMax = Math.min(R - rightOverhang + k, maxSpan - k);
          }
          if (!(rightSpan > testMax)) {
            rightSpan += k;
            r -= k;
          }
          else {
            rightCapped = true;
          }
        }
        
        // With dual doors, spans one raster apart are evened out: 1350 and 900 with k = 450 both
        // become 1125.
        if (r == 0.0F) {
          if (dualDoor) {
            if (leftSpan - rightSpan == k) {
              leftSpan -= k / 2.0D;
              rightSpan += k / 2.0D;
            } else if (rightSpan - leftSpan == k) {
              rightSpan -= k / 2.0D;
              leftSpan += k / 2.0D;
            }
          }
        }
        else if (r == k) {
          // Example: r = 3150, k = 450: after three rounds both spans are 1350 and r is 450, equal
          // to k, so each side takes half a raster and both become 1575.
          testMax = maxSpan - k;
          if ((dualDoor) && (!(leftSpan > testMax)) && (!(rightSpan > testMax))) {
            leftSpan += k / 2.0D;
            rightSpan += k / 2.0D;
            r -= k;
            break; }
          if (leftSpan < rightSpan)
          {
            if (!(leftSpan > testMax)) {
              leftSpan += k;
              r -= k;
              break;
            } } else if (!(rightSpan > testMax)) {
            rightSpan += k;
            r -= k;
            break;
          }
          
          // Both sides past the cap: with dual doors they either each give back half a raster,
          // returning one raster to r, or each take half a raster; the loop then ends in every
          // case.
          if ((leftSpan > testMax) && (rightSpan > testMax)) {
            if (dualDoor)
            {
              if ((leftSpan > testMax + k / 2.0D) || (rightSpan > testMax + k / 2.0D))
              {
                if (!(leftSpan < k * 1.5D) && !(rightSpan < k * 1.5D))
                {
                  leftSpan = (float)(leftSpan - k / 2.0D);
                  rightSpan = (float)(rightSpan - k / 2.0D);
                  
                  r += k;
                }
              } else {
                leftSpan = (float)(leftSpan + k / 2.0D);
                
                rightSpan = (float)(rightSpan + k / 2.0D);
                r -= k;
                break;
              }
            }
            else {
              // Without dual doors the wider span gives back one raster, only while it stays at or
              // above minSpan.
              if (leftSpan > rightSpan)
              {
                if (!(leftSpan - k < minSpan)) {
                  leftSpan -= k;
                  r += k;
                }
              } else if ((rightSpan > leftSpan) && 
                (!(rightSpan - k < minSpan)))
              {
                rightSpan -= k;
                r += k;
              }
              
              if (r + k < maxSpan) {
                System.out.println(" ((k + r) < max)");
              }
            }
          }
          break;
        }
        
        // Both sides are capped and width is left over, or less than two rasters are left, so the
        // loop ends and the recursion below places the rest between the two chains.
        if (((leftCapped) && (rightCapped)) || r < 2.0F * k) break;
      }
      // Each find call must come right before its addPiece, because addPiece reads the edge
      // offsets that call just wrote.
      int[] indices = findLeftSegments(leftSpan - (L - leftOverhang), leftChainEndOffset + (L - leftOverhang));
      
      // The first piece on a side is CL, later ones IL; dx is the piece centre measured from the
      // middle of the whole width, shifted by the chain already placed.
      addPiece(leftChainEndOffset == 0.0F ? "CL" : "IL", leftSpan, rightEdgeOffset + (L - leftOverhang), leftEdgeOffset, indices, depth, depth2, appearanceCode, leftSpan / 2.0F - w / 2.0F + leftChainEndOffset, ue);
      
      leftChainEndOffset += leftSpan;
      
      indices = findRightSegments(rightSpan - (R - rightOverhang), rightChainEndOffset + (R - rightOverhang));
      
      addPiece(rightChainEndOffset == 0.0F ? "CR" : "IR", rightSpan, leftEdgeOffset + (R - rightOverhang), rightEdgeOffset, indices, depth, depth2, appearanceCode, -(rightSpan / 2.0F - w / 2.0F) - rightChainEndOffset, ue);
      
      rightChainEndOffset += rightSpan;
      // Width still left goes to a new call with L and R at 0, which places further pieces between
      // the two chain ends.
      if (r > 0.0F) {
        layoutSegments(w, r, 0.0F, 0.0F, k, leftChainEndOffset, rightChainEndOffset, ue);
      }
    }
    else if ((leftChainEndOffset != 0.0F) && (rightChainEndOffset != 0.0F))
    {
      // Both chains exist, so the remaining width becomes one IR piece centred halfway between the
      // chain ends.
      int[] indices = findRightSegments(r + rightSpan - (R - rightOverhang), rightChainEndOffset + (R - rightOverhang));
      
      addPiece("IR", r + leftSpan + rightSpan, leftEdgeOffset + (R - rightOverhang), rightEdgeOffset + (L - leftOverhang), indices, depth, depth2, appearanceCode, (leftChainEndOffset - rightChainEndOffset) / 2.0F, ue);
    }
    else
    {
      int[] indices;
      if (leftChainEndOffset == 0.0F) {
        indices = findLeftSegments(r + leftSpan - (L - leftOverhang), leftChainEndOffset + (L - leftOverhang));
      }
      else {
        indices = findRightSegments(r + rightSpan - (R - rightOverhang), rightChainEndOffset + (R - rightOverhang));
      }
      
      // Neither chain started gives O: a single piece over the whole remaining width, such as r =
      // 1800 with no chains at dx 0.
      String code = "O";
      if ((leftChainEndOffset == 0.0F) && (rightChainEndOffset == 0.0F)) {
        code = "O";
      } else if ((leftChainEndOffset != 0.0F) && (rightChainEndOffset != 0.0F)) {
        code = "IL";
      } else if (leftChainEndOffset == 0.0F) {
        code = "CL";
      } else {
        code = "CR";
      }
      float leftExtent = leftChainEndOffset == 0.0F ? rightEdgeOffset + (L - leftOverhang) : leftEdgeOffset + (R - rightOverhang);
      
      float rightExtent = leftChainEndOffset == 0.0F ? leftEdgeOffset + (R - rightOverhang) : rightEdgeOffset + (L - leftOverhang);
      
      addPiece(code, r + leftSpan + rightSpan, leftExtent, rightExtent, indices, depth, depth2, appearanceCode, (leftChainEndOffset - rightChainEndOffset) / 2.0F, ue);
    }
  }
  
  // Indices of the segments covering max, counted from the left after skipping offset.
  private int[] findLeftSegments(float max, float offset)
  {
    // Trace with widths 450 each, max 900, offset 600: segments 0 and 1 are skipped, leaving
    // rightEdgeOffset -300; segment 1 is still included since it reaches past 600, segments 2 and
    // 3 add 900, and leftEdgeOffset ends at 900 - (900 + 300) = -300, the part of segment 3 beyond
    // the piece.
    float sum = 0.0F;
    float width = 0.0F;
    
    int begin = 0;int start = -1; int end = -1;
    rightEdgeOffset = 0.0F;
    leftEdgeOffset = 0.0F;
    int i = begin;
    while (sum < max) {
      if (offset <= width) {
        if (start == -1) {
          // A negative rightEdgeOffset means the last skipped segment straddles offset, so it
          // becomes the first index.
          start = rightEdgeOffset < 0.0F ? i - 1 : i;
        }
        end = i;
        sum += segmentWidths[i];
        leftEdgeOffset = (max - (sum - rightEdgeOffset));
      }
      else
      {
        width += segmentWidths[i];
        rightEdgeOffset = (offset - width);
      }
      i++;
    }
    
    // max must be above 0 and the segments after offset must cover it; with max <= 0 the loop
    // never runs and the result is the single index -1.
    int[] indices = new int[end - start + 1];
    for (i = 0; i < indices.length; i++)
    {
      indices[i] = start;
      start++;
    }
    return indices;
  }
  
  // Indices of the segments covering max, counted from the right after skipping offset.
  private int[] findRightSegments(float max, float offset) {
    // Mirror of findLeftSegments walking from the last segment downwards; start is the rightmost
    // index and the result lists indices in descending order.
    float sum = 0.0F;
    float width = 0.0F;
    
    int begin = segmentWidths.length - 1;int start = -1; int end = -1;
    leftEdgeOffset = 0.0F;
    rightEdgeOffset = 0.0F;
    int i = begin;
    while (sum < max) {
      if (offset <= width) {
        if (start == -1) {
          // A negative leftEdgeOffset means the last skipped segment straddles offset, so start
          // steps back up to it.
          start = leftEdgeOffset < 0.0F ? i + 1 : i;
          if (leftEdgeOffset < 0.0F) {}
        }
        end = i;
        sum += segmentWidths[i];
        rightEdgeOffset = (max - (sum - leftEdgeOffset));
      }
      else {
        width += segmentWidths[i];
        leftEdgeOffset = (offset - width);
      }
      i--;
    }
    
    int[] indices = new int[start - end + 1];
    for (i = 0; i < indices.length; i++)
    {
      if (start >= segmentWidths.length) {
        System.out.println("!!! rA.length:" + segmentWidths.length + " i0:" + start);
      } else {
        indices[i] = start;
      }
      start--;
    }
    return indices;
  }
  
  /**
   * Used for the second rail of each pair, which also gets leftExtent and rightExtent swapped.
   */
  private float[] reverseArray(float[] inputArray)
  {
    float[] reversedArray = new float[inputArray.length];
    
    for (int i = 0; i < inputArray.length; i++) {
      reversedArray[(inputArray.length - 1 - i)] = inputArray[i];
    }
    
    return reversedArray;
  }
  
  /**
   * Records the piece, drops it if narrower than 630, adds its rails first and then its XKD parts
   * according to code and depth, and adds one CX part when the piece is wider than maxLength.
   */
  private void addPiece(String code, float width, float leftExtent, float rightExtent, int[] segmentIndices, float depth1, float depth2, int appearanceCode, float dx, CompoundEdit ue)
  {
    // The tb flag needs both a positive depth2 and bit 0x4000 of layoutFlags.
    boolean tb = (depth2 > 0.0F) && ((layoutFlags & 0x4000) != 0);
    
    float y = 24.0F;
    // Recorded before the width check, so pieces under 630 still appear in positionMap and
    // getOptionValues.
    positionMap.put(Float.valueOf(dx), Float.valueOf(width));
    
    if (width < 630.0F) {
      System.out.println("!w:" + width);
      return;
    }
    int factualPartCount = 0;
    
    addRailPieces(code, width, leftExtent, rightExtent, segmentIndices, depth1, depth2, appearanceCode, dx, ue);
    // Read after the rails are added and before any XKD exists, and passed with rack.options to
    // each XKD's initLayout.
    int occupied = getOptionFlags();
    
    if (code.startsWith("D")) {
      // For D pieces depth1 and width are passed in the opposite order to the other branches; the
      // piece is then turned by 90 degrees, -90 for DA.
      XKD c = new XKD(code.substring(0, 1), depth1, 16.0F, width, leftExtent, rightExtent, segmentIndices, depth2, tb, appearanceCode);
      c.setRotation(0.0F, code.equals("DA") ? -90 : 90, 0.0F);
      
      c.setTranslation(0.0F, y, dx);
      c.initLayout(occupied, segmentWidths, rack.options);
      assignChildId(c);
      addC(c, ue);
    }
    else if (depth1 > 1440.0F) {
      if (code.equals("O")) {
        XKD c = new XKD("U1", width, 16.0F, depth1 / 2.0F, leftExtent, rightExtent, segmentIndices, depth2, tb, appearanceCode);
        c.setTranslation(-depth1 / 4.0F, y, dx);
        c.initLayout(occupied, segmentWidths, rack.options);
        assignChildId(c);
        addC(c, ue);
        factualPartCount++;
        
        // The second half is turned 180 degrees and gets the extents swapped, so it mirrors the
        // first.
        c = new XKD("U2", width, 16.0F, depth1 / 2.0F, rightExtent, leftExtent, segmentIndices, depth2, tb, appearanceCode);
        c.setRotation(0.0F, 180.0F, 0.0F);
        
        c.setTranslation(depth1 / 4.0F, y, dx);
        c.initLayout(occupied, segmentWidths, rack.options);
        assignChildId(c);
        addC(c, ue);
        factualPartCount++;
      }
      else if ((code.equals("CL")) | (code.equals("IL"))) {
        XKD c = new XKD(code.equals("CL") ? "L1" : "T1", width, 16.0F, depth1 / 2.0F, leftExtent, rightExtent, segmentIndices, depth2, tb, appearanceCode);
        
        c.setTranslation(-depth1 / 4.0F, y, dx);
        c.initLayout(occupied, segmentWidths, rack.options);
        assignChildId(c);
        addC(c, ue);
        factualPartCount++;
        
        c = new XKD(code.equals("CL") ? "L2" : "T2", width, 16.0F, depth1 / 2.0F, rightExtent, leftExtent, segmentIndices, depth2, tb, appearanceCode);
        c.setRotation(0.0F, 180.0F, 0.0F);
        c.setTranslation(depth1 / 4.0F, y, dx);
        c.initLayout(occupied, segmentWidths, rack.options);
        assignChildId(c);
        addC(c, ue);
        factualPartCount++;
      }
      else {
        // Right-side pieces place the turned half at +depth1 / 4 and the unturned one at -depth1 /
        // 4, the reverse of the left side.
        XKD c = new XKD(code.equals("CR") ? "L1" : "T1", width, 16.0F, depth1 / 2.0F, leftExtent, rightExtent, segmentIndices, depth2, tb, appearanceCode);
        
        c.setRotation(0.0F, 180.0F, 0.0F);
        c.setTranslation(depth1 / 4.0F, y, dx);
        c.initLayout(occupied, segmentWidths, rack.options);
        assignChildId(c);
        addC(c, ue);
        factualPartCount++;
        
        c = new XKD(code.equals("CR") ? "L2" : "T2", width, 16.0F, depth1 / 2.0F, rightExtent, leftExtent, segmentIndices, depth2, tb, appearanceCode);
        
        c.setTranslation(-depth1 / 4.0F, y, dx);
        c.initLayout(occupied, segmentWidths, rack.options);
        assignChildId(c);
        addC(c, ue);
        factualPartCount++;
      }
    }
    else {
      // Single part named by the first letter of the code, turned 180 degrees for CR and IR.
      XKD c = new XKD(code.substring(0, 1), width, 16.0F, depth1, leftExtent, rightExtent, segmentIndices, depth2, tb, appearanceCode);
      
      if ((code.equals("CR")) | (code.equals("IR"))) {
        c.setRotation(0.0F, 180.0F, 0.0F);
      }
      c.setTranslation(0.0F, y, dx);
      
      c.initLayout(occupied, segmentWidths, rack.options);
      assignChildId(c);
      addC(c, ue);
      factualPartCount++;
    }
    // D pieces leave factualPartCount at 0, so they never get a CX part.
    if ((width > maxLength) && (factualPartCount > 0)) {
      CX part = new CX("YT____14402250__", factualPartCount);
      addC(part, ue);
    }
  }
  
  /**
   * Adds the XKM rails of a piece at height 8, with widths taken from the piece's segments, split
   * into two halves when depth1 is at least 1080.
   */
  private void addRailPieces(String code, float width, float leftExtent, float rightExtent, int[] segmentIndices, float depth1, float depth2, int appearanceCode, float dx, CompoundEdit ue)
  {
    float[] railSegmentWidths = new float[segmentIndices.length];
    for (int i = 0; i < railSegmentWidths.length; i++) {
      railSegmentWidths[i] = segmentWidths[segmentIndices[i]];
    }
    float y = 8.0F;
    
    // Rail length: depth 900 gives 720, 1170 gives 990, 1800 gives 1620.
    float lengthRail = depth1 < 1080.0F ? 720.0F : depth1 < 1260.0F ? 990.0F : depth1 - 180.0F;
    
    // An end extent of 270 or more trims 90 from the rail, a smaller positive one trims 30, none
    // trims nothing.
    float extentL = leftExtent >= 270.0F ? 90.0F : leftExtent > 0.0F ? 30.0F : 0.0F;
    float extentR = rightExtent >= 270.0F ? 90.0F : rightExtent > 0.0F ? 30.0F : 0.0F;
    
    if (code.startsWith("D")) {
      // D rails are 90 shorter than the piece, start 90 further in, and are shifted 45 along z,
      // toward the inside for DA and DB alike.
      XKM c = new XKM(code.substring(0, 1), lengthRail, 16.0F, width - 90.0F, leftExtent - 90.0F, 0.0F, railSegmentWidths, depth2, 514);
      
      c.setRotation(0.0F, code.equals("DA") ? -90 : 90, 0.0F);
      c.setTranslation(0.0F, y, dx + (code.equals("DA") ? 45 : -45));
      
      assignChildId(c);
      addC(c, ue);
    }
    else {
      leftExtent -= extentL;
      rightExtent -= extentR;
      // Example: width 1350, leftExtent 300, rightExtent 0 gives widthRail 1260, offsetRail 45 and
      // leftExtent 210.
      float widthRail = width - (extentL + extentR);
      float offsetRail = (extentL - extentR) / 2.0F;
      // Rails split at depth 1080, while XKD parts split only above 1440.
      if (!(depth1 < 1080.0F)) {
        if (code.equals("O")) {
          XKM c = new XKM("U", widthRail, 16.0F, lengthRail / 2.0F, leftExtent, rightExtent, railSegmentWidths, depth2, 514);
          
          c.setTranslation(-lengthRail / 4.0F, y, dx + offsetRail);
          assignChildId(c);
          addC(c, ue);
          
          // Second half rail of an O piece: turned 180 degrees with extents swapped and segment
          // widths reversed.
          c = new XKM("U", widthRail, 16.0F, lengthRail / 2.0F, rightExtent, leftExtent, reverseArray(railSegmentWidths), depth2, 514);
          
          c.setRotation(0.0F, 180.0F, 0.0F);
          c.setTranslation(lengthRail / 4.0F, y, dx + offsetRail);
          assignChildId(c);
          addC(c, ue);
        }
        else if ((code.equals("CL")) | (code.equals("IL"))) {
          XKM c = new XKM(code.equals("CL") ? "L1" : "T", widthRail, 16.0F, lengthRail / 2.0F, leftExtent, rightExtent, railSegmentWidths, depth2, 514);
          
          c.setTranslation(-lengthRail / 4.0F, y, dx + offsetRail);
          assignChildId(c);
          addC(c, ue);
          
          c = new XKM(code.equals("CL") ? "L2" : "T", widthRail, 16.0F, lengthRail / 2.0F, rightExtent, leftExtent, reverseArray(railSegmentWidths), depth2, 514);
          
          c.setRotation(0.0F, 180.0F, 0.0F);
          c.setTranslation(lengthRail / 4.0F, y, dx + offsetRail);
          assignChildId(c);
          addC(c, ue);
        }
        else {
          XKM c = new XKM(code.equals("CR") ? "L1" : "T", widthRail, 16.0F, lengthRail / 2.0F, leftExtent, rightExtent, railSegmentWidths, depth2, 514);
          
          c.setRotation(0.0F, 180.0F, 0.0F);
          c.setTranslation(lengthRail / 4.0F, y, dx - offsetRail);
          assignChildId(c);
          addC(c, ue);
          
          c = new XKM(code.equals("CR") ? "L2" : "T", widthRail, 16.0F, lengthRail / 2.0F, rightExtent, leftExtent, reverseArray(railSegmentWidths), depth2, 514);
          
          c.setTranslation(-lengthRail / 4.0F, y, dx - offsetRail);
          assignChildId(c);
          addC(c, ue);
        }
      } else {
        // Single rail; CR and IR rails are turned 180 degrees and shifted by -offsetRail, since
        // their left and right are swapped.
        XKM c = new XKM(code.substring(0, 1), widthRail, 16.0F, lengthRail, leftExtent, rightExtent, railSegmentWidths, depth2, 514);
        
        if ((code.equals("CR")) | (code.equals("IR"))) {
          c.setRotation(0.0F, 180.0F, 0.0F);
          c.setTranslation(0.0F, y, dx - offsetRail);
        } else {
          c.setTranslation(0.0F, y, dx + offsetRail);
        }
        assignChildId(c);
        addC(c, ue);
      }
    }
  }
  
  /**
   * Size changes are ignored; the size comes only from setLayout and restoreState.
   */
  @Override
  public void resize(float width, float height, float depth, CompoundEdit ue) {}
  
  /**
   * Each child resets its own appearance; this component's own appearance is not reset here.
   */
  @Override
  public void resetAppearance()
  {
    if (childGroup != null) {
      Iterator iter = childGroup.getAllChildren();
      while (iter.hasNext()) {
        Component2 c = (Component2)iter.next();
        c.resetAppearance();
      }
    }
  }
  
  /**
   * Children are updated before this component itself.
   */
  @Override
  public void setAppearance(int appCode, int hitBoxIndex, CompoundEdit ue)
  {
    if (childGroup != null)
    {
      Iterator iter = childGroup.getAllChildren();
      while (iter.hasNext()) {
        Component2 c = (Component2)iter.next();
        c.setAppearance(appCode, hitBoxIndex, ue);
      }
    }
    super.setAppearance(appCode, hitBoxIndex, ue);
  }
  
  /**
   * This component is updated first, then each child with the same appearance.
   */
  @Override
  public void applyAppearance(Appearance app, int hitBoxIndex)
  {
    super.applyAppearance(app, hitBoxIndex);
    
    if (childGroup != null) {
      Iterator iter = childGroup.getAllChildren();
      while (iter.hasNext()) {
        Component2 c = (Component2)iter.next();
        c.applyAppearance(app, hitBoxIndex);
      }
    }
  }
  
  /**
   * This component provides no indexed name.
   */
  @Override
  public String getNameWithIndex(int state) {
    return null;
  }
  
  @Override
  public void refreshAllGeometries() {}
  
  /**
   * Built on first call from the padded width, height, depth and product code, then reused while
   * key stays non-null, so later size changes do not alter it.
   */
  @Override
  public String getPrefix()
  {
    if (key == null) {
      StringBuilder sb = new StringBuilder("XKP");
      sb.append(padToFourDigits(width));
      sb.append(padToFourDigits(height));
      sb.append(padToFourDigits(depth));
      sb.append(System180.getProductCode(appearanceCode));
      key = sb.toString();
    }
    return key;
  }
  
  /**
   * Adds this class's settings under keys 160 to 166 to the base state; the segment array and the
   * position map go in as they are.
   */
  @Override
  protected HashMap getStateMap() {
    HashMap state = super.getStateMap();
    
    state.put(Integer.valueOf(160), Float.valueOf(leftWidth));
    state.put(Integer.valueOf(161), Float.valueOf(centerWidth));
    state.put(Integer.valueOf(162), Float.valueOf(rightWidth));
    
    state.put(Integer.valueOf(163), Float.valueOf(depth2));
    state.put(Integer.valueOf(164), Float.valueOf(raster));
    state.put(Integer.valueOf(165), segmentWidths);
    state.put(Integer.valueOf(166), positionMap);
    return state;
  }
  
  /**
   * Each value is taken only when present with the expected type; otherwise the current field is
   * kept.
   */
  @Override
  protected void restoreState(HashMap dataMap, int flags)
  {
    Object obj = dataMap.get(Integer.valueOf(160));
    if ((obj instanceof Float)) {
      leftWidth = ((Float)obj).floatValue();
    }
    obj = dataMap.get(Integer.valueOf(161));
    if ((obj instanceof Float)) {
      centerWidth = ((Float)obj).floatValue();
    }
    obj = dataMap.get(Integer.valueOf(162));
    if ((obj instanceof Float)) {
      rightWidth = ((Float)obj).floatValue();
    }
    obj = dataMap.get(Integer.valueOf(163));
    if ((obj instanceof Float)) {
      depth2 = ((Float)obj).floatValue();
    }
    obj = dataMap.get(Integer.valueOf(164));
    if ((obj instanceof Float)) {
      raster = ((Float)obj).floatValue();
    }
    obj = dataMap.get(Integer.valueOf(165));
    if ((obj instanceof float[])) {
      segmentWidths = ((float[])obj);
    }
    obj = dataMap.get(Integer.valueOf(166));
    if ((obj instanceof TreeMap)) {
      positionMap = ((TreeMap)obj);
    }
    
    // Base state is restored after this class's fields, so the option flags read below reflect the
    // restored options.
    super.restoreState(dataMap, sectionIndex);
    int occupied = getOptionFlags();
    // rack must already exist when any option flag is set.
    if (occupied != 0) {
      rack.setFlags((long) occupied);
    }
  }
}
