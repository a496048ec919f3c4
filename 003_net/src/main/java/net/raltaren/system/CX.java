/*
 * A part identified entirely by a preset base key and a group number. The size, appearance and
 * suffix setters are empty, and resetCache does nothing, so the key set in the constructor or read
 * back in restoreState stays in cachedKey. The name is the bundle entry TYPE. followed by that
 * key, cached on the first request.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class CX extends C implements Externalizable
{	
	private static final long	serialVersionUID	= 0l;
	
	protected int index = 0; 
	
	protected int	group;
	
	public CX()
	{
		
	}
	
	public CX(String bk, int g)
	{
		this.cachedKey = bk;
		this.group = g;
		// The index field is still 0 here, so initGraph receives 0.
		initGraph(index);		
	}
	
	@Override
	protected void initGraph(int version)
	{		
		setCapability(17);
	}		
	
	public int getGroup()
	{
		return group;
	}
	
	@Override
	public void resetCache()	
	{	
	}

	@Override
    public void resize(float deltaWidth, float deltaHeight, float deltaDepth, CompoundEdit edit){}

	@Override
  public void setAppearance(int d1,int d2, CompoundEdit edit){}

	@Override
  public void rebuildGeometry(){}
	
	@Override
	public void setSuffix(String p, CompoundEdit edit){}

	@Override
	public String getLocalizedName(Locale loc)
	{
    if(cachedHash == null)
    {
			ResourceBundle brd = ResourceBundle.getBundle("AT", loc);
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append(brd.getString("TYPE." + cachedKey));
			}
			catch (MissingResourceException e)
			{
				// The missing entry is printed, and an empty name is cached.
				System.out.println("CX " + e.getMessage());
			}
			
			cachedHash = sb.toString();
    }
	  
		
		return cachedHash;
	}
	
	@Override
	public String getBaseKey()
	{
		return cachedKey;
	}
	
	@Override
	protected HashMap collectState()
	{
		HashMap mp = super.collectState();
		
		mp.put(160, group);
		
        return mp;
	}	
	
	@Override
	protected void restoreState(HashMap mp, int version)
	{	
		// The key is read from map entry 1, and the group from entry 160 as written by
		// collectState. If entry 160 is absent, the current group is kept.
		cachedKey = (String)mp.get(1);
		
		Integer gp = (Integer)mp.get(160);
		if(gp != null)
			group = gp.intValue();
		
		super.restoreState(mp, index);
	}
	
	
}
