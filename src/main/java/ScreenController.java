import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * The framework side of the scores screen: it puts the screen's commands on the soft keys, moves
 * a menu's selection, scrolls a text page, takes typed text into Storage input field 0 and leaves
 * the screen for a framework menu.
 */
public final class ScreenController {
	private int type;
	private boolean digitsOnly;
	private int returnOverlay = 2;
	private int returnState = 4;
	/** On a text input: the controller's own Cancel and the screen's own right command. */
	private Command cancel, right;

	/**
	 * type 0 a menu of count items, 1 a text page, 3 a text input (count 1: digits only).
	 */
	public void setupScreen(int type, int count, Command[] commands) {
		this.type = type;
		digitsOnly = count == 1;
		right = null;
		for (int i = 0; commands != null && i < commands.length; i++) {
			Menu.addCommand(commands[i], null);
			if (commands[i].getCommandType() != Command.OK)
				right = commands[i];
		}
		if (type == 0)
			Overlay.init(0, count, commands);
		if (type == 3) {
			cancel = new Command(TextTable.getText(10), Command.CANCEL, 1);
			showRightCommand();
		}
	}

	/**
	 * While the typed text is not empty, the right soft key holds Cancel, which deletes its last
	 * character; otherwise it holds the screen's own right command, if any.
	 */
	private void showRightCommand() {
		String text = Storage.getInputText(0);
		if (text != null && text.length() > 0)
			Menu.addCommand(cancel, null);
		else if (right != null)
			Menu.addCommand(right, null);
		else
			Menu.removeCommand(cancel);
	}

	public void handleKeyAction(int keyCode, int action) {
		if (type == 0)
			Overlay.keyPressed(keyCode, action);
		else if (type == 1) {
			if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP)
				Renderer.scroll(-1);
			else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN)
				Renderer.scroll(1);
		} else if (type == 3 && (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || !digitsOnly && keyCode > 32)) {
			Storage.setInputText(0, Storage.getInputText(0) + (char) keyCode);
			showRightCommand();
		}
	}

	/**
	 * Deletes the last typed character.
	 */
	public void handleCommand(Command command) {
		String text = Storage.getInputText(0);
		if (text != null && text.length() > 0)
			Storage.setInputText(0, text.substring(0, text.length() - 1));
		showRightCommand();
	}

	/**
	 * The per-frame step: a text input shows what has been typed so far.
	 */
	public void handleKey(int keyCode, int action) {
		if (type == 3)
			Renderer.setText(Storage.getInputText(0) + "_");
	}

	public void setReturnState(int overlay, int state) {
		returnOverlay = overlay;
		returnState = state;
	}

	/**
	 * Leaves the scores screen for the framework menu set by setReturnState.
	 */
	public void finish(int code) {
		Storage.setState(returnState);
		Overlay.open(returnOverlay);
	}
}
