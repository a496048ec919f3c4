/*
 * Models a BV unit that keeps a list of KD options without making child shapes for them. Adding or
 * removing a KD option clears cachedKey and cachedHash so getBaseKey and getLocalizedName rebuild
 * on their next call; other option codes are ignored. getOpacity sums System180 lookups for the
 * first 16 characters of the base key and for each option code. onList stretches template points
 * to this unit's width and depth, and refreshAppearance styles shape 0 by appearanceId and the
 * remaining shapes plainly.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class BV extends C 
	implements Externalizable
{
	private static final long serialVersionUID = 0L;
	
	/**
	 * Graph mask given to initGraph and, in place of the caller's mask, to super.restoreState.
	 */
	protected int type = 2;
	
	/**
	 * Locale cachedHash was built for; a different locale forces getLocalizedName to rebuild it.
	 */
	private transient Locale cachedHashLocale;
	
	/*
	 * constructor for externalizable
	 */
	public BV()
	{
	}
	
	/*
	 * constructor
	 */
	public BV(float w, float d, int a)
	{
		locked = true;
		width = w;
		depth = d;
		appearanceId = a;
		initGraph(type);
	}

	/*
	 * refresh
	 */
	public void refresh(String code) {
		// just rebuild
		rebuildGeometry();
	}

	/*
	 * add option
	 */
	@Override
	public void addOption(Option option, CompoundEdit undoManager) {
		String code = option.getCode();
		if (code.startsWith("KD")) {
		 if (options == null) options = new ArrayList<Option>();
		 if (!options.contains(option)) {
		  options.add(option);
  		// Both cached strings are cleared so they are rebuilt on next use.
  		cachedKey = null;
		  cachedHash = null;
  		super.addOption(option, undoManager);
	   }
		}
	}

	/*
	 * remove option
	 */
	@Override
	public void removeOption(Option option, CompoundEdit undoManager) {
		String code = option.getCode();
		if (code.startsWith("KD")) {
			// remove option CM
		 if (options != null) {
		 	for (int i = 0; i < options.size(); i++) {
		  	Option _option = (Option)options.get(i);
		  	if (_option.equals(option)) {
		   	options.remove(_option);
  		  cachedKey = null;
  		  cachedHash = null;
		  	}
		 	}
 		 super.removeOption(option, undoManager);
		 }
		}
	}
	
	/**
	 * refresh appearance
	 */
	@Override
	public void refreshAppearance()
	{
		// Shape 0 gets the B appearance for appearanceId; every later non-null shape gets the
		// plain appearance.
		if (shapes.length > 0) {
  		shapes[0].setAppearance(Appearances.getAppearance("B", appearanceId));
		}
		for (int i = 1; i < shapes.length; i++) {
			if (shapes[i] != null) shapes[i].setAppearance(Appearances.plainAppearance);
		}
	}

  /*
   * set appearance
   */
  @Override
  public void setAppearance(int a, int flags, CompoundEdit undoManager)
  {
   // Same gate as BL: with bit 0 of flags set, passes only when bit 1 of flags and bit 1 or 2 of a
   // are set.
   if ((flags & 1) == 1) {
    if ((flags & 2) != 0 && (a & 6) != 0) {
					;
    } else {
     return;
    }
   }
   super.setAppearance(a, flags, undoManager);
  }
	
	/*
	 * on list
	 */
	@Override
	public void onList(ArrayList points, int height) {
		// uv
		float u = (depth - 270) / 2;
		// Depth drives x and width drives z: points beyond ±45 move out by half the excess over
		// 270, points within stay. Depth 470 gives u 100, so x 60 becomes 160 and -60 becomes
		// -160.
		float v = (width - 270) / 2;
		for (int i = 0; i < points.size(); i++) {
			Point3f p = (Point3f)points.get(i);
			if (p.x > 45) {
				p.x += u;
			} else if (p.x < -45) {
				p.x -= u;
			}
			if (p.z > 45) {
				p.z += v;
			} else if (p.z < -45) {
				p.z -= v;
			}
		}
	}
	
	/**
	 * get shape name of a FC system
	 */
	@Override
	public String getShapeName(int numParts)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("BV");
		// append KD information
		if (options != null) {
			// One KDL per stored option: two options give BVKDLKDL, or BVKDLKDL_3 with numParts 3.
			for (int i = 0; i < options.size(); i++) builder.append("KDL");
		}
		if (numParts > 0) builder.append("_").append(numParts);
		return builder.toString();
	}
	
	/**
	 * get opacity
	 */
	@Override
	public float getOpacity() {
	 // use key to determine opacity
		float sum = System180.lookupValue(getBaseKey().substring(0, 16));
  	// add option values
  	if (options != null) {
   	// Each option code adds its looked-up value, and any option that looks up to 0 makes the whole
   	// result 0.
   	for (int i = 0; i < options.size(); i++) {
    	float gigs = System180.lookupValue(((Option)options.get(i)).getCode());
    	if (gigs == 0) {
     		return 0;
    	} else {
     		sum += gigs;
    	}
   	}
  	}
 	return sum;
	}
	
	/*
	 * get abbreviated options
	 */
	@Override
	public String getAbbreviatedOptions(boolean status) {
		StringBuilder builder = new StringBuilder();
		if (options != null) {
		 for (int i = 0; i < options.size(); i++) {
		  // Codes are separated by |, and each detail code follows its code directly when status
		  // is true.
		  if (i > 0) builder.append('|');
		  Option option = (Option)options.get(i);
		  builder.append(System180.abbreviate(option.getCode(), false));
		  if (status) builder.append(option.getDetailCode());
		 }
		}
		return builder.toString();
	}
	
	/*
	 * get localized options
	 */
	@Override
	public String getLocalizedOptions(Locale lang, boolean status) {
		StringBuilder builder = new StringBuilder();
		if (options != null) {
		 for (int i = 0; i < options.size(); i++) {
		  if (i > 0) builder.append('|');
		  builder.append(((Option)options.get(i)).
		   getLocalizedName(lang, status));
		 }
		}
		return builder.toString();
	}
	
	/**
	 * get localized name of a cabinet
	 */
	@Override
	public String getLocalizedName(Locale lang) {
		// Rebuilt when nothing is cached or the requested locale differs from the cached one.
		if (cachedHash == null || !lang.equals(cachedHashLocale)) {
   	// resource bundle
   	ResourceBundle r = ResourceBundle.getBundle("AT", lang);
   	StringBuilder builder = new StringBuilder();
   	try {
 	  	// type details
		  builder.append(r.getString("TYPE.BV")).append('-');
		  // VFB
	  	builder.append("VFB").append('-');
	  	// width
	  	builder.append((int)width);
	  	// A fractional width adds one decimal: 45.5 gives 45.5, since (int)455.0 - 450 = 5;
	  	// further decimals are dropped.
	  	if (width != (int)width) {
	   	float m = width * 10;
	   	builder.append('.').append((int)m - ((int)width * 10));
	  	}
	  	builder.append('/');
	  	builder.append((int)depth);
    	builder.append('-');
    	// material + secondary
    	builder.append(r.getString("MATERIAL." + System180.materialCode(appearanceId)));
    	if (suffix != null) {
     		builder.append('-').append(r.getString("SUFFIX." + suffix));
    	}
   	} catch (MissingResourceException e) {
    	// ignore
   	}
   	cachedHash = builder.toString();
   	cachedHashLocale = lang;
  	}
  	return cachedHash;
	}
	
  /**
   * get base key
   */
  @Override
  public String getBaseKey() {
   if (cachedKey == null) {
    StringBuilder b = new StringBuilder("BV");
    int w = (int)width;
    b.append(padToFourDigits(w));
    // Same one-decimal rule as the localized name: width 45.5 appends .5 after the padded 45.
    if (width != w) {
     // append 1 decimal point
     b.append('.').append((int)(width * 10) - w * 10);
    }
    b.append(padToFourDigits(depth));
    padTo(b, 14);
    // material
    b.append(System180.materialCode(appearanceId));
    // add secondary
    if (suffix != null) b.append(suffix);
    // cache the key
    cachedKey = b.toString();
   }
   return cachedKey;
  }
     
	/*
	 * restore state
	 */
	@Override
	protected void restoreState(HashMap states, int mask)
	{
		// common logic
		super.restoreState(states, type);
	}
	
}
