/*
 * Models a framed part of depth 16 whose single Frame2 shape is built from width and height and
 * may be shifted along x by the command string. Adding an OptionFZ first drops stored OptionFZ
 * options that share either 0x30 flag bit with it. An option whose masked flags equal 0x20 sets
 * faceType, which colors the second shape in updateAppearances. The offset and faceType are saved
 * under keys 160 and 162 and read back on restore. Resizing is disabled, while adjustCoordinates
 * stretches outlying points by half the difference of height and width from 720.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class JB extends C implements Externalizable, Sized {

    private static final long serialVersionUID = 0L;

    /**
     * Used as the size at construction, and passed to the superclass on restore in place of the
     * caller's value.
     */
    protected int defaultKind = 3;
    Frame2 shape;
    /**
     * A value of 0 means no face material, so the second shape falls back to color.
     */
    int faceType = 0;
    /**
     * Running total of the amounts passed to shift, persisted under key 160.
     */
    protected float offset;

    public JB() {
        // default constructor for externalization
    }

    public JB(float l, float w, int finish) {
        hasFrame = true;
        width = l;
        height = w;
        depth = 16;
        color = finish;
        setSize(defaultKind);
    }

    @Override
    protected void setSize(int k) {
        super.setSize(k);
    }

    @Override
    public void buildShape() {
        shape = new Frame2(1,
                           width, height, 0);
        shape.init(null);
        // The length check guards substring. A command such as "ABCDE0" has "0" as its sixth
        // character and moves the frame by 100 in x, while "ABCDE1" or a shorter command leaves it
        // in place.
        if (command != null && command.length() >= 6 && command.substring(5,6).equals("0")) {
            shape.setOffset(0,
                    new Vector3f(100,0,0));
        }
        group.addChild(shape);
    }

    public void setCommand(String c, CompoundEdit undo) {
        command = c;
        // Rebuilding re-runs buildShape, so the new command's offset takes effect.
        rebuild();
    }

    public void shift(float h, CompoundEdit undo) {
        // The offset is accumulated before h is passed as translate's third coordinate, so
        // shift(5) twice leaves offset at 10.
        offset += h;
        translate(0,0,h,undo);
    }

    @Override
    public void applyFlags(int n) {
        // Does nothing while frozen; otherwise it builds the shape lazily, so flags can be applied
        // before the first build.
        if (frozen) return;
        if (shape == null) buildShape();
        shape.setFlags(n);
    }

    @Override
    public void handleCommand(String c, int n, CompoundEdit undo) {
        // Both the command and the number are ignored, and the part is handed to
        // ModelDocument.processPart.
        ModelDocument.processPart(this);
    }

    @Override
    public void addOption(Option option, CompoundEdit undo) {
        if (option instanceof OptionFZ) {
            if (options == null) {
                options = new ArrayList<>();
            }
            // An option already in the list is ignored, so adding it again triggers no appearance
            // update.
            if (!options.contains(option)) {
                // For example, flags 0x25 give f 0x20, which drops any stored OptionFZ with bit
                // 0x20 and sets faceType to this option's material. An f of 0x30 drops options
                // with either bit but leaves faceType alone, and an f of 0 drops none.
                int f = ((OptionFZ) option).flags & 0x30;
                Iterator i = options.iterator();
                while (i.hasNext()) {
                    Object o = i.next();
                    if (o instanceof OptionFZ &&
                                (((OptionFZ) o).flags & f) != 0) {
                        i.remove();
                        options.remove(o);
                    }
                }
                options.add(option);
                if (f == 0x20) {
                    faceType = ((OptionFZ) option).material;
                }
                updateAppearances();
                super.addOption(option, undo);
            }
        }
    }

    @Override
    public void removeOption(Option option, CompoundEdit undo) {
        if (option instanceof OptionFZ) {
            if (options != null) {
                // Removal works only through the flag match, so an option whose masked flags are 0
                // removes nothing. An f of 0x20 also resets faceType, so the second shape reverts
                // to color.
                int f = ((OptionFZ) option).flags & 0x30;
                Iterator i = options.iterator();
                while (i.hasNext()) {
                    Object o = i.next();
                    if (o instanceof OptionFZ &&
                                (((OptionFZ) o).flags & f) != 0) {
                        i.remove();
                        options.remove(o);
                    }
                }
                if (f == 0x20) {
                    faceType = 0;
                }
                updateAppearances();
                super.removeOption(option, undo);
            }
        }
    }

    @Override
    public void updateAppearances() {
        // All three lookups share the material key from buildName(0), and in this method shape 2
        // gets the fixed value 258, so shapes needs at least three entries.
        String material = buildName(0);
        shapes[0].setAppearance(ModelDocument.getAppearance(material, color));
        shapes[1].setAppearance(ModelDocument.getAppearance(material,
                                            ((faceType != 0) ? faceType : color)));
        shapes[2].setAppearance(ModelDocument.getAppearance(material, 258));
    }

    @Override
    public void applyAppearance(Appearance a, int layer) {
        // A null argument restores the per-shape material appearances; otherwise a is applied to
        // at most the first three shapes.
        if (a == null) {
            updateAppearances();
        } else {
            if (shapes != null) {
                int n = Math.min(3, shapes.length);
                for (int i = 0; i < n; i++) {
                    shapes[i].setAppearance(a);
                }
            }
        }

    }

    @Override
    public void adjustCoordinates(ArrayList list, int i) {
        // Points beyond 180 or below -180 in y move outward by mm, and points beyond 65 or below
        // -65 in z move outward by nn; points in between stay put and all changes are made in
        // place. For example, height 1080 gives mm 180, so y 200 becomes 380 and y -200 becomes
        // -380, while width 720 gives nn 0.
        float mm = (height - 720) / 2;
        float nn = (width - 720) / 2;
        for (int j = 0; j < list.size(); j++) {
            Point3f o = (Point3f) list.get(j);
            if (o.y > 180) {
                o.y += mm;
            } else if (o.y < -180) {
                o.y -= mm;
            }
            if (o.z > 65) {
                o.z += nn;
            } else if (o.z < -65) {
                o.z -= nn;
            }

        }
    }

    @Override
    public void resize(float w, float h, float d, CompoundEdit undo) {
        // disallow resizing
    }

    @Override
    public String getShortCode() {
        return "FB";
    }

    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLocalizedName == null) {
            ResourceBundle res =
                        ResourceBundle.getBundle("AT", locale);
            StringBuilder nam = new StringBuilder();
            try {
                nam.append(res.getString("TYPE.JB"));
                // Only heights 720, 1080 and 1440 get a size letter, so width 600 and height 1080
                // give the type text followed by " M 600/1080". Everything sits in the try, so a
                // missing key caches an empty name.
                if (height == 720) {
                    nam.append(" S");
                } else if (height == 1080) {
                    nam.append(" M");
                } else if (height == 1440) {
                    nam.append(" L");
                }
                nam.append(" ");
                nam.append((int) width);
                nam.append('/');
                nam.append((int) height);
            } catch (MissingResourceException e) {
            }
            cachedLocalizedName = nam.toString();
        }
        return cachedLocalizedName;
    }

    @Override
    public String getName() {
        if (cachedName == null) {
            StringBuilder b = new StringBuilder("JB");
            b.append(dimensionCode(width));
            b.append(dimensionCode(height));
            padTo(b, 14);
            b.append(System180.toCode(color));
            cachedName = b.toString();
        }
        return cachedName;
    }

    @Override
    protected HashMap saveState() {
        HashMap map = super.saveState();
        // The values are stored boxed as Float and Integer, which matches the instanceof checks in
        // restoreState.
        map.put(160, offset);
        map.put(162, faceType);
        return map;
    }

    @Override
    protected void restoreState(HashMap map, int n) {
        Object o = map.get(160);
        // A missing or differently typed entry leaves the current value unchanged.
        if (o instanceof Float) {
            offset = ((Float) o).floatValue();
        }
        o = map.get(162);
        if (o instanceof Integer) {
            faceType = ((Integer) o).intValue();
        }
        super.restoreState(map, defaultKind);
    }

}
