/*
 * A Java 3D shape that records its owning group, an integer kind and variant, and a selection
 * flag. The constructor grants read and write access to geometry and appearance before running
 * setup and then applyAppearance, so both can be replaced after the shape is live.
 */
package net.raltaren.system;

import org.jogamp.java3d.Shape3D;

class PartShape extends Shape3D
{
	int kind;
	int variant;

	boolean selected = false;

	final ShapeGroup owner;

	PartShape(ShapeGroup owner, int kind, int variant)
	{
		this.owner = owner;
		this.kind = kind;
		this.variant = variant;

		setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	
		// setup is empty here and always runs before applyAppearance.
		setup();
		applyAppearance();
	}

	public void applyAppearance()
	{
		switch (kind)
		{
			case 2:
			case 3:
			{
				setAppearance(AppearanceFactory.defaultAppearance);
			}
			break;

			default:
				setAppearance(AppearanceFactory.defaultAppearance);
		}
	}
	
	public void setup()
	{
	
	}
	
	public void setSelected(boolean bool)
	{
		selected = bool;
	}

	public boolean isSelected()
	{
		return selected;
	}
	
	public int getKind()
	{
		return kind;
	}
}
