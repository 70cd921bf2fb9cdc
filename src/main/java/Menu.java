import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Puts commands on the game screen's two soft keys.
 */
public final class Menu {
	static void addCommand(Command c, Image icon) {
		GameMIDlet.canvas.setSoftCommand(c, icon);
	}

	static void removeCommand(Command c) {
		GameMIDlet.canvas.removeSoftCommand(c);
	}
}
