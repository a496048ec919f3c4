/*
 * Uncaught-exception handler that prints the trace and offers a bug report dialog with the log and
 * config files attached. It shuts the program down only after the report has been sent. Handling
 * first moves to the event thread, and invokeAndWait keeps the failing thread waiting until the
 * dialog closes.
 */
package net.raltaren.system;

import java.awt.Frame;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.JFrame;

public class BugReportHandler implements Thread.UncaughtExceptionHandler
{
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		// The dialog is Swing: from another thread it is shown on the event dispatch thread.
		if (!java.awt.EventQueue.isDispatchThread())
		{
			try { java.awt.EventQueue.invokeAndWait(() -> uncaughtException(thread, throwable)); }
			catch (Exception e) { e.printStackTrace(); }
			return;
		}
		throwable.printStackTrace();
		BugReportDialog d=new BugReportDialog(findVisibleFrame(),"Exception Occurred");
		d.setHeading("Bugreport senden");
		d.setStatusText("Software wird nach erfolgreich versandtem Bugreport beendet");
		d.setTo("support@shop.example");
		d.setCc("debug@shop.example");
		Date now=new Date();
		Timestamp sqlNow=new Timestamp(now.getTime());
		// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, so each subject carries
		// the moment of the failure.
		d.setSubject("Bug Report "+sqlNow.toString());
		d.setAttachments(new String[]{System180.getLogFilePath(),System180.getConfigFilePath()});
		int result=d.showDialog(/*modal*/true);
		System.out.println("result:"+result);
		// 0: the report was sent successfully
		if (result==0)
		{
			System180.shutdown();
		}
	}
	private Frame findVisibleFrame()
	{
		Frame[] frames=JFrame.getFrames();
		for (int i=0;i<frames.length;i++)
		{
			if (frames[i].isVisible()) return frames[i];
		}
		return null;
	}
}
