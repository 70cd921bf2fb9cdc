import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite with one animation per pack id. Each id's slot holds a sheet of frames side by side;
 * the animation table (ANIMATIONS) gives per slot the frame count, frame size, anchor, frame time
 * and rects. paint draws the current frame with its anchor at the given point.
 */
public final class AnimSprite {
	/** Pack slot of the animation table. */
	private static final int ANIMATIONS = 9;
	/** Per slot: frames, width, height, anchor x, anchor y, frame ms, then rects of five. */
	private static Hashtable table = new Hashtable();
	private static Hashtable sheets = new Hashtable();
	private final int[][] anims;
	private final Image[] images;
	private int anim;
	private int frame;
	private int time;
	private boolean loop = true;
	private boolean finished;

	/**
	 * type is taken as the game passes it; the animation table alone decides how a sprite draws.
	 */
	AnimSprite(int type, int id) {
		this(type, new int[] { id });
	}

	AnimSprite(int type, int[] ids) {
		anims = new int[ids.length][];
		images = new Image[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Integer slot = new Integer(ids[i] & 0x7FFF);
			anims[i] = (int[]) table.get(slot);
			images[i] = (Image) sheets.get(slot);
			if (images[i] == null) {
				images[i] = loadImage(ids[i]);
				sheets.put(slot, images[i]);
			}
		}
	}

	/**
	 * Plays animation n from its first frame when restart is set or n is new; without loop it
	 * stops on its last frame and isFinished turns true.
	 */
	void setFrame(int n, boolean loop, boolean restart) {
		if (restart || n != anim) {
			frame = 0;
			time = 0;
		}
		anim = n;
		this.loop = loop;
		finished = false;
	}

	void update(int ms) {
		int[] a = anims[anim];
		time += ms;
		frame = time / a[5];
		if (frame >= a[0]) {
			if (loop) {
				time %= a[0] * a[5];
				frame = time / a[5];
			} else {
				frame = a[0] - 1;
				finished = true;
			}
		}
	}

	boolean isFinished() {
		return finished;
	}

	void paint(Graphics g, int x, int y) {
		int[] a = anims[anim];
		g.drawRegion(images[anim], frame * a[1], 0, a[1], a[2], 0, x - a[3], y - a[4],
				Graphics.TOP | Graphics.LEFT);
	}

	int getX() {
		return anims[anim][3];
	}

	int getY() {
		return anims[anim][4];
	}

	int getWidth() {
		return anims[anim][1];
	}

	int getHeight() {
		return anims[anim][2];
	}

	/**
	 * Rows of {kind, x, y, w, h} relative to the frame's top-left.
	 */
	int[][] getRects() {
		int[] a = anims[anim];
		int[][] rects = new int[(a.length - 6) / 5][5];
		for (int i = 0; i < rects.length; i++)
			System.arraycopy(a, 6 + i * 5, rects[i], 0, 5);
		return rects;
	}

	/**
	 * Reads the animation table: a count, then per entry its slot, six values, a rect count and
	 * the rects, all shorts.
	 */
	static void loadAll() throws Exception {
		DataInputStream in = TextTable.openStream(ANIMATIONS);
		for (int n = in.readShort(); n > 0; n--) {
			int slot = in.readShort();
			int[] a = new int[6];
			for (int i = 0; i < 6; i++)
				a[i] = in.readShort();
			int[] entry = new int[6 + in.readShort() * 5];
			System.arraycopy(a, 0, entry, 0, 6);
			for (int i = 6; i < entry.length; i++)
				entry[i] = in.readShort();
			table.put(new Integer(slot), entry);
		}
		in.close();
	}

	static Image loadImage(int id) {
		byte[] png = TextTable.loadBytes(id);
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Drops the cached sheets; the next sprites load theirs again.
	 */
	static void releaseAll() {
		sheets.clear();
	}
}
