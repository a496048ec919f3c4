/*
 * Modal dialog that asks for a user name and password through a login panel. showDialog wires the
 * buttons once and blocks until the dialog is hidden; the caller then reads isCancelled, getUser
 * and getPassword.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

public class LoginDialog extends JDialog
{
	/**
	 * Assigned in dialogInit, which the JDialog constructor calls before this class's field
	 * initializers run; the field has no initializer, so that value is not overwritten.
	 */
	com.qualetec.gui.LoginPanel panel;
	String user=null;
	char[] password=null;
	private boolean built;
	boolean cancelled=false;
	public LoginDialog(Frame parent)
	{
		super(parent);
		built=false;
	}
	public LoginDialog(Frame parent,String title,boolean modal)
	{
		super(parent,title,modal);
		built=false;
	}
	public boolean isDoubleBuffered()
	{
		return true;
	}
	protected void dialogInit()
	{
		super.dialogInit();
		panel=new com.qualetec.gui.LoginPanel();
	}
	public boolean isCancelled()
	{
		return cancelled;
	}
	public String getUser()
	{
		return user;
	}
	public char[] getPassword()
	{
		return password;
	}
	private void sizeToPanel()
	{
		Dimension d=panel.getPreferredSize();
		setSize(d.width,d.height+getInsets().top);
	}
	public void showDialog()
	{
		// Cleared on each call so that an earlier cancel does not carry over to this prompt.
		cancelled=false;
		if (!built)
		{
			panel.getCancelButton().addActionListener(new ClearAndHideListener(this));
			panel.getOkButton().addActionListener(new CredentialsListener(this));
			getRootPane().setDefaultButton(panel.getOkButton());
			Container container=getContentPane();
			container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
			container.add(panel);
			pack();
			pack();
			setModal(true);
			setResizable(false);
		}
		setLocationRelativeTo(null);
		setVisible(true);
		// Set after the first show so that later calls skip adding the listeners a second time.
		built=true;
	}
}
