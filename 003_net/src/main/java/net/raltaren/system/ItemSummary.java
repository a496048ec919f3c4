/*
 * Turns a list of AbstractCube items into localized summary lines. setItems flattens every item's
 * elements into allOptions, and setDimensions stores the overall size. buildSummary then filters
 * allOptions by class and kind bits through collectItems, counts the matches, and formats them
 * with keys from the "AT" resource bundle. describe joins those lines into one string. setItems
 * must run before buildSummary or collectItems, because both read allOptions, which only setItems
 * creates.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ItemSummary {
	
	String title;
	
	/**
	 * Printed in the header line by buildSummary; heightMm also chooses the storage type, since a
	 * height below 109 always gives type 2.
	 */
	int widthMm = 0;
	int heightMm = 0;
	int depthMm = 0;
	int storageType;
	
	/**
	 * The list given to setItems: its first entry supplies the finish and decor codes of the
	 * header, and its size sets the threshold for storage type 1.
	 */
	ArrayList items;
	/**
	 * Elements of every item, flattened in item order and rebuilt on each setItems call;
	 * collectItems searches only this list.
	 */
	ArrayList allOptions;
	ResourceBundle bundle;
	
	public ItemSummary() {
		// getBundle throws MissingResourceException when no bundle named AT exists for the default
		// locale or its fallbacks.
		bundle = ResourceBundle.getBundle("AT", Locale.getDefault());
	}
	
	public ArrayList getItems() {
		return items;
	}
	
	/**
	 * Items whose getElements returns null add nothing; any entry that is not an AbstractCube
	 * fails the cast with ClassCastException.
	 */
	public void setItems(ArrayList list) {
		items = list;
		
		allOptions = new ArrayList();

		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			AbstractCube c = (AbstractCube) iter.next();
			ArrayList opt = c.getElements();
			if (opt != null) {
				allOptions.addAll(opt);
			}
		}
	}
	
	public void setDimensions(int width, int height, int depth) {
		widthMm = width;
		heightMm = height;
		depthMm = depth;
	}
	
	/**
	 * Lines come out in this order: storage type (inserted at index 0 last), dimensions with
	 * finish, MDF decor, then per-type counts, then the F_, F2 and FR lines. A bundle key missing
	 * outside the two format helpers ends the build early, and the lines gathered so far are
	 * returned.
	 */
	public ArrayList buildSummary() {
		
		ArrayList result = new ArrayList();
		
		try {
			// Past this check allOptions is non-empty, so items has at least one entry and
			// items.get(0) below is in range.
			if (allOptions.size() == 0)
				return result;;

			StringBuilder buffer = new StringBuilder();

			ShapeNode node;
			ArrayList nodes;
			int lop = 0;
			int cnt = 0;
			int opt;

			int mdf_surf = 0;
			int mdf_color = 0;
			
			String typename;
			int kd;
			boolean z = false;
			
			// Only the first item sets finish and decor; both variables are reused further down as
			// flag counters.
			mdf_surf = ((AbstractCube)items.get(0)).finish;
			mdf_color = ((AbstractCube)items.get(0)).decor;
			
			// For example, dimensions 800, 1200 and 400 give "<DIM text>: 800/1200/400 mm, <finish
			// text>".
			buffer.append(bundle.getString("SYNTAX.DIM"));
			buffer.append(": ");
			buffer.append(widthMm);
			buffer.append("/");
			buffer.append(heightMm);
			buffer.append("/");
			buffer.append(depthMm);
			buffer.append(" mm, ");
			buffer.append(bundle.getString("FINISH." + System180.keyOf(mdf_surf)));
			result.add(buffer.toString());
			buffer.delete(0, buffer.length());
			buffer.append("MDF ");
			buffer.append(bundle.getString("DEKOR." + System180.keyOf(mdf_color)));
			result.add(buffer.toString());
			buffer.delete(0, buffer.length());
			
			nodes = collectItems(3, B_.class); 
			cnt = nodes.size();
			for (lop = kd = 0; lop < cnt; lop++)
				if (hasKdOption((ShapeNode)nodes.get(lop)))
					kd++;
			if (cnt > 0)
				result.add(formatCountLine(cnt, kd, "B_"));

			// D_ and S2 share one line joined with " und "; the D_ part always gets kd 0. For
			// example, 2 D_ and 3 S2 with 1 KD give "2 <D_ plural> und 3 <S2 plural> davon 1 mit
			// KD".
			cnt = collectItems(12, D_.class).size();
			nodes = collectItems(12, S2.class); 
			kd = 0; 
			lop = nodes.size();
			for (int lip = kd = 0; lip < lop; lip++) {
				node = (ShapeNode)nodes.get(lip);
				if (hasKdOption(node))
					kd++;
			}
			typename = "";
			if (cnt > 0 && lop > 0) {
				typename = formatCountLine(cnt, 0, "D_") + " und " + formatCountLine(lop, kd, "S2");
			} else if (cnt > 0) 
				typename = formatCountLine(cnt, 0, "D_");
			else if (lop > 0)
				typename = formatCountLine(lop, kd, "S2");
			if (typename.length() > 0)
				result.add(typename);
				
			nodes = collectItems(48, V_.class); 
			cnt = nodes.size();
			for (lop = kd = 0; lop < cnt; lop++)
				if (hasKdOption((ShapeNode)nodes.get(lop)))
					kd++;
			if (cnt > 0)
				result.add(formatCountLine(cnt, kd, "V_"));

			opt = 0; kd = 0;
			// Nodes that are also B3 are skipped here, so they are counted only by the B3 and B3A
			// lines below.
			nodes = collectItems(768, B2.class);
			for (int lip = 0; lip < nodes.size(); lip++) { 
				node = (ShapeNode)nodes.get(lip);
				if (!(node instanceof B3)) {
					opt++;
					if (hasKdOption(node))
						kd++;
				}
			}
			if (opt > 0)
				result.add(formatCountLine(opt, kd, "B2"));
			
			opt = 0; kd = 0;
			// The B3 nodes are split by their extended flag: non-extended nodes go to B3, and the
			// next loop reuses the same list for extended ones under B3A.
			nodes = collectItems(768, B3.class);
			for (int lip = 0; lip < nodes.size(); lip++) { 
				node = (ShapeNode)nodes.get(lip);
				if (!((B3)node).extended) {
					opt++;
					if (hasKdOption(node))
						kd++;
				}
			}
			if (opt > 0)
				result.add(formatCountLine(opt, kd, "B3"));
			
			opt = 0; kd = 0;
			for (int lip = 0; lip < nodes.size(); lip++) { 
				node = (ShapeNode)nodes.get(lip);
				if (((B3)node).extended) {
					opt++;
					if (hasKdOption(node))
						kd++;
				}
			}
			if (opt > 0)
				result.add(formatCountLine(opt, kd, "B3A"));
			
			opt = collectItems(768, B8.class).size();
			if (opt > 0)
				result.add(formatCountLine(opt, 0, "B8"));
			
			opt = collectItems(768, Q0.class).size();
			if(opt > 0)
				result.add(formatCountLine(opt, 0, "Q0"));

			opt = collectItems(768, P0.class).size();
			if (opt > 0)
				result.add(formatCountLine(opt, 0, "P0"));

			// ZK and ZS each add their own line under the same Z_ key, so both lines can appear;
			// either one sets z, which can select storage type 3.
			opt = collectItems(768, ZK.class).size();
			if (opt > 0) {
				result.add(formatCountLine(opt, 0, "Z_"));
				z = true;
			}
			opt = collectItems(768, ZS.class).size();
			if (opt > 0) {
				result.add(formatCountLine(opt, 0, "Z_"));
				z = true;
			}
			kd = 0; opt = 0;
			
			// From here mdf_surf and mdf_color count nodes with kind bit 16 and bit 32 across AT,
			// AS, A4, T2 and TS.
			nodes = collectItems(816, AT.class);
			opt = nodes.size();
			mdf_surf = countWithFlag(16, nodes); 
			mdf_color = countWithFlag(32, nodes); 
			if (opt > 0) {
				// Nodes are grouped by an 8-character key: a 2-letter type, the height as 4
				// zero-padded digits, and the code as 2 hex digits. For example, an L-suffixed AT
				// with height 720 and a lock gives "AL072003". The code is only 0, 1 or 3, whose
				// hex and decimal forms match, so the base-10 parse below gets it back unchanged.
				HashMap optImgHash = new HashMap();
				for (lop = 0; lop < opt; lop++) {
					node = (ShapeNode)nodes.get(lop);
					if (node instanceof AT) {
						AT hinge = (AT)node;
						hinge.getBaseKey();
						String suffix = hinge.getSuffix();
						int height = (int)hinge.height;
						String typeName = suffix == "L" ? "AL" : suffix == "R" ? "AR" : "AT"; 
						boolean hasGrip = hinge.hasSubUnits();
						// A lock takes priority over sub-units: code 3 for a lock, otherwise 1 if
						// it has sub-units, otherwise 0.
						int code = hinge.hasLock() ? 3 : hasGrip ? 1 : 0;
						StringBuilder skey = new StringBuilder(typeName);
						skey.append(String.format("%04d", height));
						skey.append(String.format("%02x", code));
						String opShort = skey.toString();
						int optCount = ((Integer) optImgHash.getOrDefault(opShort, 0)).intValue();
						optImgHash.put(opShort, optCount + 1);
					}
				}
				// HashMap iteration order is not defined, so the order of these grouped lines can
				// vary between runs.
				Iterator iterMap = optImgHash.entrySet().iterator();
				while (iterMap.hasNext()) {
					Map.Entry entry = (Map.Entry) iterMap.next();
					String key = (String) entry.getKey();
					int value = ((Integer) entry.getValue()).intValue();
					if (key.length() >= 8)
						result.add(formatTypeLine(value, Integer.parseInt(key.substring(2, 6)), Integer.parseInt(key.substring(6, 8)), key.substring(0, 2)));
				}

			}

			opt = 0;
			nodes = collectItems(816, A2.class);
			opt = nodes.size();
			if (opt > 0) {
				HashMap optImgHash = new HashMap();
				for (lop = 0; lop < opt; lop++) {
					A2 fitt2 = (A2)nodes.get(lop);
					int height = (int)fitt2.height;
					boolean hasAttached = fitt2.hasAttachedChild();
					int code = fitt2.getCompact() ? 3 : hasAttached ? 1 : 0;
					StringBuilder skey = new StringBuilder("A2");
					skey.append(String.format("%04d", height));
					skey.append(String.format("%02x", code));
					String opShort = skey.toString();
					int optCount = ((Integer) optImgHash.getOrDefault(opShort, 0)).intValue();
					optImgHash.put(opShort, optCount + 1);
				}
				Iterator iterMap = optImgHash.entrySet().iterator();
				while (iterMap.hasNext()) {
					Map.Entry entry = (Map.Entry) iterMap.next();
					String key = (String) entry.getKey();
					int value = ((Integer) entry.getValue()).intValue();
					if (key.length() >= 8)
						result.add(formatTypeLine(value, Integer.parseInt(key.substring(2, 6)), Integer.parseInt(key.substring(6, 8)), key.substring(0, 2)));
				}
			}

			// AS nodes only feed the flag counts and produce no line of their own.
			nodes = collectItems(816, AS.class);
			opt = nodes.size();
			
			mdf_surf += countWithFlag(16, nodes); 
			mdf_color += countWithFlag(32, nodes); 
			
			nodes = collectItems(816, A4.class);
			opt = nodes.size();
			mdf_surf += countWithFlag(16, nodes); 
			mdf_color += countWithFlag(32, nodes); 
			if (opt > 0)
				result.add(formatCountLine(opt, 0, "A4"));

			nodes = collectItems(48, T2.class);
			opt = nodes.size();
			mdf_surf += countWithFlag(16, nodes); 
			mdf_color += countWithFlag(32, nodes); 
			if (opt > 0) {
				HashMap optImgHash = new HashMap();
				for (lop = 0; lop < opt; lop++) {
					node = (ShapeNode)nodes.get(lop);
					if (node instanceof T2) {
						T2 tee = (T2)node;
						String key = tee.getBaseKey();
						String suffix = tee.getSuffix();
						int height = (int)tee.height;
						// A base key starting with "T3" becomes TD whatever the suffix is;
						// otherwise an L or R suffix gives TL or TR.
						String typeName = key.startsWith("T3") ? "TD" : suffix == "L" ? "TL" : suffix == "R" ? "TR" : "T2"; 
						boolean hasChild = tee.hasChild();
						int code = tee.hasLock() ? 3 : hasChild ? 1 : 0;
						StringBuilder skey = new StringBuilder(typeName);
						skey.append(String.format("%04d", height));
						skey.append(String.format("%02x", code));
						String opShort = skey.toString();
						int optCount = ((Integer) optImgHash.getOrDefault(opShort, 0)).intValue();
						optImgHash.put(opShort, optCount + 1);
					}
				}
				Iterator iterMap = optImgHash.entrySet().iterator();
				while (iterMap.hasNext()) {
					Map.Entry entry = (Map.Entry) iterMap.next();
					String key = (String) entry.getKey();
					int value = ((Integer) entry.getValue()).intValue();
					if (key.length() >= 8)
						result.add(formatTypeLine(value, Integer.parseInt(key.substring(2, 6)), Integer.parseInt(key.substring(6, 8)), key.substring(0, 2)));
				}
			}

			nodes = collectItems(48, TS.class);
			opt = nodes.size();
			// Each flagged TS node counts twice toward the totals.
			mdf_surf += (countWithFlag(16, nodes) * 2); 
			mdf_color += (countWithFlag(32, nodes) * 2); 
			if (opt > 0) {
				HashMap optImgHash = new HashMap();
				for (lop = 0; lop < opt; lop++) {
					node = (ShapeNode)nodes.get(lop);
					if (node instanceof TS) {
						TS track = (TS)node;
						String key = track.getSuffix();
						int height = (int)track.height;
						// The type comes from the first letter of the suffix: D, L or R give TD,
						// TL or TR, and anything else gives TS.
						String typeName = key.startsWith("D") ? "TD" : key.startsWith("L") ? "TL" : key.startsWith("R") ? "TR" : "TS"; 
						boolean hasGrip = track.hasGrip();
						int code = track.hasLock() ? 3 : hasGrip ? 1 : 0; 
						StringBuilder skey = new StringBuilder(typeName);
						skey.append(String.format("%04d", height));
						skey.append(String.format("%02x", code));
						String opShort = skey.toString();
						int optCount = ((Integer) optImgHash.getOrDefault(opShort, 0)).intValue();
						optImgHash.put(opShort, optCount + 1);
					}
				}
				Iterator iterMap = optImgHash.entrySet().iterator();
				while (iterMap.hasNext()) {
					Map.Entry entry = (Map.Entry) iterMap.next();
					String key = (String) entry.getKey();
					int value = ((Integer) entry.getValue()).intValue();
					if (key.length() >= 8)
						result.add(formatTypeLine(value, Integer.parseInt(key.substring(2, 6)), Integer.parseInt(key.substring(6, 8)), key.substring(0, 2)));
				}
			}

			// The threshold uses integer division: 5 items give 2, so 2 or more nodes with bit 16,
			// or 2 or more with bit 32, qualify.
			boolean c5000 = Math.max(mdf_surf, mdf_color) >= items.size() / 2;  
			lop = 0;
			// Precedence is: height below 109 gives 2, otherwise the flag threshold gives 1,
			// otherwise any Z line gives 3, otherwise 0.
			if (heightMm < 109)
				lop = 2;
			else if (lop == 0 && c5000) 
				lop = 1;
			else if (lop == 0 && z)
				lop = 3;
			
			buffer.append(bundle.getString("SYNTAX.STORAGE.TYPE." + lop));
			buffer.append(", System 180");
			// Computed last because it depends on the counts above, but inserted at the front so
			// it is the first line.
			result.add(0, buffer.toString());
			buffer.delete(0, buffer.length());

			// F_ and F2 each add one fixed plural text whenever at least one match exists, without
			// a count.
			cnt = collectItems(60, F_.class).size();
			if (cnt > 0)
				result.add(bundle.getString("SYNTAX.STORAGE.PL.F_"));

			cnt = collectItems(60, F2.class).size();
			if (cnt > 0)
				result.add(bundle.getString("SYNTAX.STORAGE.PL.F2"));

			// Only the first FR node's size is reported, even if several match.
			nodes = collectItems(60, FR.class);  
			if (nodes.size() > 0) {
				FR railing = (FR) nodes.get(0);
				int size = railing.getSizeValue();
				result.add(bundle.getString("SYNTAX.STORAGE.PL.FR") + " \u00f8 " + size + " mm");
			}
		} catch (MissingResourceException ex) {
			ex.printStackTrace(); 
		}
		return result;
	}
	
	/**
	 * Separators go only between lines: an empty summary gives "", and a single line gets no
	 * comma.
	 */
	public String describe() {
		String br = String.format("%n");
		StringBuilder buffer = new StringBuilder();
		ArrayList elements = buildSummary();
		int len  = elements.size();
		for(int lop = 0; lop < len; lop++) {
			buffer.append(elements.get(lop));
			if(lop < len - 1) {
				buffer.append(",");
				buffer.append(br);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * A node matches when it is an instance of type and its kind shares at least one bit with
	 * kindId; for example, kind 16 matches kindId 48 because 48 & 16 = 16. Matches keep their
	 * allOptions order.
	 */
	public ArrayList collectItems(int kindId, Class type) {
		
		ArrayList result = new ArrayList();
		
		Iterator iter = allOptions.iterator();
		while (iter.hasNext()) {
			ShapeNode node = (ShapeNode) iter.next();
			if (type.isInstance(node) && (node.kind & kindId) != 0)
				result.add(node);
		}
		
		return result;
	}
	
	/**
	 * Returns true at the first OptionKD found; a null options array counts as no KD option.
	 */
	protected boolean hasKdOption(ShapeNode c) {
		Option[] option = c.getOptions();  
		if (option != null) {
			for (int lop = 0; lop < option.length; lop++) {
				if (option[lop] instanceof OptionKD)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Entries that are not ShapeNode are ignored rather than cast.
	 */
	private int countWithFlag(int flag, ArrayList nodes) {
		int result = 0;
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if ((o instanceof ShapeNode) && 
				(((ShapeNode)o).kind & flag) != 0) 
					result++;
		}
		return result;
	}
	
	/**
	 * Exactly 1 uses the singular key, and every other amount, 0 included, uses the plural key; a
	 * missing key falls back to the raw type code. For example, (4, 1, "V_") gives "4 <V_ plural>
	 * davon 1 mit KD".
	 */
	protected String formatCountLine(int amount, int kd, String type) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(amount);
		buffer.append(" ");
		try {
			buffer.append(amount == 1 ? bundle.getString("SYNTAX.STORAGE.SN." + type) : bundle.getString("SYNTAX.STORAGE.PL." + type));
		} catch (MissingResourceException ex) {
			buffer.append(type);
		}
		if (kd > 0) {
			buffer.append(" ");
			buffer.append("davon"); 
			buffer.append(" ");
			buffer.append(kd);
			buffer.append(" ");
			buffer.append("mit KD");
		}
		return buffer.toString();
	}
	
	/**
	 * For example, (2, 720, 1, "AR") gives "2 <AR plural> H 720 mm, mit Griff"; lock values other
	 * than 1 and 3 add no suffix.
	 */
	protected String formatTypeLine(int amount, int height, int lock, String type) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(amount);
		buffer.append(" ");
		try {
			buffer.append(amount == 1 ? bundle.getString("SYNTAX.STORAGE.SN." + type) : bundle.getString("SYNTAX.STORAGE.PL." + type));
		} catch (MissingResourceException ex) {
			buffer.append(type);
		}
		buffer.append(" H ");
		buffer.append(height);
		buffer.append(" mm");
		if (lock == 1)
			buffer.append(", mit Griff");
		else if (lock == 3)
			buffer.append(", mit Schloss");
		return buffer.toString();
	}

	
}
