/*
 * Paints a slider track as a gradient over one color channel while holding the other two at the
 * values stored here. The channel given as -1 is the one this slider controls; the setters update
 * the fixed channels and repaint the owning dialog.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

class ColorSliderUI extends BasicSliderUI {
  private Image thumbImage = new ImageIcon(HudCanvas.class.getResource("/images/00001.png")).getImage();
  private int redValue, greenValue, blueValue;
  final ColorChooserDialog owner;

  public ColorSliderUI(ColorChooserDialog d,JSlider slider, int currentRed, int currentGreen, int currentBlue) {
    super(slider);
    owner = d;

    redValue = currentRed;
    greenValue = currentGreen;
    blueValue = currentBlue;
  }

  public void setRed(int value) {
    redValue = value;
    owner.repaint();
  }

  public void setGreen(int value) {
    greenValue = value;
    owner.repaint();
  }

  public void setBlue(int value) {
    blueValue = value;
    owner.repaint();
  }

  @Override
  public void paintThumb(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    // Example: for the red slider with green 100 and blue 50, the track runs from (0,100,50) to
    // (255,100,50).
    Color startColor = new Color(((redValue!=-1)?redValue:0), ((greenValue!=-1)?greenValue:0), ((blueValue!=-1)?blueValue:0));
    Color endColor = new Color(((redValue!=-1)?redValue:255), ((greenValue!=-1)?greenValue:255), ((blueValue!=-1)?blueValue:255));

    GradientPaint gp = new GradientPaint(trackRect.x, 0, startColor, trackRect.width, 0, endColor);
    g2.setPaint(gp);
    g2.fillRect(trackRect.x, trackRect.y+4, trackRect.width, trackRect.height-8);

    // The thumb itself is a dark gray block inset by 2 pixels on each side.
    g.setColor(Color.darkGray);
    g.fillRect(thumbRect.x+2, thumbRect.y+2, thumbRect.width-4, thumbRect.height-4);
  }
}
