import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one box at a time: a menu of items with the selected one (Storage.menuResult) marked, or
 * a page of wrapped text lines that scrolls. Sizes of -1 mean the screen's size.
 */
public final class Renderer {
	static int boxX, boxY, boxWidth, boxHeight;
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final int MARGIN = 8;
	private static String title;
	private static String[] items;
	private static String[] lines;
	private static int topLine;
	private static int textColour, fillColour, borderColour;
	private static int margin;

	/**
	 * A menu of count items titled title; setItem fills them.
	 */
	static void setMenu(int count, Image icon, String title, int x, int y, int z, int w, int h,
			String style) {
		setupText(icon, title, x, y, z, w, h, style);
		items = new String[count];
	}

	static void setItem(int i, Image icon, String text, int z) {
		items[i] = text;
	}

	/**
	 * A text box without a title. colours: text, fill (0 none) and border drawn with the fill;
	 * firstLine is the line shown first and margin the padding in units of 8 pixels.
	 */
	static void setBox(int x, int y, int w, int h, int firstLine, int margin, int[] colours) {
		place(x, y, w, h);
		title = null;
		items = null;
		lines = null;
		topLine = firstLine;
		Renderer.margin = margin * MARGIN;
		textColour = colours[0];
		fillColour = colours[1];
		borderColour = colours[2];
	}

	/**
	 * A titled text page on the screen's background; setText fills it.
	 */
	static void setupText(Image icon, String title, int x, int y, int z, int w, int h,
			String style) {
		setBox(x, y, w, h, 0, 1, new int[] { 0, 0xFEFEFE, 0 });
		Renderer.title = title;
	}

	private static void place(int x, int y, int w, int h) {
		boxX = x;
		boxY = y;
		boxWidth = w == -1 ? GameMIDlet.screenWidth : w;
		boxHeight = h == -1 ? GameMIDlet.screenHeight : h;
	}

	static void setText(String text) {
		lines = wrap(text, boxWidth - 2 * margin, font);
		topLine = 0;
	}

	/**
	 * Breaks text into lines no wider than width, at spaces where it can and at each backslash-n.
	 */
	static String[] wrap(String text, int width, Font f) {
		Vector out = new Vector();
		if (text == null)
			text = "";
		int start = 0;
		while (true) {
			int end = text.indexOf("\\n", start);
			String para = text.substring(start, end < 0 ? text.length() : end);
			while (f.stringWidth(para) > width) {
				int cut = para.length();
				while (cut > 1 && f.stringWidth(para.substring(0, cut)) > width)
					cut--;
				int space = para.lastIndexOf(' ', cut);
				if (space > 0)
					cut = space;
				out.addElement(para.substring(0, cut));
				para = para.substring(cut).trim();
			}
			out.addElement(para);
			if (end < 0)
				break;
			start = end + 2;
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	private static int visibleLines() {
		int h = boxHeight - 2 * margin - 24 - (title != null ? font.getHeight() : 0);
		return Math.max(1, h / font.getHeight());
	}

	/**
	 * Moves the text one line up (-1) or down (1); 0 keeps the line and only checks its bounds.
	 */
	static void scroll(int direction) {
		if (lines == null)
			return;
		topLine += direction;
		if (topLine > lines.length - visibleLines())
			topLine = lines.length - visibleLines();
		if (topLine < 0)
			topLine = 0;
	}

	static boolean isAtEnd() {
		return lines == null || topLine + visibleLines() >= lines.length;
	}

	static void reset(int line) {
		topLine = line;
	}

	static void close() {
		lines = null;
		items = null;
		title = null;
	}

	static void paint(Graphics g) {
		if (lines == null && items == null && title == null)
			return;
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.setFont(font);
		int fh = font.getHeight();
		int x = boxX + margin;
		int y = boxY + margin;
		if (items != null) {
			int itemH = fh + 6;
			y = boxY + (boxHeight - items.length * itemH - fh - 8) / 2;
		} else if (fillColour != 0) {
			g.setColor(fillColour);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(borderColour);
			g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		}
		if (title != null) {
			g.setColor(items != null ? 0xFFFFFF : textColour);
			g.drawString(title, boxX + boxWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += fh + 8;
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				boolean selected = i == Storage.menuResult;
				g.setColor(selected ? 0xFFD800 : 0xFEFEFE);
				g.fillRect(boxX + 16, y, boxWidth - 32, fh + 2);
				g.setColor(0);
				g.drawRect(boxX + 16, y, boxWidth - 33, fh + 1);
				if (items[i] != null)
					g.drawString(items[i], boxX + boxWidth / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
				y += fh + 6;
			}
			return;
		}
		if (lines == null)
			return;
		g.setColor(textColour);
		int end = Math.min(lines.length, topLine + visibleLines());
		for (int i = topLine; i < end; i++, y += fh)
			g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
		// Marks for more text above and below, at the box's bottom edge.
		int markY = boxY + boxHeight - margin - 6;
		int cx = boxX + boxWidth / 2;
		if (topLine > 0)
			g.fillTriangle(cx - 12, markY + 6, cx - 6, markY, cx, markY + 6);
		if (!isAtEnd())
			g.fillTriangle(cx, markY, cx + 12, markY, cx + 6, markY + 6);
	}
}
