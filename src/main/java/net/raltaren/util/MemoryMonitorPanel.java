package net.raltaren.util;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows the memory use of the program (used, free and total heap, and the maximum) and updates
 * it every second once monitor is started.
 */
public class MemoryMonitorPanel extends JPanel {

  final JLabel label = new JLabel();

  /** The timer that updates the figures; the memory monitor action starts it. */
  public final Timer monitor = new Timer(1000, e -> update());

  public MemoryMonitorPanel() {
    super(new BorderLayout());
    add(label, BorderLayout.NORTH);
    update();
  }

  void update() {
    Runtime runtime = Runtime.getRuntime();
    long total = runtime.totalMemory() / 1024;
    long free = runtime.freeMemory() / 1024;
    long max = runtime.maxMemory() / 1024;
    label.setText("<html>used: " + (total - free) + " KB<br>free: " + free + " KB<br>total: "
        + total + " KB<br>max: " + max + " KB</html>");
  }
}
