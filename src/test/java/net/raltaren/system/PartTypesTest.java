package net.raltaren.system;

import static net.raltaren.system.DesignJobsTest.clickFace;
import static net.raltaren.system.DesignJobsTest.first;
import static net.raltaren.system.DesignJobsTest.onEdt;
import static net.raltaren.system.DesignJobsTest.parts;
import static net.raltaren.system.DesignJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import javax.swing.undo.CompoundEdit;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the part types that the design jobs rest on, for the parts as the program creates
 * them: by type code through the hub and the modules, sized within their rules, given options,
 * and written and read through their state maps.
 */
class PartTypesTest {

  @BeforeAll
  static void startProgram() throws Exception {
    DesignJobsTest.startProgram();
  }

  /** A new design of one ES module, for a logged-in dealer of the B series (catalogue sizes). */
  @BeforeEach
  void newDesign() throws Exception {
    new DesignJobsTest().newDesign();
  }

  static List<Component2> descendants(Component2 part, List<Component2> list) {
    list.add(part);
    for (Iterator i = part.getChildren(); i.hasNext();) {
      Object o = i.next();
      if (o instanceof Component2) {
        descendants((Component2) o, list);
      }
    }
    return list;
  }

  /** The type name, the AT key TYPE.<name>, the models and the label of a part and its parts. */
  static void checkNames(Component2 part, TreeSet<String> seen) {
    ResourceBundle at = ResourceBundle.getBundle("AT");
    for (Component2 c : descendants(part, new ArrayList<>())) {
      String type = c.getClass().getSimpleName();
      assertEquals(type, c.getClassName());
      // a joint (Knot2) draws nothing and is no item of the parts list; a module draws nothing
      assertTrue(c instanceof Knot2 || at.containsKey("TYPE." + type), "AT key TYPE." + type);
      if (c.shapes == null || c.shapes.length == 0) {
        continue;
      }
      seen.add(type);
      for (int i = 0; i < c.shapes.length; i++) {
        String model = c.getNameWithIndex(i);
        String path = "/models/" + model + ".obj";
        assertTrue(model == null || System180.class.getResource(path) != null, type + " " + path);
      }
      assertFalse(c.getLocalizedName(Locale.ENGLISH).isEmpty(), type + " label");
    }
  }

  @Test
  void everyTypeCodeTheHubAndTheModulesUseMakesItsPartWithItsKeysAndModels() throws Exception {
    TreeSet<String> seen = new TreeSet<>();
    // the module codes of the FUNCTION panel ("MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA"): the hub
    // makes the module added to a face by Class.forName("net.raltaren.system." + mode); an EC
    // goes only onto an EA or EC, so it is added to the EA
    for (String code : new String[] {"ES", "EE", "EL", "EA", "EC"}) {
      if (!code.equals("EC")) {
        newDesign();
      }
      int count = AppearanceFactory.getElements().size();
      onEdt(() -> {
        AppearanceFactory.applyCommand("MODE_" + code);
        return clickFace((FurnitureModule) AppearanceFactory.getElements().get(count - 1), 8);
      });
      assertEquals(count + 1, AppearanceFactory.getElements().size(), code + " added");
      FurnitureModule module = (FurnitureModule) AppearanceFactory.getElements().get(count);
      assertEquals(code, module.getClass().getSimpleName());
      checkNames(module, seen);
    }
    checkNames(first(), seen);
    // the frame commands of the accessories panel ("F_0000:F20060:*FR0090:FR0120:FR0160"): the
    // modules' loadComponents make the front parts by Class.forName of the first two letters
    for (String command : new String[] {"F_0000", "F20060", "FR0090"}) {
      newDesign();
      run(() -> bi.applyCommand((FurnitureModule) null, 0, command));
      Class<?> type = Class.forName("net.raltaren.system." + command.substring(0, 2));
      assertEquals(4, parts(first(), type).size(), command);
      checkNames(first(), seen);
    }
    assertTrue(seen.containsAll(List.of("F_", "F2", "FR", "S2", "G_", "B_", "GH")), "" + seen);
  }

  /** Front parts by a frame command and a door with a lock, as the accessories panels add them. */
  static void furnish(FurnitureModule module, String frame) throws Exception {
    run(() -> {
      if (frame != null) {
        bi.applyCommand((FurnitureModule) null, 0, frame);
      }
      AppearanceFactory.applyCommand("MODE_FU");
      clickFace(module, 16);
      bi.applyCommand(module, 16, "T2LR08:XHL000");
    });
  }

  /** A size change as the dimension panel and the mouse make it, through the hub. */
  static void resize(FurnitureModule module, float dw, float dh, float dd) throws Exception {
    run(() -> AppearanceFactory.resizeElement(module, 63, dw, dh, dd, new CompoundEdit()));
  }

