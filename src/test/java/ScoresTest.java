/*
 * Checks best-score keeping: challenge runs through the game with their result messages, the High
 * scores screen, and the ranks that Scores.submit answers. challenge sets a first-level best of
 * 100, picks menu item 1, forces the level's score and finished flag, and returns the result text
 * after firing back to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScoresTest extends Harness {
	/** Plays a challenge run that ends with the given score; returns its result message. */
	private String challenge(int score, String intro) {
		((int[]) field("highScores"))[0] = 100;
		choose(1);
		waitFor(() -> screen() == 4 && (boolean) field("messageShown"));
		assertEquals(intro, boxText());
		for (int i = 0; i < 10 && (boolean) field("messageShown"); i++)
			key(FIRE);
		LevelView level = (LevelView) field("levelView");
		level.score = score;
		// Setting finished by hand ends the run at once, with the forced score as its result.
		level.finished = true;
		waitFor(() -> (boolean) field("messageShown") && (boolean) field("resultShown"));
		String result = boxText();
		// Fire is pressed until menu state 4 is back, capped at 10 presses.
		for (int i = 0; i < 10 && Storage.getState() != 4; i++)
			key(FIRE);
		waitFor(() -> Storage.getState() == 4);
		return result;
	}

	@Test
	public void challengeKeepsItsBestAcrossRestarts() {
		startToMenu();
		assertEquals("New high score: 90!", challenge(90, "No challenge best yet. Catch all you can!"));
		// A second 90 equals the best, so it is not a new high score.
		assertEquals("No new high score this time.", challenge(90, "Your best here: 90. Can you beat it?"));
		assertEquals(90, Scores.get(1, 0)[0]);
		restart();
		startToMenu();
		assertEquals(90, Scores.get(1, 0)[0]);
	}

	@Test
	public void highScoresScreenShowsEachTableAndGoesBack() {
		startToMenu();
		challenge(75, "No challenge best yet. Catch all you can!");
		choose(2);
		waitFor(() -> Storage.getState() == 5 && "Challenge".equals(((String[]) field(Renderer.class, "items"))[1]));
		assertEquals("Story total", ((String[]) field(Renderer.class, "items"))[0]);
		// DOWN and FIRE open item 1, the Challenge page, which shows the 75.
		key(DOWN, FIRE);
		waitFor(() -> boxText() != null && boxText().contains("75"));
		key(SOFT_RIGHT);
		waitFor(() -> field(Renderer.class, "items") != null);
		key(SOFT_RIGHT);
		waitFor(() -> Storage.getState() == 4);
	}

	@Test
	public void onlyAHigherScoreReplacesTheBestAndRanksFirst() {
		startToMenu();
		assertEquals(1, Scores.submit(1, new int[] { 40 }, null));
		assertEquals(2, Scores.submit(1, new int[] { 40 }, null));
		// 30, below the best, also ranks 2 and leaves 40; 41 ranks 1 and replaces it.
		assertEquals(2, Scores.submit(1, new int[] { 30 }, null));
		assertEquals(40, Scores.get(1, 0)[0]);
		assertEquals(1, Scores.submit(1, new int[] { 41 }, null));
		assertEquals(41, Scores.get(1, 0)[0]);
	}
}
