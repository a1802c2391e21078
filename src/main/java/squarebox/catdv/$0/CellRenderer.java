/*
 * Renders one asset as a list cell. The constructor splits the view's columns into text columns
 * and up to two icon columns, chooses the fonts and colours, and fixes the cell size and the text
 * and icon offsets. getListCellRendererComponent then loads one asset's texts, image, overlay text
 * and background into fields, and paint draws only from those fields. Because the same instance
 * serves every cell, paint always shows whatever the most recent getListCellRendererComponent call
 * stored. A RuntimeException is shown inside the cell; any other throwable is reported and ends in
 * PaintFailure.
 */
package squarebox.catdv.$0;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import squarebox.catdv.$1.ClipListModel;
import squarebox.catdv.$1.ColumnRegistry;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.Column;
import squarebox.catdv.$1.Thumbnail;

/**
 *	The class used to render asset list cells
 */
public class CellRenderer extends Component implements ListCellRenderer
{
    /**
     * One slot per drawn text line. The length is the smaller of the text column count and the
     * plugin's text field count, or 0 in compact mode. The slots are refilled for each asset.
     */
    private String[]		texts;
    private Icon			icon;
	private Dimension		iconSize;
	
	/**
	 * Non-kind-5 columns in view order; texts[i] always comes from columns[i].
	 */
	private Column[]		columns;
	/**
	 * Only the first two kind-5 columns are kept; any further ones are ignored.
	 */
	private Column			topIconItem, bottomIconItem;

	private ClipListModel			owner;

    private int				iconType;
    private boolean			compact, tiny;

    private int				preferredWidth;
    private int				preferredHeight;
	
	private boolean			marked;
	
	private String			topText, bottomText;
	
	private Color			specialBackground, normalBackground, iconBackground, textColor, selectedBackground;
	private String			sideText;
	private ImageIcon		topIcon, bottomIcon;
	private Font			plainFont, boldFont;
	private short			style;
	private int				lineHeight;
	private int				textX, textY;
	private int				iconX, iconY;
	private boolean			hasHeader;
	private boolean			hasFocus;

	/**
	 * Thrown from getListCellRendererComponent after a non-RuntimeException throwable has been
	 * reported.
	 */
	static class PaintFailure extends Error
	{
	}

    /**
     *	Constructor
     */
	public CellRenderer(ClipListModel owner, squarebox.catdv.$1.View plugin)
	{
		// Passing -1 for width and height disables stretching, and -1 for flags leaves tiny false.
		this (owner, plugin, -1, -1, -1);
	}
	
