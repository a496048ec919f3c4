package net.raltaren.system;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;
import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3d;

import net.raltaren.system.slider.OptionSlider;
import net.raltaren.system.slider.Slider;

public class AppearanceFactory extends JPanel
{
	/**
	 * When this list is empty, getSelection treats all OptionLockable children as selected.
	 */
	private static ArrayList<OptionLockable> modules = new ArrayList<OptionLockable>();
	boolean dirty2 = false;
	static final int FLAG_ALTERNATE = 0x01;

	static final int FLAG_MODE = 0x02;
	static final int LEVEL_FOUR = 3;
	static int lastLevel;
	static int clipOffset;
	static ActionTarget viewContainer;
	static String label;

	static EditorState renderer;
	public static System180 system;
	static MenuCommand helper;
	static final int NO_FLAGS = 0;
	static final int FACE_BACK = 3;

	static final int FACE_LEFT = 4;
	static final int DEFAULT_CURSOR = 10;
	static final int keyThirteen = 13;
	static final int slotI = 0;
	static final int slotK = 2;
	static final int FACE_BOTTOM = 3;
	/**
	 * Example: 90 * DEG_TO_RAD gives π/2.
	 */
	static final double DEG_TO_RAD = Math.PI / 180;
	static final float HALF_PI = (float) (Math.PI / 2);
	public static float kCount;
	public static float kHeight;

	public static float kDepth;
	public static float kFirst;
	public static float kAngleA;
	public static float kAngleB;
	static Appearance appearanceF1ClassB;
	static Appearance appearanceAi;

	static Appearance appearanceAk;
	static String currentMode = "NA";

	
	/**
	 * Each tooltip text comes from the message bundles. A missing key silently shows no tooltip.
	 * "xxx" in the add/remove text is replaced by the option name.
	 */
	static void showOptionTooltip(OptionSwitchGroup box, int index, Point3d intersect,
			boolean set)
	{
		Option option = box.options[index];
		
		if (option instanceof OptionKD)
		{
			try
			{
				String name = ((OptionKD) option).getName();
				String s = System180.fallbackMessages.getString(set ? "TOOLTIP._ADD"
						: "TOOLTIP._REM");
				showTooltip(s.replaceFirst("xxx", name), true);
			} catch (MissingResourceException e)
			{
			}
		} else if (option instanceof OptionTA)
		{
			try
			{
				String name = System180.bundle.getString("TYPE.XKT");
				String s = System180.fallbackMessages.getString(set ? "TOOLTIP._ADD"
						: "TOOLTIP._REM");
				showTooltip(s.replaceFirst("xxx", name), true);
			} catch (MissingResourceException e)
			{				
			}
		} else if ((option == null) && (set))
		{
			if (box instanceof OptionGroup)
			{
				try
				{
					showTooltip(System180.fallbackMessages.getString("TOOLTIP.TX"),
							true);
				} catch (MissingResourceException e)
				{
				}
			} else if (box instanceof LockGroup2)
			{
				try
				{
					showTooltip(System180.fallbackMessages.getString("TOOLTIP.NR"),
							true);
				} catch (MissingResourceException e)
				{
				}
			} else if (box instanceof LockGroup)
			{
				try
				{
					showTooltip(System180.fallbackMessages.getString("TOOLTIP.LK"),
							true);
				} catch (MissingResourceException e)
				{
				}
			}
		} else
			isModeCommand(null);
	}

	static void clearTooltip(int index)
	{
		showTooltip((String) null, true);
	}
	
	public static void applyFlags(Editable editable, int flags)
	{
		// Flags are applied only while the mode name is "DA". Flags of 0 also hide the slider.
		if (!getModeName().equals("DA")){ return; }
		
		if (editable != null)
			editable.setSelectedIndex(flags);
		
		if (flags == 0)	showSlider((C) null);
	}
	
	public static void applyFlags(OptionLockable lockable, int flags)
	{
		if (lockable != null)
			lockable.setNumber(flags);

		if (flags == 0)
			showSlider((C) null);

	}
	
