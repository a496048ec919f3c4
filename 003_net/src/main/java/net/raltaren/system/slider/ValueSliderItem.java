/*
 * A slider thumb whose value is kept two ways: as two-digit hex in text and as decimal in text2.
 * setText parses hex text into value, and setPosition turns an x coordinate into value and
 * rewrites both texts. paint draws a track line, the filled thumb and the decimal label, dimmed
 * with the panel's inactive colour when active is false.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

class ValueSliderItem extends Button
{
	/**
	 * Set either from hex text by setText or from the x coordinate by setPosition.
	 */
	int value;
	boolean active = true;
	String text2;
	final SliderGroup owner;

	public ValueSliderItem(SliderGroup owner, Rectangle rectangle, String name, int index)
	{
		super(owner, rectangle, name, index);
		this.owner = owner;
		setText(name);
	}

	public int getValue()
	{
		return value;
	}

	public void setPosition(int x)
	{
		bounds.x = x;
		// X 座標を値に換算する
		value = (int)((x - 12) * 0.3803419F) + 10;
		text2 = String.valueOf(value);
		// Keeps the low byte and formats it as two uppercase hex digits, e.g. 54 becomes "36" and
		// 10 becomes "0A".
		text = String.format("%02X", value & 0xff);
	}

	public void setActive(boolean value)
	{
		active = value;
	}

	@Override
	public boolean handleClick(int x, int y)
	{
		boolean b = bounds.contains(x, y);

		if (b)
		{
			setSelected(b);
		}

		return b;
	}

	/**
	 * Ignores value and never changes selected; the only effect is clearing the panel's imageDirty
	 * flag.
	 */
	@Override
	public void setSelected(boolean value)
	{
		owner.panel.imageDirty = false;
	}

	@Override
	public void setText(String t)
	{
		text = t;
		// Parses in base 16, so the constructor's name must be hex, e.g. "1A" gives 26. Non-hex
		// text throws NumberFormatException.
		value = Integer.parseInt(t, 16);
		text2 = String.valueOf(value);
	}

	@Override
	public void paint(Graphics2D g, int x, int y)
	{
		g.setColor(active ? SliderPanel.textColor : owner.panel.inactiveColor);
		g.setFont(new Font(null, Font.BOLD, 16));
		// The track runs from x+22 to x+278 at 20 below the thumb's top, whatever bounds.x is.
		g.drawLine(x + 22, y + bounds.y + 20, x + 278, y + bounds.y + 20);
		g.setColor(owner.panel.fillColor);
		g.fillRoundRect(x + bounds.x, y + bounds.y, bounds.width - 2, bounds.height - 2, 6, 6);
		g.setColor(active ? Color.white : owner.panel.inactiveColor);

		int sw = g.getFontMetrics().stringWidth(text2);
		// The baseline sits at (height+8)/2, e.g. height 32 puts it 20 below the top.
		g.drawString(text2, x + bounds.x + (bounds.width - sw) * 0.5f, y + bounds.y + (bounds.height + 8) * 0.5f);
		g.drawRoundRect(x + bounds.x, y + bounds.y, bounds.width - 2, bounds.height - 2, 6, 6);
	}
}
