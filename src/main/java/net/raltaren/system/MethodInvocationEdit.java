/*
 * An undoable edit that undoes and redoes by calling methods reflectively on a target object. The
 * edit uses either one method with separate undo and redo arguments, or distinct undo and redo
 * methods. The shorter constructors delegate to the five-argument one, reusing the same method for
 * both directions, and the three-argument form also reuses the same arguments.
 */
package net.raltaren.system;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class MethodInvocationEdit extends AbstractUndoableEdit {
	private Object target;
	private Method undoMethod;
	private Method redoMethod;
	private Object[] undoArgs;
	private Object[] redoArgs;

	/**
	 * @param object
	 * @param method
	 * @param args
	 */
	public MethodInvocationEdit(Object object, Method method, Object[] args) {
		this(object, method, method, args, args);
	}

	/**
	 * @param object
	 * @param method
	 * @param undoArgs
	 * @param redoArgs
	 */
	public MethodInvocationEdit(Object object, Method method, Object[] undoArgs, Object[] redoArgs) {
		this(object, method, method, undoArgs, redoArgs);
	}

	/**
	 * @param object
	 * @param undoMethod
	 * @param redoMethod
	 * @param undoArgs
	 * @param redoArgs
	 */
	public MethodInvocationEdit(Object object, Method undoMethod, Method redoMethod,
								Object[] undoArgs, Object[] redoArgs) {
		this.target = object;
		this.undoMethod = undoMethod;
		this.redoMethod = redoMethod;
		this.undoArgs = undoArgs;
		this.redoArgs = redoArgs;
	}

	/* (non-Javadoc)
	 * @see javax.swing.undo.UndoableEdit#undo()
	 */
	@Override
	public void undo() throws CannotUndoException {
		try {
			// The args array is spread as the call's parameters. Reflective errors are only
			// printed, so callers see the edit as undone even when the call failed. super.undo()
			// is not called, so AbstractUndoableEdit's state checks do not apply and repeated
			// calls repeat the invocation.
			this.undoMethod.invoke(this.target, this.undoArgs);

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.undo.UndoableEdit#redo()
	 */
	@Override
	public void redo() throws CannotRedoException {
		try {
			this.redoMethod.invoke(this.target, this.redoArgs);

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