	public static void applyFlags(LS cabinet, int flags)
	{
		if (cabinet != null)
			cabinet.applyFlags(flags);

		if (flags == 0)
			showSlider((C) null);

	}

	/**
	 * Publishes the lock number shared by the whole selection. An empty selection yields 10, and a
	 * selection whose numbers differ yields 0.
	 */
	public static void lockSelected()
	{
		ArrayList<OptionLockable> list = getSelection();

		int locknum = 10;
		if (list.size() > 0)
		{
			OptionLK option = list.get(0).getOptionLK();
			locknum = option.number;

			for (int i = 1; i < list.size(); i++)
			{
				option = list.get(i).getOptionLK();

				if (locknum != option.number)
				{
					locknum = 0;
					break;
				}
			}
		}

		String cmd = OptionLockable.formatNumber(locknum);
		setGlobal("LK", cmd, null);		
		applyModeFlags(0);
	}
	
	/**
	 * Unlike getSelection, this ignores modules and sets every OptionLockable child.
	 */
	public static void applyFlagsToAll(int flags)
	{
		for (Object obj : collectChildren())
		{
			if (obj instanceof OptionLockable)
			{
				((OptionLockable) obj).setNumber(flags);
			}
		}
	}

	public static void applyFlagsToOptions(int flags)
	{		
		for (Object obj : collectChildren())
		{
			if ((obj instanceof UB) | (obj instanceof BA))
			{
				int mode = 0;
				if (flags != 0)
				{
					int optionFlags = ((Editable) obj).getOptionFlags();
					Option[] options = ((C) obj).getOptions();

					if (options != null)
					for (int i = 0; i < options.length; i++)
					{
						if (options[i] instanceof OptionTA)
						{
						}
					}

					if ((optionFlags & 0x30) != 0)
					{
						mode = 0x010000;
					}
				}
				((Editable) obj).setSelectedIndex(mode);
			}
		}
	}

	public static void setLockOptions(String cmd, CompoundEdit edit)
	{
		for (Object obj : collectChildren())
		{
			if (obj instanceof OptionLockable)
			{
				((OptionLockable) obj).setOptionLK(cmd, edit);
			}
		}
	}
	
	public static ArrayList<OptionLockable> getSelectedItems()
	{
		ArrayList<OptionLockable> list = new ArrayList<OptionLockable>();

		for (Object obj : collectChildren())
		{
			if (obj instanceof OptionLockable)
			{
				list.add((OptionLockable) obj);
			}
		}
		return list;
	}

	public static ArrayList<OptionLK> getLockOptions()
	{
		ArrayList<OptionLK> oplist = new ArrayList<OptionLK>();

		for (OptionLockable lk : getSelectedItems())
		{
			OptionLK option = lk.getOptionLK();
			oplist.add(option);
		}

		// Sorting here is what nextLockNumber depends on.
		Collections.sort(oplist,new OptionOrderComparator(0));

		return oplist;
	}

	/**
	 * Returns the lowest lock number from 10 upward that no selected item uses. It relies on
	 * getLockOptions being sorted ascending by number. Duplicates only move the candidate on at
	 * their last copy. Example: numbers 10,10,11,13 step the candidate to 11, then 12, and 13 > 12
	 * returns 12. An empty selection returns 10.
	 */
	public static int nextLockNumber()
	{
		int number = 10;
		ArrayList<OptionLK> oplist = getLockOptions();
		int count = oplist.size();

		for (int i = 0; i < oplist.size(); i++)
		{
			OptionLK option1 = oplist.get(i);

			if (option1.number == number)
			{
				if (i < count - 1)
				{
					OptionLK option2 = oplist.get(i + 1);

					if (option2.number > option1.number)
					{
						number++;
					}
				} else
					number++;
			} else if (option1.number > number) { return number; }
		}

		return number;
	}
	/**
	 * Walks forward from pos while the following elements are consecutive integers, and returns
	 * the last one. Example: list [3,4,5,8] with pos 3 returns 5. pos is boxed, so indexOf matches
	 * Integer elements. If pos is absent, the scan starts at the first element.
	 */
	public static int nextContiguous(int pos, ArrayList list)
	{
		int index = list.indexOf(pos);

		for (int i = index + 1; (i < list.size()) && ((Integer) list.get(i)).intValue() == pos + 1;)
		{
			pos++;
			i++;
		}
		return pos;
	}

