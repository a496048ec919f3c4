package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class ZS extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;

	// Type suffixes
	static final String TYPE_TT = "TT";
	
	static final String TYPE_T_ = "T_";

	/**
	 * Constructs a new configurable solid
	 */
	public ZS() {
	}

	/**
	 * Constructs a new configurable solid.
	 */
	public ZS(float width, float height, float depth,
	                         AxisAngle4f rotation, Vector3f translation) {
		super(width, height, depth, rotation, translation);
	}

	/**
	 * Moves the solid vertically by its height less 9 units.
	 */
	public void shiftDown(String cmd, CompoundEdit undoable) {
		translate(0f, height - 9, 0f, undoable);
	}

	/**
	 * <p>Adds an option to the list.</p>
	 * <p>Only the option PB0301 is accepted.</p>
	 * 
	 * @param option the option to add
	 * @param undoable the edit collecting the undoable changes
	 */
	@Override
	public void addOption(Option option, CompoundEdit undoable) {

		String identifier = option.getId();

		// Options with any other identifier are ignored without notice.
		if (identifier.equals("PB0301")) {
			if (options == null) {
				options = new ArrayList<Option>();
			}

			// Only add the option once!
			if (!options.contains(option)) {
				options.add(option);
				resetAppearance();

				// Both caches are cleared so that getPrefix and getLocalizedName rebuild them with
				// the new option.
				key = null;
				cachedLabel = null;

				super.addOption(option, undoable);
			}
		}
	}

	/**
	 * Remove one of the options in the list
	 */
	@Override
	public void removeOption(Option option, CompoundEdit undoable) {
		String identifier = option.getId();
		if (identifier.equals("PB0301") && options != null) {
			for (int i=0; i<options.size(); i++) {
				Option listOption = options.get(i);
				
				if (listOption.equals(option)) {
					options.remove(listOption);
					resetAppearance();
	
					key = null;
					cachedLabel = null;
				}
			}

			super.removeOption(option, undoable);
		}
	}

	/* (non-Javadoc)
	 * @see net.raltaren.system.C#resetAppearance()
	 */
	@Override
	public void resetAppearance() {
		
		int appearance = appearanceCode;

		if (options != null) {
			for (int i=0; i<options.size(); i++) {
				Option option = options.get(i);
				String identifier = option.getId();
				if (identifier.equals("PB0301")) {
					// Any PB0301 option overrides the stored appearance code, and only the first
					// shape is updated.
					appearance = 2577;
				}
			}
		}

		// Build the appearance for the first shape
		Appearance appr = AppearanceFactory.getAppearance(getNameWithIndex(0), appearance);

		// Set the appearance of this solid
		shapes[0].setAppearance(appr);
	}

	/* (non-Javadoc)
	 * @see net.raltaren.system.C#setAppearance(int, int, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void setAppearance(int appearance, int flags, CompoundEdit undoable) {

		// With flag 1 set, only apply an odd appearance code when flag 4 is set too
		if ((flags & 1) == 1) {

			// Example: flags 5 with appearance 3 is applied, while flags 1, or flags 5 with an
			// even appearance, is dropped. Without flag 1 every call passes through.
			if ((flags & 4) == 0 || (appearance & 1) == 0) {
				return;
			}
		}

		super.setAppearance(appearance, flags, undoable);
	}

/* (non-Javadoc)
 * @see net.raltaren.system.C#applyCoordinateList(java.util.ArrayList, int)
 */
	@Override
	public void applyCoordinateList(ArrayList coordList, int flags) {

		// Only adjust the coordinates when flag 1 is set
		if ((flags & 1) != 0) {

			// Example: a depth of 250 gives norm 20, so x 5 becomes 25 and x -5 becomes -25. A
			// depth under 210 makes norm negative and pulls points inward.
			float norm = (depth - 210f) / 2f;

			for (int i=0; i<coordList.size(); i++) {
				Point3f coord = (Point3f)coordList.get(i);

				// Move the x-coordinate outward by half of
				// the depth exceeding 210
				coord.x += (coord.x > 0f) ? norm : -norm;
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.raltaren.system.C#resize(float, float, float, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void resize(float deltaWidth, float deltaHeight, float deltaDepth, CompoundEdit undoable) {

		super.resize(deltaWidth, deltaHeight, deltaDepth, undoable);

		// Shift the model to compensate for the size change
		translate(-deltaDepth/2f, deltaHeight, -deltaWidth/2f, null);
	}

	/**
	 * Checks the given size against the valid sizes of this part.
	 */
	@Override
	public boolean canMove(float size, int flags) {
		return isValidSize(size, flags);
	}

	/**
	 * 
	 * @param size the size to check
	 * @param flags flags selecting the set of valid sizes
	 * @return true if the size is valid
	 */
	public static boolean isValidSize(float size, int flags) {

		boolean valid = false;

		// Sizes from 210 to 600 inclusive pass the range test. The flag bits are then tried in the
		// order 0x10, 0x100, 0x1000, and the first set bit decides. With none of them set, every
		// size is rejected.
		if (!(size < 210f) && !(size > 600f)) {

			if ((flags & 0x10) != 0) {
				// Exact float comparisons, so 340 is valid here and 350 is not.
				valid = (size == 210f | size == 340f | size == 430f | size == 600f);

			} else if ((flags & 0x100) != 0) {
				// Only multiples of 10 pass, e.g. 350 passes and 355 fails.
				if ((size % 10f) == 0f) {
					valid = true;
				}

			} else if ((flags & 0x1000) != 0) {
				valid = true;
			}
		}

		return valid;
	}

	/**
	 * Returns the given suffix unchanged.
	 * 
	 * @param newSuffix the suffix to adjust
	 * @return the adjusted suffix
	 */
	@Override
	protected String adjustSuffix(String newSuffix) {

		if (newSuffix != null && newSuffix.equals(TYPE_TT)) {
			return TYPE_TT;
		}

		return newSuffix;
	}

	/**
	 * Generates the text label and translation of a configurable solid using the specified 
	 * text lookup table of property labels and options.
	 * 
	 * @return a label with options and graphical styles in the specified language
	 */
	@Override
	public String getLocalizedName(Locale language) {

		// The label is cached until an option change clears it, so the locale of the first call is
		// kept for later calls.
		if (cachedLabel == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", language);
	
			// Use StringBuilder, synchronization not needed
			StringBuilder sb = new StringBuilder();
	
			// A missing resource stops the label where the lookup failed, and the partial text is
			// still cached.
			try {
				// Locate the main label for this part
				String identifier = suffix == TYPE_TT ? "TYPE.ZSTT" : 
									suffix == TYPE_T_ ? "TYPE.ZST_" : 
									"TYPE.ZS";
				
				sb.append(rb.getString(identifier));
				sb.append('-');

				sb.append("GB2");

				// Add full depth
				sb.append('-');
				sb.append((int)depth);
	
				// Add the appearance code
				sb.append('-');
				sb.append(System180.getProductCode(appearanceCode));

				// Add options
				if (options != null) {
					for (int k=0; k<options.size(); k++) {
						Option option = options.get(k);
						identifier = option.getId();
						sb.append(" " + rb.getString("OPTION." + identifier));
					}
				}
	
			} catch (MissingResourceException e) {
	
			}
	
			cachedLabel = sb.toString();
		}
		
		return cachedLabel;
	}

	/**
	 * Generates the key identifying this part.
	 * 
	 * @return a symbol key
	 */
	@Override
	public String getPrefix() {

		// Built once and reused until an option change sets key back to null.
		if (key == null) {
			// Use StringBuilder, synchronization not needed
			StringBuilder sb = new StringBuilder("ZS");
			sb.append(padToFourDigits(depth));
			sb.append("________");
			sb.append(System180.getProductCode(appearanceCode));

			if (suffix != null) {
				sb.append(suffix);
			}
		
			if (options != null) {
				for (int i=0; i<options.size(); i++) {
					Option option = options.get(i);
					String identifier = option.getId();
					sb.append("|" + identifier);
				}
			}

			key = sb.toString();
		}

		return key;
	}
}
