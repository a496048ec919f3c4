package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class StartTest {

  @Test
  void theLoaderStartsSystem180AndOpensTheMainWindow() throws Exception {
    File dir = Files.createTempDirectory("system180").toFile();
    System.setProperty("system180.dataDir", dir.getPath());
    SystemLoader.main();
    long end = System.currentTimeMillis() + 20000;
    while (System180.frame == null || !System180.frame.isShowing()) {
      assertTrue(System.currentTimeMillis() < end, "the main window did not open");
      Thread.sleep(100);
    }
    assertTrue(new File(dir, "Orders").isDirectory());
    assertTrue(new File(dir, "PDF").isDirectory());
  }
}