	/**
	 * Mirror of nextContiguous, walking backward. Example: list [2,5,6,7] with pos 7 returns 5. If
	 * pos is absent, the loop does not run and pos comes back unchanged.
	 */
	public static int previousContiguous(int pos, ArrayList list)
	{
		int index = list.indexOf(pos);

		for (int i = index - 1; (i >= 0) && ((Integer) list.get(i)).intValue() == pos - 1;)
		{
			pos--;
			i--;
		}

		return pos;
	}

	/**
	 * Explicit modules take precedence. When none are registered, every OptionLockable child
	 * counts as selected. A new list is returned, so callers may change it without touching
	 * modules.
	 */
	public static ArrayList<OptionLockable> getSelection()
	{
		ArrayList<OptionLockable> list = new ArrayList<OptionLockable>();

		if (modules.size() == 0)
		{
			for (Object obj : collectChildren())
			{
				if (obj instanceof OptionLockable)
				{
					list.add((OptionLockable) obj);
				}
			}
		}
		else list.addAll(modules);
		
		return list;
	}


	/**
	 * cmd must contain ':', because substring(-1) throws otherwise. Only the text from the last
	 * ':' is searched for 'G'.
	 */
	public static String applyLockCommand(String cmd, CompoundEdit edit)
	{
		String op = cmd.substring(cmd.lastIndexOf(':'));
		boolean lockequal = op.indexOf('G') != -1;
		ArrayList list = getSelection();

		if (lockequal)
		{
			int number = OptionLockable.parseNumber(cmd);

			// A requested number below 10 is replaced by the next free one, so a grouping lock
			// always gets a number of at least 10.
			if (number < 10)
			{
				number = nextLockNumber();
				cmd = OptionLockable.formatNumber(number);
			}
		}
		else cmd = OptionLockable.formatNumber(0);

		for (Object obj : list)
		{
			((OptionLockable) obj).setOptionLK(cmd, edit);
		}

		return cmd;
	}

	public static String applyLabelCommand(String cmd, CompoundEdit edit)
	{
		String op = cmd.substring(cmd.lastIndexOf(':'));
		boolean labeling = op.indexOf('A') != -1;
		if (labeling)
		{
			cmd = LS.getOptionCodes(1);
		}
		else cmd = LS.getOptionCodes(0);

		return cmd;
	}

	public static void sendCommand(String cmd)
	{
		renderer.applyCommand(cmd);
	}

	/**
	 * null hides the panel and removes all sliders. Other types outside the three checked below
	 * leave the current sliders in place. CommandTarget is tested first, so a part that is also LS
	 * or OptionLockable gets the OPTION_TX caption.
	 */
	public static void showSlider(C parent)
	{
		if (parent == null)
		{
			renderer.setPanelVisible(false);
			renderer.setSliders((Slider[]) null);
		}
		else if (parent instanceof CommandTarget)
		{
			OptionSlider slider = new OptionSlider(new Point(0, 0));
			slider.caption = "OPTION_TX";
			slider.loadFromTarget(parent);
			renderer.setSliders(new Slider[]{slider});
		}
		else if (parent instanceof LS)
		{
			OptionSlider slider = new OptionSlider(new Point(0, 0));
			slider.caption = "OPTION_NR";
			slider.loadFromTarget(parent);
			renderer.setSliders(new Slider[]{slider});
		}
		else if (parent instanceof OptionLockable)
		{
			OptionSlider slider = new OptionSlider(new Point(0, 0));
			slider.caption = "OPTION_LK";
			slider.loadFromTarget(parent);
			renderer.setSliders(new Slider[]{slider});
		}
	}
	
