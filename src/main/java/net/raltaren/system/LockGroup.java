package net.raltaren.system;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3f;

/**
 * Displays a lock symbol on a lockable model
 */
public class LockGroup extends OptionSwitchGroup {

	private static final long serialVersionUID = 0L;

	public LockGroup(int count, float size_x, float size_y, float size_z) {
		super(count, size_x, size_y, size_z);
	}

	public Attachment findAttachment(int index) {
		// The attachment is expected inside a TransformGroup at this switch index. Any other
		// layout yields null.
		Node child = switchNode.getChild(index);
		if (child instanceof TransformGroup) {
			child = ((TransformGroup) child).getChild(0);
			if (child instanceof Attachment) {
				return (Attachment) child;
			}
		}
		return null;
	}

	public Attachment createAttachment(Option option) {
		Attachment lock = null;
		// Any option that is not an OptionLK yields null, and nothing is added.
		if (option instanceof OptionLK) {
			int flags = (option != null ? ((OptionLK) option).flags : 2);
			int lockNumber = (option != null ? ((OptionLK) option).number : 10);
			String shapeName = (flags & 1) != 0 ? "KEY_01" : "KEY_02";
			Geometry lockGeometry = AppearanceFactory.loadGeometry(shapeName, 0, this);
			lock = new Attachment(0, true);
			lock.setGeometry(lockGeometry);

			float oX = -20, oY = 0, oZ = 0;
			// Flag 4 takes precedence over flag 8. With neither set, the offset stays at (-20, 0,
			// 0).
			if ((flags & 4) != 0) {
				oX = -20;
				oY = 80;
				oZ = -60;
			} else if ((flags & 8) != 0) {
				oX = -20;
				oY = 80;
				oZ = 60;
			}

			addAttachment(lock, new Vector3f(oX, oY, oZ));
		}
		return lock;
	}

	public void updateAttachment(OptionLK lock) {
		Attachment component = findAttachment(0);
		int count = component.numGeometries();
		// Counts down so removal does not shift the remaining indices. Geometry 0, the lock body,
		// is kept.
		for (int i = count - 1; i > 0; i--) {
			component.removeGeometry(i);
		}
		if (lock.number != 0) {
			addKeyLabels(component, lock.number, lock.flags);
		}
	}

	/**
	 * Adds one digit label per digit of the lock number to the specified lock attachment
	 * @param component lock attachment
	 * @param lockNumber lock number
	 * @param flags option flags selecting the label position
	 */
	private void addKeyLabels(Attachment component, int lockNumber, int flags) {
		// Pads to at least two digits, so 7 becomes "07" and loads LK_0 and LK_7. Each further
		// digit moves 70 along z.
		String number = String.format("%02d", lockNumber);
		for (int i = 0; i < number.length(); i++) {
			String keyNumber = "LK_" + number.substring(i, i + 1);
			// With flags 1, the label sits at y 60 and z starts at 75, so two digits land at z 75
			// and 145.
			float lX = -20, lY = ((flags & 14) != 0 ? -60 : 60), lZ = ((flags & 11) != 0 ? 75 : -155) + 70 * i;

			Geometry lockValue = AppearanceFactory.loadGeometry(keyNumber, 4096, this);
			translateGeometry(lockValue, lX, lY, lZ);
			component.addGeometry(lockValue);
		}
	}

	/**
	 * Accepts a toggle operation
	 * <P>Propagates the toggle to every lockable ancestor
	 * @param generation generation of the toggled component
	 * @param selected true if toggled on, false if toggled off
	 * @return event acceptance flag (always true)
	 */
	@Override
	public boolean acceptToggle(int generation, boolean selected) {
		Node node = getParent();
		while (node != null) {
			// Every lockable ancestor is notified, not just the nearest one. Each such ancestor
			// must also be a Component2, or the cast throws.
			if (node instanceof OptionLockable) {
				AppearanceFactory.onItemChanged((Component2) node, generation, selected);
			}
			node = node.getParent();
		}
		return true;
	}

	@Override
	public OptionSwitchGroup.OptionShape getAttachment(int generation) {
		// The generation is used directly as the switch child index.
		return findAttachment(generation);
	}

	@Override
	public OptionSwitchGroup.OptionShape findAttachment(Option option) {
		// Each call creates and adds a new attachment.
		return createAttachment(option);
	}

	class Attachment extends OptionShape implements PickTarget {

		Attachment(int generation, boolean selected) {
			super(generation, selected);
		}
	}
}