    /**
     *	Constructor
     */
	public CellRenderer(ClipListModel owner, squarebox.catdv.$1.View plugin, int width, int height, int flags)
	{
		compact = plugin.isCompact ();
		this.owner = owner;
		// Any positive flags value selects the tiny layout.
		tiny = flags > 0;
		iconType = plugin.getSize ();
		style = plugin.getType ();
		
		Column[] cols = plugin.getColumns ();
		Vector v = new Vector ();
		
		// columns of type 5 are drawn as the icons at the right of the cell
		for (int i=0; i<cols.length; i++)
		{
			if (cols[i].getKind () != 5)
			{
				v.addElement (cols[i]);
			}
			else
			{
				if (topIconItem == null)
				{
					topIconItem = cols[i];
				}
				else if (bottomIconItem == null)
				{
					bottomIconItem = cols[i];
				}
			}
		}
		
		int s = v.size ();
		columns = new Column[s];
		v.copyInto (columns);
			
		specialBackground = new Color (242, 222, 202);
		
		normalBackground = new Color (232, 232, 232);
		selectedBackground = SystemColor.textHighlight;

		// Weighted per-channel distance between the highlight and the normal background. For
		// example, a highlight of (200,200,255) gives 32*0.3 + 32*0.5 + 23*0.2 = 30.2, which
		// truncates to 30.
		int lum = (int) (((double) Math.abs (selectedBackground.getRed () - normalBackground.getRed ())) * 0.3d + ((double) Math.abs (selectedBackground.getGreen () - normalBackground.getGreen ())) * 0.5d + ((double) Math.abs (selectedBackground.getBlue () - normalBackground.getBlue ())) * 0.2d);
		
		
		// A selection that is too close to the normal background is darkened. With lum 30, compact
		// mode darkens it (30 < 48) but normal mode does not (30 >= 24).
		if
		(
			(lum < 24)
			||
			(
				compact
				&&
				(lum < 48)
			)
		)
		{
			selectedBackground = selectedBackground.darker ();
		}
		
		
		Font font = null;
		
		if (tiny)
		{
			font = new Font ("Arial", Font.PLAIN, 6);
		}
		else if (!squarebox.catdv.Prefs.isCellsPlainFont ())
		{
			font = UIManager.getFont ("TextField.font");
		}
		
		// Fallback when the preference asks for a plain font or UIManager has no TextField.font.
		// Only the font name is kept; the size comes from the plugin.
		if (font == null)
		{
			font = new Font ("Dialog", Font.PLAIN, 9);
		}
		
		String name = font.getName ();
		int size = (tiny ? plugin.tinyFontSize () : plugin.fontSize ());
		
		// Line spacing is the font size plus 4, so size 11 gives 15-pixel lines.
		lineHeight = size + 4;
		plainFont = new Font (name, Font.PLAIN, size);
		boldFont = new Font (name, Font.BOLD, size);
		iconBackground = (tiny ? new Color (240, 240, 240) : Color.lightGray);
		
		int lines = s;
		
		if (lines > plugin.getTextFieldCount ())
		{
			lines = plugin.getTextFieldCount ();
		}
		
		if (compact)
		{
			lines = 0;
		}
		
		texts = new String [lines];
		// A bold header line is drawn only when there are three or more lines.
		hasHeader = (texts.length > 2);
		
		
		iconSize = Thumbnail.dimensionForSize (iconType);
		
		// Style 2 puts text beside the icon and widens the cell by the icon width plus 40. Style 3
		// puts text under the icon and adds one line per text plus 9 to the height.
		int padX = ((style == 2) ? iconSize.width + 40 : 10);
		int padY = ((style == 3) ? (texts.length * lineHeight + 9) : 10);
		
		
		// Tiny cells halve padX and scale padY to two thirds with integer division, so 10 becomes
		// 20 and then 6.
		if (tiny)
		{
			padX /= 2;
			padY *= 2;
			padY /= 3;
		}
		
		
		this.preferredWidth = iconSize.width + padX;
		this.preferredHeight = iconSize.height + padY;
		
		this.textX = ((style == 3) ? 3 : (iconSize.width + 6));
		this.textY = ((style == 3) ? (iconSize.height + 2 + lineHeight) : 14);
		iconX = 4;
		iconY = 4;

		// stretch the cell so that a whole number of cells fills the requested size
		if (width > this.preferredWidth)
		{
			// Example: width 500 with preferredWidth 120 gives 500/120 = 4 cells, each 500/4 = 125
			// wide.
			this.preferredWidth = width / (width / this.preferredWidth);
		}
		
		if (height > this.preferredHeight)
		{
			this.preferredHeight = height / (height / this.preferredHeight);
		}
	}


