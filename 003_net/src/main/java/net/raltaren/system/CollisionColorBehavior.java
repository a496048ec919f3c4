/*
 * Tracks whether the given node's geometry is colliding by alternating two Java 3D wake-up
 * conditions. initialize arms collision entry first, and each processStimulus call flips the
 * inside flag and re-arms the opposite condition, so entry and exit wake-ups strictly alternate.
 */
package net.raltaren.system;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.WakeupOnCollisionEntry;
import org.jogamp.java3d.WakeupOnCollisionExit;
import org.jogamp.vecmath.Color3f;

public class CollisionColorBehavior extends Behavior
{
	private static final Color3f GREEN_COLOR = new Color3f(0.0f, 1.0f, 0.0f);
	private static final ColoringAttributes greenAttributes = new ColoringAttributes(GREEN_COLOR, ColoringAttributes.SHADE_GOURAUD);
	
	private WakeupOnCollisionEntry entryCriterion;
	private WakeupOnCollisionExit exitCriterion;
	private Node node;
	
	/**
	 * True between an entry wake-up and the next exit wake-up; it is only correct while the two
	 * conditions keep alternating.
	 */
	private boolean inside = false;
       
	/**
	 * CollisionColorBehaviorを作成します。
	 */
	public CollisionColorBehavior(Node node)
	{
		this.node = node;
		inside = false;
	}

	/**
	 * 初期化時の処理です。
	 */
	@Override
	public void initialize()
	{
		// Both conditions test the node's real geometry rather than its bounds; they are built
		// once here and reused on every re-arm.
		entryCriterion = new WakeupOnCollisionEntry(node, WakeupOnCollisionEntry.USE_GEOMETRY);
		exitCriterion = new WakeupOnCollisionExit(node, WakeupOnCollisionExit.USE_GEOMETRY);
        
		// Waiting starts with entry to match inside being false.
		wakeupOn(entryCriterion);
	}

	/**
	 * イベント毎の処理です。
	 */
	@Override
	public void processStimulus(Iterator criteria)
	{
		// 衝突の開始と終了を交互に待つ
		inside = !inside;
		if (inside)
		{
			wakeupOn(exitCriterion);
		}
		else
		{
			wakeupOn(entryCriterion);
		}
	}
}
