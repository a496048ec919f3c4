/*
 * Builds a single-shape part whose depth is fixed at 16 and whose size comes from width and
 * height. PB0301 is the only option it stores. Storing or dropping that option changes the
 * displayed appearance code and clears the cached key and label, so getPrefix and getLocalizedName
 * rebuild them with the option ids. The suffix constant S picks the geometry name and label
 * wording. applyCoordinateList stretches the template points to the current width and height.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class SC extends Component2 implements Externalizable
{
    private static final long serialVersionUID = 0L;

    /**
     * This is passed to initGroups and, in place of the given count, to super.restoreState.
     */
    protected int typeIndex = 1;
    
    /**
     * getNameWithIndex and getLocalizedName compare against this with ==, so a stored "S" only
     * matches when it came through adjustSuffix.
     */
    final static String SUFFIX_S = "S";

    public SC()
    {
    }

    public SC(float width, float height)
    {
        this.locked = true;

        this.width = width;
        this.height = height;

        // The fixed depth and appearance code are used for every instance made by this
        // constructor.
        this.depth = 16.0f;
        this.appearanceCode = 2561;
        this.initGroups(this.typeIndex);
    }

    public void refresh(String filename)
    {
        this.refreshAllGeometries();
    }

    @Override
    public void addOption(Option option, CompoundEdit currentEdit)
    {
	String id = option.getId();
	// Only PB0301 is accepted. getPrefix and the label list option ids, so both caches are
	// cleared.
	if (id.equals("PB0301"))
	{
	    if (this.options == null) this.options = new ArrayList();
	    // Adding an equal option a second time changes nothing and does not call super.
	    if (!this.options.contains(option))
	    {
		this.options.add(option);
		this.resetAppearance();
		key = null;
		cachedLabel = null;

		super.addOption(option,currentEdit);
	    }
	}
    }

    @Override
    public void removeOption(Option option, CompoundEdit currentEdit)
    {
	String id = option.getId();
	// When options is null, or the id is not PB0301, nothing is removed and super is not called.
	if (id.equals("PB0301") && this.options != null)
	{
	    for (int i = 0; i < this.options.size(); i++)
	    {
		Option o = this.options.get(i);
		if (o.equals(option))
		{
		    this.options.remove(o);
		    // The appearance is recomputed so that, once no PB0301 remains, resetAppearance falls
		    // back to the part's own appearanceCode.
		    this.resetAppearance();
		    key = null;
		    cachedLabel = null;
		}
	    }
	    super.removeOption(option,currentEdit);
	}
    }

    @Override
    public void resetAppearance()
    {
	int code = this.appearanceCode;
	if (this.options != null)
	{
	    for (int i = 0; i < this.options.size(); i++)
	    {
		Option o = this.options.get(i);
		String id = o.getId();
		if (id.equals("PB0301"))
		{
		    // Any PB0301 option overrides the part's own appearance code with 2577 for display.
		    code = 2577;
		}
	    }
	}
	Appearance app = AppearanceFactory.getAppearance(this.getNameWithIndex(0), code);
	this.shapes[0].setAppearance(app);
    }

    @Override
    public void setAppearance(int newCode, int flags, CompoundEdit currentEdit)
    {
	if ((flags & 1) == 1)
	{
	    // Example: flags 3 with newCode 4 goes ahead. Flags 3 with newCode 1 returns. Flags 1
	    // always returns.
	    if ((flags & 2) == 0 || (newCode & 6) == 0) return;
	}
	super.setAppearance(newCode, flags, currentEdit);
    }

    @Override
    protected String adjustSuffix(String s)
    {
	// This returns the shared constant so that the == checks against SUFFIX_S match.
	if (s != null && s.equals(SUFFIX_S)) return SUFFIX_S;
	else
	return s;
    }

    @Override
    public String getNameWithIndex(int index)
    {
	// The index is ignored, so every slot uses the same name.
	if (this.suffix == SUFFIX_S)
	{
	    return "SCV";
	} else
	{
	    return "SCS";
	}
    }

    @Override
    public void applyCoordinateList(ArrayList coordList, int slot)
    {
	// Example: height 200 gives hl = 10. A point with x exactly 0 is not greater than 0, so it
	// moves by -hl like a negative point.
	float hl = (this.height - 164.0f) / 2.0f;
	float wl = (this.width - 180.0f) / 2.0f;
	for (int i = 0; i < coordList.size(); i++)
	{
	    Point3f p = (Point3f) coordList.get(i);
	    // x grows with height and z with width. Example: width 300 gives wl = 60.
	    p.x += p.x > 0.0f ? hl : -hl;
	    p.z += p.z > 0.0f ? wl : -wl;
	}
    }

    @Override
    public String getLocalizedName(Locale locale)
    {
	if (this.cachedLabel == null) 
	{
	    ResourceBundle bundle = ResourceBundle.getBundle("AT",locale);
	    StringBuilder b = new StringBuilder();
	    try 
	    { 
		b.append(bundle.getString(this.suffix == SUFFIX_S ? "TYPE.SCS" : "TYPE.SC"));
		b.append('-');
		b.append(this.suffix == SUFFIX_S ? "SVSKS" : "SVKS");
		b.append('-');
		int wholeWidth = (int) this.width;
		b.append(wholeWidth);
		if (this.width != wholeWidth)
		{
		    b.append('.');
		    // Only the first decimal digit is kept. Example: width 300.5 gives 3005 - 3000 = 5,
		    // written as "300.5".
		    int decimal = (int) (this.width * 10.0f) - wholeWidth * 10;
		    b.append(decimal);
		} 
		b.append('/');
		b.append((int) this.height);
		b.append('-');
		b.append(bundle.getString("MATERIAL." + System180.getProductCode(this.appearanceCode)));
		if (this.options != null) 
		{
		    for (int i = 0; i < this.options.size(); i++)
		    {
			String s = this.options.get(i).getId();
			// Each option adds a space and its localized text. If an OPTION key is missing, the
			// label stops there and the partial text is still cached below.
			b.append(" " + bundle.getString("OPTION." + s));
		    }
		}
	    } catch (MissingResourceException ex)
	    {

	    }
	    this.cachedLabel = b.toString();
	}
	return this.cachedLabel;
    }

    @Override
    public String getPrefix()
    {
	if (this.key == null) 
	{
	    // Layout: "SC", then width with any tenths, then height, then underscores up to 14
	    // characters, then product code, suffix and option ids.
	    StringBuilder b = new StringBuilder("SC");
	    int wholeWidth = (int) this.width;
	    b.append(this.padToFourDigits(wholeWidth));
	    if (this.width != wholeWidth)
	    {
		b.append('.');
		int decimal = (int) (this.width * 10.0f) - wholeWidth * 10;
		b.append(decimal);
	    }
	    b.append(this.padToFourDigits(this.height));
	    this.padUnderscores(b,14);
	    b.append(System180.getProductCode(this.appearanceCode));
	    // Example: an option PB0301 appends "|PB0301" after the suffix, so each option set has its
	    // own key.
	    if (this.suffix != null) b.append(this.suffix);
	    if (this.options != null)
	    {	
		for (int i = 0; i < this.options.size(); i++)
		{
		    String s = this.options.get(i).getId();
		    b.append("|" + s);
		}
	    }
	    this.key = b.toString();
	}
	return this.key;
    }
    
    @Override
    protected void restoreState(HashMap map, int countIndex) 
    {
	// The incoming countIndex is ignored, and typeIndex is always used.
	super.restoreState(map,this.typeIndex);
    }
}