  static FurnitureModule build(String mode) throws Exception {
    return onEdt(() -> {
      AppearanceFactory.resetScene(false);
      AppearanceFactory.clearAll();
      AppearanceFactory.currentMode = mode;
      AppearanceFactory.buildShape(0);
      return first();
    });
  }

  static void assertSize(FurnitureModule module, float w, float h, float d) {
    assertEquals(w + " " + h + " " + d, module.width + " " + module.height + " " + module.depth,
        module.getClass().getSimpleName() + " width height depth");
  }

  @Test
  void aSizeWithinTheRulesIsTakenAndOneOutsideRefusedByTheModuleAndItsParts() throws Exception {
    // catalogue sizes (user mode 0x10): ES widths 360..900 by 90, heights 180..720, depths 210..870
    FurnitureModule es = first();
    furnish(es, null);
    Component2 door = parts(es, T2.class).get(0);
    resize(es, 90, 0, 0);
    resize(es, 80, 0, 0);
    resize(es, 0, -180, 0);
    resize(es, 0, -20, 0);
    resize(es, 0, 0, -260);
    resize(es, 0, 0, -50);
    assertSize(es, 810, 540, 430);
    assertEquals(540f, door.height, "the door follows the height");
    // ES takes 180, a door of 180 is no catalogue door: the door is taken off
    resize(es, 0, -360, 0);
    assertSize(es, 810, 180, 430);
    assertTrue(parts(es, T2.class).isEmpty());
    // EE: heights as ES, depths 210 340 430 600 690; EL: the same; EC only 409 x 720
    FurnitureModule ee = build("EE");
    resize(ee, 0, 30, 0);
    resize(ee, 0, 0, -90);
    resize(ee, 0, 0, -40);
    assertSize(ee, 413.1f, 720, 340);
    FurnitureModule el = build("EL");
    resize(el, 0, 0, -50);
    resize(el, 0, 0, 170);
    resize(el, 0, -180, 0);
    assertSize(el, 290, 540, 600);
    FurnitureModule ec = build("EC");
    resize(ec, 0, -180, 0);
    resize(ec, 90, 0, 0);
    assertSize(ec, 409, 720, 690);
    // an ES of 720 with AH segments on its front takes 540, a height the segments have no layout for
    FurnitureModule front = build("ES");
    run(() -> {
      AppearanceFactory.applyCommand("MODE_FU");
      clickFace(front, 16);
      bi.applyCommand(front, 16, "AH0044:XHL000");
    });
    resize(front, 0, -180, 0);
    assertSize(front, 720, 540, 690);
    assertEquals(540f, parts(front, AH.class).get(0).height);
    // free sizes (user mode 0x100): ES heights 180..1080 by 30
    System180.userMode = 0x100;
    FurnitureModule free = build("ES");
    resize(free, 0, 330, 0);
    resize(free, 0, 10, 0);
    assertSize(free, 720, 1050, 690);
  }

  @Test
  void aPartTakesTheOptionsItAcceptsAndRefusesTheOthers() throws Exception {
    FurnitureModule es = first();
    furnish(es, "FR0120");
    Option other = new Option("KD0010");
    // the front part, the rail and the strut take only the metal option PB0301, as one undo step
    for (Class<?> type : new Class<?>[] {FR.class, G_.class, M_.class}) {
      Component2 part = parts(es, type).get(0);
      CompoundEdit edit = new CompoundEdit();
      run(() -> {
        part.addOption(other, null);
        part.addOption(AppearanceFactory.optionPb, edit);
        part.addOption(AppearanceFactory.optionPb, null);
        edit.end();
      });
      assertEquals("PB0301", part.getOptionIds(false), type.getSimpleName());
      run(() -> edit.undo());
      assertEquals("", part.getOptionIds(false), type.getSimpleName() + " after undo");
    }
    // a door holds no option itself: PB0301 goes to its grips, any other option nowhere
    Component2 door = parts(es, T2.class).get(0);
    run(() -> {
      door.addOption(other, null);
      door.addOption(AppearanceFactory.optionPb, null);
    });
    assertEquals("", door.getOptionIds(false));
    List<Component2> grips = descendants(door, new ArrayList<>());
    grips.remove(door);
    assertFalse(grips.isEmpty());
    for (Component2 grip : grips) {
      String ids = grip.getOptionIds(false);
      assertTrue(ids.contains("PB0301") && !ids.contains("KD0010"), ids);
    }
    // a group of options joins their hints, and a plain option has none
    OptionGroup group = new OptionGroup(2);
    group.setOption(0, other);
    assertEquals("", group.getHint());
  }

