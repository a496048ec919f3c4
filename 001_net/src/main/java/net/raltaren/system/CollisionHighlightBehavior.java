/*
 * Java 3D behavior that watches one node for geometry-based collisions and flips a highlighted
 * flag on each wakeup. It alternates between waiting for collision entry and waiting for collision
 * exit.
 */
package net.raltaren.system;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Node;
import javax.media.j3d.WakeupOnCollisionEntry;
import javax.media.j3d.WakeupOnCollisionExit;
import javax.vecmath.Color3f;

public class CollisionHighlightBehavior extends Behavior {
	private static final Color3f highlightColor = new Color3f(0f, 1f, 0f);
	private static final ColoringAttributes highlightAttributes = new ColoringAttributes(
			highlightColor, ColoringAttributes.SHADE_GOURAUD);

	private boolean highlighted = false;
	private Node node;
	private WakeupOnCollisionEntry entryWakeup;
	private WakeupOnCollisionExit exitWakeup;
	
	public CollisionHighlightBehavior(Node node) {
		this.node = node;
		this.highlighted = false;
	}

	/**
	 * Both wakeup criteria are built once here, after the node is known; the behavior first waits
	 * for entry.
	 */
	public void initialize() {
		this.entryWakeup = new WakeupOnCollisionEntry(node, WakeupOnCollisionEntry.USE_GEOMETRY );
		this.exitWakeup = new WakeupOnCollisionExit(node, WakeupOnCollisionExit.USE_GEOMETRY );
		wakeupOn(entryWakeup);
	}

	@SuppressWarnings("unchecked")
	public void processStimulus(Enumeration criteria) {
		// Toggling keeps the flag in step with the armed criterion: true means the node is inside
		// a collision, so exit is awaited next.
		this.highlighted = !this.highlighted;
		if ( this.highlighted) {
			wakeupOn(exitWakeup);
		}
		else {
			wakeupOn(entryWakeup);
		}

	}
}
