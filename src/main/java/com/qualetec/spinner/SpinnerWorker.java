/*
 * Animates a spinner in one table cell by alternating two icons in column 0 of the given row of
 * the dialog's table every 200 ms, until the thread is interrupted, then returns null.
 */
package com.qualetec.spinner;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import com.melvarex.SoftwareUpdateDialog;

import net.raltaren.util.Worker;

public class SpinnerWorker extends Worker {
	final SoftwareUpdateDialog host;

	final int row;

	public SpinnerWorker(SoftwareUpdateDialog host, int row) {
		this.host = host;
		this.row = row;
	}

	@Override
	public Object construct() {
		int period = 200;
		JTable table = host.getPanel().getTable();
		ImageIcon icon0 = new ImageIcon(SoftwareUpdateDialog.class.getResource("/images/spin0.png"));
		ImageIcon icon1 = new ImageIcon(SoftwareUpdateDialog.class.getResource("/images/spin1.png"));
		boolean off = true;

		long t0 = System.currentTimeMillis();

		try {
			// Alternate the two spinner frames at a fixed rate until interrupted
			while (true) {
				// The deadline advances from the start time, not from now, so each sleep shrinks
				// to absorb drawing time and the rate does not drift; Math.max keeps a late frame
				// from passing a negative value, which Thread.sleep rejects.
				t0 += period;

				if (off) {
					table.setValueAt(icon0, row, 0);
					off = false;
				} else {
					table.setValueAt(icon1, row, 0);
					off = true;
				}

				Thread.currentThread();
				Thread.sleep(Math.max(0, t0 - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
		}

		return null;
	}
}
