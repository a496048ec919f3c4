/*
 * Makes a BufferedImage serializable by writing it as PNG bytes through ImageIO in writeObject and
 * decoding them again in readObject. These hooks replace default field serialization, so the image
 * field travels only as image data, and with no stream data the image stays null.
 */
package net.raltaren.system;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * Serializable wrapper that stores a BufferedImage as PNG data.
 */
public class SerializableImage implements Serializable {
	BufferedImage image;

	public SerializableImage(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		image = ImageIO.read(stream);
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		ImageIO.write(image, "PNG", stream);
	}

	private void readObjectNoData() throws ObjectStreamException {
	}
}
