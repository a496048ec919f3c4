/*
 * A part whose width can change while its depth and appearance are fixed at construction. A width
 * change through resize and the acceptance of a PB0301 option both clear cachedKey and cachedHash.
 * getLocalizedName and getBaseKey then rebuild their strings on the next call from the current
 * width, depth, appearance, suffix and options. Options appear in both strings in the order they
 * were added.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C5 extends C implements Externalizable {
   
	private static final long	serialVersionUID	= 0l;
	
	protected int index = 0; 
   
    public C5()
	{
    	
	}
    
    public C5(float width, float depth, int appearanceId)
    {
        this.width = width;
        this.depth = depth;
        this.appearanceId = appearanceId;
        setCapability(17);          
    }
    
   @Override
    public void resize(float deltaWidth, float deltaHeight, float deltaDepth, CompoundEdit edit )
    {
        // Only the width delta is applied; height and depth deltas are ignored, and a zero width
        // delta keeps the cached strings.
        if(deltaWidth != 0)
        {
            width += deltaWidth;
            cachedKey = null;
            cachedHash = null;
        }
    }
    

    @Override
    public void rebuildGeometry(){}

    @Override
    public void addOption(Option op, CompoundEdit edit)
    {      
        // Any option code other than PB0301 is ignored and never reaches the superclass; an option
        // already present by equals is also skipped.
        if(op.getCode().equals("PB0301"))
        {
                if(options == null)
                        options = new ArrayList<Option>();

                if(!options.contains(op))
                {
                        options.add(op);  
                        cachedKey = null;
                        cachedHash = null;
                        super.addOption(op, edit);
                } 
        }    
    }
    
    @Override
    public String getLocalizedName(Locale loc)
    {
    	if(cachedHash == null)
    	{
            ResourceBundle brd = ResourceBundle.getBundle("AT", loc);
            StringBuilder sb = new StringBuilder();

            try
            {
                    sb.append(brd.getString("TYPE.C5" + padToFourDigits(depth)));
                    sb.append("-");

                    // For depth 51 or 52, widths 290 and 470 are replaced by localized size words.
                    // Any other width is appended as a float, so 300 prints as 300.0.
                    if(depth == 51 | depth == 52)
                    {
                    	if(width == 290)
                            sb.append(brd.getString("SUFFIX.SIZE_M"));
                        else if(width == 470)
                            sb.append(brd.getString("SUFFIX.SIZE_L"));
                        else
                            sb.append(width);
                    }
                    else
                    	sb.append(width);
                                 
                    sb.append("-");
                    sb.append(System180.appearanceCode(appearanceId));
                    if(suffix != null)
                    {
                            sb.append("-");
                            sb.append(brd.getString("SUFFIX." + suffix));
                    }				

                    if(options != null)
                    {
                        for(int i = 0; i < options.size(); i++)
                        {
                                // A missing OPTION. entry ends the loop, and the name is cached
                                // without the remaining options.
                                sb.append(" " + brd.getString("OPTION." + options.get(i).getCode()));
                        }
                    }
            }
            catch(MissingResourceException ex)
            {
            }	
            cachedHash = sb.toString();
    	}
        return cachedHash;
    }

    @Override
    public String getBaseKey()
    {
    	if(cachedKey == null)
    	{
	        StringBuilder sb = new StringBuilder("C5");
	        int i;
	        // Width 12.5 gives i = 12, then '.' and 125 - 120 = 5. Only the first decimal digit is
	        // kept, so 12.25 gives (int)122.5 - 120 = 2 and ends in .2.
	        sb.append(padToFourDigits(i = (int)width));
	        if(width != i)
	        {
	                sb.append('.');
	                sb.append((int)(width * 10) - (i * 10));
	        }	
	        
	        padTo(sb, 10);
	        
	        sb.append(padToFourDigits(depth));
	        sb.append(System180.appearanceCode(appearanceId));
	        if(suffix != null)
	                sb.append(suffix);
	        if(options != null)
	        {
	            for(int i1 = 0; i1 < options.size(); i1++)
	            {
	                    // Each option code follows a | separator, so a part with PB0301 has a
	                    // different key from one without it.
	                    sb.append("|" + options.get(i1).getCode());
	            }
	        }
	        cachedKey = sb.toString();
    	}
        return cachedKey;
    }
	
	@Override
	protected void restoreState(HashMap mp, int version)
	{	
		super.restoreState(mp, index);
	}
    
}
