/*
 * Represents a frame part built from two shapes: shapes[0] gets geometry and appearance from
 * Appearances by type name, and shapes[1] gets a fixed part geometry and the shared frame
 * appearance, with a shadow quad added beside them. PB0301 is the only option it accepts; linking
 * it switches the main appearance code to 2577. Every other option is ignored by addOption and
 * removeOption. The key and the localized label are built lazily and cached, and both caches are
 * cleared whenever the option list changes.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class FrameModule extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int kind = 2;

	public FrameModule() {
	}

	public FrameModule(float width, float height, float depth, AxisAngle4f rotation, Vector3f position) {

		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.position = position;

		// Every frame starts with code 2561, and the transform is set before the appearance and
		// geometry are applied to the shapes.
		appearanceCode = 2561;
		buildGraph(kind);

		if (rotation != null) {
			transform.setRotation(rotation);
		}
		if (position != null) {
			transform.setTranslation(position);
		}
		outerGroup.setTransform(transform);

		// create shape

		refreshAppearance();
		setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Duplicates are ignored through contains, so the caches are cleared and super is called
		// only when the option is new.
		if (option.getCode().equals("PB0301")) {
			if (links == null) {
				links = new ArrayList();
			}
			if (!links.contains(option)) {
				links.add(option);
				refreshAppearance();

				// reset
				cachedId = null;
				cachedLabel = null;

				super.addOption(option, edit);
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		// super.removeOption runs whenever links exists, even if no match was found.
		if (option.getCode().equals("PB0301")) {
			if (links != null) {
				for (int i = 0; i < links.size(); i++) {
					Option o = (Option) links.get(i);
					if (o.equals(option)) {
						links.remove(o);
						refreshAppearance();

						// reset
						cachedId = null;
						cachedLabel = null;
					}
				}
				super.removeOption(option, edit);
			}
		}
	}

	@Override
	public void refreshAppearance() {
		int code = appearanceCode;
		if (links != null) {
			for (int i = 0; i < links.size(); i++) {
				if (((Option) links.get(i)).getCode().equals("PB0301")) {
					code = 2577;
				}
			}
		}
		Appearance appearance = Appearances.getAppearance(getTypeName(), code);
		shapes[0].setAppearance(appearance);

		Appearance appearance2 = Appearances.frameAppearance;
		shapes[1].setAppearance(appearance2);

	}

	@Override
	public void setAppearance(int filterMask, int mask, CompoundEdit edit) {
		// When mask bit 1 is set, the change needs mask bit 4 and filterMask bit 1: mask 1 is
		// ignored, mask 5 with filterMask 1 passes, and mask 2 always passes.
		if ((mask & 1) == 1) {
			if ((mask & 4) == 0 || (filterMask & 1) == 0) {
				return;
			}
		}
		super.setAppearance(filterMask, mask, edit);
	}

	@Override
	public void setShapeGeometry(Geometry baseGeometry) {
		shapes[0].setGeometry(baseGeometry);

		shapes[1].setGeometry(Appearances.getPartGeometry("F2_1", 0, "F2____"));
		// Each call adds another ShadowGroup to innerGroup.
		innerGroup.addChild(new ShadowGroup(new Point3f[] { new Point3f(-6.0f, -55.0f, 14.0f), new Point3f(-6.0f, -55.0f, -14.0f),
				new Point3f(22.0f, -55.0f, -14.0f), new Point3f(22.0f, -55.0f, 14.0f) }));
	}

	@Override
	public void resize(float dx, float dy, float dz) {
	}

	@Override
	public String getLocalizedName(Locale locale) {
		// The label is cached without regard to locale, so later calls get the first locale's text
		// until the cache is reset. For height 60 the label contains "-SFV-H:60-".
		if (cachedLabel == null) {
			ResourceBundle resourceBundle = ResourceBundle.getBundle("AT", locale);
			StringBuffer buffer = new StringBuffer();
			try {
				buffer.append(resourceBundle.getString("TYPE.F2_" + (int) height));
				buffer.append('-');
				buffer.append((height == 60.0f) ? "SFV" : "SF");
				buffer.append('-');
				buffer.append("H:" + (int) height);
				buffer.append('-');
				buffer.append(System180.colorName(appearanceCode));

				if (links != null) {
					for (int i = 0; i < links.size(); i++) {
						String code = ((Option) links.get(i)).getCode();
						buffer.append(" " + resourceBundle.getString("OPTION." + code));
					}
				}
			} catch (MissingResourceException e) {
			}
			cachedLabel = buffer.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getKey() {
		if (cachedId == null) {
			// The key is "F2", the formatted height, eight underscores, the colour name, and then
			// "|code" for each linked option.
			StringBuffer buffer = new StringBuffer("F2");
			buffer.append(formatFourDigits(height));
			buffer.append("________");
			buffer.append(System180.colorName(appearanceCode));
			if (links != null) {
				for (int i = 0; i < links.size(); i++) {
					String code = ((Option) links.get(i)).getCode();
					buffer.append("|" + code);
				}
			}
			cachedId = buffer.toString();
		}
		return cachedId;
	}

	@Override
	protected void restoreState(HashMap versionMap, int pluginVersion) {
		// Passes kind instead of the given pluginVersion.
		super.restoreState(versionMap, kind);
	}
}
