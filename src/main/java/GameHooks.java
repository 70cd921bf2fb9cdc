import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the framework calls on the game: the per-frame tick and paint of state 13, the menu
 * callbacks, key and soft-command routing, and the score tables with their value format.
 */
public interface GameHooks {
	void tick(int lastFrameTime, int currTime);

	void menuSelected();

	void menuClosed();

	void paintScreen(Graphics g, boolean repaintAll);

	void keyPressed(int keyCode, int gameAction);

	void keyReleased(int keyCode, int gameAction);

	void onCommand(Command c);

	int[][] getScoreTables();

	String formatValue(int table, int column, int value);
}
