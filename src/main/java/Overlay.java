import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * The framework's menus, drawn by Renderer: 2 the main menu, 1 the options and 3 the exit
 * question. init sets up the navigation of a menu that the game put in Renderer itself. Keys and
 * soft commands only queue a choice; update carries it out on the frame thread.
 */
public final class Overlay {
	private static final int MAIN = 2, OPTIONS = 1, EXIT = 3;
	private static int current;
	private static int count;
	private static boolean choose;
	private static Command select, back;

	/**
	 * Shows a framework menu with its own soft keys: Select, and Back where there is one to go to.
	 */
	static void open(int menu) {
		if (select == null) {
			select = new Command(TextTable.getText(6), Command.OK, 1);
			back = new Command(TextTable.getText(9), Command.BACK, 1);
		}
		current = menu;
		choose = false;
		Storage.setState(menu == EXIT ? 14 : 4);
		if (menu == MAIN) {
			Renderer.setMenu(5, null, TextTable.getText(0), 0, 0, 0, -1, -1, null);
			for (int i = 0; i < 5; i++)
				Renderer.setItem(i, null, TextTable.getText(11 + i), 0);
		} else if (menu == OPTIONS) {
			Renderer.setMenu(2, null, TextTable.getText(14), 0, 0, 0, -1, -1, null);
			Renderer.setItem(0, null, TextTable.getText(Storage.getSetting(3) == 0 ? 16 : 17), 0);
			Renderer.setItem(1, null, TextTable.getText(18), 0);
		} else {
			Renderer.setMenu(2, null, TextTable.getText(19), 0, 0, 0, -1, -1, null);
			Renderer.setItem(0, null, TextTable.getText(20), 0);
			Renderer.setItem(1, null, TextTable.getText(21), 0);
		}
		init(0, menu == MAIN ? 5 : 2, null);
		Menu.addCommand(select, null);
		if (menu == OPTIONS)
			Menu.addCommand(back, null);
		else
			Menu.removeCommand(back);
	}

	/**
	 * Navigation over count items of the menu now in Renderer, starting at selected.
	 */
	static void init(int selected, int count, Command[] commands) {
		Overlay.count = count;
		Storage.menuResult = selected;
	}

	/**
	 * Up and down (keys 2 and 8) move the selection and stop at the ends; in the framework's own
	 * menus fire, 5 and the Select soft key choose.
	 */
	static void keyPressed(int keyCode, int gameAction) {
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			if (Storage.menuResult > 0)
				Storage.menuResult--;
		} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			if (Storage.menuResult < count - 1)
				Storage.menuResult++;
		} else if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && isOpen())
			choose = true;
	}

	static void handleCommand(Command c) {
		if (c == select)
			choose = true;
		else if (c == back)
			open(MAIN);
	}

	private static boolean isOpen() {
		return Storage.getState() == 4 || Storage.getState() == 14;
	}

	static void update(int frameTime, int currTime) {
		if (!choose || !isOpen())
			return;
		choose = false;
		GameMIDlet game = GameMIDlet.instance;
		int item = Storage.menuResult;
		if (current == MAIN) {
			if (item <= 1) {
				Storage.setSetting(9, item);
				Storage.setState(13);
				game.menuSelected();
			} else if (item == 2) {
				Storage.setSetting(10, 1);
				Storage.setState(5);
				Menu.removeCommand(select);
				Menu.removeCommand(back);
				Scores.listener.onEnter();
			} else if (item == 3)
				open(OPTIONS);
			else {
				Storage.setState(14);
				game.menuSelected();
				open(EXIT);
			}
		} else if (current == OPTIONS) {
			if (item == 0) {
				Storage.setSetting(3, 1 - Storage.getSetting(3));
				game.applySoundSetting();
				open(OPTIONS);
			} else {
				Storage.setState(11);
				game.menuSelected();
				game.menuClosed();
			}
			Storage.menuResult = item;
		} else if (item == 0) {
			Storage.exitAllowed = true;
			game.menuClosed();
		} else {
			open(MAIN);
			game.applySoundSetting();
		}
	}
}
