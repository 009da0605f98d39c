/*
 * Stand-in for com.sun.jimi.core.Jimi of Sun's Jimi image library, which no public registry
 * serves. Only the members the project calls are present; they read and write images through
 * javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

public class Jimi {

	private Jimi() {
	}

	/**
	 * Decodes an image (any format ImageIO reads) from the stream.
	 */
	public static Image getImage(InputStream in) {
		try {
			BufferedImage image = ImageIO.read(in);
			if (image == null) {
				throw new IllegalArgumentException("Unsupported image format");
			}
			return image;
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Encodes the image in the format of the MIME type (for example "image/png") to the stream.
	 */
	public static void putImage(String mimeType, Image image, OutputStream out) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
		if (!writers.hasNext()) {
			throw new IOException("No encoder for " + mimeType);
		}
		// Formats without alpha (JPEG) get an RGB image; the others keep transparency.
		boolean alpha = !"image/jpeg".equals(mimeType);
		BufferedImage buffered = toBufferedImage(image, alpha);

		ImageWriter writer = writers.next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(buffered);
		} finally {
			writer.dispose();
		}
	}

	private static BufferedImage toBufferedImage(Image image, boolean alpha) {
		int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == type) {
			return (BufferedImage) image;
		}
		// ImageIcon waits until a scaled or other lazily produced image is fully loaded.
		Image loaded = new ImageIcon(image).getImage();
		BufferedImage buffered = new BufferedImage(loaded.getWidth(null), loaded.getHeight(null), type);
		Graphics2D g = buffered.createGraphics();
		try {
			g.drawImage(loaded, 0, 0, null);
		} finally {
			g.dispose();
		}
		return buffered;
	}
}
