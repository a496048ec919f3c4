package net.raltaren.system;

/**
 * Ties a scene node and an index to the owning DxfWriter.
 */
class OrderLine
{

    public OrderLine(DxfWriter dxfgen, SceneNode scenenode, int i)
    {
        owner = dxfgen;
        target = scenenode;
        index = i;
    }

    SceneNode target;
    int index;

	final DxfWriter owner;
}
