package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class ButtonPanel extends PanelRow {
    final FunctionSlider parent;

    ButtonPanel(FunctionSlider parent, String spec) {
	super(parent);
	this.parent = parent;
	this.name = spec;
	this.collapsedHeight = 0;
	this.rowSpacing = 48;
	init();
    }

    @Override
    protected void init() {
	String[] fields = name.split(":");
	buttons = new PluralOption[fields.length];
	// Height allows five buttons per row, or one row per '*' break plus one if that is more;
	// for example, 7 fields without breaks give (7/5+1)*48 = 96.
	int breaks = 0;
	for (String f : fields)
	    if (f.endsWith("*"))
		breaks++;
	contentHeight = Math.max(fields.length / 5 + 1, breaks + 1) * rowSpacing;
	expandedHeight = collapsedHeight + contentHeight;
	currentHeight = expandedHeight;
	int x = 20;
	int y = collapsedHeight + 4;
	int n = 0;
	for (int i = 0; i < fields.length; i++) {
	    // A trailing '*' ends the button row: it is stripped before the label is used, and the
	    // next button starts a new row at x=20.
	    boolean rowEnd = fields[i].endsWith("*");
	    if (rowEnd)
		fields[i] = fields[i].substring(0, fields[i].length() - 1);
	    buttons[n] = new PluralOption(this,
		new Rectangle(x, y, this.buttonWidth, this.buttonHeight), fields[i], i);
	    x += buttonWidth + 12;
	    if (rowEnd) {
		x = 20;
		y += rowSpacing;
	    }
	    if (fields[i].equals("MODE_EE") | fields[i].equals("MODE_EL"))
		((PluralOption) buttons[n]).editable = true;
	    n++;
	}
    }

    @Override
    public void paint(Graphics2D g, int x, int y) {
	for (int i = 0; i < buttons.length; i++)
	    buttons[i].paint(g, x, y);
    }
}
