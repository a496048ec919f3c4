/*
 * Java 3D canvas that overlays 2D images after each rendered frame: a text label, a bottom text
 * shown when no label is, and the shared option menu image. The text setters render into cached
 * ARGB images. They either repaint at once, when deferred is true, or return true so the caller
 * redraws; postRender then draws the current images. Label text, position and the menu are static,
 * so every instance shares them. The mouse listener added in init writes pointer and drag state
 * back into this canvas.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.J3DGraphics2D;
import net.raltaren.system.slider.FunctionSlider;
import net.raltaren.system.slider.InfoPanel;
import net.raltaren.system.slider.OptionPanel;
import net.raltaren.system.slider.SliderPanel;

public class HudCanvas extends Canvas3D
{
	static boolean hudEnabled = false;
	/**
	 * Shared by all instances; null or empty means no label is drawn.
	 */
	static String hudText = "";
	
	private boolean interactive = true;
	private String label = null;
	/**
	 * Screen rectangle of the menu panel, refreshed by the mouse listener on each press and
	 * release.
	 */
	Rectangle menuBounds = null;
	
	static int hudX;
	static int hudY;
	
	int mouseX = 0;
	int mouseY = 0;
	
	private J3DGraphics2D graphics2D;
	
	/**
	 * Set in init from the canvas's 2D context; setHudText and setBottomText size their images
	 * from it.
	 */
	static FontMetrics fontMetrics;
	
	static Font smallFont = new Font(null, Font.PLAIN, 11);
	static Font largeFont = new Font("Helvetica", Font.PLAIN, 16);
	
	private static final Color textColor = new Color(108, 108, 108);
	private static final Color backgroundColor = new Color(60, 60, 60, 192);
	
	private Image closeImage = System180.loadImage("hud_close.png", false);
	
	private BufferedImage hudImage = null;
	private int hudImageWidth = 0;
	private Graphics2D hudGraphics = null;
	
	static boolean bottomVisible = true;
	static BufferedImage bottomImage = null;
	static Graphics2D bottomGraphics = null;
	static String bottomText = null;
	
	static final Insets margin = new Insets(22, 20, 24, 12);
	
	Timer timer = null;
	
	static boolean highlighted = false;
	static boolean ready = false;
	
	boolean wheelEnabled = false;
	
	/**
	 * Set while a press that began inside the menu is held; cleared on release.
	 */
	boolean dragging = false;
	
	static OptionPanel menu;
	
	boolean menuVisible;
	
	boolean editing = false;
	
	ArrayList entries = null;
	
	FunctionSlider selection;
	
	boolean dirty;
	
	InfoPanel tool;
	
	boolean hovering;
	boolean offscreen;
	
	static BufferedImage menuImage;
	
	private boolean shown = false;
	
	public HudCanvas(GraphicsConfiguration cfg, boolean offscreen)
	{
		super(cfg, offscreen);
		this.offscreen = offscreen; 
		init(offscreen);
	}
	
	
	public HudCanvas(GraphicsConfiguration cfg)
	{
		super(cfg);
		offscreen = false; 
		init(false);
	}
	
	private void init(boolean offscreen) 
	{
		
		graphics2D = getGraphics2D();
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// fontMetrics is static, so the most recently created canvas sets it for all.
		fontMetrics = graphics2D.getFontMetrics();
		
		// The mouse and wheel listeners read and write this canvas's menu, drag and pointer
		// fields.
		addMouseListener(new CanvasMouseListener(this));
		addMouseWheelListener(new CanvasWheelListener(this));
		addMouseMotionListener(new DialogDragAdapter(this));
	}
	
	public void refreshMenuImage()
	{
		menuImage = menu.renderImage( 0);
		paint(null);
	}
	
	public void repaintCanvas() {paint(null);}
	public void highlight(String message) {highlighted = true;}
	public static boolean isHighlighted() {return highlighted;}
	
	/**
	 * Compares dot-separated integers left to right and returns true when build's first differing
	 * part is larger: "10.1.0" against "10.0.9" gives true. Equal or prefix-equal strings, such as
	 * "10.0" and "10.0.1", give false; a non-numeric part throws NumberFormatException.
	 */
	private boolean isNewerVersion(String build, String newBuild)
	{
		StringTokenizer aTokens = new StringTokenizer(build, ".");
		StringTokenizer bTokens = new StringTokenizer(newBuild, ".");
		while(aTokens.hasMoreTokens() && bTokens.hasMoreTokens())
		{
			int a = Integer.parseInt(aTokens.nextToken());
			int b = Integer.parseInt(bTokens.nextToken());
			if(a!=b) {return a>b;}
		}
		return false;
	}
	
	public static boolean isHudEnabled() {return hudEnabled;}
	public static void setHudEnabled(boolean enable) {hudEnabled = enable;}
	
	/**
	 * Returns true only when the text changed and deferred is false, meaning the caller must
	 * redraw; with deferred true the method paints itself and returns false. Unchanged text does
	 * nothing.
	 */
	public boolean setHudText(String text, boolean deferred)
	{
		boolean needsUpdate = false;
		if(text==null)
		{
			if(hudText!=null)
			{
				if(!deferred)
				{
					needsUpdate = true;
				}
				
				hudText = null;
				
				if(deferred)
				{
					paint(null);
				}
			}
		}
		else
		{
			if(!text.equals(hudText))
			{
				if(!deferred)
				{
					needsUpdate = true;
				}
				
				int width = fontMetrics.stringWidth(text);
				int height = 14;
				int lineMetrics = 2;
				// The image is rebuilt only when the measured width changes; for example, a
				// 60-pixel string gets a 68 x 16 image, and the old Graphics2D is disposed first.
				if(hudImage==null || hudImageWidth!=width)
				{
					hudImageWidth = width;
					if(hudGraphics!=null)
					{
						hudGraphics.dispose();
					}
					hudImage = new BufferedImage(width+8, height+lineMetrics, BufferedImage.TYPE_INT_ARGB);
					hudGraphics = hudImage.createGraphics();
					hudGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        hudGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

					hudGraphics.setFont(smallFont);
					hudGraphics.setBackground(new Color(0, 0, 0, 0));
				}
				
				// clearRect with the transparent background wipes the previous text before the
				// rounded pill (arc 12) and the white text at baseline 12 are drawn.
				hudGraphics.clearRect(0, 0, width+8, height+lineMetrics);
				hudGraphics.setColor(highlighted ? backgroundColor : textColor);
				
				hudGraphics.fillRoundRect(0, 0, width+8, height+2, 12, 12);
				
				hudGraphics.setColor(Color.white);
				
				hudGraphics.drawString(text, 4, height-lineMetrics);
				
				hudText = text;
				
				if(deferred)
				{
					paint(null);
				}
			}
		}
		
		return needsUpdate;
	}
	
	/**
	 * Works like setHudText, but the image is created once at a fixed 300 x 16 pixels and never
	 * resized, so a pill wider than 300 pixels is cut at the image edge.
	 */
	public boolean setBottomText(String text, boolean deferred)
	{
		boolean needsUpdate = false;
		if(text==null)
		{
			if(bottomText!=null)
			{
				if(!deferred)
				{
					needsUpdate = true;
				}
				
				bottomText = null;
				
				if(deferred)
				{
					paint(null);
				}
			}
		}
		else
		{
			if(!text.equals(bottomText))
			{
				if(!deferred)
				{
					needsUpdate = true;
				}
				
				int width = fontMetrics.stringWidth(text);
				int height = 14;
				int lineMetrics = 2;
				if(bottomImage==null)
				{
					bottomImage = new BufferedImage(300, height+2, BufferedImage.TYPE_INT_ARGB);
					bottomGraphics = bottomImage.createGraphics();
					bottomGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					bottomGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					bottomGraphics.setFont(smallFont);
					bottomGraphics.setBackground(new Color(0, 0, 0, 0));
				}
				
				bottomGraphics.clearRect(0, 0, 300, height+2);
				bottomGraphics.setColor(highlighted ? backgroundColor : textColor);
				
				bottomGraphics.fillRoundRect(0, 0, width+8, height+2, 12, 12);
				
				bottomGraphics.setColor(Color.white);

				bottomGraphics.drawString(text,4, height-lineMetrics);

				bottomText = text;
				
				if(deferred)
				{
					paint(null);
				}
			}
		}
		return needsUpdate;
	}
	
	/**
	 * Same return rule as the text setters: true only for a change with deferred false.
	 */
	public boolean setHudPosition(int x, int y, boolean deferred)
	{
		boolean needsUpdate = false;
		if(x!=hudX || y!=hudY)
		{
			if(!deferred)
			{
				needsUpdate = true;
			}
			
			hudX = x;
			hudY = y;
			
			if(deferred)
			{
				paint(null);
			}
		}
		return needsUpdate;
	}
	
	public boolean getInteractive() {return interactive;}
	
	public void setInteractive(boolean interactive) {this.interactive = interactive;}
	
	public void setMessage(String message)
	{
	}
	
	public void setMenuVisible(boolean enable)
	{
		menuVisible = enable;
	}
	
	/**
	 * Creates the shared menu at (20, 40) on first use. setMenuData, setMenuStyle, setMenuSpacing,
	 * setMenuBounds, showMenu, getMenuItem and removeMenuItem all dereference it, so this must run
	 * first.
	 */
	public void setMenuItems(String[] labels)
	{
		if(menu==null)
		{
			menu = new OptionPanel(new Point(20, 40));
		}
		
		menu.setLabels(labels);
		menuVisible = true;
	}
	
	public void setMenuEntry(String label, String value)
	{
		if(menu!=null)
		{
			menu.selectOption(label, value);
		}
	}
	
	public boolean getEditing() {return editing;}
	
	public void setEditing(boolean enable) {editing = enable;}
	
	static boolean isReady() {return ready;}
	
	static void setReady(boolean state) {ready = state;}
	
	public void setMenuData(String[] leftTexts, String[] rightTexts, String[] lowerTexts)
	{
		menu.setDimensionNames(leftTexts, rightTexts, lowerTexts);
	}
	
	public void setMenuStyle(float width, float xOffset, float yOffset,
			String leftOffset, String rightOffset, String lowerOffset)
	{
		menu.setInfo(width, xOffset, yOffset, leftOffset, rightOffset, lowerOffset);
	}
	
	public void setMenuSpacing(float left, float right, float lower)
	{
		menu.setDimensionValues(left, right, lower);
	}
	
	public void setMenuBounds(float x1, float x2,
			float y1, float y2, float z1, float z2)
	{
		menu.setDimensionBounds(x1, x2, y1, y2, z1, z2);
	}
	
	public void showMenu(Cube cube, int width, String[] name)
	{
		// Stops any timer held by this canvas before the menu is rebuilt.
		if(timer!=null)
		{
			timer.cancel();
			timer = null;
		}
				
		menu.furnish(cube, width, name);
	}
	
	public SliderPanel getMenuItem(String name)
	{
		return menu.findSection(name);
	}
	
	public void removeMenuItem(String name)
	{
		if(timer!=null)
		{
			timer.cancel();
			timer = null;
		}
		
		menu.setOption(name);
	}

	@Override
	public void postRender()
	{
		super.postRender();
		// The label takes priority: the bottom text is drawn only when no label is shown, and both
		// use hudX and hudY.
		if(hudImage!=null && hudEnabled && hudText!=null && hudText.length()>0)
		{
			graphics2D.drawAndFlushImage(hudImage, hudX, hudY, this);
		}
		else if(bottomImage!=null && bottomVisible && bottomText!=null && bottomText.length()>0)
		{
			graphics2D.drawAndFlushImage(bottomImage, hudX, hudY, this);
		}
		
		if(menuVisible && menu!=null)
		{
			Point origin = menu.getPanelLocation();
			if(menuImage!=null)
			{
				graphics2D.drawAndFlushImage(menuImage, origin.x, origin.y, this);
			}
		}
	}
	
	
	public static void animateMenuItem(SliderPanel panel, int start, int finish)
	{
		final Timer timer = new Timer();
		// Runs the task immediately and then every 10 ms on a new Timer thread.
		timer.schedule(new ValueAnimationTask(panel, start, finish, 200), 0, 10);
	}
}
