/*
 * Scores-screen callbacks: in state 5 GameMIDlet calls handleKey(0, 0) then finishFrame each frame
 * and routes paint, keys and commands here, while Scores forwards reads and submits.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The scores screen as the framework drives it; GameController implements it.
 */
public interface GameListener {
	void init(GameMIDlet gameMIDlet, ScreenController controller, GameScreen screen);

	int submitScore(int table, int[] values, String text);

	void handleKey(int keyCode, int action);

	void finishFrame();

	void paint(Graphics g, boolean force);

	void onCommand(Command command);

	void onEnter();

	void onKeyAction(int keyCode, int action);

	void onKeyUp(int keyCode, int action);

	int[] getScores(int table, int row);
}
