/*
 * Tracks whether a node's geometry is colliding by arming Java 3D collision wakeups in turn.
 * initialize builds an entry and an exit condition and waits for entry. Each processStimulus call
 * then flips the highlighted flag and waits for the opposite event.
 */
package net.raltaren.system;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.WakeupOnCollisionEntry;
import org.jogamp.java3d.WakeupOnCollisionExit;
import org.jogamp.vecmath.Color3f;

public class CollisionColorBehavior extends Behavior {
	private static final Color3f HIGHLIGHT_COLOR = new Color3f(0f, 1f, 0f);
	
	private static final ColoringAttributes COLORING_ATTRIBUTES = new ColoringAttributes(CollisionColorBehavior.HIGHLIGHT_COLOR, ColoringAttributes.SHADE_GOURAUD);

	private boolean highlighted = false;
	private Node node;
	private WakeupOnCollisionEntry entryCriterion;
	private WakeupOnCollisionExit exitCriterion;

	/**
	 * @param node the node to watch for collisions
	 */
	public CollisionColorBehavior(Node node) {
		this.node = node;
		this.highlighted = false;
	}

	/* (non-Javadoc)
	 * @see org.jogamp.java3d.Behavior#initialize()
	 */
	@Override
	public void initialize() {
		entryCriterion = new WakeupOnCollisionEntry(node, WakeupOnCollisionEntry.USE_GEOMETRY);
		exitCriterion = new WakeupOnCollisionExit(node, WakeupOnCollisionEntry.USE_GEOMETRY);
		wakeupOn(entryCriterion);
	}

	@Override
	public void processStimulus(Iterator criteria) {
		// No criteria are inspected, so the flip relies on wakeups alternating entry, exit, entry;
		// because entry is armed first, the first stimulus sets the flag true.
		this.highlighted = !this.highlighted;

		if (this.highlighted) {
			wakeupOn(exitCriterion);
		} else {
			wakeupOn(entryCriterion);
		}
	}
}
