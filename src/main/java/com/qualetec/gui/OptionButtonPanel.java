package com.qualetec.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

/**
 * Rows of toggle buttons, each with a label, of which one at a time is selected. Rows 0 to 15
 * form the lower bank; the first optional panel (a heading) and the second optional panel (rows
 * 16 to 31, the upper bank) follow. The selected row is named by its button's action command.
 */
public class OptionButtonPanel extends JPanel {

    private static final int ROW_COUNT = 32;
    private static final int LOWER_ROWS = 16;

    private JPanel[] rows = new JPanel[ROW_COUNT];
    private JToggleButton[] toggleButtons = new JToggleButton[ROW_COUNT];
    private JLabel[] labels = new JLabel[ROW_COUNT];
    private ButtonGroup group = new ButtonGroup();
    private JPanel firstOptionalPanel;
    private JPanel secondOptionalPanel;
    private JButton confirmButton;
    private JButton cancelButton;

    public OptionButtonPanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        JPanel lowerBank = new JPanel();
        lowerBank.setLayout(new BoxLayout(lowerBank, BoxLayout.Y_AXIS));
        secondOptionalPanel = new JPanel();
        secondOptionalPanel.setLayout(new BoxLayout(secondOptionalPanel, BoxLayout.Y_AXIS));
        for (int i = 0; i < ROW_COUNT; i++) {
            toggleButtons[i] = new JToggleButton();
            group.add(toggleButtons[i]);
            labels[i] = new JLabel();
            rows[i] = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
            rows[i].add(toggleButtons[i]);
            rows[i].add(labels[i]);
            rows[i].setAlignmentX(LEFT_ALIGNMENT);
            if (i < LOWER_ROWS) {
                lowerBank.add(rows[i]);
            } else {
                secondOptionalPanel.add(rows[i]);
            }
        }
        firstOptionalPanel = new JPanel(new BorderLayout(0, 4));
        firstOptionalPanel.add(new JSeparator(), BorderLayout.NORTH);
        firstOptionalPanel.add(new JLabel(bundle.getString("OptionButtonPanel.variantsLabel.text")),
                BorderLayout.CENTER);
        confirmButton = new JButton(bundle.getString("OptionButtonPanel.confirmButton.text"));
        cancelButton = new JButton(bundle.getString("OptionButtonPanel.cancelButton.text"));

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        lowerBank.setAlignmentX(LEFT_ALIGNMENT);
        firstOptionalPanel.setAlignmentX(LEFT_ALIGNMENT);
        secondOptionalPanel.setAlignmentX(LEFT_ALIGNMENT);
        add(lowerBank);
        add(firstOptionalPanel);
        add(secondOptionalPanel);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(cancelButton);
        buttons.add(confirmButton);
        buttons.setAlignmentX(LEFT_ALIGNMENT);
        add(buttons);
    }

    public JPanel getRow(int i) {
        return rows[i];
    }

    /** The toggle button of row i, or null where the panel has no row i. */
    public JToggleButton getToggleButton(int i) {
        if (i < 0 || i >= ROW_COUNT) {
            return null;
        }
        return toggleButtons[i];
    }

    public JLabel getLabel(int i) {
        return labels[i];
    }

    /** The action command of the selected row, or null when no row is selected. */
    public String getSelectedCommand() {
        ButtonModel selected = group.getSelection();
        return selected == null ? null : selected.getActionCommand();
    }

    /** Selects the row whose action command is command; with none, no row stays selected. */
    public void setSelectedCommand(String command) {
        for (int i = 0; i < ROW_COUNT; i++) {
            if (command != null && command.equals(toggleButtons[i].getActionCommand())) {
                toggleButtons[i].setSelected(true);
                return;
            }
        }
        group.clearSelection();
    }

    public JPanel getFirstOptionalPanel() {
        return firstOptionalPanel;
    }

    public JPanel getSecondOptionalPanel() {
        return secondOptionalPanel;
    }

    public JButton getConfirmButton() {
        return confirmButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }
}
