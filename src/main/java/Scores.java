/**
 * The game's entry to the score tables, handed on to the GameListener that the framework creates.
 */
public final class Scores {
	static GameListener listener;

	static int[] get(int table, int row) {
		return listener.getScores(table, row);
	}

	static int submit(int table, int[] values, String text) {
		return listener.submitScore(table, values, text);
	}
}
