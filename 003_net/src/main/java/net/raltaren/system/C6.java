/*
 * A part sized only by width, with its appearance set at construction and PB0301 as the only
 * option it accepts. A width change or a newly accepted option clears both cached strings, so the
 * name and base key are rebuilt from the current state on the next request. Neither string
 * includes a suffix.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C6 extends C implements Externalizable {
   
	private static final long	serialVersionUID	= 0l;
	
	protected int index = 0; 
   
    public C6()
	{
    	
	}
    
    public C6(float width, int appearanceId)
    {
        this.width = width;
        this.appearanceId = appearanceId;
        setCapability(17);

    }
    
    @Override
    public void resize(float deltaWidth, float deltaHeight, float deltaDepth, CompoundEdit edit)
    {
        // Height and depth deltas are ignored, and a zero width delta leaves the caches intact.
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
        if(op.getCode().equals("PB0301"))
        {
        	if(options == null)
                options = new ArrayList<Option>();
            
            // An option already present by equals is not added again and does not reach the
            // superclass.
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
                    sb.append(brd.getString("TYPE.C6"));
                    sb.append("-");
                    // The width is truncated in the name, so 60.5 shows as 60.
                    sb.append((int)width);
                    sb.append("-");
                    sb.append(System180.appearanceCode(appearanceId));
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

        	// The name is cached even when a bundle lookup failed part-way.
        	cachedHash = sb.toString();
    	}
    		
    	
        return cachedHash;
    }

    @Override
    public String getBaseKey()
    {
    	if(cachedKey == null)
    	{
	    	StringBuilder sb = new StringBuilder("C6");
	    	sb.append(padToFourDigits(width));		
	    	// Eight underscores stand between the width and the appearance code, in the place
	    	// where no depth is written.
	    	sb.append("________");
	    	sb.append(System180.appearanceCode(appearanceId));
	        
	        if(options != null)
	        {
	            for(int i = 0; i < options.size(); i++)
	            {
	                    sb.append("|" + options.get(i).getCode());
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
