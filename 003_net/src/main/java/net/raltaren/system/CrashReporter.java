/*
 * Serves as an uncaught-exception handler. It prints the stack trace, then opens a bug report
 * dialog with fixed recipients, a subject stamped with the current time, and version and system
 * details from System180, and calls System180.shutdown only when showDialog returns 0.
 */
package net.raltaren.system;

import java.awt.Frame;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.JFrame;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	
	@Override
	public void uncaughtException( Thread t, Throwable e ){
		e.printStackTrace();
		
		BugReportDialog report = new BugReportDialog(findVisibleFrame(), "Exception Occurred");
		report.setSendButtonText("Bugreport senden");
		report.setNotice("Software wird nach erfolgreich versandtem Bugreport beendet");
		report.setRecipient("bugs@vendor.example");
		report.setCopyRecipient("debug@vendor.example");
		Date date = new Date();
		report.setSubject("Bug Report "+(new Timestamp(date.getTime())).toString());
		String[] other = { 
				System180.getVersionInfo(),
				System180.getSystemInfo()
		};
		
		report.setAdditionalInfo(other);
		// the application is shut down once the report has been sent
		if( report.showDialog(true) == 0 )
			System180.shutdown();
	}
	
	/**
	 * Returns the first visible frame in JFrame.getFrames() order to own the dialog, or null when
	 * none is visible.
	 */
	private Frame findVisibleFrame(){
		Frame[] frames = JFrame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isVisible())
				return frames[i];
		}
		return null;
	}

}