    /**
     *	This is called by JList to get an idea of how to actually render the component.
     */
	public Component getListCellRendererComponent
	(
		JList list,
		Object value,
		int index,
		boolean isSelected,
		boolean hasFocus
	)
	{	
		try
		{
			// For a non-BaseClip value, the fields keep the values set by the previous call.
			if (!(value instanceof BaseClip))
			{
				return this;
			}
			
			BaseClip asset = (BaseClip) value;
			
			marked = asset.isPreviewed ();
			this.hasFocus = hasFocus;
			
			for (int i=0; i<texts.length; i++)
			{
				texts [i] = columns [i].textFor (asset);
			}
			
			// A value that is not an ImageIcon raises ClassCastException, which the
			// RuntimeException handler turns into error text.
			topIcon = (topIconItem == null ? null : ((ImageIcon) topIconItem.valueFor (asset)));
			bottomIcon = (bottomIconItem == null ? null : ((ImageIcon) bottomIconItem.valueFor (asset)));
			
			boolean drawText = false;
			
			// Reset here so the previous asset's overlay and image are not carried over.
			bottomText = topText = null;
			icon = null;
			
			// A poster takes priority. Audio without a poster falls back to the type icon, and in
			// compact mode it also gets overlay text.
			if (asset.getPoster () != null)
			{
				icon = asset.getPoster ().iconForSize (iconType);
			}
			else if (asset.getKind () == BaseClip.AUDIO)
			{
				// Skipped when ColumnRegistry.TYPE_ICON is already one of the right-hand icon columns, so the same
				// image isn't drawn twice.
				if
				(
					(topIconItem != ColumnRegistry.TYPE_ICON)
					&&
					(bottomIconItem != ColumnRegistry.TYPE_ICON)
				)
				{
					icon = (Icon) ColumnRegistry.TYPE_ICON.valueFor (asset);
				}
				
				if (compact)
				{
					drawText = true;
				}
			}
				
			// A compact cell with no image shows the name over the empty icon box.
			if (compact && (icon == null))
			{
				drawText = true;
			}
			
			if (drawText)
			{
				topText = asset.getName ();
				
				// The length is used as the second overlay line only when NAME leads the text
				// columns and the length has a positive frame count.
				if
				(
					(columns.length > 0)
					&&
					(columns [0] == ColumnRegistry.NAME)
					&&
					(asset.getLength () != null)
					&&
					(asset.getLength ().getFrames () > 0)
				)
				{
					bottomText = asset.getLength ().toString ();
				}
			}
			
			// Compact fallback: the first two text columns supply whichever overlay line is still
			// empty.
			if (compact && (topText == null) && (columns.length > 0))
			{
				topText = columns[0].textFor (asset);
				
			}
	
			if (compact && (bottomText == null) && (columns.length > 1))
			{
				bottomText = columns[1].textFor (asset);
			}
			
			sideText = asset.getNumber ();
			
			// Background priority is tiny (white), then selected, then special clip, then normal.
			setBackground (tiny ? Color.white : (isSelected ? selectedBackground : ((asset instanceof squarebox.catdv.$1.SpecialClip) ? specialBackground : normalBackground)));
			
			textColor = (isSelected ? SystemColor.textHighlightText : Color.black);
		}
		catch (RuntimeException e)
		{
			// A runtime error is shown inside the cell instead of stopping the list from painting.
			e.printStackTrace ();
			
			topText = e.toString ();
			bottomText = "* ERROR *";
		}
		catch (Throwable t)
		{
			// Any other throwable opens a fatal error dialog and then escapes as PaintFailure.
			System.out.println ("Fatal error while painting cell");
			t.printStackTrace ();
			squarebox.catdv.Dialogs.fatalError (list, t);
			throw new PaintFailure ();
		}
		
		return this;
	}
	

	/**
	 *	Updates the component.
	 */
	public void update (Graphics g)
	{
		// Paints directly without first clearing to the background.
		paint (g);
	}
	

