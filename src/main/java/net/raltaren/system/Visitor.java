/*
 * Callback for visiting a Component2, plus bit constants matching typeFlags tests.
 */
package net.raltaren.system;

interface Visitor
{
	int FLAG_40=0x40;
	int FLAG_80=0x80;
	int FLAG_1000=0x1000;
	int FLAG_2000=0x2000;
	void visit(Component2 part);
}
