/*
 * Handles keys for the Appearances view through shared static state in Appearances. It tracks
 * Shift and clears an EnclosureUnit selection when Shift goes down or up. It also sets cursor
 * types for a lone Alt or Meta, enables debug mode and steps the grey background level, and
 * keyReleased restores the cursor type from System180.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyShortcutHandler extends KeyAdapter
{
	final Appearances owner;

	KeyShortcutHandler(Appearances owner)
	{
		super();
		this.owner = owner;
	}

	public void keyPressed(KeyEvent e)
	{
		boolean ctrlKey = e.isControlDown();
		boolean altKey = e.isAltDown();
		boolean metaKey = e.isMetaDown();

		Appearances.shiftDown = e.isShiftDown();

		// Keys that carry no character, such as modifier keys, reach this branch.
		if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
		{

			if (Appearances.shiftDown && Appearances.selectedObject != null)
			{
				if (Appearances.selectedObject instanceof EnclosureUnit)
				{
					Appearances.selectSceneRoot((SceneRoot)null);
				}
			}

			if (altKey || ctrlKey || metaKey || !Appearances.shiftDown)
			{
				// A cursor type is set only when exactly one of Meta or Alt is held, with neither
				// Shift nor Control.
				if (!altKey && !ctrlKey && metaKey && !Appearances.shiftDown)
				{
					owner.setCursorType(2);
				}
				else
				if (altKey && !ctrlKey && !metaKey && !Appearances.shiftDown)
				{
					owner.setCursorType(3);
				}
			}
		}

		// Alt plus Meta plus V turns on debug mode.
		if (e.getKeyCode() == KeyEvent.VK_V && altKey && metaKey)
		{
			System180.setDebugEnabled(true);
		}

		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
		{
		}

		if (e.getKeyCode() == KeyEvent.VK_UP)
		{
			// Up brightens by 0.01 per press and clamps at 1.0; for example, 0.995 becomes 1.005
			// and is then cut to 1.0.
			if (Appearances.backgroundLevel < 1.0f)
			{
				Appearances.backgroundLevel += 0.01;
				if (Appearances.backgroundLevel > 1.0f)
					Appearances.backgroundLevel = 1.0f;
				Appearances.setBackgroundColor(new Color(Appearances.backgroundLevel, Appearances.backgroundLevel, Appearances.backgroundLevel));
			}
		}
		else if (e.getKeyCode() == KeyEvent.VK_DOWN)
		{
			// Down darkens the same way but never goes below 0.3.
			if (Appearances.backgroundLevel > 0.3f)
			{
				Appearances.backgroundLevel -= 0.01;
				if (Appearances.backgroundLevel < 0.3f)
					Appearances.backgroundLevel = 0.3f;
				Appearances.setBackgroundColor(new Color(Appearances.backgroundLevel, Appearances.backgroundLevel, Appearances.backgroundLevel));
			}
		}
	}

	public void keyReleased(KeyEvent e)
	{
		if (Appearances.shiftDown && !e.isShiftDown())
		{
			Appearances.shiftDown = false;
			if (Appearances.selectedObject != null)
			{
				if (Appearances.selectedObject instanceof EnclosureUnit)
				{
					Appearances.selectSceneRoot((SceneRoot)null);
				}
			}

		}
		owner.setCursorType(System180.currentCursorType());
	}
}
