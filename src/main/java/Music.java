import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music: one MIDI resource from the pack plays at a time.
 */
public final class Music {
	private static boolean enabled = true;
	/** The pack id of the music now on, -1 for none. */
	static int playing = -1;
	private static Player player;

	/**
	 * Starts the music in resource id, looping loops times more (-1 forever).
	 */
	static void play(int id, int loops) {
		stop();
		if (!enabled)
			return;
		playing = id;
		try {
			InputStream in = TextTable.openStream(id);
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(loops == -1 ? -1 : loops + 1);
			player.start();
		} catch (Exception e) {
		}
	}

	static void stop() {
		playing = -1;
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	static void setEnabled(boolean on) {
		enabled = on;
		if (!on)
			stop();
	}
}
