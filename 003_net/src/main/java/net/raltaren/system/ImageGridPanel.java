/*
 * Cuts an image into square cells of side width / 3, in up to three rows of three, and lays them
 * out in a 3x3 black grid panel. Cells at odd positions become borderless buttons that show a red
 * rounded outline while pressed. All other cells are shown as plain labels.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel used to hold an image divided into a 3x3 grid.
 */
public class ImageGridPanel extends JPanel
{

    final UpdateDialog dialog;

    public ImageGridPanel(final UpdateDialog dialog, final BufferedImage image)
    {
        this.dialog = dialog;
        int width = image.getWidth();
        int height = image.getHeight();
        // Every cell is a square of side width / 3. A 300x300 image gives 100-pixel cells, and any
        // width remainder is left out.
        int gridData = width / 3;

        JPanel grid = new JPanel(new GridLayout(3, 3));
        grid.setBackground(Color.BLACK);

        BufferedImage subImage;
        int idx = 0;
        // x steps down the rows and y steps across the columns. A row is taken only when it fits
        // in the image height, so a 300x250 image gives two rows, at x = 0 and 100.
        for (int x = 0; x < 3 * gridData && x + gridData <= height; x += gridData)
        {
            for (int y = 0; y < 3 * gridData; y += gridData)
            {
                // getSubimage takes the horizontal offset first, and that offset is y here.
                subImage = image.getSubimage(y, x, gridData, gridData);
                // The index runs row by row, so in a full grid cells 1, 3, 5 and 7 become buttons.
                if (idx % 2 == 1)
                {
                    JButton b = new JButton(new ImageIcon(subImage));
                    b.setBorder(null);
                    // The pressed icon is a copy of the cell with a rounded red outline, with
                    // 12-pixel arcs, drawn one pixel inside its edge.
                    BufferedImage rollover = new BufferedImage(gridData, gridData, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = rollover.getGraphics();
                    g.drawImage(subImage, 0, 0, grid);
                    g.setColor(Color.RED);
                    g.drawRoundRect(0, 0, rollover.getWidth(grid) - 1, rollover.getHeight(grid) - 1, 12, 12);
                    g.dispose();
                    b.setPressedIcon(new ImageIcon(rollover));
                    b.setContentAreaFilled(false);
                    // The action command carries the cell index, which the listener prints.
                    b.setActionCommand("" + idx);
                    b.addActionListener((ActionEvent e) ->
                    {
                        System.out.println(e.getActionCommand());
                    });
                    grid.add(b);
                }
                else
                {
                    grid.add(new JLabel(new ImageIcon(subImage)));
                }
                idx++;
            }
        }
        add(grid);
    }

}
