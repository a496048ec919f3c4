/*
 * A ShapeNode item sized by width that accepts only the PB0301 option. While that option is
 * present it swaps in a fixed appearance id. It ignores appearance changes for certain flag
 * combinations. It builds its display name and base key lazily into cachedHash and cachedKey,
 * which option changes reset.
 */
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

public class ZK extends ShapeNode implements Externalizable
{
	private static final long serialVersionUID = 0;

	public ZK()
	{
	
	}

	public ZK(float width, float height, float depth, AxisAngle4f rotX, Vector3f pos)
	{
		super(width, height, depth, rotX, pos);
	}

	@Override
	public void addOption(Option option, CompoundEdit undoInfo)
	{
		// Any other option code is ignored, and an option already present by equals is not added
		// twice, so the superclass hears only about a real addition.
		if (option.getCode().equals("PB0301"))
		{
			if (options == null)
			{
				options = new ArrayList();
			}
		
			if (!options.contains(option))
			{
				options.add(option);
		
				// The appearance is refreshed at once, while the name and key are cleared here and
				// rebuilt on their next request.
				refreshAppearance();
			
				cachedKey = null;
				cachedHash = null;
		
				super.addOption(option, undoInfo);
			}
		}
	}
	
	@Override
	public void removeOption(Option option, CompoundEdit undoInfo)
	{
		// Each element equal to the option is dropped, and the superclass is notified even if none
		// matched.
		if (option.getCode().equals("PB0301") && options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				Option o = (Option) options.get(i);
		
				if (o.equals(option))
				{
					options.remove(o);
			
					refreshAppearance();
			
					cachedKey = null;
					cachedHash = null;
				}
			}
		
			super.removeOption(option, undoInfo);
		}
	}

	@Override
	public void refreshAppearance()
	{
		// Starts from the stored appearance id; any PB0301 option replaces it with 0xa11, looked
		// up for the model name chosen by depth.
		int a = appearanceId;

		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				if (((Option) options.get(i)).getCode().equals("PB0301"))
					a = 0xa11;
			}
		}

		Appearance appearance = AppearanceFactory.getAppearance(getShapeName(0), a);

		// Only the first entry of shapes receives the appearance.
		shapes[0].setAppearance(appearance);
	}
	
	@Override
	public void setAppearance(int materialId, int itemFlags, CompoundEdit undoInfo)
	{
		/* 以下のフラグの組み合わせでは外観を変更しない */
		if ((itemFlags & 1) == 1 && ((itemFlags & 4) == 0 || (materialId & 1) == 0))
		{
			return;
		}

		super.setAppearance(materialId, itemFlags, undoInfo);
	}

	public void lowerBase(String version, CompoundEdit undoInfo)
	{
		// For example, height 100 shifts the item by 70 on Y.
		translate(0, height - 30, 0, undoInfo);
	}
	
	@Override
	public void resize(float width, float height, float depth, CompoundEdit undoInfo)
	{
		super.resize(width, height, depth, undoInfo);
		// The superclass resize runs first; width, height and depth here are the parameters, which
		// shadow the fields.
		translate(-depth / 2, height, -width / 2, null);

	}

	@Override
	public void onList(ArrayList list, int flags)
	{
		// Pushes each point outward along Z in place. For example, width 600 gives side 210, so z
		// 50 becomes 260 and z -50 becomes -260; z 0 counts as negative.
		float side = (width - 180) / 2;
	
		for (int i = 0; i < list.size(); i++)
		{
			Point3f pos = (Point3f) list.get(i);
		
			pos.z += (pos.z > 0 ? side : -side);
		}		
	}
	
	@Override
	public boolean isDrawable(float iWidth, int options)
	{
		return checkSizeFlags(iWidth, options);
	}

	public static boolean checkSizeFlags(float iWidth, int options)
	{
		// Widths under 430 fail. Only the first set flag is tested, in the order 0x10, 0x100,
		// 0x1000. 0x10 allows exactly 430, 600, 690, 780 or 870; 0x100 allows multiples of 10;
		// 0x1000 allows any width. For example, 650 with flags 0x110 fails because 0x10 takes
		// precedence and 650 is not listed.
		if (!(iWidth < 430))
		{
			if ((options & 0x10) != 0)
			{
				if (iWidth == 430 | iWidth == 600 | iWidth == 690 | iWidth == 780 | iWidth == 870)
					return true;
			}
			else if ((options & 0x100) != 0)
			{
				if (iWidth % 10 == 0)
					return true;
			}
			else if ((options & 0x1000) != 0)
				return true;
		}
		
		return false;
	}
	
	@Override
	public String getShapeName(int type)
	{
		// The same depth test makes getBaseKey write 270 as the depth.
		return (depth < Limits.maxSize) ? "ZK430" : "ZK270";
	}
	
	@Override
	public String getLocalizedName(Locale locale)
	{
		// cachedHash stores the built name string and is reset when options change.
		if (cachedHash == null)
		{
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder name = new StringBuilder();
		
			try
			{
				name.append(bundle.getString("TYPE.ZK"));	
				name.append('-');
				name.append("GIS");
				name.append('-');
				name.append((int) width);
				name.append('-');
				name.append("T:");
				// Depths under 600 print as a whole number, for example 430; others print the
				// fixed list.
				name.append((depth < 600) ? (Integer) ((int) depth) : "600/690/780/870");
				name.append('-');
				name.append(System180.getMaterialCode(appearanceId));
		
				if (options != null)
				{
					for (int i = 0; i < options.size(); i++)
					{
						name.append(" " + bundle.getString("OPTION." + ((Option) options.get(i)).getCode()));
					}
				}
			}
			catch (MissingResourceException e)
			{
				/* リソースが見つからない場合はそこまでの名前を使う */
			}
		
			// If a resource key is missing, the text appended before it is kept and cached.
			cachedHash = name.toString();
		}

		return cachedHash;
	}

	@Override
	public String getBaseKey()
	{
		if (cachedKey == null)
		{
			StringBuilder key = new StringBuilder("ZK");
			
			// Key layout: ZK, padded width, padded depth (270 at or above Limits.maxSize), four
			// underscores, material code, optional suffix, then |code for each option.
			key.append(padToFourDigits(width));
			key.append(padToFourDigits((depth < Limits.maxSize) ? depth : 270));
			key.append("____");
			key.append(System180.getMaterialCode(appearanceId));
		
			if (suffix != null)
				key.append(suffix);
		
			if (options != null)
			{
				for (int i = 0; i < options.size(); i++)
				{
					key.append("|" + ((Option) options.get(i)).getCode());
				}
			}
		
			cachedKey = key.toString();
		}

		return cachedKey;
	}
}
