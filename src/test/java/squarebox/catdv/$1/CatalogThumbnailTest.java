/*
 * Tests thumbnails built from real JPEG bytes. The first test checks the icon sizes for each size
 * constant and the aspect ratio. The second checks the brightness, contrast and hue values
 * measured from the pixels, with tolerances wide enough for JPEG loss. It also checks that a
 * thumbnail with no picture gives a hue of 0.
 */
package squarebox.catdv.$1;

import static org.junit.jupiter.api.Assertions.*;
import static squarebox.catdv.$1.CatalogTestData.*;

import java.awt.Color;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

/** Thumbnail icons and picture statistics from a real JPEG. */
class CatalogThumbnailTest {

	@Test
	void iconsFitTheirSizeKeepingTheAspect() throws Exception {
		Catalog cat = sample(jpeg(320, 180, Color.gray, Color.gray));
		Thumbnail t = cat.clipAt(0).getPoster();
		// A 320×180 picture scaled to 64 wide keeps 16:9: 180 × 64 / 320 = 36.
		ImageIcon small = t.iconForSize(Thumbnail.SIZE_SMALL);
		assertEquals(64, small.getIconWidth());
		assertEquals(36, small.getIconHeight());
		ImageIcon tiny = t.iconForSize(Thumbnail.SIZE_TINY);
		// 180 × 24 / 320 = 13.5, and the icon is 13 high, so the fraction is dropped.
		assertEquals(24, tiny.getIconWidth());
		assertEquals(13, tiny.getIconHeight());
		assertEquals(320, t.iconForSize(Thumbnail.SIZE_FULL).getIconWidth());
		// 180 / 320 = 0.5625, height over width.
		assertEquals(0.5625f, t.aspectRatio(), 0.001f);
	}

	@Test
	void statisticsComeFromThePixels() throws Exception {
		// blue over black: luma 510 and 0 on the 0..2550 scale, average colour dark blue
		Catalog cat = sample(jpeg(64, 48, Color.blue, Color.black));
		Thumbnail t = cat.clipAt(0).getPoster();
		assertEquals(255, t.meanLuma(), 10);
		assertEquals(255, t.contrast(), 10);
		assertEquals(66, t.hue(), 2);

		// without a picture there is nothing to measure
		Thumbnail none = Thumbnail.createWithBytes(cat, cat.clipAt(0).getMedia(), tc(1), null, null);
		assertEquals(0, none.hue());
	}
}