    /**
     *	Draws the component.
     */
    public void paint (Graphics g)
    {
		Dimension d = getSize ();
		int w = d.width;
		int h = d.height;
		
		if (!tiny)
		{
			g.setColor (getBackground ());
			// Bevel: an inset fill, dark right and bottom edges, white top and left edges, and an
			// inner gray line. Focus adds a black outline on the outer edge.
			g.fillRect (1, 1, w - 3, h - 3);
			
			g.setColor (Color.darkGray);
			g.drawLine (w - 1, 0, w - 1, h - 1);
			g.drawLine (0, h - 1, w - 1, h - 1);
			
			g.setColor (Color.white);
			g.drawLine (0, 0, w - 2, 0);
			g.drawLine (0, 0, 0, h - 2);
			
			g.setColor (Color.gray);
			g.drawLine (w - 2, 0, w - 2, h - 2);
			g.drawLine (1, h - 2, w - 2, h - 2);
			
			if (hasFocus)
			{
				g.setColor (Color.black);

				g.drawLine (0, 0, w - 1, 0);
				g.drawLine (w - 1, 0, w - 1, h - 1);
				g.drawLine (w - 1, h - 1, 0, h - 1);
				g.drawLine (0, h - 1, 0, 0);
			}			
		}

		int iconWidth = 0, iconHeight = 0;
		
		if (icon != null)
		{
			iconWidth = icon.getIconWidth ();
			iconHeight = icon.getIconHeight ();
		}
		
		// The slot is filled when the icon is missing or smaller than the slot, so any letterbox
		// area shows iconBackground.
		if ((iconWidth < iconSize.width) || (iconHeight < iconSize.height))
		{
			g.setColor (iconBackground);
			g.fillRect (iconX, iconY, iconSize.width, iconSize.height);
		}
		
		if (icon != null)
		{
			// Centres the icon in the slot. For example, a slot 80 wide with a 60-wide icon gives
			// x = 4 + 10.
			int x = iconX + (iconSize.width - iconWidth) / 2;
			int y = iconY + (iconSize.height - iconHeight) / 2;
			icon.paintIcon (this, g, x, y);
		}
		
		g.setColor (textColor);
		
		if (hasHeader && (texts.length > 0) && (texts[0] != null))
		{
			g.setFont (boldFont);
			g.drawString (texts[0], textX, textY);
		}
		
		g.setFont (plainFont);
		
		// Line i sits at textY + lineHeight*i; the header, when present, is index 0 at textY.
		for (int i=(hasHeader ? 1 : 0); i<texts.length; i++)
		{
			if (texts[i] != null)
			{
				g.drawString (texts[i], textX, textY + lineHeight * i);
			}
		}
		
		// Checkmark near the bottom-right corner. In compact mode a dark stroke is drawn first and
		// then a white one on top, for contrast over the image.
		if (marked)
		{
			g.setColor (textColor);

			int x = w - 8;
			int y = h - 10;
			
			if (compact)
			{
				g.drawLine (x, y + 5, x + 1, y + 6);
				g.drawLine (x + 2, y + 6, x + 4, y);
				g.setColor (Color.white);
			}
			
			g.drawLine (x - 1, y + 3, x + 1, y + 5);
			g.drawLine (x + 1, y + 5, x + 3, y - 1);
		}
		
		if (topIcon != null)
		{
			// Both icons are right-aligned 5 pixels from the edge, with tops at y=4 and y=19.
			g.drawImage (topIcon.getImage (), w - 5 - topIcon.getIconWidth (), 4, this);
		}

		if (bottomIcon != null)
		{
			g.drawImage (bottomIcon.getImage (), w - 5 - bottomIcon.getIconWidth (), 19, this);
		}

		// The overlay is skipped only when all three texts are null; sideText is the asset number.
		if ((topText == null) && (bottomText == null) && (sideText == null))
		{
			return;
		}

		int x, y;
		
		x = 3;
		y = h - 5;
		
		
		int lh = 14;
		
		// Clips to two 14-pixel bands above the bottom edge. topText sits on the lower band and
		// bottomText on the band above it. The clip stays active for sideText as well.
		g.clipRect (x, y - 2 * lh, w - 6, 2 * lh);
		
		if (topText != null)
		{
			drawShadowedText (g, topText, x + 1, y - 2);
		}
		
		if (bottomText != null)
		{
			drawShadowedText (g, bottomText, x + 1, y - lh - 2);
		}
		
		if (sideText != null)
		{
			if (compact)
			{
				drawShadowedText (g, sideText, w - 15, h - 7);
			}
			else
			{
				g.setColor (textColor);
				g.drawString (sideText, w - 15, y);
			}
		}
    }
	

	/**
	 * 	Draws a string with a dual-tone drop-shadow
	 */
	private void drawShadowedText (Graphics g, String text, int x, int y)
	{
		// Tiny cells reverse the colours: a white shadow under black text.
		g.setColor (tiny ? Color.white : Color.black);
		g.drawString (text, x + 1, y + 1);
		g.setColor (tiny ? Color.black : Color.white);
		g.drawString (text, x, y);
	}

	
    /**
     *	called by JList to get an idea on how much space is required to draw the component in the list.
     */
	public Dimension getPreferredSize ()
	{
		// Every cell gets the single size fixed by the constructor.
		return new Dimension (preferredWidth, preferredHeight);
	}
}
