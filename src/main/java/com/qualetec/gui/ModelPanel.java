/*
 * Builds two size spinners in a two-by-two grid, two mutually exclusive radio buttons and two
 * check boxes stacked vertically, and exposes each component through getters. The panel keeps no
 * state of its own; the dialog reads the values straight from the components.
 */
package com.qualetec.gui;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;

/**
 * Settings of the K-series cabinet: the maximum width and depth in mm, two choices and the two
 * front-end check boxes. The listeners of the dialog show or hide them by category.
 */
public class ModelPanel extends JPanel {

    private JRadioButton firstChoice;
    private JRadioButton secondChoice;
    private JCheckBox frontEnd1CheckBox;
    private JCheckBox frontEnd2CheckBox;
    private JSpinner maxWidthSpinner;
    private JSpinner maxDepthSpinner;

    public ModelPanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        firstChoice = new JRadioButton(bundle.getString("ModelPanel.firstChoice.text"));
        secondChoice = new JRadioButton(bundle.getString("ModelPanel.secondChoice.text"));
        // The group makes the two choices exclusive; neither is selected at the start.
        ButtonGroup group = new ButtonGroup();
        group.add(firstChoice);
        group.add(secondChoice);
        frontEnd1CheckBox = new JCheckBox(bundle.getString("ModelPanel.frontEnd1CheckBox.text"));
        frontEnd2CheckBox = new JCheckBox(bundle.getString("ModelPanel.frontEnd2CheckBox.text"));
        // Values start at 0 within 0 to 99990 with a step of 90, so the arrows go 0, 90, 180 and
        // so on, and 99990 = 1111 × 90 is reachable by stepping. A typed value within the range is
        // kept even off the step, e.g. 100.
        maxWidthSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99990, 90));
        maxDepthSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99990, 90));
        // each valid keystroke sets the value, so a category button reads the size just typed
        for (JSpinner spinner : new JSpinner[] {maxWidthSpinner, maxDepthSpinner}) {
            ((DefaultFormatter) ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField()
                    .getFormatter()).setCommitsOnValidEdit(true);
        }
        // Two rows by two columns with 6-pixel gaps, each row a label then its spinner; GridLayout
        // gives every cell the same size.
        JPanel sizes = new JPanel(new GridLayout(2, 2, 6, 6));
        sizes.add(new JLabel(bundle.getString("ModelPanel.maxWidth.text")));
        sizes.add(maxWidthSpinner);
        sizes.add(new JLabel(bundle.getString("ModelPanel.maxDepth.text")));
        sizes.add(maxDepthSpinner);

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(sizes);
        add(firstChoice);
        add(secondChoice);
        add(frontEnd1CheckBox);
        add(frontEnd2CheckBox);
    }

    public JRadioButton getFirstChoice() {
        return firstChoice;
    }

    public JRadioButton getSecondChoice() {
        return secondChoice;
    }

    public JCheckBox getFrontEnd1CheckBox() {
        return frontEnd1CheckBox;
    }

    public JCheckBox getFrontEnd2CheckBox() {
        return frontEnd2CheckBox;
    }

    public JSpinner getMaxWidthSpinner() {
        return maxWidthSpinner;
    }

    public JSpinner getMaxDepthSpinner() {
        return maxDepthSpinner;
    }
}