	/**
	 * The compound edit is ended before it is posted, so the whole selection change undoes as one
	 * step. The slider is hidden first.
	 */
	public static void selectItem(Editable editable, int index, String cmd)
	{
		showSlider((C) null);

		CompoundEdit edit = new CompoundEdit();
		cmd = getGlobal(cmd);
		editable.selectCM(index, cmd, edit);
		edit.end();
		System180.undoSupport.postEdit(edit);

		showTooltip((String) null, false);
		refresh(false);
	}
	
	/**
	 * Only OptionLockable parts bring up a slider. The tooltip is cleared for every part.
	 */
	public static void onItemChanged(C part, int index, boolean active)
	{
		if (part instanceof OptionLockable)
			showSlider(part);
		showTooltip((String) null, false);
	}

	
	public static void onLockSelected(LS cabinet, int index)
	{
		showSlider((C) null);
		
		String cmd = getGlobal("LS");
		cabinet.refreshOptions(cmd, 2, null);

		showTooltip((String) null, false);		
	}

	/**
	 * The list is passed to setSelection even when e is null. Only a non-null e updates the stored
	 * sizes and menus.
	 */
	public static void setCurrentSize(E e)
	{
		ArrayList<E> list = new ArrayList<E>(1);

		list.add(e);
		setSelection(list);

		if (e != null)
		{
			// Class.toString() yields "class pkg.Name", so cutting after the last '.' leaves the
			// simple class name. ES, EL and EE match by prefix, while EA must match exactly.
			String s = e.getClass().toString();
			s = s.substring(s.lastIndexOf(".") + 1);

			if (s.startsWith("ES"))
			{
				esWidth = e.width;
				esHeight = e.height;
				esDepth = e.depth;	
			}
			else if (s.equals("EA"))
			{
				defaultSize = e.width;
				eaHeight = e.height;
				depthSizeD = e.depth;
			}
			else if (s.startsWith("EL"))
			{
				elWidth = e.width;
				elHeight = e.height;
				elDepth = e.depth;			
			}
			else if (s.startsWith("EE"))
			{
				eeWidth = e.width;
				eeHeight = e.height;
				eeDepth = e.depth;			
			}
			
			setSizeOptions(s);
		}
		
		EditorState.actionBar.updateActionState("ACC",false, true);
		EditorState.actionBar.updateActionState("DIM",true, true);
	}

	
	/**
	 * Default sizes per kind, replaced by the size of the last item passed to setCurrentSize.
	 */
	private static int defaultOptions = 258;
	private static float esWidth = 720;
	private static float esHeight = 720;
	private static float esDepth = 690;
	private static float elWidth = 290;
	private static float elHeight = 720;
	private static float elDepth = 430;
	private static float eeWidth = 413.1f;
	private static float eeHeight = 720;
	private static float eeDepth = 430;
	private static float defaultSize = 1080;
	private static float eaHeight = 720;
	private static float depthSizeD = 690;
	private static float ecWidth = 409;
	private static float ecHeight = 720;
	private static float ecDepth = 690;
	
	
	/**
	 * Fills the width, height and depth menus for the given kind and restores the last size
	 * remembered for it by setCurrentSize. Menu values are colon-separated.
	 */
	public static void setSizeOptions(String cmd)
	{
		int priv = System180.getPrivileges();
		
		if (cmd.startsWith("ES"))
		{
			String sW = "360:450:540:630:720:810:900";
			String sH = "180:270:360:450:540:720";
			String sD = "210:340:430:600:690:780:870";
			
			// Bit 0x100 is tested before 0x1000, so when both are set the 30-step lists win.
			if ((priv & 0x100) != 0)
			{
				sW = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			else if ((priv & 0x1000) != 0)
			{
				// This builds every integer from 90 to 1200, 1111 entries, each followed by ':',
				// so the string ends with a separator.
				StringBuilder builder = new StringBuilder();
				
				for (int i = 90; i <= 1200; i++)
				{
					builder.append(i);
					builder.append(':');
				}
				
				sW = builder.toString();
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				
				builder.delete(0, builder.length());
				
				for (int i = 180; i <= 990; i++)
				{
					builder.append(i);
					builder.append(':');
				}
				
				sD = builder.toString();				
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(esWidth,esHeight,esDepth);
		}
		else if (cmd.startsWith("EE"))
		{			
			String sW = "*M*413.1:*L*667.7";
			String sH = "180:270:360:450:540:720";
			String sD = "210:340:430:600:690";
			
			if ((System180.getPrivileges() & 0x100) != 0)
			{
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(eeWidth,eeHeight,eeDepth);
		}
		else if (cmd.startsWith("EL"))
		{			
			String sW = "*S*30:*M*290:*L*470";
			String sH = "180:270:360:450:540:720";
			String sD = "210:340:430:600:690";
			
			if ((System180.getPrivileges() & 0x100) != 0)
			{
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(elWidth,elHeight,elDepth);
		}
		else if (cmd.equals("EA"))
		{
			String sW = "360:450:540:630:720:810:900:990:1080:1170:1260:1350:1440:1530:1620:1710:1800";
			String sH = "720";
			String sD = "600:690:780:870";
			
			if ((System180.getPrivileges() & 0x100) != 0)
			{
				sW = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200:1230:1260:1290:1320:1350:1380:1410:1440:1470:1500:1530:1560:1590:1620:1650:1680:1710:1740:1770:1800";
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(defaultSize,eaHeight,depthSizeD);
		}
		else if (cmd.equals("EC"))
		{
			renderer.setMenuEntries(
					new String[] { "409", "720", "600:690:780:870" },
					new String[] { "W_", "H_", "D_"},
					new String[] { "WIDTH", "HEIGHT", "DEPTH"});
			renderer.setBoxSize(ecWidth,ecHeight,ecDepth);
		}
		else if (cmd.startsWith("K") && currentMode.equals("K4"))
		{
			// Bit 0x200000 adds 730 as a third height choice.
			boolean h730 = (System180.getPrivileges() & 0x200000) != 0;
			String sH = h730 ? "750:1070:730" : "750:1070";
			String sD = "810:900:990:1080:1170:1260:1350:1440:1530:1620";
			String sR = "630:720:810:900:1080";
			String sW = "2:3:4:5:6:7:8:9:10:11:12";
			String sA = "90:360:810";
			String sB = sA;
			
			renderer.setMenuEntries(new String[]{sW,sH,sD,sR,sA,sB},
					new String[] {"W_","H_","D_","R_","A_","B_"},
					new String[] {"Anzahl Rasterbreiten", "HEIGHT","DEPTH","Rasterbreite",
					"Anbaubreite Links", "Anbaubreite Rechts"});
			renderer.setBoxLayout(kCount,kHeight,kDepth,kFirst,kAngleA,kAngleB);
		}
	}
	
	
	/**
	 * These are inner classes, not static ones, so constructing them needs an AppearanceFactory
	 * instance. The accelerator is set only when a shortcut is given.
	 */
	public class AcceleratorAction extends AbstractAction
	{
		public AcceleratorAction(String name, Icon icon, KeyStroke shortcut)
		{
			super(name, icon);
			if (shortcut != null) putValue(ACCELERATOR_KEY, shortcut);
		}
		public void actionPerformed(ActionEvent e)
		{
		}
	}

	public class ShortcutAction extends AbstractAction
	{
		public ShortcutAction(String name, Icon icon, KeyStroke shortcut)
		{
			super(name, icon);
			if (shortcut != null) putValue(ACCELERATOR_KEY, shortcut);
		}
		public void actionPerformed(ActionEvent e)
		{			
		}
	}

	public class ShortcutAction2 extends AbstractAction
	{
		public ShortcutAction2(String name, Icon icon, KeyStroke shortcut)
		{
			super(name, icon);
			if (shortcut != null) putValue(ACCELERATOR_KEY, shortcut);
		}
		public void actionPerformed(ActionEvent e)
		{
		}
	}

	public static final double epsilon2 = 1.1920929E-07;
	static final int KIND_THREE = 3;
	
}
