/*
 * Fixes CellRenderer's preferred size for view types 1 to 3 and thumbnail sizes 1 to 4; no list is
 * built, since the renderer gets null.
 */
package squarebox.catdv.$0;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

import squarebox.catdv.$1.Column;
import squarebox.catdv.$1.ColumnRegistry;
import squarebox.catdv.$1.View;

/** The cell size CellRenderer derives from a view's type and thumbnail size. */
class WindowCellRendererTest {
	static final Column[] COLS = { ColumnRegistry.NAME, ColumnRegistry.DURATION, ColumnRegistry.TYPE_ICON };

	static Dimension cell(int type, int size) {
		// Uses a throwaway view with id 1 and the three columns.
		return new CellRenderer(null, new View(1, "v", (short) type, size, COLS)).getPreferredSize();
	}

	@Test
	void sizesOneToFourAreSmallToFullAndTheTypeDecidesWhereTextGoes() {
		// Thumbnail sizes grow in steps of 64 by 48. Size 3 is 192 × 144, so type 2 gives 2 × 192
		// + 40 = 424 by 144 + 10 = 154.
		int[] widths = { 64, 128, 192, 256 }, heights = { 48, 96, 144, 192 };
		for (int s = 1; s <= 4; s++) {
			// text beside: room for the text as wide as the icon plus 40; thumbnail only: 10 padding
			assertEquals(new Dimension(2 * widths[s - 1] + 40, heights[s - 1] + 10), cell(2, s));
			assertEquals(new Dimension(widths[s - 1] + 10, heights[s - 1] + 10), cell(1, s));
		}
		// text below: one line for each text column (the icon column is not one), up to the view's count
		View v = new View(1, "v", (short) 3, 2, COLS);
		int lines = Math.min(2, v.getTextFieldCount());
		// For type 3 at size 2: the width is 128 + 10 = 138. The height is 96, plus font size + 4
		// for each text line, plus 9.
		assertEquals(new Dimension(138, 96 + lines * (v.fontSize() + 4) + 9), cell(3, 2));
	}
}
