/*
 * Checks the XN part type through its public methods: it builds an XN by reflection, then checks
 * that it refuses a resize and every option but PB0301, that a PB0301 added through a CompoundEdit
 * can be undone and redone, and that Java serialization brings back its class, sizes and option.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import javax.swing.undo.CompoundEdit;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;

/** The rules of the part types that only 001 held (XN: fixed size, only option PB0301). */
class PartRulesTest {

  @Test
  void xnKeepsItsSizeTakesOnlyPb0301AndIsRestoredFromAFile() throws Exception {
    Component2 part = (Component2) Class.forName("net.raltaren.system.XN")
        .getConstructor(float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class)
        .newInstance(600f, 45f, 1200f, null, new Vector3f(0, 0, 0));
    // The prefix holds the three constructor sizes 600, 45 and 1200.
    assertEquals("XN_600__451200__", part.getPrefix());

    // XN has a fixed size, so this resize leaves the width, and with it the prefix, unchanged.
    part.resize(100f, 100f, 100f, null);
    assertEquals(600f, part.getWidth());
    assertEquals("XN_600__451200__", part.getPrefix());

    part.addOption(new Option("XX0001"), null);
    // A refused option leaves the options array null, not empty.
    assertNull(part.getOptions());
    CompoundEdit edit = new CompoundEdit();
    part.addOption(new Option("PB0301"), edit);
    // Adding PB0301 a second time adds no duplicate, so the count stays 1.
    part.addOption(new Option("PB0301"), null);
    assertEquals(1, part.getOptions().length);
    edit.end();
    edit.undo();
    // Undo leaves an empty array rather than null.
    assertEquals(0, part.getOptions().length);
    edit.redo();
    assertEquals("PB0301", part.getOptions()[0].getId());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(part);
    }
    Component2 back;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      back = (Component2) in.readObject();
    }
    assertEquals(XN.class, back.getClass());
    assertEquals("XN_600__451200__", back.getPrefix());
    assertEquals(1200f, back.getDepth());
    assertEquals("PB0301", back.getOptions()[0].getId());
  }
}
