/*
 * Lays out the update list in three bands: the status and detail lines on top, the package table
 * over a read-only wrapping description in the middle, and the progress bar above the close and
 * action buttons at the bottom. The table model fixes the column types, so JTable draws column 0
 * as an icon and column 1 as a check box, and only column 1 accepts edits. Callers fill the model
 * through getTable and react to row changes through setSelectionListener.
 */
package com.qualetec.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The software-update list: a status line, a detail line, the table of offered packages (state
 * icon, install check box, name, version, description), the description of the selected package,
 * a progress bar and the action and close buttons.
 */
public class UpdatePanel extends JPanel {

    private JLabel statusLabel;
    private JLabel detailLabel;
    private JTable table;
    private JTextArea descriptionArea;
    private JProgressBar progressBar;
    private JButton actionButton;
    private JButton closeButton;

    public UpdatePanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        statusLabel = new JLabel(bundle.getString("UpdatePanel.statusLabel.text"));
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
        detailLabel = new JLabel(" ");
        // The model starts with zero rows. The first header is empty because that column holds
        // only the state icon.
        DefaultTableModel model = new DefaultTableModel(new Object[] {
                "",
                bundle.getString("UpdatePanel.installColumn.text"),
                bundle.getString("UpdatePanel.nameColumn.text"),
                bundle.getString("UpdatePanel.versionColumn.text"),
                bundle.getString("UpdatePanel.descriptionColumn.text") }, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                // JTable picks its default renderer from these classes: ImageIcon draws the icon,
                // Boolean draws and edits a check box, and every other column shows plain text.
                if (column == 0) {
                    return ImageIcon.class;
                }
                if (column == 1) {
                    return Boolean.class;
                }
                return String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the install check box can be changed.
                return column == 1;
            }
        };
        table = new JTable(model);
        // At most one row can be selected, so a selection listener deals with a single row at a
        // time.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Caps the icon and check-box columns so that the name, version and description columns
        // share the rest of the width.
        table.getColumnModel().getColumn(0).setMaxWidth(24);
        table.getColumnModel().getColumn(1).setMaxWidth(60);
        descriptionArea = new JTextArea(3, 40);
        descriptionArea.setEditable(false);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        // Uses the label font, so the description matches the surrounding labels rather than using
        // the text-area font.
        descriptionArea.setFont(UIManager.getFont("Label.font"));
        progressBar = new JProgressBar();
        actionButton = new JButton(bundle.getString("UpdatePanel.actionButton.text"));
        closeButton = new JButton(bundle.getString("UpdatePanel.closeButton.text"));
        // Gives close a fixed command so a shared listener can tell it apart; the action button
        // sets none, so its command falls back to its text.
        closeButton.setActionCommand("close");

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new BorderLayout(0, 8));
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(statusLabel);
        top.add(detailLabel);
        add(top, BorderLayout.NORTH);
        JPanel center = new JPanel(new BorderLayout(0, 8));
        JScrollPane tableScroll = new JScrollPane(table);
        // The table area asks for 520 by 180 pixels, and the panel's preferred size builds around
        // that.
        tableScroll.setPreferredSize(new Dimension(520, 180));
        center.add(tableScroll, BorderLayout.CENTER);
        center.add(new JScrollPane(descriptionArea), BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(0, 8));
        bottom.add(progressBar, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        // Close is added before the action button, so under right alignment the action button ends
        // up rightmost.
        buttons.add(closeButton);
        buttons.add(actionButton);
        bottom.add(buttons, BorderLayout.SOUTH);
        add(bottom, BorderLayout.SOUTH);
    }

    public JTable getTable() {
        return table;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JButton getActionButton() {
        return actionButton;
    }

    public JButton getCloseButton() {
        return closeButton;
    }

    public void setStatusText(String text) {
        statusLabel.setText(text);
    }

    public void setDetailText(String text) {
        // An empty label would collapse the line, so a blank keeps its height.
        detailLabel.setText(text == null || text.length() == 0 ? " " : text);
    }

    public void setDescriptionText(String text) {
        descriptionArea.setText(text);
    }

    /** The listener hears every change of the selected table row. */
    public void setSelectionListener(ListSelectionListener listener) {
        table.getSelectionModel().addListSelectionListener(listener);
    }
}
