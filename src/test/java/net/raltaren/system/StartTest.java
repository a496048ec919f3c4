/*
 * Starts the program through SystemLoader with a temp data folder that holds a saved salesman
 * list, and waits for the main window and the loaded elements. It then checks that the start
 * creates the Orders and PDF folders. It also checks that the HUD total already applies that
 * salesman's factors and stays the same after the preferences are opened and cancelled. A second
 * test checks that the caching class loader throws for a class it cannot find.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class StartTest {

  @Test
  void theLoaderStartsSystem180AndOpensTheMainWindow() throws Exception {
    // Each run gets its own data folder, so no state from other runs is picked up.
    File dir = Files.createTempDirectory("system180").toFile();
    // a salesman kept by an earlier run, with his currency factor and surcharge
    Customer2 mara = new Customer2();
    // Both factors are 1.1, so the expected total is the design price times 1.21.
    mara.setFirstName("Mara");
    mara.setLastName("Lind");
    mara.setEurFactor(1.1f);
    mara.setSurcharge(1.1f);
    // The salesman list is written as a serialized ArrayList of Customer2 in agent.data, before
    // the program starts.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "agent.data")))) {
      out.writeObject(new java.util.ArrayList<>(java.util.List.of(mara)));
    }
    System.setProperty("system180.dataDir", dir.getPath());
    SystemLoader.main();
    long end = System.currentTimeMillis() + 20000;
    // The main window showing is not enough: the loop also waits until AppearanceFactory has
    // elements, and fails after 20 s.
    while (System180.frame == null || !System180.frame.isShowing() || AppearanceFactory.getElements().isEmpty()) {
      assertTrue(System.currentTimeMillis() < end, "the main window did not open");
      Thread.sleep(100);
    }
    assertTrue(new File(dir, "Orders").isDirectory());
    assertTrue(new File(dir, "PDF").isDirectory());
    // the HUD's price takes his factors from the start, as after the preferences are opened
    Object total = LoginJobsTest.onEdt(() -> DesignJobsTest.info("total"));
    // Two fixed decimals in the program's locale; for example, a design price of 100 gives 100 ×
    // 1.21 = 121.00.
    java.text.NumberFormat money = java.text.NumberFormat.getNumberInstance(System180.locale);
    money.setMinimumFractionDigits(2);
    money.setMaximumFractionDigits(2);
    assertEquals(money.format(System180.getDesignPrice() * (1.1f * 1.1f)), total);
    LoginJobsTest.openPreferences();
    PreferencesTest.cancelPreferences();
    // The total must be unchanged after the preferences are opened and cancelled.
    assertEquals(total, LoginJobsTest.onEdt(() -> DesignJobsTest.info("total")));
  }

  @Test
  void theCachingLoaderReportsAClassItCannotFind() {
    assertThrows(ClassNotFoundException.class, () -> new CachingClassLoader().loadClass("net.raltaren.system.NoSuchPart"));
  }
}
