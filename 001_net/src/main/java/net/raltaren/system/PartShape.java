/*
 * Java 3D shape tagged with an owner, a kind and an index, with a selected flag kept apart from
 * its appearance.
 */
package net.raltaren.system;

import javax.media.j3d.Shape3D;

class PartShape extends Shape3D
{
    int kind;
    int index;
    boolean selected = false;
    final ShapeOwner owner; 
    
    PartShape(ShapeOwner owner, int kind, int index)
    {
        super();
        this.owner = owner;
        this.kind = kind;
        this.index = index;
        // Geometry and appearance capabilities are set before the shape goes live, so both can
        // still be read and replaced afterwards.
        this.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        this.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        this.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        this.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        setup();
        applyAppearance();
    }

    public void applyAppearance()
    {
    	// Each of the three branches sets Appearances.bP, so kind does not change the look here.
    	switch (kind)
    	{
    		case 2: setAppearance(Appearances.bP); break;
    		case 3: setAppearance(Appearances.bP); break;
    		default: setAppearance(Appearances.bP); break; 
    	}
    }
    
    public void setup()
    {
    }

    public void setSelected(boolean b)
    {
        selected = b;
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
