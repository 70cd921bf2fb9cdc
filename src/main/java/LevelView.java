import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The level: a catcher at the bottom moves left and right while the key is held, items fall from
 * the top at random places, and each catch scores. Mode 1 (tutorial) ends after TUTORIAL_CATCHES
 * catches; modes 2 (story) and 3 (challenge) end when the time runs out. Points per catch and the
 * fall speed rise with the level.
 */
public final class LevelView {
	static final int TUTORIAL_CATCHES = 5;
	static final int LEVEL_TIME = 60000;
	static final int CATCHER_W = 32, ITEM_SIZE = 10, TOP = 18;
	private static final int MAX_ITEMS = 8;
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	boolean finished;
	int score;
	int catcherX;
	int timeLeft;
	/** Item positions; itemY is in thousandths of a pixel, -1 for a free entry. */
	int[] itemX, itemY;
	private int level, mode, oneStar, twoStars, best;
	private int catches;
	private int spawnTimer;
	private boolean left, right;
	private Random random;

	void setup(int level, int mode, int oneStar, int twoStars, int best) {
		this.level = level;
		this.mode = mode;
		this.oneStar = oneStar;
		this.twoStars = twoStars;
		this.best = best;
	}

	/**
	 * Step 1 lays out the level; the other steps have nothing left to load.
	 */
	void load(int step) {
		if (step != 1)
			return;
		itemX = new int[MAX_ITEMS];
		itemY = new int[MAX_ITEMS];
		for (int i = 0; i < MAX_ITEMS; i++)
			itemY[i] = -1;
		random = new Random();
		catcherX = (GameMIDlet.screenWidth - CATCHER_W) / 2;
		timeLeft = LEVEL_TIME;
		spawnTimer = 0;
		score = 0;
		catches = 0;
		finished = false;
	}

	int points() {
		return 10 + 10 * level;
	}

	/** Fall speed in pixels per second. */
	private int fallSpeed() {
		return mode == 1 ? 40 : 50 + 15 * level;
	}

	int catcherY() {
		return GameMIDlet.screenHeight - 30;
	}

	void update(int ms) {
		if (finished)
			return;
		int move = 150 * ms / 1000;
		if (left)
			catcherX = Math.max(0, catcherX - move);
		if (right)
			catcherX = Math.min(GameMIDlet.screenWidth - CATCHER_W, catcherX + move);
		spawnTimer -= ms;
		for (int i = 0; i < MAX_ITEMS && spawnTimer <= 0; i++)
			if (itemY[i] < 0) {
				itemX[i] = random.nextInt(GameMIDlet.screenWidth - ITEM_SIZE);
				itemY[i] = TOP * 1000;
				spawnTimer = 800;
			}
		for (int i = 0; i < MAX_ITEMS; i++) {
			if (itemY[i] < 0)
				continue;
			itemY[i] += fallSpeed() * ms;
			if (itemY[i] / 1000 + ITEM_SIZE >= catcherY()) {
				if (itemX[i] + ITEM_SIZE > catcherX && itemX[i] < catcherX + CATCHER_W) {
					score += points();
					catches++;
				}
				itemY[i] = -1;
			}
		}
		if (mode == 1) {
			if (catches >= TUTORIAL_CATCHES)
				finished = true;
		} else {
			timeLeft -= ms;
			if (timeLeft <= 0) {
				timeLeft = 0;
				finished = true;
			}
		}
	}

	void paint(Graphics g) {
		int w = GameMIDlet.screenWidth;
		int h = GameMIDlet.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0x42B0FF);
		g.fillRect(0, 0, w, h);
		g.setColor(0xF0D890);
		g.fillRect(0, catcherY() + 8, w, h - catcherY() - 8);
		g.setColor(0x8B4513);
		g.fillRect(catcherX, catcherY(), CATCHER_W, 8);
		g.setColor(0xFFD800);
		for (int i = 0; i < MAX_ITEMS; i++)
			if (itemY[i] >= 0)
				g.fillRect(itemX[i], itemY[i] / 1000, ITEM_SIZE, ITEM_SIZE);
		g.setFont(font);
		g.setColor(0);
		g.drawString("" + score, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (mode == 1)
			g.drawString(catches + "/" + TUTORIAL_CATCHES, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
		else {
			int s = (timeLeft + 999) / 1000;
			g.drawString(s / 60 + ":" + s % 60 / 10 + s % 10, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
		}
		String target = null;
		if (mode == 2)
			target = "" + (oneStar > score ? oneStar : twoStars > score ? twoStars : 0);
		else if (mode == 3)
			target = TextTable.format(0x47, new String[] { "" + best });
		if (target != null && !target.equals("0")) {
			g.drawString(target, w - 2, 2, Graphics.TOP | Graphics.RIGHT);
			if (mode == 2) {
				g.setColor(0xFFD800);
				g.fillRect(w - 12 - font.stringWidth(target), 4, 8, 8);
			}
		}
	}

	void keyPressed(int action) {
		if (action == 0)
			left = true;
		else if (action == 1)
			right = true;
	}

	void keyReleased(int action) {
		if (action == 0)
			left = false;
		else if (action == 1)
			right = false;
	}

	void skipLevel() {
		finished = true;
	}

	void dispose() {
		itemX = null;
		itemY = null;
	}
}
