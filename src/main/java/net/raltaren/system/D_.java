/*
 * Models an inclined part whose shape follows from height and depth. applyCoordinateList bends a
 * mesh's points to the slope defined by those two values, and getArcLength and getAngleDegrees
 * give the matching length and angle. Only the option with id PB0301 can be added or removed.
 * Either change recomputes the first shape's appearance and nulls key and cachedLabel, so both are
 * rebuilt with the option list. restoreState lowers depth when System180 reports the current
 * version as not newer than a fixed version string.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;

public class D_ extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;

	public D_()
	{
	}

	public D_(final float height, final float depth)
	{
		// Width is fixed at 0, and the two trailing nulls are passed to Component2's constructor.
		super(0f, height, depth, null, null);
	}

	@Override
	public void addOption(final Option option, final CompoundEdit ce)
	{
		if (option.getId().equals("PB0301"))
		{
			if (options == null)
			{
				options = new ArrayList();
			}

			// Duplicates by equals are ignored. resetAppearance runs before the caches are
			// cleared, so the first shape shows the option's appearance right away.
			if (!options.contains(option))
			{
				options.add(option);
				resetAppearance();
				key = null;
				cachedLabel = null;

				super.addOption(option, ce);
			}
		}
	}

	@Override
	public void removeOption(final Option option, final CompoundEdit ce)
	{
		final String id = option.getId();

		if (id.equals("PB0301"))
		{
			if (options != null)
			{
				// Matching entries are removed from the list. Component2.removeOption is called
				// whenever the list exists, even if no entry matched.
				for (int i = 0; i < options.size(); i++)
				{
					final Option o = options.get(i);

					if (o.equals(option))
					{
						options.remove(o);
						resetAppearance();
						key = null;
						cachedLabel = null;
					}
				}

				super.removeOption(option, ce);
			}
		}
	}

	@Override
	public void resetAppearance()
	{
		// Starts from the stored code and switches to 2577 if any PB0301 option is present.
		// this.appearanceCode itself is not changed, so after the option is removed the next call
		// applies the stored code again.
		int appearanceCode = this.appearanceCode;

		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				final Option option = options.get(i);
				if (option.getId().equals("PB0301"))
				{
					appearanceCode = 2577;
				}
			}
		}

		final Appearance appearance = AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode);
		// Only shapes[0] receives the new appearance.
		shapes[0].setAppearance(appearance);
	}

	@Override
	public void setAppearance(final int appearanceCode, final int flags, final CompoundEdit ce)
	{
		// With bit 1 of flags set, the change is ignored unless bit 4 is also set and appearanceCode
		// is odd.
		if ((flags & 1) == 1 && ((flags & 4) == 0 || (appearanceCode & 1) == 0))
		{
			return;
		}

		super.setAppearance(appearanceCode, flags, ce);
	}

	/**
	 * Computes the arc length using fixed offsets 0.75 and 15 and factor 1.6. Depth 42 and height
	 * 230 give alpha ≈ 0.1998 and a straight part ≈ 204.06 + 30. A correction ≈ 0.006 is
	 * subtracted, giving about 234.05.
	 */
	public float getArcLength()
	{
		final double d = depth;
		final double h = height;
		final double distance_midle = 0.75;
		final double distance_top = 15;
		final double steilheit = 1.6;
		final double alpha = Math.atan((d - 2.0 * distance_midle) / (h - 2.0 * distance_top));
		final double L = (Math.sqrt(Math.pow((d - 2.0 * distance_midle), 2.0) + Math.pow((h - 2.0 * distance_top), 2.0))) + 2.0 * distance_top - 2.0
					* (distance_midle * steilheit) * (Math.sin(alpha) - alpha * Math.cos(alpha));
		return (float) L;
	}

	/**
	 * Uses the same alpha as getArcLength, expressed in degrees; depth 42 and height 230 give
	 * about 11.45.
	 */
	public float getAngleDegrees()
	{
		final double d = depth;
		final double h = height;
		final double distance_midle = 0.75;
		final double distance_top = 15;
		final double alpha = Math.atan((d - 2.0 * distance_midle) / (h - 2.0 * distance_top));
		final double winkel = alpha * 180 / Math.PI;
		return (float) winkel;
	}

	// Stretches the points along z and tilts them by the slope given by depth and height.
	@Override
	public void applyCoordinateList(final ArrayList coordinateList, final int slices)
	{
		// Example: depth 42 and height 230 give angle ≈ 0.197 rad, length ≈ 233.96 and steigung ≈
		// 83.96.
		final double angle = Math.atan((depth - 2) / (height - 30));
		AxisAngle4d ax4d = new AxisAngle4d(1.0, 0.0, 0.0, angle);
		final Transform3D trotate = new Transform3D();
		trotate.setRotation(ax4d);

		ax4d = new AxisAngle4d(1.0, 0.0, 0.0, -angle);
		final Transform3D trotate2 = new Transform3D();
		trotate2.setRotation(ax4d);

		final float length = (float) Math.sqrt(Math.pow(depth - 2, 2) + Math.pow(height - 30, 2)) + 30;
		final float length2 = (float) Math.sqrt(Math.pow(depth - 1.45, 2) + Math.pow(height - 30, 2)) + 30;

		// Points at z ≤ 15 stay put. Points with an original z above 15 are rotated about the x
		// axis by angle around z = 15, which tilts them. Points above 60 are first lifted by
		// steigung. Those from 135 upward are also rotated by -angle around z = 135 + steigung
		// before the tilt, so that section keeps its orientation and is only moved. With the
		// values above, z = 100 is lifted to 183.96 and then tilted.
		for (int i = 0; i < coordinateList.size(); i++)
		{
			final Point3f point = (Point3f) coordinateList.get(i);
			// all checks use the z value before any change
			final float z = point.z;

			final float steigung = length - 150;
			if (z > 60)
			{
				point.z += steigung;
			}

			// An angle of 0 (depth 2) skips both rotations and leaves only the lift.
			if (angle != 0)
			{
				if (!(z < 135))
				{
					point.z -= 135 + steigung;
					trotate2.transform(point);
					point.z += 135 + steigung;
				}
			}

			if (angle != 0)
			{
				if (z > 15)
				{
					point.z -= 15;
					trotate.transform(point);
					point.z += 15;
				}
			}
		}
	}

	@Override
	public int getRemovableFlag()
	{
		// Returns 0 when the part is not removable, 600 outside expert mode and 1 in expert mode,
		// as System180.isExpertMode reports it.
		if (!removable)
		{
			return 0;
		}
		else if (!System180.isExpertMode())
		{
			return 600;
		}
		else
		{
			return 1;
		}
	}

	@Override
	public String getLocalizedName(final Locale locale)
	{
		// Built once, so the options present at that time stay in the label until addOption or
		// removeOption clear cachedLabel.
		if (cachedLabel == null)
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			final StringBuilder builder = new StringBuilder();

			try
			{
				builder.append(bundle.getString("TYPE.D_"));
				builder.append('-');

				builder.append("D");
				builder.append('-');
				builder.append((int) height);

				// A whole depth prints without ".0". Height 230 with depth 42 gives "230/42", and
				// depth 42.5 gives "230/42.5".
				int v = (int) depth;
				builder.append('/');
				if (depth != v)
				{
					builder.append(depth);
				}
				else
				{
					builder.append(v);
				}

				builder.append('-');
				builder.append(System180.getProductCode(appearanceCode));

				if (options != null)
				{
					for (int i = 0; i < options.size(); i++)
					{
						final Option option = options.get(i);
						final String optionId = option.getId();
						builder.append(" " + bundle.getString("OPTION." + optionId));
					}
				}
			} catch (final MissingResourceException exc)
			{
			}

			cachedLabel = builder.toString();
		}

		return cachedLabel;
	}

	@Override
	public String getPrefix()
	{
		if (key == null)
		{
			final StringBuilder builder = new StringBuilder();

			builder.append("D_");
			builder.append(padToFourDigits(height));

			// Same one-decimal scheme as C5's width. Depth 42.5 gives v = 425 - 420 = 5, written
			// ".5", and further decimals are dropped.
			int v = (int) depth;
			builder.append(padToFourDigits(v));

			if (depth != v)
			{
				builder.append('.');
				v = (int) (depth * 10) - ((int) depth * 10);
				builder.append(v);
			}

			padUnderscores(builder, 14);

			builder.append(System180.getProductCode(appearanceCode));

			// Option ids follow with "|" separators, one per option listed in the label.
			if (options != null)
			{
				for (int i = 0; i < options.size(); i++)
				{
					final Option option = options.get(i);
					final String optionId = option.getId();
					builder.append("|" + optionId);
				}
			}

			key = builder.toString();
		}

		return key;
	}

	@Override
	protected void restoreState(final HashMap state, final int count)
	{
		super.restoreState(state, count);

		// Runs after the base restore. When isNewerVersion does not report currentVersion as newer
		// than the given string, depth is reduced by 4, so 46 becomes 42.
		if (!System180.isNewerVersion(System180.currentVersion, "8.4.9.9"))
		{
			depth -= 4;
		}
	}
}
