/*
 * Shows a modal dialog with one slider and one spinner per RGB channel and feeds the chosen color
 * to AppearanceFactory.setBackgroundColor on every change. showFor builds the panels on its first
 * call only, then blocks in setVisible; the slider values persist between calls, so a later
 * showFor starts from the last color, not from its argument. stateChanged keeps each slider and
 * spinner pair in step and passes the new channel value to the other two sliders' ColorSliderUI so
 * their tracks repaint. getColor reads the three sliders and setColor writes them, which in turn
 * updates the spinners.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal RGB picker in which each slider is mirrored by a spinner. Every change is pushed at once
 * to AppearanceFactory.setBackgroundColor, so the background follows while the user drags.
 */
public class ColorChooserDialog extends JDialog implements ChangeListener {
  /**
   * Set once the content is built, so later showFor calls go straight to showing the dialog.
   */
  private boolean initialized = false;
  boolean cancelled;

  JSpinner redSpinner;
  JSpinner greenSpinner;
  JSpinner blueSpinner;

  JSlider redSlider;
  JSlider greenSlider;
  JSlider blueSlider;

  public ColorChooserDialog(Frame parent) {
    super(parent);
  }

  public void showFor(Color startColor) {

    // setVisible blocks while the modal dialog is open. After it closes, the sliders return to
    // startColor only if cancelled was set to true in the meantime.
    cancelled = false;
    if (!initialized) {
      JPanel contentPanel = new JPanel();
      contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

      //sliders
      JPanel p = buildSliderPanel(startColor.getRed(), startColor.getGreen(), startColor.getBlue());
      p.setBorder(BorderFactory.createEmptyBorder(10, 10, 16, 16));
      contentPanel.add(p);

      //bottom buttons
      JPanel bottomPanel = new JPanel();
      bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
      bottomPanel.setBackground(contentPanel.getBackground());
      bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 16, 16));
      bottomPanel.add(Box.createHorizontalGlue());
      JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
      cancel.setBackground(bottomPanel.getBackground());
      cancel.setFocusPainted(false);
      cancel.addActionListener(new DialogCloseListener(this));
      bottomPanel.add(cancel);

      JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
      ok.setBackground(bottomPanel.getBackground());
      ok.setFocusPainted(false);
      ok.addActionListener(new ColorDialogCloseListener(this));
      // Enter activates OK, since it becomes the root pane's default button.
      getRootPane().setDefaultButton(ok);
      bottomPanel.add(ok);

      contentPanel.add(bottomPanel);


