/*
 * Drives LevelView, the falling-item level, both through the running game and directly. The game
 * tests go from the main menu with Harness's choose and key presses, read the game's private
 * fields by name and wait for screen changes. The direct tests build a LevelView, call setup and
 * then load, and advance time with update in milliseconds. playUntilFinished steers the catcher by
 * holding arrow keys until finished is set.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelTest extends Harness {
	private LevelView level() {
		return (LevelView) field("levelView");
	}

	/** Holds left or right towards the lowest falling item until the level ends. */
	private void playUntilFinished() {
		// held is the key now down, 0 for none; events are sent only when the wanted key changes,
		// so a key stays pressed across loop passes instead of being tapped.
		int held = 0;
		while (level() != null && !level().finished) {
			LevelView lv = level();
			// lowest starts at -1, so only items with itemY of 0 or more count; target stays -1
			// when there are none, and the catcher then stands still.
			int target = -1, lowest = -1;
			for (int i = 0; i < lv.itemY.length; i++)
				if (lv.itemY[i] > lowest) {
					lowest = lv.itemY[i];
					target = lv.itemX[i] + LevelView.ITEM_SIZE / 2;
				}
			int centre = lv.catcherX + LevelView.CATCHER_W / 2;
			// A dead zone of 6 pixels stops the catcher swinging back and forth: with centre 100,
			// a target of 104 wants no key, 90 wants LEFT and 110 wants RIGHT.
			int want = target < 0 || Math.abs(target - centre) < 6 ? 0 : target < centre ? LEFT : RIGHT;
			if (want != held) {
				if (held != 0)
					MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
				if (want != 0)
					MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(want);
				held = want;
			}
			sleep(10);
		}
		// Releases the last key so it is not left down on the screen that follows.
		if (held != 0)
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
	}

	private void closeMessages() {
		// Each fire closes one message; the 10-press cap keeps a message that never closes from
		// hanging the test.
		for (int i = 0; i < 10 && (boolean) field("messageShown"); i++)
			key(FIRE);
	}

	@Test
	public void tutorialEndsAfterFiveCatchesAndOpensTheLevelSelect() {
		startToMenu();
		choose(0);
		waitFor(() -> screen() == 8 && (boolean) field("storyShown"));
		// DOWN pages through the intro story until screen 4 opens, capped at 30 presses.
		for (int i = 0; i < 30 && screen() != 4; i++)
			key(DOWN);
		waitFor(() -> screen() == 4 && (boolean) field("messageShown"));
		assertTrue(boxText().startsWith("Catch 5 falling shells"));
		closeMessages();
		playUntilFinished();
		// Five catches at 10 points each.
		assertEquals(5 * 10, level().score);
		waitFor(() -> (boolean) field("messageShown"));
		closeMessages();
		waitFor(() -> screen() == 2);
		assertTrue((boolean) field("tutorialDone"));
	}

	@Test
	public void storyLevelSavesItsBestAndOpensBothStories() {
		startToMenu();
		((int[]) field("highScores"))[0] = 100;
		choose(0);
		waitFor(() -> screen() == 2);
		key('7', '8', '6', '3', '2', '9', '9', '9');
		closeMessages();
		// The cheat's digits also moved the selection (6 is right): back to the first level.
		for (int i = 0; i < 3 && (int) field("selectedLevel") != 0; i++)
			key(RIGHT);
		key(FIRE);
		// A non-null itemY shows that the level has loaded its items.
		waitFor(() -> screen() == 4 && level() != null && level().itemY != null);
		closeMessages();
		// Both stars in one run: 320 passes 150 and 300. Key 0 ends the level with the skip cheat.
		level().score = 320;
		key('0');
		// The star messages, each closed by fire, then the first new marker's story.
		for (int i = 0; i < 20 && screen() == 4; i++)
			key(FIRE);
		waitFor(() -> screen() == 7 && (boolean) field("storyShown"));
		// The best of 320 is written to both the game's highScores and Scores table 0.
		assertEquals(0, field("mapPosition"));
		assertEquals(320, ((int[]) field("highScores"))[0]);
		assertEquals(320, Scores.get(0, 0)[0]);
		for (int i = 0; i < 10 && screen() == 7 && (int) field("mapPosition") == 0; i++)
			key(FIRE);
		waitFor(() -> screen() == 7 && (int) field("mapPosition") == 1 && (boolean) field("storyShown"));
		for (int i = 0; i < 10 && screen() == 7; i++)
			key(FIRE);
		waitFor(() -> screen() == 2);
	}

	@Test
	public void catchScoresTheLevelsPointsAndAMissNothing() {
		start();
		LevelView lv = new LevelView();
		lv.setup(2, 2, 650, 950, 0);
		lv.load(1);
		lv.update(1);
		// Puts the catcher under the first item, clamped so that it stays on screen.
		lv.catcherX = Math.min(lv.itemX[0], GameMIDlet.screenWidth - LevelView.CATCHER_W);
		while (lv.itemY[0] >= 0)
			lv.update(20);
		// A single catch in this level scores 30.
		assertEquals(30, lv.score);
		lv.update(800);
		// Sends the catcher to the opposite edge: an item left of x 80 gets it at the right edge,
		// any other item gets it at 0.
		lv.catcherX = lv.itemX[0] < 80 ? GameMIDlet.screenWidth - LevelView.CATCHER_W : 0;
		for (int i = 0; i < 20; i++)
			lv.update(20);
		int before = lv.score;
		// Runs until one of the first two items leaves (negative itemY); a miss must leave the
		// score unchanged.
		while (lv.itemY[0] >= 0 && lv.itemY[1] >= 0)
			lv.update(20);
		assertEquals(before, lv.score);
	}

	@Test
	public void timeEndsStoryLevelsButNotTheTutorial() {
		start();
		LevelView story = new LevelView();
		story.setup(0, 2, 150, 300, 0);
		story.load(1);
		// LEVEL_TIME minus 20 ms leaves the story level running; the next 20 ms reaches LEVEL_TIME
		// exactly and ends it, so the limit is inclusive.
		story.update(LevelView.LEVEL_TIME - 20);
		assertFalse(story.finished);
		story.update(20);
		assertTrue(story.finished);
		LevelView tutorial = new LevelView();
		tutorial.setup(0, 1, 0, 0, 0);
		tutorial.load(1);
		// The tutorial gets the whole LEVEL_TIME and still does not finish.
		tutorial.update(LevelView.LEVEL_TIME);
		assertFalse(tutorial.finished);
	}
}
