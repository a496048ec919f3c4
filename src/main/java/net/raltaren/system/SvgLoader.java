/*
 * Parses an SVG file into a DOM and rasterises it with Java2D into an image subclass of the
 * requested pixel size. load sets up a scale (and offset) from the root's viewBox, or else its
 * width and height, then draw walks the element tree recursively, passing the inherited fill,
 * stroke and stroke width down. shape turns each basic element into a Java2D shape, path parses
 * path data into a Path2D, and attribute, color, number and numbers read the attribute text. Only
 * black is filled by default; a stroke appears only where one is set.
 */
package net.raltaren.system;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An SVG symbol rasterised into an image of the requested size (the access slider draws the LS
 * symbols with it at device resolution). The drawing is scaled from the symbol's viewBox (or its
 * width and height) to the image. Understood are the basic shapes (rect, circle, ellipse, line,
 * polyline, polygon), paths with the commands M, L, H, V, C, Q and Z (absolute and relative),
 * groups, and the fill, stroke and stroke-width attributes (also inside style).
 */
public class SvgLoader extends BufferedImage {

	/**
	 * Matches one signed decimal number with optional exponent; commas and spaces between numbers
	 * are skipped simply because they never match.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

	/**
	 * Splits path data into command letters and numbers, so "M10,20L30 40" yields M, 10, 20, L,
	 * 30, 40.
	 */
	private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvCcQqZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

	SvgLoader(int width, int height, int imageType) {
		super(width, height, imageType);
	}

	/**
	 * Reads the SVG at url and draws it into a new image of width x height pixels of the given
	 * BufferedImage type. A missing or unreadable file throws IOException.
	 */
	public static SvgLoader load(URL url, int width, int height, int imageType) throws IOException {
		if (url == null) {
			throw new IOException("SVG resource not found");
		}
		Element root;
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// Keeps the parser from fetching an external DTD named in the file's DOCTYPE.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			root = builder.parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("SVG " + url + " cannot be read: " + e.getMessage(), e);
		}