  @Test
  void aTallSingleDoorWithALockIsNamedWithItsLock() throws Exception {
    // a module of 450 with a second one on top, and on that one a door with grip and lock of 720
    // plus 360: past 1500 it is variant C, the single door's lock variant
    FurnitureModule lower = first();
    resize(lower, -270, 0, 0);
    FurnitureModule upper = onEdt(() -> {
      AppearanceFactory.applyCommand("MODE_ES");
      clickFace(lower, 2);
      return (FurnitureModule) AppearanceFactory.getElements().get(1);
    });
    run(() -> {
      AppearanceFactory.applyCommand("MODE_FU");
      clickFace(upper, 16);
      bi.applyCommand(upper, 16, "TSL_04:XHL000");
    });
    TS door = (TS) parts(upper, TS.class).get(0);
    assertEquals("LC", door.getSuffix());
    assertTrue(door.getLocalizedName(Locale.ENGLISH).contains(" mit Schloss-SETIS-450/"),
        door.getLocalizedName(Locale.ENGLISH));
  }

  /** Type, size, appearance code, suffix and options of a part and of each of its parts. */
  static List<String> state(Component2 part) {
    List<String> list = new ArrayList<>();
    for (Component2 c : descendants(part, new ArrayList<>())) {
      list.add(c.getClassName() + " " + c.width + "/" + c.height + "/" + c.depth + " "
          + c.appearanceCode + " " + c.getSuffix() + " " + c.getOptionIds(false));
    }
    return list;
  }

  @Test
  void aModuleAndItsPartsKeepSizeAppearanceAndOptionsThroughTheirStateMaps() throws Exception {
    FurnitureModule es = first();
    furnish(es, "FR0090");
    run(() -> {
      AppearanceFactory.resizeElement(es, 63, 90, -180, -260, null);
      parts(es, FR.class).get(0).addOption(AppearanceFactory.optionPb, null);
      parts(es, FR.class).get(1).setAppearance(2577, 1, null);
    });
    List<String> before = state(es);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(es);
    }
    assertTrue(before.toString().contains("FR 0.0/90.0/0.0 2577"), before.toString());
    try (CompatibleObjectInputStream in =
        new CompatibleObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      assertEquals(before, state((Component2) in.readObjectForVersion(System180.PROGRAM_VERSION)));
    }
  }

  @Test
  void aRestoredNwTakesTheMetalLookWithItsOption() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new NW(0x0a01));
    }
    try (CompatibleObjectInputStream in =
        new CompatibleObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      NW nw = (NW) in.readObjectForVersion(System180.PROGRAM_VERSION);
      run(() -> nw.addOption(AppearanceFactory.optionPb, null));
      assertEquals(AppearanceFactory.getAppearance(null, 0x0a11), nw.shapes[0].getAppearance());
    }
  }

  @Test
  void aWideRailStretchesBothEndsAndKeepsItsMiddle() throws Exception {
    JR rail = onEdt(() -> new JR(1080f, "D"));
    ArrayList<Point3f> points = new ArrayList<>();
    for (float z : new float[] {-360f, 0f, 60f, 360f}) {
      points.add(new Point3f(0f, 0f, z));
    }
    rail.applyCoordinateList(points, 0);
    assertEquals("[-540.0, 0.0, 60.0, 540.0]",
        points.stream().map(p -> String.valueOf(p.z)).toList().toString());
  }

  @Test
  void aPartKeepsItsTurnAndPlaceThroughAMoveAndASave() throws Exception {
    // a strut is made without a place, and its pivot turns its shapes alone
    K_ part = onEdt(() -> {
      K_ c = new K_(720f);
      c.setRotation(0f, 90f, 0f);
      c.setPivotRotation(0f, 0f, 45f);
      c.translate(10f, 0f, 0f, null);
      return c;
    });
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(part);
    }
    try (CompatibleObjectInputStream in =
        new CompatibleObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      Component2 restored = (Component2) in.readObjectForVersion(System180.PROGRAM_VERSION);
      assertEquals(Component2.eulerToAxisAngle(0f, 90f, 0f), restored.rotation);
      assertEquals(new Vector3f(10f, 0f, 0f), restored.translation);
    }
  }

  @Test
  void aMirroredCornerModuleGivesTheKnotWhereItsLeftNeighbourStands() throws Exception {
    EE ee = onEdt(() -> {
      EE e = new EE(700f, 720f, 450f, new AxisAngle4f(), new Vector3f(), 0x0a01, 1);
      e.setKnots(0, null, null);
      for (int i = 0; i < EE.pointCount; i++) {
        e.positionKnot(i);
      }
      return e;
    });
    Vector3f corner = ee.transformCorner(4, new Point3f());
    Vector3f knot = ee.getKnot(21).translation;
    assertTrue(Math.abs(knot.x - corner.x) + Math.abs(knot.z - corner.z) < 20f, knot + " " + corner);
  }
}
