/*
 * Covers the menus around play: first play, sound, reset, exit, pause and the soft keys of later
 * screens. Each test starts the game through Harness. Other tests call Renderer, Overlay and
 * Storage directly to check wrapping, scrolling, menu bounds and record reading. withProgress
 * saves a first-level best and restarts, so the menu flow then finds saved progress instead of a
 * first play.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends Harness {
	/** Saves a first-level best so that Play opens the level select, then restarts. */
	private void withProgress(int best) {
		startToMenu();
		((int[]) field("highScores"))[0] = best;
		// Setting highScores alone is not kept; saveProgress stores it before restart drops the
		// running game.
		game.saveProgress();
		restart();
		startToMenu();
	}

	@Test
	public void firstPlayShowsTheIntroStoryThenTheTutorial() {
		startToMenu();
		choose(0);
		waitFor(() -> screen() == 8 && (boolean) field("storyShown"));
		assertTrue(boxText().startsWith("Sandy loves the beach"));
		for (int i = 0; i < 30 && screen() == 8; i++)
			key(DOWN);
		waitFor(() -> screen() == 4);
		// The level that follows the intro story has mode 1, the mode that LevelTest sets up for
		// the tutorial.
		assertEquals(1, field(field("levelView"), "mode"));
	}

	@Test
	public void soundSettingTogglesMusicAndSurvivesRestart() {
		startToMenu();
		// Settings item 0 flips setting 3 from 0 to 1 and stops the music, so Music.playing reads
		// -1.
		choose(3);
		choose(0);
		waitFor(() -> Storage.getSetting(3) == 1);
		assertEquals(-1, Music.playing);
		restart();
		startToMenu();
		// The flipped setting is still 1 after the restart.
		assertEquals(1, Storage.getSetting(3));
		choose(3);
		choose(0);
		waitFor(() -> Storage.getSetting(3) == 0);
		assertEquals(131078, Music.playing);
	}

	@Test
	public void resetProgressClearsTheSavedScores() throws Exception {
		withProgress(500);
		choose(3);
		choose(1);
		waitFor(() -> ((int[]) field("highScores"))[0] == 0);
		// The game stays in menu state 4, and the saved record still reads an int, now 0.
		assertEquals(4, Storage.getState());
		assertEquals(0, Storage.openInput("bikini").readInt());
	}

	@Test
	public void exitAsksThenNoReturnsAndYesEnds() {
		startToMenu();
		choose(4);
		// The exit question, state 14, stops the music; No returns to state 4 and the menu music
		// starts again.
		waitFor(() -> Storage.getState() == 14);
		assertEquals(-1, Music.playing);
		choose(1);
		waitFor(() -> Storage.getState() == 4);
		assertEquals(131078, Music.playing);
		choose(4);
		choose(0);
		waitFor(() -> Storage.getState() == 6);
		// Yes shows the farewell box, and the game loop then clears running.
		waitFor(() -> "Thanks for playing Sand!".equals(boxText()));
		waitFor(() -> !(boolean) field("running"));
	}

	@Test
	public void pauseMenuResumesOrQuits() {
		startToMenu();
		choose(0);
		waitFor(() -> screen() == 8 && (boolean) field("storyShown"));
		key(SOFT_RIGHT);
		waitFor(() -> screen() == 6);
		// One DOWN moves the pause menu to item 1 at once; fire on it leaves for the main menu.
		key(DOWN);
		assertEquals(1, Storage.menuResult);
		key(FIRE);
		waitFor(() -> Storage.getState() == 4);
		// In the tutorial: the pause key, then Resume returns to the level and its music.
		choose(0);
		waitFor(() -> screen() == 8 && (boolean) field("storyShown"));
		for (int i = 0; i < 30 && screen() != 4; i++)
			key(DOWN);
		waitFor(() -> screen() == 4);
		key(SOFT_RIGHT);
		waitFor(() -> screen() == 6);
		// DOWN then UP brings the selection back to item 0, Resume.
		key(DOWN, UP, FIRE);
		waitFor(() -> screen() == 4);
		assertEquals(262152, Music.playing);
		// A pause from the platform opens the same menu; Quit goes back to the main menu.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		waitFor(() -> screen() == 6);
		key(DOWN, FIRE);
		waitFor(() -> Storage.getState() == 4);
	}

	@Test
	public void softKeysOfLevelSelectMapAndStory() {
		withProgress(200);
		choose(0);
		waitFor(() -> screen() == 2);
		key(SOFT_RIGHT);
		waitFor(() -> Storage.getState() == 4);
		choose(0);
		waitFor(() -> screen() == 2);
		// LEFT then FIRE goes from the level select to screen 3; its soft right returns, and soft
		// left on the level select opens screen 4.
		key(LEFT, FIRE);
		waitFor(() -> screen() == 3);
		key(SOFT_RIGHT);
		waitFor(() -> screen() == 2);
		key(SOFT_LEFT);
		waitFor(() -> screen() == 4);
		// Soft right pauses; DOWN and FIRE pick item 1, Quit, as in the pause test.
		key(SOFT_RIGHT, DOWN, FIRE);
		waitFor(() -> Storage.getState() == 4);
		// Marker 0, opened by the first star, tells its story; fire closes it, OK goes back to the map.
		choose(0);
		waitFor(() -> screen() == 2);
		key(LEFT, FIRE);
		waitFor(() -> screen() == 3);
		// RIGHT moves the map position to marker 0.
		key(RIGHT);
		waitFor(() -> (int) field("mapPosition") == 0);
		key(FIRE);
		waitFor(() -> screen() == 7 && (boolean) field("storyShown"));
		assertTrue(boxText().startsWith("The bay is calm"));
		for (int i = 0; i < 10 && (boolean) field("storyShown"); i++)
			key(FIRE);
		key(SOFT_RIGHT);
		waitFor(() -> screen() == 3);
	}

	@Test
	public void messageBoxesWrapScrollAndEnd() {
		start();
		Font font = Font.getFont(0x20, 0, 0);
		// The width fits exactly "one two", so "three" wraps; the two-character backslash-n
		// sequence forces a break before "four".
		String[] lines = Renderer.wrap("one two three\\nfour", font.stringWidth("one two"), font);
		assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
		// The box is 40 pixels plus two lines high, so three lines don't fit; one scroll reaches
		// the end, and a second scroll past it stops there, so one step back leaves the end again.
		Renderer.setBox(0, 0, 100, 40 + font.getHeight() * 2, 0, 1, new int[3]);
		Renderer.setText("a\\nb\\nc");
		assertFalse(Renderer.isAtEnd());
		Renderer.scroll(1);
		assertTrue(Renderer.isAtEnd());
		Renderer.scroll(1);
		Renderer.scroll(-1);
		assertFalse(Renderer.isAtEnd());
	}

	@Test
	public void menuSelectionStopsAtTheEnds() {
		start();
		Overlay.init(0, 2, null);
		// Key code 50 ('2') at item 0 leaves it at 0; two presses of 56 ('8') stop at the last
		// item of a two-item menu.
		Overlay.keyPressed(50, 0);
		assertEquals(0, Storage.menuResult);
		Overlay.keyPressed(56, 0);
		Overlay.keyPressed(56, 0);
		assertEquals(1, Storage.menuResult);
	}

	@Test
	public void missingRecordReadsAsNullAndSavedOneAsWritten() throws Exception {
		start();
		// A record that was never written reads as null, not as an exception.
		assertNull(Storage.openInput("nothing"));
		Storage.openOutput("saved").writeInt(7);
		// The write is closed before the record is read back.
		Storage.close();
		DataInputStream in = Storage.openInput("saved");
		assertEquals(7, in.readInt());
	}
}
