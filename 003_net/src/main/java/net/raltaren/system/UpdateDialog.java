package net.raltaren.system;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A simple dialog shown to the user when a new application update is available.
 */
public class UpdateDialog extends JDialog
{

    private static boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    private static String osVersion = System.getProperty("os.version");
    protected static ResourceBundle bundle;

    public UpdateDialog(final Frame owner)
    {
        super(owner);
        // The bundle is static, so each new dialog replaces the bundle used by all instances.
        bundle = ResourceBundle.getBundle("UI", System180.getAppLocale());
        setModal(false);
        // The listener recomputes the rounded outline whenever the size changes, including the
        // setSize call below.
        addComponentListener(new RoundedShapeListener(this));
        // Must be set before the dialog is first shown. A translucent background also needs an
        // undecorated window.
        setUndecorated(true);
        // An alpha of 192 out of 255 makes the background about 75% opaque.
        setBackground(new Color(32, 30, 30, 192));
        setSize(720, 180);
        setLocationRelativeTo(null);
        // Keeps the horizontal centring and places the top edge 180 pixels from the top of the
        // screen.
        setLocation(getLocation().x, 180);
    }

    /**
     * Shows a generic update message if no information about an update is available.

     * @param version The current app version
     * @param newVersion The new app version or null
     * @param downloadUrl The URL to download the update or null
     */
    public void showUpdateMessage(final String version,
                                  final String newVersion, final String downloadUrl)
    {
        // check if a new update is available
        boolean newUpdate = (newVersion != null && downloadUrl != null);

        // create a dialog if there is new update available otherwise issue a generic message
        GridBagLayout layout = new GridBagLayout();
        // One constraints object with gridx 0 is shared by all components, so title, info and
        // buttons stack in a single column. weighty 1.0 spreads the height evenly among them.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        setLayout(layout);

        // title
        c.gridx = 0;
        c.weightx = 0.0;
        c.weighty = 1.0;
        JLabel title = new JLabel();
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        title.setForeground(Color.white);
        layout.setConstraints(title, c);
        add(title);
        // info
        JLabel info = new JLabel();
        info.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        info.setForeground(Color.white);
        layout.setConstraints(info, c);
        add(info);

        // message
        String message = newVersion;
        // This label is used when the bundle lacks the button key.
        String buttonLabel = "Later";
        if (newUpdate)
        {
            try
            {
                // The first missing key skips the remaining lookups. Values already set stay, and
                // the rest keep their defaults: empty title, newVersion as message, and "Later".
                title.setText(bundle.getString("updateDialog.tle0"));
                message = bundle.getString("updateDialog.msg0");

                // Example: "Version @@@ is ready" with newVersion "2.1" gives "Version 2.1 is
                // ready".
                message = message.replaceAll("@@@", newVersion);

                buttonLabel = bundle.getString("updateDialog.button.text");
            }
            catch (MissingResourceException exp)
            {
            }
            info.setText(message);
            // button panel
            JPanel p = new JPanel();
            p.setOpaque(false);
            JButton b = new JButton(buttonLabel);
            // Buttons never take keyboard focus, so no focus border is drawn on them.
            b.setFocusable(false);
            b.addActionListener((ActionEvent e) ->
            {
                // close the info panel 
                setVisible(false);
            });
            p.add(b);
            b = new JButton("OK");
            b.setFocusable(false);
            b.addActionListener((ActionEvent e1) ->
            {
                // Browsing is tried only where the desktop supports it, and any error is ignored.
                // The dialog closes whether or not the browser opens.
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                {
                    try
                    {
                        // open the browser
                        Desktop.getDesktop().browse(new URI(downloadUrl));
                    }
                    // some problem in opening the browser
                    catch (IOException | URISyntaxException ex)
                    {
                    }
                }
                // then close the info panel
                setVisible(false);
            });
            p.add(b);
            layout.setConstraints(p, c);
            add(p);

        }
        // no update available
        else
        {
            try
            {
                // Example: "Version @@@ is current" with version "1.4" gives "Version 1.4 is
                // current".
                title.setText((bundle.getString("updateDialog.tle1").replaceAll("@@@", version)));

                message = bundle.getString("updateDialog.msg1");
            }
            catch (MissingResourceException exp)
            {
            }
            // In this branch message may be null, because newVersion or downloadUrl was null. The
            // label then shows no text.
            info.setText(message);
            // button panel
            JPanel p = new JPanel();
            p.setOpaque(false);
            JButton b = new JButton("OK");
            b.setFocusable(false);
            b.addActionListener((ActionEvent e) ->
            {
                // close the info panel
                setVisible(false);
            });
            p.add(b);
            layout.setConstraints(p, c);
            add(p);
        }

    }

    private void setupWindow()
    {
        setModal(false);
        setDefaultLookAndFeelDecorated(false);
        pack();
        setSize(500, 200);
    }

}