      getContentPane().add(contentPanel);
      setModal(true);
      pack();
      pack();
      Dimension d = p.getPreferredSize();
      // The size is the slider panel's preferred width, with a height that covers both panels plus
      // the dialog's top inset.
      setSize(new Dimension(d.width, d.height + bottomPanel.getPreferredSize().height + getInsets().top));
      setResizable(false);
      initialized = true;
    }

    // Recentred on the screen each time before showing.
    setLocationRelativeTo(null);
    setVisible(true);
    if (cancelled) {
      setColor(startColor);
    }
  }

  public Color getColor() {
    // Values come from the sliders, not the spinners.
    return new Color(redSlider.getValue(), greenSlider.getValue(), blueSlider.getValue());
  }

  /**
   * Each setValue fires stateChanged, so the spinners, track gradients and background follow; a
   * channel whose value does not change fires nothing.
   */
  public void setColor(Color color) {
    redSlider.setValue(color.getRed());
    greenSlider.setValue(color.getGreen());
    blueSlider.setValue(color.getBlue());
  }


  private JPanel buildSliderPanel(int currentRed, int currentGreen, int currentBlue) {
    JPanel sliderPanel = new JPanel();
    // Each row pairs a slider with its spinner; each slider's ColorSliderUI gets -1 for its own
    // channel and the starting values of the other two.
    sliderPanel.setLayout(new EqualCellGridLayout(this, 2, 3));

    redSlider = new JSlider(0,255, currentRed);
    redSlider.setFocusable(false);
    redSlider.setUI(new ColorSliderUI(this, redSlider, -1, currentGreen, currentBlue));
    sliderPanel.add(redSlider);
    redSpinner = new JSpinner(new SpinnerNumberModel(currentRed, 0,255,1));
    redSpinner.addChangeListener(this);
    JPanel rightAlign = new JPanel(new RightAlignLayout(this));
    rightAlign.add(redSpinner);
    sliderPanel.add(rightAlign);

    greenSlider = new JSlider(0,255, currentGreen);
    greenSlider.setFocusable(false);
    greenSlider.setUI(new ColorSliderUI(this, greenSlider, currentRed, -1, currentBlue));
    sliderPanel.add(greenSlider);
    greenSpinner = new JSpinner(new SpinnerNumberModel(currentGreen, 0,255,1));
    greenSpinner.addChangeListener(this);
    rightAlign = new JPanel(new RightAlignLayout(this));
    rightAlign.add(greenSpinner);
    sliderPanel.add(rightAlign);

    blueSlider = new JSlider(0,255, currentBlue);
    blueSlider.setFocusable(false);
    blueSlider.setUI(new ColorSliderUI(this, blueSlider, currentRed, currentGreen, -1));
    sliderPanel.add(blueSlider);
    blueSpinner = new JSpinner(new SpinnerNumberModel(currentBlue, 0,255,1));
    blueSpinner.addChangeListener(this);
    rightAlign = new JPanel(new RightAlignLayout(this));
    rightAlign.add(blueSpinner);
    sliderPanel.add(rightAlign);

    // Slider listeners are added only after all three sliders exist, since stateChanged reaches
    // into every slider's UI.
    redSlider.addChangeListener(this);
    greenSlider.addChangeListener(this);
    blueSlider.addChangeListener(this);

    return sliderPanel;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    Object source = e.getSource();

    int refValue;
    // A slider change sets its spinner, whose own event then sets the slider to the same value;
    // both models fire only on a real change, so the echo stops there, though the background is
    // then set twice.
    if (source==redSlider) {
      refValue = redSlider.getValue();
      redSpinner.setValue(refValue);
      ((ColorSliderUI)greenSlider.getUI()).setRed(refValue);
      ((ColorSliderUI)blueSlider.getUI()).setRed(refValue);
    } else if (source==greenSlider) {
      refValue = greenSlider.getValue();
      greenSpinner.setValue(refValue);
      ((ColorSliderUI)redSlider.getUI()).setGreen(refValue);
      ((ColorSliderUI)blueSlider.getUI()).setGreen(refValue);
    } else if (source==blueSlider) {
      refValue = blueSlider.getValue();
      blueSpinner.setValue(refValue);
      ((ColorSliderUI)redSlider.getUI()).setBlue(refValue);
      ((ColorSliderUI)greenSlider.getUI()).setBlue(refValue);
    } else if (source==redSpinner) {
      refValue = ((Integer)redSpinner.getValue()).intValue();
      redSlider.setValue(refValue);
      ((ColorSliderUI)greenSlider.getUI()).setRed(refValue);
      ((ColorSliderUI)blueSlider.getUI()).setRed(refValue);
    } else if (source==greenSpinner) {
      refValue = ((Integer)greenSpinner.getValue()).intValue();
      greenSlider.setValue(refValue);
      ((ColorSliderUI)redSlider.getUI()).setGreen(refValue);
      ((ColorSliderUI)blueSlider.getUI()).setGreen(refValue);
    } else if (source==blueSpinner) {
      refValue = ((Integer)blueSpinner.getValue()).intValue();
      blueSlider.setValue(refValue);
      ((ColorSliderUI)redSlider.getUI()).setBlue(refValue);
      ((ColorSliderUI)greenSlider.getUI()).setBlue(refValue);
    }

    // The color is read back from the sliders, which at this point hold the value from whichever
    // control fired.
    AppearanceFactory.setBackgroundColor(getColor());
  }

}
