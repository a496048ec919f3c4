/*
 * Holds a Component2, an int index and the DxfWriter it belongs to. It has no behaviour.
 */
package net.raltaren.system;

class OrderLine
{

    public OrderLine(DxfWriter dxfgen, Component2 scenenode, int i)
    {
        owner = dxfgen;
        target = scenenode;
        index = i;
    }

    Component2 target;
    int index;

	final DxfWriter owner;
}