		// A size below 1 would make the image constructor throw, so each side is at least one
		// pixel.
		SvgLoader image = new SvgLoader(Math.max(1, width), Math.max(1, height), imageType);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// E.g. viewBox "0 0 24 24" drawn into 48x48 scales by 2; the translate is applied after
		// the scale, so it shifts by the viewBox origin in user units.
		double[] box = numbers(root.getAttribute("viewBox"));
		if (box.length == 4 && box[2] > 0 && box[3] > 0) {
			g.scale(width / box[2], height / box[3]);
			g.translate(-box[0], -box[1]);
		} else {
			double[] w = numbers(root.getAttribute("width"));
			double[] h = numbers(root.getAttribute("height"));
			// Without a usable viewBox or size the drawing is left at one user unit per pixel.
			if (w.length > 0 && h.length > 0 && w[0] > 0 && h[0] > 0) {
				g.scale(width / w[0], height / h[0]);
			}
		}
		// The root's children start with black fill, no stroke and width 1, the SVG defaults for
		// fill and stroke width.
		draw(g, root, Color.BLACK, null, 1f);
		g.dispose();
		return image;
	}

	/** Draws the children of parent with the paint inherited from it. */
	private static void draw(Graphics2D g, Element parent, Color fill, Color stroke, float strokeWidth) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element e = (Element) node;
			// Copies of the inherited paint, so an override on one child does not leak into its
			// siblings.
			Color f = fill;
			Color s = stroke;
			float sw = strokeWidth;
			String value = attribute(e, "fill");
			if (value != null) {
				f = color(value);
			}
			value = attribute(e, "stroke");
			if (value != null) {
				s = color(value);
			}
			value = attribute(e, "stroke-width");
			// A stroke-width with no number in it keeps the inherited width.
			if (value != null && numbers(value).length > 0) {
				sw = (float) numbers(value)[0];
			}
			String name = e.getTagName();
			// Groups and nested svg elements draw nothing themselves; their paint settings are
			// only handed on to their children.
			if (name.equals("g") || name.equals("svg")) {
				draw(g, e, f, s, sw);
				continue;
			}
			Shape shape = shape(e);
			if (shape == null) {
				continue;
			}
			// Lines and polylines are never filled even with a fill set; fill runs before stroke
			// so the outline stays on top.
			if (f != null && !name.equals("line") && !name.equals("polyline")) {
				g.setColor(f);
				g.fill(shape);
			}
			if (s != null) {
				g.setColor(s);
				g.setStroke(new BasicStroke(sw));
				g.draw(shape);
			}
		}
	}

	/**
	 * Missing coordinates read as 0; unknown tags give null and are skipped by draw.
	 */
	private static Shape shape(Element e) {
		String name = e.getTagName();
		if (name.equals("rect")) {
			return new Rectangle2D.Double(number(e, "x"), number(e, "y"), number(e, "width"), number(e, "height"));
		} else if (name.equals("circle")) {
			double r = number(e, "r");
			return new Ellipse2D.Double(number(e, "cx") - r, number(e, "cy") - r, 2 * r, 2 * r);
		} else if (name.equals("ellipse")) {
			double rx = number(e, "rx");
			double ry = number(e, "ry");
			return new Ellipse2D.Double(number(e, "cx") - rx, number(e, "cy") - ry, 2 * rx, 2 * ry);
		} else if (name.equals("line")) {
			return new Line2D.Double(number(e, "x1"), number(e, "y1"), number(e, "x2"), number(e, "y2"));
		} else if (name.equals("polyline") || name.equals("polygon")) {
			double[] p = numbers(e.getAttribute("points"));
			// Fewer than two points cannot form a line; an odd trailing coordinate is ignored by
			// the loop.
			if (p.length < 4) {
				return null;
			}
			Path2D.Double path = new Path2D.Double();
			path.moveTo(p[0], p[1]);
			for (int i = 2; i + 1 < p.length; i += 2) {
				path.lineTo(p[i], p[i + 1]);
			}
			if (name.equals("polygon")) {
				path.closePath();
			}
			return path;
		} else if (name.equals("path")) {
			return path(e.getAttribute("d"));
		}
		return null;
	}

	/** Builds the outline of a path's d attribute. */
	private static Shape path(String d) {
		List<String> tokens = new ArrayList<>();
		Matcher m = PATH_TOKEN.matcher(d);
		while (m.find()) {
			tokens.add(m.group());
		}
		Path2D.Double path = new Path2D.Double();
		double x = 0, y = 0, startX = 0, startY = 0;
		char command = 'M';
		int i = 0;
		while (i < tokens.size()) {
			String t = tokens.get(i);
			// A number token with no letter before it repeats the current command, so "L 1 2 3 4"
			// draws two lines.
			if (Character.isLetter(t.charAt(0))) {
				command = t.charAt(0);
				i++;
				// Z takes no numbers and returns the pen to the start of the subpath, which later
				// relative commands measure from.
				if (command == 'Z' || command == 'z') {
					path.closePath();
					x = startX;
					y = startY;
					continue;
				}
			}
			boolean rel = Character.isLowerCase(command);
			// Lowercase commands are relative: their numbers are offsets from the current point,
			// e.g. at (10,10) "l 5 0" draws to (15,10).
			double ox = rel ? x : 0, oy = rel ? y : 0;
			int n = (command == 'H' || command == 'h' || command == 'V' || command == 'v') ? 1
					: (command == 'C' || command == 'c') ? 6 : (command == 'Q' || command == 'q') ? 4 : 2;
			// Path data that ends mid-command stops here, keeping what was already built.
			if (i + n > tokens.size()) {
				break;
			}
			double[] a = new double[n];
			for (int j = 0; j < n; j++) {
				a[j] = Double.parseDouble(tokens.get(i + j));
			}
			i += n;
			switch (Character.toUpperCase(command)) {
				case 'M':
					x = ox + a[0];
					y = oy + a[1];
					path.moveTo(x, y);
					startX = x;
					startY = y;
					// further pairs after a move are lines
					command = rel ? 'l' : 'L';
					break;
				case 'L':
					x = ox + a[0];
					y = oy + a[1];
					path.lineTo(x, y);
					break;
				case 'H':
					x = ox + a[0];
					path.lineTo(x, y);
					break;
				case 'V':
					y = oy + a[0];
					path.lineTo(x, y);
					break;
				case 'C':
					path.curveTo(ox + a[0], oy + a[1], ox + a[2], oy + a[3], ox + a[4], oy + a[5]);
					x = ox + a[4];
					y = oy + a[5];
					break;
				case 'Q':
					path.quadTo(ox + a[0], oy + a[1], ox + a[2], oy + a[3]);
					x = ox + a[2];
					y = oy + a[3];
					break;
				default:
					break;
			}
		}
		return path;
	}

	/** An attribute given directly or inside the style attribute; null when absent. */
	private static String attribute(Element e, String name) {
		// A property inside style wins over the plain attribute of the same name; e.g. style
		// "fill: red" is found before fill="blue".
		String style = e.getAttribute("style");
		for (String part : style.split(";")) {
			int colon = part.indexOf(':');
			if (colon > 0 && part.substring(0, colon).trim().equals(name)) {
				return part.substring(colon + 1).trim();
			}
		}
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** "none" gives null; #rgb, #rrggbb and a few colour names are understood. */
	private static Color color(String value) {
		value = value.trim();
		if (value.equals("none")) {
			return null;
		}
		if (value.startsWith("#")) {
			String hex = value.substring(1);
			// Short hex doubles each digit, so #f80 becomes ff8800.
			if (hex.length() == 3) {
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			try {
				// Hex that does not parse, and any colour name not listed below, falls back to
				// black.
				return new Color(Integer.parseInt(hex, 16));
			} catch (NumberFormatException e) {
				return Color.BLACK;
			}
		}
		switch (value) {
			case "white": return Color.WHITE;
			case "red": return Color.RED;
			case "green": return new Color(0x008000);
			case "blue": return Color.BLUE;
			case "gray": case "grey": return Color.GRAY;
			case "yellow": return Color.YELLOW;
			default: return Color.BLACK;
		}
	}

	private static double number(Element e, String name) {
		double[] n = numbers(e.getAttribute(name));
		return n.length > 0 ? n[0] : 0;
	}

	private static double[] numbers(String s) {
		List<Double> list = new ArrayList<>();
		// Any text without digits, including an absent attribute, gives an empty array.
		Matcher m = NUMBER.matcher(s == null ? "" : s);
		while (m.find()) {
			list.add(Double.parseDouble(m.group()));
		}
		double[] result = new double[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}
}
