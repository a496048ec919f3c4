/*
 * Swing component that previews an order file chosen in a JFileChooser or a JTable. Events from
 * the source set selectedFile and clear the cached preview. refreshPreview then loads an icon from
 * the file through readPreviewIcon, and paintComponent draws it near the center, loading it lazily
 * when the preview is still missing. Event handlers load and repaint at once only while the
 * component is showing.
 */
package net.raltaren.system;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrderPreview extends JComponent
	implements PropertyChangeListener, ListSelectionListener {
	
    /**
     * Null means not loaded or nothing to show; paintComponent retries the load on every paint
     * while it stays null.
     */
    ImageIcon preview = null;
    File selectedFile = null;
    JComponent source;

    public OrderPreview(JComponent source) {
        this(source, 100, 50);
    }

    /**
     * Only a JFileChooser or JTable source gets a listener; any other source leaves the preview
     * fixed.
     */
    public OrderPreview(JComponent source, int width, int height) {
    	this.source = source;
        setPreferredSize(new Dimension(width, height));
        if (source instanceof JFileChooser) {
            source.addPropertyChangeListener(this);
        } else if (source instanceof JTable) {
        	ListSelectionModel selectionModel = ((JTable)source).getSelectionModel(); 
        	selectionModel.addListSelectionListener(this);
        }
    }

    public void refreshPreview() {
        if (selectedFile==null) {
            preview = null;
        } else {
            ImageIcon icon = readPreviewIcon(selectedFile.getPath());
            if (icon!=null) {
                preview = icon;
            } 
        }
    }
    
    private ImageIcon readPreviewIcon(String fileName) {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        ImageIcon icon = null;
        String ver = "0";
        try {
            fis = new FileInputStream(fileName);
            ois = new ObjectInputStream(fis);
            // Only java.lang, java.util, org.jogamp.vecmath and everything under net.raltaren may
            // be deserialized; other classes raise InvalidClassException, which is caught below.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.lang.*;java.util.*;org.jogamp.vecmath.*;net.raltaren.**;!*"));
            try {
                String modelCode = (String) ois.readObject();
                int dataVersion = ois.readInt();
                switch (dataVersion) {
                case -12 :
                    ver = (String) ois.readObject();
                    if (System180.a(ver,"6.0.0.8")) {
                        HashMap standard = (HashMap) ois.readObject();
                        Object data = standard.get(new Integer(21));
                        if (data instanceof SerializableImage) {
                            BufferedImage image = ((SerializableImage) data).getImage();
                            icon = new ImageIcon(image);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvalidClassException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing ois also closes fis, so fis is closed directly only when the
                // ObjectInputStream constructor failed.
                if (ois != null) ois.close();
                else if (fis != null) fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return icon;
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        boolean update = false;
        String prop = e.getPropertyName();
        if (e.getSource() instanceof JFileChooser) {
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
                selectedFile = null;
                update = true;
            } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
                selectedFile = (File) e.getNewValue();
                update = true;
            }
        }
        if (update) {
            preview = null;
            if (isShowing()) {
                refreshPreview();
                repaint();
            }
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        boolean update = false;
        // Intermediate events during a drag are skipped; only the settled selection updates.
        if (e.getValueIsAdjusting()) return;
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
            selectedFile = null;
            update = true;
        } else {
        	JTable table = (JTable)this.source;
        	// Column 0 of the selected row gives the code that names the file in the Orders folder
        	// under System180.cW. For example, code 1234 tries Orders/1234 and, if that is absent,
        	// Orders/1234.sy7.
        	String code = table.getModel().getValueAt(table.getSelectedRow(),0).toString();
        	String fname = System180.cW.getPath()+File.separator+"Orders"+File.separator+code;
            selectedFile = new File(fname);
            if (!selectedFile.exists()) {
            	selectedFile = new File(fname+".sy7");
            }
            update = true;
        }
        if (update) {
            preview = null;
            if (isShowing()) {
                refreshPreview();
                repaint();
            }
        }
    }
    
    protected void paintComponent(Graphics g) {
        if (preview==null) refreshPreview();
        
        if (preview != null) {
            // Centering is clamped so x is at least 5 and y at least 0; for example, a 200-wide
            // icon in a 100-wide component gets x 5 instead of -50.
            int xml = getWidth()/2-preview.getIconWidth()/2;
            int yml = getHeight()/2-preview.getIconHeight()/2;
            if (yml < 0) yml = 0;
            if (xml < 5) xml = 5;
            preview.paintIcon(this, g, xml, yml);
        }
    }

}
