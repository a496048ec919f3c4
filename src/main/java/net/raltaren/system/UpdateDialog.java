/*
 * Shows the result of an update check in a translucent, borderless, rounded dialog that does not
 * block its owner. The constructor sets the window's look and position and loads the shared "UI"
 * bundle, so it must run before showUpdateContent reads that bundle. showUpdateContent stacks a
 * title, a message and a button row in one column and picks one of two variants: update available
 * (Later, plus OK that opens the download link), or already current (OK only). Each call adds new
 * components rather than replacing earlier ones. ImageGridPanel separately cuts an image into a
 * three-by-three grid of labels and clickable tiles.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  アップデートダイアログ
 *
 */
public class UpdateDialog extends JDialog {


    /** Bundle*/
    protected static ResourceBundle bundle;

    /**
     *  OS判定
     */
    private static boolean macOs
            = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    private static String osVersion
            = System.getProperty("os.version");

    /**
     * Constructor
     *
     * @param owner
     */
    public UpdateDialog(Frame owner) {
        super(owner);
        // The field is static, so every new dialog replaces the bundle for all instances;
        // getBundle throws MissingResourceException if no "UI" bundle exists for System180.locale.
        bundle = ResourceBundle.getBundle("UI", System180.locale);
        setModal(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Recomputing the shape on every resize keeps the 32-pixel corner arcs matched to
                // the current size; the event arrives after setUndecorated, which Window.setShape
                // needs.
                setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 32, 32));
            }
        });
        setUndecorated(true);
        // Alpha 192 of 255 makes the undecorated window's background about 75% opaque.
        setBackground(new Color(32, 30, 30, 192));
        setSize(720, 180);
        // Centers first, then keeps that x and pins the top edge at 180 pixels; on a
        // 1920-pixel-wide screen x becomes (1920 - 720) / 2 = 600.
        setLocationRelativeTo(null);
        Point p = getLocation();
        setLocation(p.x, 180);
    }


    /**
     * showUpdateContent
     *
     * @param rev
     * @param newer
     * @param uri
     */
    public void showUpdateContent(String rev, String newer, String uri) {

        // Both the new version and its link are needed for the update variant; if either is null
        // the "already current" variant is shown.
        boolean updateAvailable = (null != newer) && (null != uri);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.NONE;

        setLayout(gridbag);

        // With gridx fixed at 0 and gridy left relative, each added component goes in a new row
        // below the last; weighty 1 spreads the rows over the height.
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.weighty = 1;

        JLabel title = new JLabel();
        title.setFont(new Font("SansSerif", Font.BOLD, 14));
        title.setForeground(Color.white);
        gridbag.setConstraints(title, constraints);
        add(title);

        JLabel message = new JLabel();
        message.setFont(new Font("SansSerif", Font.PLAIN, 12));
        message.setForeground(Color.white);
        gridbag.setConstraints(message, constraints);
        add(message);

        // Fallbacks used when a bundle key is missing: the message shows the raw version string,
        // the button reads "Later", and the title stays empty.
        String msg = newer;
        String text = "Later";


        if (updateAvailable) {

            // A missing key stops the remaining lookups, keeping whatever was set before it; if
            // msg0 is missing the title is set but the message stays the raw version.
            try {
                title.setText(bundle.getString("updateDialog.tle0"));
                msg = bundle.getString("updateDialog.msg0");
                // replaceAll reads its replacement as a regex replacement, so a "$" or backslash
                // in the version string is treated specially.
                msg = msg.replaceAll("@@@", newer);
                text = bundle.getString("updateDialog.button.text");
            } catch (MissingResourceException mre) {

            }
            message.setText(msg);

            JPanel panel = new JPanel();
            panel.setOpaque(false);
            JButton laterButton = new JButton(text);
            laterButton.setFocusable(false);
            laterButton.addActionListener(actionEvent -> {
                // Only hides the dialog, so it can be shown again.
                setVisible(false);
            });
            panel.add(laterButton);

            JButton okButton = new JButton("OK");
            okButton.setFocusable(false);
            okButton.addActionListener(actionEvent -> {
                // The browser is opened only where the desktop supports BROWSE; errors are ignored
                // and the dialog hides in every case.
                if(Desktop.isDesktopSupported() &&
                        Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)){
                    try {
                        Desktop.getDesktop().browse(new URI(uri));
                    } catch (IOException ioException) {

                    } catch (URISyntaxException uriSyntaxException) {

                    }
                }
                setVisible(false);
            });
            panel.add(okButton);

            gridbag.setConstraints(panel, constraints);
            add(panel);

        } else {

            try {
                // Here the message fallback is newer, which may be null, leaving the label empty.
                title.setText(bundle.getString("updateDialog.tle1").replaceAll("@@@", rev));
                msg = bundle.getString("updateDialog.msg1");
            } catch (MissingResourceException mre) {

            }
            message.setText(msg);

            JPanel panel = new JPanel();
            panel.setOpaque(false);

            JButton okButton = new JButton("OK");
            okButton.setFocusable(false);
            okButton.addActionListener(actionEvent -> {
                setVisible(false);
            });
            panel.add(okButton);
            gridbag.setConstraints(panel, constraints);
            add(panel);
        }

    }

    /**
     *  BlankButton
     */
    private class BlankButton extends JButton {
        public BlankButton(String name) {
            super(name);
        }
        /**
         * An empty paint draws nothing, yet the button still takes up layout space and receives
         * clicks.
         */
        @Override
        public void paint(Graphics g) {
        }
    }

    /**
     * Image grid panel
     */
    public class ImageGridPanel extends JPanel {

        public ImageGridPanel(BufferedImage image) {

            int w = image.getWidth();
            int h = image.getHeight();
            // A square image whose side is a multiple of three gives exactly nine tiles; for
            // 300x300, step is 100.
            int step = w / 3;

            JPanel p = new JPanel(new GridLayout(3, 3));
            p.setBackground(Color.BLACK);
            int running = 0;

            for (int ii = 0; ii < w; ii += step) {
                for (int jj = 0; jj < h; jj += step) {
                    // The outer loop supplies y and the inner one x, so tiles are added row by
                    // row, matching the GridLayout fill order.
                    Image tile = image.getSubimage(jj, ii, step, step);
                    // Odd indices 1, 3, 5 and 7 become buttons, which are the middle tiles of the
                    // grid's edges; the corners and center stay plain labels.
                    if ((running % 2) == 1) {

                        JButton b = new JButton(new ImageIcon(tile));
                        b.setBorder(null);

                        // The pressed icon is the tile with a red rounded outline drawn one pixel
                        // inside its edges.
                        BufferedImage pressedImage = new BufferedImage(step, step, BufferedImage.TYPE_INT_ARGB);
                        Graphics graphics = pressedImage.getGraphics();
                        graphics.drawImage(tile, 0, 0, p);
                        graphics.setColor(Color.RED);
                        graphics.drawRoundRect(0, 0, pressedImage.getWidth(p) - 1, pressedImage.getHeight(p) - 1, 12, 12);
                        graphics.dispose();

                        b.setPressedIcon(new ImageIcon(pressedImage));
                        b.setContentAreaFilled(false);
                        // The tile index becomes the action command, which a click prints to
                        // standard output.
                        b.setActionCommand(running + "");
                        b.addActionListener(actionEvent -> {
                            System.out.println(actionEvent.getActionCommand());
                        });
                        p.add(b);
                    } else {
                        JLabel label = new JLabel(new ImageIcon(tile));
                        p.add(label);
                    }
                    running++;
                }

            }
            add(p);
        }
    }

    private void initWindow() {
        setModal(false);
        setDefaultLookAndFeelDecorated(false);
        // The fixed 500x200 size replaces the size pack just computed.
        pack();
        setSize(500, 200);
    }

}
