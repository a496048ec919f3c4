package com.qualetec.spinner;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import net.raltaren.worker.WorkerTask;

class SpinnerWorker extends WorkerTask {
	final SpinnerHost host;

	final int row;

	SpinnerWorker(SpinnerHost host, int row) {
		this.host = host;
		this.row = row;
	}

	@Override
	public Object compute() {
		int period = 200;
		JTable table = host.tablePanel.getTable();
		ImageIcon icon0 = new ImageIcon(SpinnerHost.class.getResource("/images/spin0.png"));
		ImageIcon icon1 = new ImageIcon(SpinnerHost.class.getResource("/images/spin1.png"));
		boolean off = true;

		long t0 = System.currentTimeMillis();

		try {
			// Alternate the two spinner frames at a fixed rate until interrupted
			while (true) {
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
