/*
 * Builds a localized summary of a furniture configuration, one text line per kind of part.
 * setParts flattens every module's descendants into panels. buildSummary then picks panels by
 * class and by a faces bit mask through collectByType, counts them, and formats each count from
 * the resource bundle. Some kinds are grouped by height and hardware through string keys in a
 * HashMap. The count of certain parts with faces bits 0x10 or 0x20 decides the storage-type line
 * that goes first. setParts must run before buildSummary, because panels starts null.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StorageSummary {
	
	String title;

	int width = 0;
	int height = 0;
	int depth = 0;
	int extraCount;

	ArrayList<FurnitureModule> parts;
	ArrayList<Component2> panels;
	/**
	 * The constructor loads this from base name "AT" for the default locale; getBundle throws
	 * MissingResourceException when no such bundle exists.
	 */
	ResourceBundle bundle;

	public StorageSummary() {
		Locale locale = Locale.getDefault();
		bundle = ResourceBundle.getBundle("AT", locale);
	}
	
	public ArrayList<FurnitureModule> getParts() {
		return parts;
	}

	/**
	 * Keeps the given list and rebuilds panels from scratch, so earlier panels are dropped. A
	 * module whose getAllDescendants is null adds nothing.
	 */
	public void setParts(ArrayList<FurnitureModule> modules) {
		parts = modules;
		panels = new ArrayList<Component2>();

		Iterator iter = modules.iterator();
		while (iter.hasNext()) {
			FurnitureModule module = (FurnitureModule)iter.next();
			ArrayList childList = module.getAllDescendants();
			if (childList != null) {
				panels.addAll(childList);
			}
		}
	}

	public void setDimensions(int width, int height, int depth) {
		this.width = width;
		this.height = height;
		this.depth=depth;
	}

	/**
	 * Lines come out in this order: storage type, dimensions and finish, decor, then part counts.
	 * Within one grouped kind, the HashMap gives no fixed order. A missing bundle key ends the
	 * build, and the method returns the lines made so far.
	 */
	public ArrayList buildSummary() {
		ArrayList out = new ArrayList();
		if (panels.size() == 0) {
			return out;
		}
		StringBuilder b = new StringBuilder();

		int cnt = 0;
		int kd = 0;
		// The finish and decor lines use only the first module's codes.
		int metal = parts.get(0).metalAppearanceCode;
		int  decor = parts.get(0).appearanceCode;
		try {
			b.append(bundle.getString("SYNTAX.DIM"));
			b.append(": ");
			b.append(width);
			b.append("/");
			b.append(height);
			b.append("/");
			b.append(depth);
			b.append(" mm, ");
			b.append(bundle.getString("FINISH." + System180.getProductCode(metal)));
			out.add(b.toString());
			
			b.delete(0, b.length());
			b.append("MDF ");
			b.append(bundle.getString("DEKOR." + System180.getProductCode(decor)));
			out.add(b.toString());
			b.delete(0, b.length());

			// Face masks are bit sets matched by any overlap: 3 is bits 0-1, 12 is bits 2-3, 48 is
			// bits 4-5, 768 is bits 8-9, 816 is 48 plus 768, and 60 is bits 2-5.
			ArrayList cs = collectByType(3, B_.class);
			cnt = cs.size();
			kd = 0;
			for (int i = 0; i < cnt; i++) {
				Component2 c = (Component2)cs.get(i);
				// kd counts parts that carry any OptionKD option; formatCount shows it as "davon N
				// mit KD".
				if (hasKdOption(c)) {
					kd++;
				}
			}
			if (cnt > 0) {
				out.add(formatCount(cnt, kd, "B_"));
			}

			cs = collectByType(12, D_.class);
			int cntD = cs.size();

			cs = collectByType(12, S2.class);
			int cntS = cs.size();
			kd = 0;
			for (int i = 0; i < cntS; i++) {
				Component2 c = (Component2)cs.get(i);
				if (hasKdOption(c)) {
					kd++;
				}
			}
			String s;
			// D_ and S2 share one line joined by "und", and the D_ part never shows a KD count.
			if (cntD > 0 && cntS > 0) {
				s = formatCount(cntD, 0, "D_") + " und " + formatCount(cntS, kd, "S2");
			} else if (cntD > 0) {
				s = formatCount(cntD, 0, "D_");
			} else if (cntS > 0) {
				s = formatCount(cntS, kd, "S2");
			} else {
				s = "";
			}
			if (s.length() > 0) {
				out.add(s);
			}

			cs = collectByType(48, V_.class);
			cnt = cs.size();
			kd = 0;
			for (int i = 0; i < cnt; i++) {
				Component2 c = (Component2)cs.get(i);
				if (hasKdOption(c)) {
					kd++;
				}
			}
			if (cnt > 0) {
				out.add(formatCount(cnt, kd, "V_"));
			}

			cs = collectByType(768, B2.class);
			cnt = 0;
			kd = 0;
			for (int i = 0; i < cs.size(); i++) {
				Component2 c = (Component2)cs.get(i);	
				// B3 panels that pass the B2 test are left out here and counted in the B3 lines
				// below.
				if (!(c instanceof B3)) {
					cnt++;
					if (hasKdOption(c)) {
						kd++;
					}
				}
			}
			if (cnt > 0) {
				out.add(formatCount(cnt, kd, "B2"));
			}

			cs = collectByType(768, B3.class);
			cnt = 0;
			kd = 0;
			for (int i = 0; i < cs.size(); i++) {
				Component2 c = (Component2)cs.get(i);	
				// The same B3 list is split by partitioned into a B3 line and a B3A line.
				if (!((B3)c).partitioned) {
					cnt++;
					if (hasKdOption(c)) {
						kd++;
					}
				}
			}
			if (cnt > 0) {
				out.add(formatCount(cnt, kd, "B3"));
			}
			cnt = 0;
			kd = 0;
			for (int i = 0; i < cs.size(); i++) {
				Component2 c = (Component2)cs.get(i);	
				if (((B3)c).partitioned) {
					cnt++;
					if (hasKdOption(c)) {
						kd++;
					}
				}
			}
			if (cnt > 0) {
				out.add(formatCount(cnt, kd, "B3A"));
			}

			cs = collectByType(768, B8.class);
			cnt = cs.size();
			if (cnt > 0) {
				out.add(formatCount(cnt, 0, "B8"));
			}

			cs = collectByType(768, Q0.class);
			cnt = cs.size();
			if (cnt > 0) {
				out.add(formatCount(cnt, 0, "Q0"));
			}

			cs = collectByType(768, P0.class);
			cnt = cs.size();
			if (cnt > 0) {
				out.add(formatCount(cnt, 0, "P0"));
			}

			// stange records whether any ZK or ZS was found. Both use the Z_ label, so two Z_
			// lines can appear.
			boolean stange = false;
			cs = collectByType(768, ZK.class);
			cnt = cs.size();
			if (cnt > 0) {
				out.add(formatCount(cnt, 0, "Z_"));
				stange = true;
			}
			cs = collectByType(768, ZS.class);
			cnt = cs.size();
			if (cnt > 0) {
				out.add(formatCount(cnt, 0, "Z_"));
				stange = true;
			}

			// These tally AT, AS, A4, T2 and TS parts whose faces include 0x10 or 0x20, and they
			// decide whether the configuration counts as closed.
			int closed0x10 = 0;
			int closed0x20 = 0;
			cs = collectByType(816, AT.class);
			cnt = cs.size();
			closed0x10 += countMatching(0x10, cs);
			closed0x20 += countMatching(0x20, cs);
			if (cnt > 0) {
				HashMap<String, Integer> map = new HashMap<>();

				for (int i = 0; i < cnt; i++) {
					Object obj = cs.get(i);
					if (obj instanceof AT) {
						AT c = (AT)obj;
						c.getPrefix();
						String sfx = c.getSuffix();
						int h = (int)c.height;
						String type;
						if ("L".equals(sfx)) {
							type = "AL";
						} else if ("R".equals(sfx)) {
							type = "AR";
						} else {
							type = "AT";
						}
						boolean grip = c.hasGrips();
						boolean lock = c.isLeftHinged();
						// A lock outranks a grip. hardware is 3 if locked, else 1 if it has a grip,
						// else 0.
						int hardware = lock ? 3 : grip ? 1 : 0;
						StringBuilder sb = new StringBuilder(type);
						sb.append(String.format("%04d", h));
						sb.append(String.format("%02x", hardware));
						// The key is a two-letter type, a zero-padded height, then hardware as two
						// hex digits, for example "AL038403". Because hardware is only 0, 1 or 3,
						// reading it back as decimal gives the same value.
						String key = sb.toString();
						map.put(key, map.getOrDefault(key, 0) + 1);
					}
				}
				for (Map.Entry<String, Integer> entry : map.entrySet()) {
					String key = entry.getKey();
					int count = entry.getValue();
					if (key.length() >= 8) {
						// For key "AL038403" with count 2, this passes height 384, hardware 3 and
						// type "AL", giving a line that ends "H 384 mm, mit Schloss".
						out.add(formatCountWithHeight(count, Integer.parseInt(key.substring(2,6)), Integer.parseInt(key.substring(6, 8)), key.substring(0,2)));
					}
				}
			}

			// A2 grouped by height
			cs = collectByType(816, A2.class);
			// A2 parts add nothing to the closed tallies.
			cnt = cs.size();
			if (cnt > 0) {
				HashMap<String, Integer> map = new HashMap<>();

				for (int i = 0; i < cnt; i++) {
					A2 c = (A2)cs.get(i);
					int h = (int)c.height;
					boolean grip= c.hasGrip();
					boolean lock = c.isLockable();
					int hardware = lock ? 3 : grip ? 1 : 0;
					StringBuilder sb = new StringBuilder("A2");
					sb.append(String.format("%04d", h));
					sb.append(String.format("%02x", hardware));
					String key = sb.toString();
					map.put(key, map.getOrDefault(key, 0) + 1);
				}
				for (Map.Entry<String, Integer> entry : map.entrySet()) {
					String key = entry.getKey();
					int count = entry.getValue();
					if (key.length() >= 8) {
						out.add(formatCountWithHeight(count, Integer.parseInt(key.substring(2,6)), Integer.parseInt(key.substring(6, 8)), key.substring(0,2)));
					}
				}
			}

			// AS parts only feed the tallies and get no line of their own.
			cs = collectByType(816, AS.class);
			cnt = cs.size();
			closed0x10 += countMatching(0x10, cs);
			closed0x20 += countMatching(0x20, cs);

			cs = collectByType(816, A4.class);
			cnt = cs.size();
			closed0x10 += countMatching(0x10, cs);
			closed0x20 += countMatching(0x20, cs);
			if (cnt > 0) {
				out.add(formatCount(cnt, 0, "A4"));
			}

			cs = collectByType(48, T2.class);
			cnt = cs.size();
			closed0x10 += countMatching(0x10, cs);
			closed0x20 += countMatching(0x20, cs);
			if (cnt > 0) {
				HashMap<String, Integer> map = new HashMap<>();

				for (int i = 0; i < cnt; i++) {
					Object obj = cs.get(i);
					if (obj instanceof T2) {
						T2 c = (T2)obj;
						String id = c.getPrefix();
						String sfx = c.getSuffix();
						int h = (int)c.height;
						String type;
						// A prefix starting with T3 wins over the suffix and makes the type TD.
						if (id.startsWith("T3")) {
							type = "TD";
						} else if ("L".equals(sfx)) {
							type = "TL";
						} else if ("R".equals(sfx)) {
							type = "TR";
						} else {
							type = "T2";
						}
						boolean grip = c.hasGrip();
						boolean lock = c.isLockable();
						int hardware = lock ? 3 : grip ? 1 : 0;
						StringBuilder sb = new StringBuilder(type);
						sb.append(String.format("%04d", h));
						sb.append(String.format("%02x", hardware));
						String key = sb.toString();
						map.put(key, map.getOrDefault(key, 0) + 1);
					}
				}
				for (Map.Entry<String, Integer> entry : map.entrySet()) {
					String key = entry.getKey();
					int count = entry.getValue();
					if (key.length() >= 8) {
						out.add(formatCountWithHeight(count, Integer.parseInt(key.substring(2,6)), Integer.parseInt(key.substring(6, 8)), key.substring(0,2)));
					}
				}
			}

			// TS grouped by height
			cs = collectByType(48, TS.class);
			cnt = cs.size();
			// Each matching TS counts twice toward the tallies.
			closed0x10 += 2 * countMatching(0x10, cs);
			closed0x20 += 2 * countMatching(0x20, cs);
			if (cnt > 0) {
				HashMap<String, Integer> map = new HashMap<>();

				for (int i = 0; i < cnt; i++) {
					Object obj = cs.get(i);
					if (obj instanceof TS) {
						TS c = (TS)obj;
						String sfx = c.getSuffix();
						int h = (int)c.height;
						String type;
						if (sfx.startsWith("D")) {
							type = "TD";
						} else if (sfx.startsWith("L")) {
							type = "TL";
						} else if (sfx.startsWith("R")) {
							type = "TR";
						} else {
							type = "TS";
						}
						boolean grip = c.hasGrip();
						boolean lock = c.isLockable();
						int hardware = lock ? 3 : grip ? 1 : 0;
						StringBuilder sb = new StringBuilder(type);
						sb.append(String.format("%04d", h));
						sb.append(String.format("%02x", hardware));
						String key = sb.toString();
						map.put(key, map.getOrDefault(key, 0) + 1);
					}
				}
				for (Map.Entry<String, Integer> entry : map.entrySet()) {
					String key = entry.getKey();
					int count = entry.getValue();
					if (key.length() >= 8) {
						out.add(formatCountWithHeight(count, Integer.parseInt(key.substring(2,6)), Integer.parseInt(key.substring(6, 8)), key.substring(0,2)));
					}
				}
			}

			// The tallies are compared with half the module count, not the panel count, using
			// integer division: five modules need a tally of 2.
			boolean closed = Math.max(closed0x10, closed0x20) >= parts.size() / 2;
			// A height under 109 gives type 2 whatever else holds. Otherwise closed gives 1, then
			// any Z_ part gives 3, else 0. For height 400, not closed, with one ZK, the type is 3.
			int type = (height < 109) ? 2 : closed ? 1 : stange ? 3 : 0;
			b.append(bundle.getString("SYNTAX.STORAGE.TYPE." + type));
			b.append(", System 180");
			// Inserted at index 0 so it leads the list, although it is built last.
			out.add(0, b.toString());

			b.delete(0, b.length());
			cs = collectByType(60, F_.class);
			cnt = cs.size();
			if (cnt > 0) {
				// F_ and F2 add a fixed phrase without a count.
				out.add(bundle.getString("SYNTAX.STORAGE.PL.F_"));
			}

			cs = collectByType(60, F2.class);
			cnt = cs.size();
			if (cnt > 0) {
				out.add(bundle.getString("SYNTAX.STORAGE.PL.F2"));
			}

			cs = collectByType(60, FR.class);
			cnt = cs.size();
			if (cnt > 0) {
				// Only the first FR's getWidthCm value is printed.
				FR c = (FR)cs.get(0);
				int diameter = c.getWidthCm();
				out.add(bundle.getString("SYNTAX.STORAGE.PL.FR") + " \u00f8 " + diameter + " mm");
			}
		}
		catch (MissingResourceException e) {
			// The build stops at the first missing key here. formatCount and formatCountWithHeight
			// catch their own misses and fall back to the class code.
			e.printStackTrace();
		}

		return out;
	}


	/**
	 * Joins the lines with a comma and the platform line separator, with none after the last line.
	 * No lines give an empty string.
	 */
	public String describe() {
		String lineSeparator = String.format("%n");
		StringBuilder b = new StringBuilder();
		ArrayList lines = buildSummary();
		int count = lines.size();

		for (int i = 0; i < count; i++) {
			b.append(lines.get(i));
			if (i < count - 1) {
				b.append(',');

				b.append(lineSeparator);
			}
		}

		return b.toString();
	}


	/**
	 * A panel matches when cls.isInstance accepts it, subclasses included, and at least one bit of
	 * face is set in its faces. For example, faces 0x20 matches mask 48 but not 768.
	 */
	public ArrayList collectByType(int face, Class cls) {
		ArrayList out = new ArrayList();

		Iterator iter = panels.iterator();
		while (iter.hasNext()) {
			Component2 c = (Component2)iter.next();
			if (cls.isInstance(c) && (c.faces & face) != 0) {
				out.add(c);
			}
		}

		return out;
	}

	/**
	 * Stops at the first OptionKD; null options give false.
	 */
	protected boolean hasKdOption(Component2 c) {
		boolean isKD = false;
		Option[] options = c.getOptions();
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				if (options[i] instanceof OptionKD) {
					isKD = true;
					break;
				}
			}
		}

		return isKD;
	}

	/**
	 * Applied to lists from collectByType, so it counts already-selected parts whose faces also
	 * overlap the given bit.
	 */
	private int countMatching(int face, ArrayList cs) {
		int closed = 0;

		Iterator iter = cs.iterator();
		while (iter.hasNext()) {
			Object c = iter.next();

			if (c instanceof Component2 && (((Component2)c).faces & face) != 0) {
				closed++;
			}
		}

		return closed;
	}

	/**
	 * Uses the SN key when cnt is 1 and the PL key otherwise. For example, 2, 1, "B_" gives "2
	 * <plural B_ text> davon 1 mit KD".
	 */
	protected String formatCount(int cnt, int kd, String cls) {
		StringBuilder b = new StringBuilder();

		b.append(cnt);
		b.append(" ");
		try {
			b.append(cnt == 1 ? bundle.getString("SYNTAX.STORAGE.SN." + cls) : bundle.getString("SYNTAX.STORAGE.PL." + cls));
		}
		catch (MissingResourceException e) {
			b.append(cls);
		}
		if (kd > 0) {
			b.append(" ");
			b.append("davon");
			b.append(" ");
			b.append(kd);
			b.append(" ");
			b.append("mit KD");
		}
		return b.toString();
	}

	/**
	 * hardware 1 adds ", mit Griff" and 3 adds ", mit Schloss". Any other value adds nothing after
	 * the height in mm.
	 */
	protected String formatCountWithHeight(int cnt, int height, int hardware, String cls) {
		StringBuilder b = new StringBuilder();

		b.append(cnt);
		b.append(" ");
		try {
			b.append(cnt == 1 ? bundle.getString("SYNTAX.STORAGE.SN." + cls) : bundle.getString("SYNTAX.STORAGE.PL." + cls));
		}
		catch (MissingResourceException e) {
			b.append(cls);
		}
		b.append(" H ");
		b.append(height);
		b.append(" mm");
		if (hardware == 1) {
			b.append(", mit Griff");
		} else if (hardware == 3) {
			b.append(", mit Schloss");
		}
		return b.toString();
	}
}
