/*
 * Toggle button whose icon is loaded from an image stream and recolored, with transparent and
 * white pixels turned light gray for the normal icon and white for the selected one. The button
 * carries the Command that a CommandPanel activates.
 */
package ellelio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class CommandButton extends JToggleButton {
	private Command m_Tool;

	/**
	 * Paints the image over an opaque white ARGB canvas, so every transparent area is pure white
	 * before replaceTransp looks at it.
	 */
	private static BufferedImage clone(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		BufferedImage clone = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = clone.createGraphics();
		// Set up the graphics context to convert transparent pixels to white
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h); // Fill the background with white, replacing transparency
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return clone;
	}

	public static BufferedImage replaceTransp(BufferedImage bi, Color newColor) {
		bi = clone(bi);
		int w = bi.getWidth();
		int h = bi.getHeight();
		int[] px = new int[w * h];
		bi.getRGB(0, 0, w, h, px, 0, w);
		// Packs newColor as opaque ARGB; for example, (192,192,192) gives 0xFFC0C0C0.
		int newc = (0xFF << 24) | (newColor.getRed() << 16) | (newColor.getGreen() << 8) | (newColor.getBlue() << 0);
		for (int i = 0; i < px.length; i++) {
			int pxv = px[i];
			// Only the RGB bytes are tested, and after clone every pixel is opaque, so pixels that
			// were transparent or white both match.
			if (((pxv >> 16) & 0xFF) == 255 && ((pxv >> 8) & 0xFF) == 255 && ((pxv >> 0) & 0xFF) == 255)
				px[i] = newc;
		}
		bi.setRGB(0, 0, w, h, px, 0, w);
		return bi;
	}

	public CommandButton(InputStream is, Command tool) {
		BufferedImage img = null;
		try {
			img = ImageIO.read(is);
		} catch (IOException e) {
			// Wraps read errors in an unchecked exception, so the constructor needs no throws
			// clause.
			throw new UncheckedIOException(e);
		}
		m_Tool = tool;
		setIcon(new ImageIcon(replaceTransp(img, new Color(192, 192, 192))));
		setSelectedIcon(new ImageIcon(replaceTransp(img, new Color(255, 255, 255))));
		setToolTipText("Toggle me!");
		setBorder(BorderFactory.createLineBorder(Color.white, 1));
	}

	public Command getTool() {
		return m_Tool;
	}
}
