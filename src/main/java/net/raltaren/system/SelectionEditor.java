/*
 * Operations an editor exposes for changing a selection, including one that records its changes
 * into a CompoundEdit.
 */
package net.raltaren.system;

import javax.swing.undo.CompoundEdit;

public interface SelectionEditor
{
  public int getOptionFlags();
  public void clearSelection();
  public void setSelectedIndex(int i);
  public void selectCM(int flags, String action, CompoundEdit edit);
}
