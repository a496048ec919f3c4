/*
 * Wraps a BufferedImage so it can pass through Java serialization, which BufferedImage does not
 * support itself. On write the image goes into the object stream as PNG bytes, and on read ImageIO
 * decodes them back.
 */
package net.raltaren.system;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * シリアライズ可能Imageクラス
 * 
 *
 */
public class SerializableImage implements Serializable {
	BufferedImage image;
	public SerializableImage(BufferedImage image) {
		this.image = image;
	}
	public BufferedImage getImage() {
		return image;
	}
	private void readObject(ObjectInputStream s) throws IOException{
		image = ImageIO.read(s);
	}
	private void writeObject(ObjectOutputStream s) throws IOException{
		ImageIO.write(image, "PNG", s);
	}
	private void dispose() {}
}
