/*
 * Holds the position, label, scale and tolerance for a DxfWriter. The defaults are scale 0.5 and
 * tolerance 0.005; the second constructor leaves label and tolerance at those defaults.
 */
package net.raltaren.system;

class MaterialParams {

  final DxfWriter owner;
  int xPos = 0;
  int yPos = 0;
  int zPos = 0;
  String label = "";
  double scale = 0.5;
  double tolerance = 0.005;

  public MaterialParams(DxfWriter owner) {
    this.owner = owner;
  }

  public MaterialParams(DxfWriter owner, int xPos, int yPos, int zPos, double scale) {
    this.owner = owner;
    this.xPos = xPos;
    this.yPos = yPos;
    this.zPos = zPos;
    this.scale = scale;
  }

}
