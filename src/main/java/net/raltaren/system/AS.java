/*
 * Builds a cabinet-like assembly from a command string such as "AS0233:XHl200". applyCommand turns
 * it into stacked A2 modules, grips and AI side walls. getCommand and setHeight read the children
 * back to rebuild such a string, and setHeight then reapplies it. Appearance and option calls are
 * forwarded to the children, and resize passes width and depth changes down. The key and label are
 * cached, and setHeight and resize clear both.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

public class AS extends Component2 implements Externalizable, Describable
{
	private static final long serialVersionUID = 0L;
	
	protected int kind=0;

	public AS() {}

	public AS(float w, float h, float d, AxisAngle4f r, Vector3f t, int m)
	{
		super();
		
		locked=true;
		width=w;
		height=h;
		depth=d;
		rotation=r;
		translation=t;
		appearanceCode=m;

		individual=false;
			
		// kind is still 0 here, so the groups are initialized with 0.
		initGroups(kind);

		if(rotation!=null)
			transform.setRotation(rotation);

		if(translation!=null)
			transform.setTranslation(translation);
			
		transformGroup.setTransform(transform);
  }

	public static String buildCode(float w, float h, float d)
	{
		// Depths below 340 have no code. Depths 690 and 870 get the two-sided tail, and any height
		// not listed gives null.
		if(d<340.0f)
			return(null);

		String tail=(d==690.0f || d==870.0f ? ":XHl200 " : ":XHl000 ");
		return (h==180.0f ? "AS0002"+tail :
								(h==270.0f ? "AS0003"+tail :
								(h==360.0f ? "AS0004:AS0022"+tail :
								(h==450.0f ? "AS0005:AS0023:ASI105"+tail :
								(h==540.0f ? "AS0006:AS0033:AS0024:AS0222:ASI206"+tail :
								(h==720.0f ? "AS0008:AS0044:AS0224:AS0233:AS2222:ASI308"+tail : null))))));

	}

	public boolean hasGrip()
	{
		if(tag==null)
			return(false);
		
		// tag must have at least six characters, or substring throws. Only an uppercase H counts
		// as a grip.
		String opcmd=tag.substring(tag.length()-6);

		return(opcmd.indexOf("H")!=-1);
	}

	public boolean isLockable()
	{
		if(tag==null)
			return(false);
		
		String opcmd=tag.substring(tag.length()-6);

		// Either 'l' or 'L' marks the assembly as lockable.
		return(opcmd.toUpperCase().indexOf("L")!=-1);
	}

	public void applyCommand(int faces, String cmd, CompoundEdit edit)
	{
		this.faces=faces;
		this.tag=cmd;
			
		// For ":XHl200" the last six characters are "XHl200", which sets all three flags.
		String options=cmd.substring(cmd.length()-6);		
		boolean hasGrip=options.indexOf("H")!=-1;
		boolean lockable=options.toUpperCase().indexOf("L")!=-1;
		boolean twoSided=options.indexOf("2")!=-1;

		// Uses the same depth-to-value mapping as AI.resize: 340, or two-sided 690, gives 300;
		// 430, or two-sided 870, gives 400; otherwise 550.
		int useD=(depth==340.0f || (twoSided && depth==690.0f) ? 0x12C :
							(depth==430.0f || (twoSided && depth==870.0f) ? 0x190 : 0x226));

		// The module count is the number of digits after the last '0' in the six-character code.
		// "AS0233" gives 3, "AS0002" gives 1, "ASI105" gives 1 and "AS2222" gives 4.
		int idx=cmd.substring(0,6).lastIndexOf('0');
		int n = (idx==-1 ? 4 : 5-idx), moduleHeights[] = new int[n];
		float y=0;
		
		// Digits are read right to left, so moduleHeights[0] is the bottom module. For example, "AS0233"
		// gives 270,270,180 from bottom to top.
		for(int i=5,j=0,a;i>=6-n;i--,j++)
		{
			a=Integer.parseInt(cmd.substring(i,i+1));
			moduleHeights[j] = 90 * a;		// modulValue * Faktor
		}		

		Vector3f t;
		A2 module;
		H2 grip;
		String suffix=null;
		
		for(int i=0;i<n;i++)
		{
			t = new Vector3f(0,y,0.0f);

			// Multi-module stacks mark their bottom, top and middle modules; a single module is
			// marked "E".
			if (moduleHeights.length > 1)
				suffix=(i==0 ? "U" : (i==moduleHeights.length-1 ? "O" : "M"));
			else
				suffix="E";

				module = new A2(width, moduleHeights[i], depth, FurnitureModule.identityRotation, t,
													appearanceCode);
			
			module.setFaces(faces);
			module.setSuffix(suffix,null);
			module.setUseD(useD, null);
			module.twoSided=twoSided;
			module.refreshAllGeometries();
			addC(module, edit);

			if(hasGrip)
			{
				int dh = 0;
				// Grips sit a little above the module top: 7 for the bottom module, 9 for middle
				// ones, and 0 for the top or a single module.
				if(suffix=="U")
					dh=7;
				else if(suffix=="M")
					dh=9;
				
				// Only the top module of a lockable stack gets the H3 grip, configured by the
				// global "LK" command.
				if (lockable && i == (moduleHeights.length-1)) 
				{	
					grip = new H3(width, height, depth, FurnitureModule.identityRotation,
																								new Vector3f(t.x,t.y+moduleHeights[i]+dh,0.0f));
					grip.setSuffix("EA", null);
					
					String cmdLK=bi.getGlobal("LK");
					((H3) grip).apply(cmdLK, 0, edit);
				}
				else 
				{
					grip = new H2(width, height, depth, FurnitureModule.identityRotation,
																								new Vector3f(t.x,t.y+moduleHeights[i]+dh,0.0f));
				}
				
				grip.refreshAllGeometries();
				addC(grip,edit);
				
				module.visit(grip);
			}
			
			// Each module starts where the previous one ends, so heights 270, 270 and 180 start at
			// 0, 270 and 540.
			y+=moduleHeights[i];
		}

		// For "ASI" codes the fourth character sets the number of side walls. They are placed from
		// height-180 downward in steps of 140; "ASI308" at height 720 puts them at 540, 400 and
		// 260.
		if(cmd.substring(0,3).equals("ASI"))
		{
			n=Integer.parseInt(cmd.substring(3,4));
			y=height-180.0f;
			
			for(int i=0;i<n;i++)
			{
				t = new Vector3f(0,y,0.0f);

				AI sideWall = new AI(width, 80.0f, depth, FurnitureModule.identityRotation, t, 514); 
				
				sideWall.setFaces(faces);
				sideWall.twoSided=twoSided;
				sideWall.kind=useD;
				sideWall.refreshAllGeometries();
				
				addC(sideWall, edit);
				
				y-=180.0f-40.0f;
			}
		}
	}
	
	@Override
	public String getDebugName()
	{
		StringBuilder sb=new StringBuilder();
		
		sb.append("A");

		if(isLockable())
			sb.append("Z");
		else if(hasGrip())
    		sb.append("G");

		return sb.toString();
	}

	@Override
	public String describe()
	{
    	StringBuilder sb=new StringBuilder();

    	sb.append(getPrefix());

  		// The prefix is followed by the assembly's own option text, then by the H3 grip's option
  		// text. When no H3 child is found, "_G" is added.
  		String optionText = getLocalizedOptionText(Locale.GERMAN, true);
		if (optionText.length() > 0)
		{
		    sb.append("_");
		    sb.append(optionText);
		}

    	if(hasGrip())
    	{
    		Component2 grip=findChild(0,true,H3.class);

    		if(grip!=null)
    		{
    			optionText = grip.getLocalizedOptionText(Locale.GERMAN, true);			
				
    			if (optionText.length() > 0)
    			{
  		    		sb.append("_");	  	
				    sb.append(optionText);
    			}
    		}
	    	else
    		{
	    		sb.append("_");
	    		sb.append("G");
    		}
    	}
		
		return sb.toString();
	}

	
    @Override
    public void addOption(Option option, CompoundEdit edit)
    {	
    	// PB0301 is passed on to all children
		if(childGroup!=null && option.getId().equals("PB0301"))
		{
			Component2 c=null;
			Iterator iter=childGroup.getAllChildren();
	    
			while(iter.hasNext())
			{
		    	c=(Component2)iter.next();
				c.addOption(option, edit);
			}
	    }   
	}

    @Override
    public void removeOption(Option option, CompoundEdit edit)
    {	
		if(childGroup!=null)
		{
			String id=option.getId();

			if(id.equals("PB0301"))
			{
				Component2 c=null;
				Iterator iter=childGroup.getAllChildren();
		    
				while(iter.hasNext())
				{
		    	    c=(Component2)iter.next();
					c.removeOption(option, edit);
				}
			}		
	    }   
	}


	@Override
	public void resetAppearance()
	{
		if(childGroup!=null)
		{
			Iterator iter=childGroup.getAllChildren();
	    	Component2 next;
	    
			while(iter.hasNext())
			{
		    	next=(Component2)iter.next();    	
		    	next.resetAppearance();
			}
		}
	}

	@Override
	public void setAppearance(int code, int flags, CompoundEdit edit)
	{		
		if(childGroup!=null)
		{
			Iterator iter=childGroup.getAllChildren();
	    	Object next;
	    
			while(iter.hasNext())
			{
		    	next=iter.next();
		    	
		    	// Only A2 modules take the new code; grips and side walls keep theirs before super
		    	// records it.
		    	if(!(next instanceof A2))
			    	continue;
			    	
		    	((A2)next).setAppearance(code, flags, edit);
			}
		}

      	super.setAppearance(code, flags, edit);
	}
	
	@Override
	public void applyAppearance(Appearance a, int faces)
	{		
		if(childGroup!=null)
		{
			Iterator iter=childGroup.getAllChildren();
	    	Component2 c;
	    
			while(iter.hasNext())
			{
		    	c=(Component2)iter.next();
		    	c.applyAppearance(a, faces);
			}
		}
	}
	
	public static boolean isValidWidth(float w, int f)
	{
    	// The bits are checked in order, so 0x10 takes precedence over 0x100 and 0x1000. Without
    	// any of them, no width is valid.
    	if((f&0x10)!=0)
				  return(   w==360.0f  | w==450.0f  | w==540.0f  | w==630.0f
					  	 | w==720.0f  | w==810.0f  | w==900.0f );
    	else if((f&0x100)!=0)
		{
			return( !( w < 270.0f || w > 1170.0f) );
		}
    	else if((f&0x1000)!=0)
        	return( !(w<270.0f || w>6000.0f) );
    	else
        	return(false);
	}

	@Override
	public boolean canMove(float d, int f)
	{
		return(isStandardDepth(d,f));
	}

	public static boolean isStandardDepth(float d, int f)
	{
		// f is not consulted.
		return(d==340.0f | d==430.0f | d==600.0f | d==690.0f | d==780.0f | d==870.0f);
	}

	@Override
	public String getLocalizedName(Locale locale)
    {
		if(cachedLabel==null)
		{
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale); 		
			StringBuilder b = new StringBuilder();
			
			try
			{
				b.append(bundle.getString("TYPE.AS"));				
				b.append('-');
				b.append("SAI");
				b.append('-');
				b.append((int)width);
				b.append('/');
				b.append((int)height);
				b.append('/');
				b.append((int)depth);
				b.append('-');
				b.append(bundle.getString("MATERIAL."+System180.getProductCode(appearanceCode)));

				if(suffix!=null)
				{
					b.append('-');
					// Unlike AI, the suffix is appended as is rather than looked up in the bundle.
					b.append(suffix);
				}
			}
			catch(MissingResourceException ignoreAndContinue) {}

			cachedLabel=b.toString();
		}

        return cachedLabel;
    }

	@Override
	public String getPrefix()
	{
	  if(key==null)
	  {
	    // The key is "AS", then the padded width, height and depth, then the product code and
	    // suffix.
	    StringBuilder b = new StringBuilder("AS");
		b.append(padToFourDigits(width));
		b.append(padToFourDigits(height));
		b.append(padToFourDigits(depth));
		b.append(System180.getProductCode(appearanceCode));

		if(suffix!=null)
			b.append(suffix);

    	key=b.toString();
	  }

	  return key;
	}
	

	public String getCommand(float h)
	{
		// The code is rebuilt from the children, where moduleCount counts A2 modules. For example, two
		// modules at height 540 give "AS0033". The option tail is seven characters, so
		// applyCommand reads its last six.
		boolean grip=false, lock=false, twoS=false, ai=false;
		int moduleCount=0;
		Component2 c;
		
		if (childGroup != null)
		{
			Iterator iter = childGroup.getAllChildren();
			
			while (iter.hasNext())
			{
				c=(Component2)iter.next();

				if(c instanceof AI)
					ai=true;
				else if(c instanceof A2)
				{
					if(((A2)c).hasGrip())
						grip=true;
					
					if(((A2)c).grip instanceof H3)
						lock=true;
					
					if(((A2)c).twoSided)
						twoS=true;
					
					moduleCount++;
				}
			}
		}

		StringBuilder sb=new StringBuilder("AS");

		if(h==180.0f)
			sb.append("0002");
		else if(h==270.0f)
		   sb.append("0003");
		else if (h==360.0f)
			sb.append(moduleCount==1 ? "0004" : "0022");
		else if(h==450.0f)
			sb.append( ai ? "I105" : (moduleCount==1 ? "0005" : "0023"));
		else if(h==540.0f)
			sb.append( ai ? "I206" : (moduleCount==1 ? "0006" : (moduleCount==2 ? "0033" : "0222")));
		else if(h==720.0f)
			sb.append( ai ? "I308" : (moduleCount==1 ? "0008" : (moduleCount==2 ? "0044" : "2222")));
		
		sb.append(":X");
		sb.append(grip ? 'H' : '0');
		sb.append(lock ? 'l' : '0');
		sb.append(twoS ? '2' : '0');
		sb.append("00");

		return sb.toString();
	}

	public void setHeight(float h, CompoundEdit edit)
	{
		// Height is set and the caches are cleared before the children are replaced.
		height=h;
		key=null;
		cachedLabel=null;
		
		boolean grip=false, lock=false, twoS=false, ai=false;
		int moduleCount=0;
		Component2 c;
		
		if(childGroup!=null)
		{
			Iterator iter=childGroup.getAllChildren();
			
			while(iter.hasNext())
			{
				c=(Component2)iter.next();
				
				if(c instanceof AI)
					ai=true;
				else if(c instanceof A2)
				{
					if(((A2)c).hasGrip())
						grip=true;
		    		
		    		if(((A2)c).grip instanceof H3)
		    			lock=true;
		    		
		    		if(((A2)c).twoSided)
		    			twoS=true;

	    			moduleCount++;					
				}

				// Each child is removed after its flags are read, so applyCommand rebuilds into an
				// empty group.
				removeC(c, edit);
			}
		}

		StringBuilder sb=new StringBuilder("AS");
		
		if(h==180.0f)
			sb.append("0002");
		else if(h==270.0f)
	   sb.append("0003");
		else if (h==360.0f)
			sb.append(moduleCount==1 ? "0004" : "0022");
		else if(h==450.0f)
			sb.append( ai ? "I105" : (moduleCount==1 ? "0005" : "0023"));
		else if(h==540.0f)
			sb.append( ai ? "I206" : (moduleCount==1 ? "0006" : (moduleCount==2 ? "0033" : "0222")));
		else if(h==720.0f)
			sb.append( ai ? "I308" : (moduleCount==1 ? "0008" : (moduleCount==2 ? "0044" : "2222")));
		
		sb.append(":X");
		sb.append(grip ? 'H' : '0');
		sb.append(lock ? 'l' : '0');
		sb.append(twoS ? '2' : '0');
		sb.append("00");

		applyCommand(faces, sb.toString(), edit);
	}

   @Override
   public void resize(float dw, float dh, float dd, CompoundEdit edit)
	{
    	if(dw==0.0f && dh==0.0f && dd==0.0f)
        	return;

		if (childGroup != null)
		{
	    	Iterator iter=childGroup.getAllChildren();
	    	Component2 next;
	    
			while(iter.hasNext())
			{
		    	next=(Component2)iter.next();
		    	// Children get width and depth changes but not the height change.
		    	next.resize(dw, 0, dd, edit);
			}
		}

    	width+=dw;
    	height+=dh;    
    
    	if(dd!=0.0f)
    	{
        	depth+=dd;

        	// The depth change moves the assembly only when faces has bit 0x20. The width change
        	// always shifts it by half.
        	if((faces&0x20)==0)
            	dd=0.0f;
    	}

      translate(dd, 0.0f, dw/2.0f, null);

    	key=null;
    	cachedLabel=null;
	}
	
	@Override
	protected void  restoreState(HashMap map, int kind)
	{
		// The kind argument is ignored, and the field's value (0 unless changed) is passed on
		// instead.
		super.restoreState(map, this.kind);
	}
}
