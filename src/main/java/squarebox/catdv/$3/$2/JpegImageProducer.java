/*
 * Decodes the JPEG once, in the constructor, into an image whose own producer then serves every
 * consumer; the reported width and height are those after any scaling.
 */
package squarebox.catdv.$3.$2;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Produces the image of a JPEG, optionally scaled to a given size. */
public class JpegImageProducer implements ImageProducer {
	private ImageProducer source;
	private int width, height;

	public JpegImageProducer(byte[] jpeg) {
		this(jpeg, -1, -1);
	}

	public JpegImageProducer(byte[] jpeg, int w, int h) {
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(jpeg));
		} catch (IOException e) {
			// Decoding errors become an unchecked exception, so callers need not catch them.
			throw new RuntimeException(e.toString());
		}
		// Scales only when both sizes are positive, stretching without keeping the aspect ratio:
		// e.g. 640x480 asked as 100x100 is squeezed to a square.
		if (w > 0 && h > 0) {
			BufferedImage s = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			s.getGraphics().drawImage(img, 0, 0, w, h, null);
			img = s;
		}
		width = img.getWidth();
		height = img.getHeight();
		source = img.getSource();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void addConsumer(ImageConsumer ic) {
		source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source.requestTopDownLeftRightResend(ic);
	}
}
