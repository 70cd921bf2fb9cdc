/*
 * Runs a game's screens as a state machine: a two-stage splash, a loading screen that builds the
 * next screen one step per frame, a level select, a scrolling map of markers, the level itself,
 * two story screens and a pause menu. keyPressed and onCommand only set flags. tick reads those
 * flags for the current screen and clears them through resetInput, and paintScreen draws the same
 * screen. Every screen change goes through enterScreen, which frees the old screen's sprites and
 * routes through the loading screen with nextScreen remembered. Nine saved high scores decide
 * which levels, map markers and stars are open. An open message box takes all input before any
 * screen logic runs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sand extends GameMIDlet implements GameHooks {
	// Screens: 1 loading, 2 level select, 3 map, 4 level, 5 closed,
	// 6 pause, 7 map story, 8 intro story

	static final int[][] scoreTables = { { 3, 5 }, { 4, 5 } };
	/**
	 * Set by pauseGame and cleared by resumeFromPause; while it is true enterScreen does nothing,
	 * so no screen change can start during a pause.
	 */
	private boolean paused = false;
	/**
	 * -1 means the splash is not running, 0 is the first image and 1 the second; keyPressed
	 * handles game input only at -1.
	 */
	private int splashStage = -1;
	/**
	 * Absolute time, in the units of currTime, at which the current splash stage ends.
	 */
	private int splashTimer = -1;
	private boolean skipSplash = false;
	private Image introImage = null;
	private Image outroImage = null;
	/**
	 * paintSplash redraws only while this is set and clears it after drawing.
	 */
	private boolean splashDirty = false;
	/**
	 * These press flags each act for one tick, because tick calls resetInput after handling them.
	 */
	private boolean upPressed = false;
	private boolean downPressed = false;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	private boolean firePressed = false;
	// Scores needed for the first and the second star of each level
	private final int[][] starScores = {
			{ 150, 300 }, { 450, 700 }, { 650, 950 }, { 900, 1300 }, {
					1200,
					1700 }, { 1300, 2000 }, { 2300, 2900 }, { 3200, 4000 }, {
					4200,
					5000 } };
	private AnimSprite selectBackdrop;
	private AnimSprite groundStrip;
	private AnimSprite[] levelButtons;
	private AnimSprite[] starIcons;
	/**
	 * Ranges over 0 to 9 on the level select; entry 9 opens the map instead of starting a level.
	 */
	private int selectedLevel = 0;
	/**
	 * Each key press shifts in the low four bits of its key code, so the int holds only the most
	 * recent eight keys and older ones fall off the top.
	 */
	private int cheatCode = 0;
	private boolean allUnlocked = false;
	private boolean skipEnabled = false;
	private AnimSprite[] mapMarkers;
	private AnimSprite[] selectedMarkers;
	private AnimSprite mapBackground;
	private AnimSprite frontHills;
	private AnimSprite middleHills;
	private AnimSprite backHills;
	private AnimSprite winFlag;
	/**
	 * Marker index from 0 to 18; marker 18 returns to the level select and is always treated as
	 * unlocked.
	 */
	private int mapPosition = 18;
	/**
	 * Milliseconds left in the 500 ms camera pan from marker panFrom to marker panTo; zero or less
	 * means no pan is running.
	 */
	private int panTimer = 0;
	private int panFrom;
	private int panTo;
	private int cameraX;
	private int cameraY;
	/**
	 * Set when a new star leaves all 18 story markers unlocked; buildScreen consumes it when the
	 * map is built and shows a one-time message.
	 */
	private boolean gameCompleted = false;
	/**
	 * Nineteen entries indexed by marker, parallel to selectedMarkerIds and markerTextIds.
	 */
	private final int[] markerIds = { 4194575, 4194578, 4260118, 4325658,
			4325661, 4391202, 4391205, 4456744, 4456748, 4522287, 4522290,
			4653367, 4718907, 4784448, 4849989, 4915529, 4915533, 4981073,
			4129035 };
	private final int[] selectedMarkerIds = { 4194576, 4260116, 4260120,
			4325659, 4325662, 4391203, 4391206, 4456746, 4456749, 4522288,
			4587828, 4653368, 4718909, 4784450, 4915527, 4915531, 4981071,
			4981075, 4129037 };
	private final int[] markerTextIds = { 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E,
			0x4F, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
			0x5A, 0x5B };
	private AnimSprite storyImage;
	private AnimSprite storyFrame;
	private boolean storyShown = false;
	private boolean newStar = false;
	/**
	 * Markers newly reached by the last result, for the first and second star; -1 means none.
	 * Together they queue up to two story screens in a row.
	 */
	private int[] unlockedMarkers = { -1, -1 };
	/**
	 * Copied from mapPosition when a story screen is built. Only markers 0 to 17 reach this point,
	 * which matches the 18 entries of storyImageIds, unlockTextIds and lockedTextIds.
	 */
	private int storyIndex;
	private final int[] storyImageIds = { 1704027, 1835102, 2162787, 2162789,
			2556011, 2556013, 2556014, 2687089, 2752627, 2949239, 3080314,
			3080315, 3145853, 3145854, 3211392, 3342466, 3342467, 3342468 };
	private final int[] unlockTextIds = { 0x5C, 0x5D, 0x5E, 0x5F, 0x60, 0x61,
			0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C,
			0x6D };
	private final int[] lockedTextIds = { 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73,
			0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E,
			0x7F };
	private AnimSprite titleBar;
	private AnimSprite[] pageButtons;
	/**
	 * One array of wrapped lines per page; paintPageText shows a single line at a time and
	 * updatePageText cycles through them.
	 */
	private String[][] pageLines;
	private final int[] levelTextIds = { 61, 62, 63, 64, 65, 66, 67, 68, 69,
			70 };
	private int pageLine = 0;
	private int pageTimer = 0;
	/**
	 * Level picked on the level select; step 0 of the level build reads it to set up the level.
	 */
	private int startLevel;
	/**
	 * False only when both highScores[0] and the first score from table 1 are zero; the level then
	 * runs in its tutorial setup.
	 */
	private boolean tutorialDone;
	private int[] highScores = new int[9];
	/**
	 * Index used for star thresholds while a level runs and when its result is judged.
	 */
	private int scoringLevel;
	private final int[] introTextIds = { 0x2B, 0x2C, 0x2D, 0x2E, 0x2F, 0x30,
			0x31, 0x32, 0x33 };
	/**
	 * Each timer runs a 250 ms animation: the box grows while open counts down and shrinks while
	 * close counts down.
	 */
	private int messageOpenTimer = 0;
	private int messageCloseTimer = 0;
	private boolean messageShown = false;
	private boolean introShown = false;
	/**
	 * Each of these flags lets one message appear at most once per level run; all of them are
	 * reset while the level loads.
	 */
	private boolean targetShown = false;
	private boolean firstStarShown = false;
	private boolean starMessageShown = false;
	private boolean secondStarShown = false;
	private boolean resultShown = false;
	private boolean tutorialMessageShown = false;
	/**
	 * Work to run when the menu closes: 1 and 2 open an overlay and 3 asks to exit. menuClosed
	 * always sets it back to 0.
	 */
	private int pendingAction = 0;
	/**
	 * Mirrors setting 3: on when that setting is 0.
	 */
	private boolean soundOn = true;
	private boolean restartMusic = false;
	private static Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Font pageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private Image menuIcon = null;
	/**
	 * Built lazily by rebuildCommands and shared statically. Index 0 is the pause command, 1 the
	 * OK command and 2 to 4 are BACK commands.
	 */
	static Command[] commands;
	private Image backgroundImage;
	private int screen;
	/**
	 * Screen that the loading screen switches to once loadStep reaches 10.
	 */
	private int nextScreen;
	private int screenBeforePause;
	/**
	 * Progress from 0 to 10 of buildScreen, also drawn by paintProgressBar; pauseGame resets it to
	 * 0.
	 */
	private int loadStep;
	/**
	 * Frame time gathered for the level; the level only updates once at least 20 ms has built up.
	 */
	private int elapsed;
	private LevelView levelView;
	/**
	 * Defers pausing so pauseGame runs at the start of the next tick rather than inside onPause or
	 * a command callback.
	 */
	private boolean pauseRequested = false;
	boolean backRequested = false;

	public Sand() {
		// Icon for the pause command that rebuildCommands attaches to commands[0].
		menuIcon = TextTable.loadImage(2);
	}

	protected final void loadResources() {
		try {
			// A failure while loading sprites is ignored, and the background image is still loaded
			// afterwards.
			AnimSprite.loadAll();
		} catch (Exception e) {
		}
		backgroundImage = AnimSprite.loadImage(6357407);
	}

	protected final void onResume() {
		// Music restarts only outside state 13; in that state onPause has queued a pause, and
		// resuming from it restarts music itself.
		if (Storage.getState() != 13)
			playMusic(131078);
	}

	protected final void onPause() {
		stopMusic();
		if (Storage.getState() == 13)
			pauseRequested = true;
	}

	/**
	 * A menu result of 0 returns to the saved screen and restarts that screen's music; any other
	 * result closes the level. Both paths clear paused and reapply the sound setting.
	 */
	private final void resumeFromPause() {
		Menu.removeCommand(commands[1]);
		resetInput();
		if (Storage.menuResult == 0) {
			screen = screenBeforePause;
			switch (screen) {
			// The loading screen starts no music here, because its own buildScreen steps start the
			// music for the screen being built.
			case 1:
				break;
			case 3:
			case 7:
			case 8:
				playMusic(196615);
				break;
			case 4:
				playMusic(262152);
				break;
			default:
				playMusic(131078);
				break;
			}
			rebuildCommands();
			resetTimer();
		} else
			closeLevel();
		paused = false;
		applySoundSetting();
	}

	/**
	 * The pause menu opens only when the pause screen is not already up, busyState is -1, storage
	 * state is 13 and the sub-state is not 2.
	 */
	private void pauseGame() {
		if (screen != 6 && busyState == -1 && Storage.getState() == 13
				&& Storage.getSubState() != 2) {
			paused = true;
			// For the loading screen, resetting loadStep makes buildScreen start again from its
			// first step after resume.
			if (screen == 4 || screen == 1) {
				Menu.removeCommand(commands[0]);
				loadStep = 0;
			}
			screenBeforePause = screen;
			screen = 6;
			// Any open message or story box is dropped, because Renderer is reused for the pause
			// menu's two items.
			messageShown = false;
			storyShown = false;
			Renderer.setMenu(2, null, TextTable.getText(0x23), 0, 0, 0,
					GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
			Renderer.setItem(0, null, TextTable.getText(0x24), 0);
			Renderer.setItem(1, null, TextTable.getText(0x25), 0);
			Overlay.init(0, 2, null);
			rebuildCommands();
			resetInput();
			return;
		}
	}

	/**
	 * Screen 5 is idle in tick. Setting pendingAction to 2 makes menuClosed open overlay 2 when
	 * the menu next closes.
	 */
	private void closeLevel() {
		if (levelView != null) {
			levelView.dispose();
			levelView = null;
		}
		playMusic(131078);
		pendingAction = 2;
		screen = 5;
		resetInput();
	}

	/**
	 * Removes all five commands and then adds only those that fit the current screen. The loading
	 * screen gets none, and unlisted screens, including the level, get the pause command with its
	 * icon.
	 */
	final void rebuildCommands() {
		if (commands == null) {
			commands = new Command[5];
			commands[0] = new Command("", Command.BACK, 1);
			commands[1] = new Command(TextTable.getText(0x6), Command.OK, 1);
			commands[2] = new Command(TextTable.getText(0x9), Command.BACK, 1);
			commands[3] = new Command(TextTable.getText(0x7), Command.BACK, 1);
			commands[4] = new Command(TextTable.getText(0x8), Command.BACK, 1);
		}
		for (int i = 0; i < 5; i++)
			Menu.removeCommand(commands[i]);
		switch (screen) {
		case 1:
			return;
		case 2:
			Menu.addCommand(commands[1], null);
			Menu.addCommand(commands[4], null);
			return;
		case 3:
			Menu.addCommand(commands[1], null);
			Menu.addCommand(commands[2], null);
			return;
		case 6:
			Menu.addCommand(commands[1], null);
			return;
		case 7:
			if (!storyShown) {
				Menu.addCommand(commands[3], null);
				return;
			}
			// While the story text is open on screen 7, no command is added.
			break;
		default:
			Menu.addCommand(commands[0], menuIcon);
			break;
		}
	}

	private void playMusic(int id) {
		// Music plays only when setting 3 is 0, and id -1 is skipped.
		if (Storage.getSetting(3) == 0 && id != -1)
			Music.play(id, -1);
	}

	private void stopMusic() {
		Music.stop();
	}

	/**
	 * Reads nine ints in level order from the "bikini" record. Any failure, such as a missing
	 * record, is swallowed; scores read before the failure stay and the rest keep their earlier
	 * values.
	 */
	protected final void loadProgress() {
		try {
			DataInputStream dIS = Storage.openInput("bikini");
			for (int i = 0; i < 9; i++)
				highScores[i] = dIS.readInt();
			Storage.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the nine scores in the same order that loadProgress reads them; failures are ignored.
	 */
	protected final void saveProgress() {
		try {
			DataOutputStream dOS = Storage.openOutput("bikini");
			for (int i = 0; i < 9; i++)
				dOS.writeInt(highScores[i]);
			Storage.close();
		} catch (Exception e) {
		}
	}

	protected final void loadSplash() {
		introImage = TextTable.loadImage(3);
		outroImage = TextTable.loadImage(0x10005);
	}

	protected final void unloadSplash() {
		introImage = null;
		outroImage = null;
	}

	/**
	 * Returns true while the splash is still running. Because the stages are checked one after
	 * another, a call can leave one stage and test the next; skipSplash is cleared on that change,
	 * so one key press skips only one stage.
	 */
	protected final boolean updateSplash(int lastFrameStart, int currTime) {
		boolean result = true;
		if (splashStage == -1) {
			// The first call arms a 2000 ms timer for stage 0; stage 1 then gets 5000 ms and
			// starts the music.
			splashTimer = currTime + 2000;
			splashStage = 0;
			splashDirty = true;
		}
		if (splashStage == 0) {
			if (splashTimer < currTime || skipSplash) {
				splashTimer = currTime + 5000;
				splashStage = 1;
				skipSplash = false;
				playMusic(131078);
			}
			splashDirty = true;
		}
		if (splashStage == 1) {
			if (splashTimer < currTime || skipSplash) {
				// Back at -1, the splash can run again from the start on a later call, and
				// keyPressed resumes normal input.
				splashStage = -1;
				result = false;
				skipSplash = false;
			}
			splashDirty = true;
		}
		return result;
	}

	/**
	 * Stage 0 draws the first image centred on white and stage 1 draws the second centred on blue.
	 * Nothing is drawn unless updateSplash marked the splash dirty.
	 */
	protected final void paintSplash(Graphics g) {
		if (splashDirty) {
			if (splashStage == 0) {
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				if (introImage != null)
					g.drawImage(introImage, GameMIDlet.screenWidth >> 1,
							GameMIDlet.screenHeight >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
			} else if (splashStage == 1) {
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.setColor(0x32B5FF);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				if (outroImage != null)
					g.drawImage(outroImage, GameMIDlet.screenWidth >> 1,
							GameMIDlet.screenHeight >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
			}
			splashDirty = false;
		}
	}

	public final void tick(int lastFrameTime, int currTime) {
		// A negative frame time is replaced with 125 ms, so the timers below still advance.
		if (lastFrameTime < 0)
			lastFrameTime = 125;
		if (pauseRequested) {
			pauseRequested = false;
			pauseGame();
		}
		// Except on the loading and pause screens, an open message box takes every tick. It grows
		// for 250 ms, then fire scrolls it or, at the end of the text, starts a 250 ms shrink.
		// After the shrink, messageShown clears and the commands are rebuilt. Returning early
		// keeps all screen logic waiting until then.
		if (messageShown && screen != 1 && screen != 6) {
			if (messageOpenTimer > 0)
				messageOpenTimer -= lastFrameTime;
			else if (messageCloseTimer > 0) {
				messageCloseTimer -= lastFrameTime;
				if (messageCloseTimer <= 0) {
					messageShown = false;
					rebuildCommands();
				}
			} else if (firePressed) {
				if (Renderer.isAtEnd()) {
					Renderer.close();
					messageCloseTimer = 250;
				} else
					Renderer.scroll(1);
			} else if (upPressed)
				Renderer.scroll(-1);
			else if (downPressed)
				Renderer.scroll(1);
			resetInput();
			return;
		}
		switch (screen) {
		case 1:
			// Build steps 0 to 9 take one tick each, so ten frames pass before the switch to
			// nextScreen.
			if (loadStep < 10) {
				buildScreen();
				loadStep++;
				return;
			}
			resetTimer();
			screen = nextScreen;
			rebuildCommands();
			resetInput();
			return;
		case 2: {
			int selLvl = selectedLevel;
			// Left and right wrap over entries 0 to 9 and skip locked levels. Entry 9 always has
			// status 1, so the loop ends; for example, left from 0 lands on 9.
			if (leftPressed) {
				do {
					selectedLevel--;
					if (selectedLevel < 0)
						selectedLevel = 9;
				} while (levelStatus(selectedLevel) == 0);
				animateNavButton(0);
			}
			if (rightPressed) {
				do {
					selectedLevel++;
					if (selectedLevel >= 10)
						selectedLevel = 0;
				} while (levelStatus(selectedLevel) == 0);
				animateNavButton(1);
			}
			if (firePressed) {
				// Fire on entries 0 to 8 starts that level; entry 9 opens the map at marker 18.
				if (selectedLevel < 9) {
					startLevel = selectedLevel;
					enterScreen(4);
					return;
				}
				mapPosition = 18;
				enterScreen(3);
				return;
			}
			// On a new selection, the new button gets highlight frame 1 and the old one goes back
			// to locked frame 2 or normal frame 0. The page text then restarts at its first line
			// with a 2000 ms wait.
			if (selectedLevel != selLvl) {
				levelButtons[selectedLevel].setFrame(1, true, true);
				if (levelStatus(selLvl) == 0)
					levelButtons[selLvl].setFrame(2, true, true);
				else
					levelButtons[selLvl].setFrame(0, true, true);
				pageLine = 0;
				pageTimer = 2000;
			}
			for (int j = 0; j < 10; j++)
				levelButtons[j].update(lastFrameTime);
			updatePageText(lastFrameTime, selectedLevel);
			resetInput();
			return;
		}
		case 3: {
			// A new move is read only when no pan is running. Marker 18 is always unlocked, so
			// both loops end.
			if (panTimer <= 0) {
				panFrom = mapPosition;
				if (leftPressed) {
					do {
						mapPosition--;
						if (mapPosition < 0)
							mapPosition = 18;
					} while (!isMarkerUnlocked(mapPosition));
					animateNavButton(0);
				}
				if (rightPressed) {
					do {
						mapPosition++;
						if (mapPosition >= 19)
							mapPosition = 0;
					} while (!isMarkerUnlocked(mapPosition));
					animateNavButton(1);
				}
				panTo = mapPosition;
				// A new marker's text restarts at its first line, as on the level select.
				if (panTo != panFrom) {
					panTimer = 500;
					pageLine = 0;
					pageTimer = 2000;
				}
				cameraX = mapMarkers[panFrom].getX();
				cameraY = mapMarkers[panFrom].getY();
			} else {
				// The camera slides linearly toward panTo. For example, with markers at x 100 and
				// 300 and 125 ms left, cameraX = 300 - 200 * 125 / 500 = 250.
				int pX = mapMarkers[panTo].getX() - mapMarkers[panFrom].getX();
				int pY = mapMarkers[panTo].getY() - mapMarkers[panFrom].getY();
				panTimer -= lastFrameTime;
				cameraX = mapMarkers[panTo].getX() - pX * panTimer / 500;
				cameraY = mapMarkers[panTo].getY() - pY * panTimer / 500;
			}
			// Fire on marker 18 returns to the level select. Any other marker opens its story
			// screen with newStar false, so the lockedTextIds text is shown.
			if (firePressed) {
				if (mapPosition == 18) {
					selectedLevel = 0;
					enterScreen(2);
					return;
				}
				unlockedMarkers[0] = -1;
				unlockedMarkers[1] = -1;
				newStar = false;
				enterScreen(7);
				return;
			}
			for (int i = 0; i < 19; i++)
				selectedMarkers[i].update(lastFrameTime);
			updatePageText(lastFrameTime, mapPosition);
			resetInput();
			// The back command is acted on here, after the press flags have been cleared.
			if (backRequested) {
				backRequested = false;
				selectedLevel = 0;
				enterScreen(2);
				return;
			}
			break;
		}
		case 4: {
			// Opening messages come one per tick, first the intro and then the target. showMessage
			// sets messageShown, so later ticks handle the box until it closes.
			if (!introShown) {
				if (!tutorialDone) {
					showMessage(TextTable.format(0x2A, new String[] { "5" }));
				} else if (Storage.getSetting(9) == 1) {
					int[] scores = Scores.get(1, 0);
					if (scores[0] == 0)
						showMessage(TextTable.getText(0x87));
					else {
						String hs = "" + scores[0];
						showMessage(TextTable.format(0x38, new String[] { hs }));
					}
				} else if (highScores[scoringLevel] == 0)
					showMessage(TextTable.getText(introTextIds[scoringLevel]));
				introShown = true;
			} else if (!targetShown) {
				// The target is the next star not yet earned. For example, level 1 with a best of
				// 400 and thresholds 450 and 700 asks for 450.
				if (highScores[scoringLevel] < starScores[scoringLevel][0]) {
					String toPass = "" + starScores[scoringLevel][0];
					String p;
					if (scoringLevel == 8)
						p = TextTable.format(0x35, new String[] { toPass });
					else
						p = TextTable.format(0x34, new String[] { toPass });
					showMessage(p);
				} else if (highScores[scoringLevel] < starScores[scoringLevel][1]) {
					String toPass = "" + starScores[scoringLevel][1];
					showMessage(TextTable.format(0x35, new String[] { toPass }));
				} else {
					String hs = "" + highScores[scoringLevel];
					showMessage(TextTable.format(0x38, new String[] { hs }));
				}
				targetShown = true;
			}
			// The level advances only once 20 ms has built up, and by at most 125 ms per step, so
			// a long stall cannot jump the game forward.
			if (!levelView.finished) {
				elapsed += lastFrameTime;
				if (elapsed >= 20) {
					if (elapsed > 125)
						elapsed = 125;
					levelView.update(elapsed);
					elapsed = 0;
					return;
				}
				break;
			}
			// Once the level has finished, each result step shows one message and returns; the
			// next step runs only after that box has closed.
			int score = levelView.score;
			if (Storage.getSetting(9) == 0) {
				if (!tutorialDone) {
					if (!tutorialMessageShown) {
						showMessage(TextTable.getText(0x3A));
						tutorialMessageShown = true;
						return;
					}
					if (!paused)
						tutorialDone = true;
					saveProgress();
					selectedLevel = 0;
					enterScreen(2);
					return;
				}
				// These flags were preset during loading for stars already earned, so only stars
				// new in this run produce messages.
				if (!firstStarShown && score >= starScores[scoringLevel][0]) {
					if (scoringLevel < 8)
						showMessage(TextTable.getText(0x36));
					firstStarShown = true;
					return;
				}
				if (!starMessageShown && score >= starScores[scoringLevel][0]) {
					showMessage(TextTable.getText(0x37));
					starMessageShown = true;
					return;
				}
				if (!secondStarShown && score >= starScores[scoringLevel][1]) {
					showMessage(TextTable.getText(0x37));
					secondStarShown = true;
					return;
				}
				if (!resultShown) {
					// With both stars already held, the message is a new high score or not.
					// Otherwise a message appears here only when neither star is new.
					if (highScores[scoringLevel] >= starScores[scoringLevel][1]) {
						if (score > highScores[scoringLevel]) {
							String hs = "" + score;
							showMessage(TextTable.format(0x39, new String[] { hs }));
						} else
							showMessage(TextTable.getText(0x3C));
					} else {
						boolean newOneStar = false;
						boolean newTwoStars = false;
						if (highScores[scoringLevel] < starScores[scoringLevel][0]
								&& score >= starScores[scoringLevel][0])
							newOneStar = true;
						if (highScores[scoringLevel] < starScores[scoringLevel][1]
								&& score >= starScores[scoringLevel][1])
							newTwoStars = true;
						if (!newOneStar && !newTwoStars) {
							showMessage(TextTable.getText(0x3B));
						}
					}
					resultShown = true;
					return;
				}
				// The first star of level n unlocks marker 2n and the second unlocks 2n+1. For
				// example, on level 3 (thresholds 900 and 1300) a best of 800 and a score of 1000
				// unlock marker 6 only.
				int oldHighScore = highScores[scoringLevel];
				if (score > oldHighScore)
					highScores[scoringLevel] = score;
				unlockedMarkers[0] = -1;
				unlockedMarkers[1] = -1;
				if (oldHighScore < starScores[scoringLevel][0]
						&& score >= starScores[scoringLevel][0]) {
					unlockedMarkers[0] = scoringLevel * 2;
				}
				if (oldHighScore < starScores[scoringLevel][1]
						&& score >= starScores[scoringLevel][1]) {
					unlockedMarkers[1] = scoringLevel * 2 + 1;
				}
				// The sum of all nine high scores is sent to table 0.
				int total = 0;
				for (int i = 0; i < 9; i++)
					total += highScores[i];
				Scores.submit(0, new int[] { total }, null);
				if (Storage.submitExtraScore) {
					int[] converted = new int[1];
					// Integer form of 200 - 630000 / (3600 + 2.4 * score). A score of 0 gives 200
					// - 175 = 25 and a score of 1000 gives 200 - 105 = 95; the value rises toward
					// 200 as the score grows.
					converted[0] = 200 - 630000 / (3600 + 24 * score / 10);
					Scores.submit(-1, converted, null);
				}
				saveProgress();
				// The first new marker is shown now. A second one stays in unlockedMarkers[1], and
				// the story screen shows it on the next fire.
				if (unlockedMarkers[0] >= 0) {
					mapPosition = unlockedMarkers[0];
					unlockedMarkers[0] = -1;
					newStar = true;
					enterScreen(7);
					return;
				}
				if (unlockedMarkers[1] >= 0) {
					mapPosition = unlockedMarkers[1];
					unlockedMarkers[1] = -1;
					newStar = true;
					enterScreen(7);
					return;
				}
				selectedLevel = 0;
				enterScreen(2);
				return;
			}
			// In the other mode, the tutorial ends by loading the level again, now with
			// tutorialDone set.
			if (!tutorialDone) {
				if (!tutorialMessageShown) {
					showMessage(TextTable.getText(0x3A));
					tutorialMessageShown = true;
					return;
				}
				tutorialDone = true;
				enterScreen(4);
				return;
			}
			if (!resultShown) {
				int[] entry = { score };
				if (Storage.submitExtraScore) {
					int[] converted = new int[1];
					converted[0] = 200 - 630000 / (3600 + 24 * score / 10);
					Scores.submit(-1, converted, null);
				}
				// A return of 1 from submitting to table 1 selects the new-best message.
				if (Scores.submit(1, entry, null) == 1) {
					String hs = "" + score;
					showMessage(TextTable.format(0x39, new String[] { hs }));
				} else
					showMessage(TextTable.getText(0x3C));
				resultShown = true;
				return;
			}
			// After its result message, this mode always goes to the closed screen and the menu.
			closeLevel();
			return;
		}
		case 5:
			return;
		case 6:
			// The pause menu is driven by Overlay here; resume and key navigation are handled in
			// keyPressed.
			Renderer.scroll(0);
			Overlay.update(lastFrameTime, currTime);
			resetInput();
			break;
		case 7:
			// Fire scrolls the story text and, at its end, closes it. The next fire then chains: a
			// queued second marker comes first. After a new star, all 18 markers unlocked leads to
			// the completed map and otherwise to the level select; without a new star, it goes
			// back to the map.
			if (storyShown) {
				if (firePressed) {
					if (Renderer.isAtEnd()) {
						Renderer.close();
						storyShown = false;
						rebuildCommands();
					} else
						Renderer.scroll(1);
				} else if (upPressed)
					Renderer.scroll(-1);
				else if (downPressed)
					Renderer.scroll(1);
			} else if (firePressed) {
				if (unlockedMarkers[1] >= 0) {
					mapPosition = unlockedMarkers[1];
					unlockedMarkers[1] = -1;
					enterScreen(7);
				} else if (newStar) {
					boolean allCompleted = true;
					for (int i = 0; i < 18; i++)
						if (!isMarkerUnlocked(i))
							allCompleted = false;
					if (allCompleted) {
						gameCompleted = true;
						enterScreen(3);
					} else {
						selectedLevel = 0;
						enterScreen(2);
					}
				} else
					enterScreen(3);
			}
			resetInput();
			return;
		case 8:
			// On the intro story, down at the end also closes the box. Once it is closed, the next
			// tick goes on without a key press: to the first level if the tutorial is pending,
			// otherwise to the level select.
			if (storyShown) {
				if (firePressed) {
					if (Renderer.isAtEnd()) {
						Renderer.close();
						storyShown = false;
						rebuildCommands();
					} else
						Renderer.scroll(1);
				} else if (upPressed)
					Renderer.scroll(-1);
				else if (downPressed) {
					if (Renderer.isAtEnd()) {
						Renderer.close();
						storyShown = false;
						rebuildCommands();
					} else
						Renderer.scroll(1);
				}
			} else if (!tutorialDone)
				enterScreen(4);
			else {
				selectedLevel = 0;
				enterScreen(2);
			}
			resetInput();
			return;
		default:
			break;
		}
	}

	/**
	 * Sets the audio enable from setting 3. Music restarts when sound has just turned on or when
	 * restartMusic was set before the exit menu.
	 */
	protected final void applySoundSetting() {
		boolean wasOn = soundOn;
		int sound = Storage.getSetting(3);
		if (sound == 0) {
			soundOn = true;
		} else
			soundOn = false;
		Music.setEnabled(soundOn);
		if ((restartMusic || !wasOn) && soundOn) {
			restartMusic = false;
			Music.play(131078, -1);
		}
	}

	/**
	 * State 11 clears and saves all scores and queues overlay 1. State 13 starts play: setting 9
	 * equal to 1 goes straight to a level, a zero first score shows the intro story, and otherwise
	 * the level select opens. State 14 stops music and queues the exit action. The states that
	 * break fall through to clear pendingAction.
	 */
	public final void menuSelected() {
		resetInput();
		switch (Storage.getState()) {
		case 11:
			for (int i = 0; i < 9; i++)
				highScores[i] = 0;
			saveProgress();
			pendingAction = 1;
			rebuildCommands();
			mapPosition = 18;
			return;
		case 13: {
			int[] scores = Scores.get(1, 0);
			if (highScores[0] == 0 && scores[0] == 0)
				tutorialDone = false;
			else
				tutorialDone = true;
			if (Storage.getSetting(9) == 1) {
				enterScreen(4);
				break;
			}
			if (highScores[0] == 0) {
				enterScreen(8);
				break;
			}
			selectedLevel = 0;
			enterScreen(2);
			break;
		}
		case 14:
			restartMusic = true;
			Music.stop();
			pendingAction = 3;
			return;
		default:
			break;
		}
		pendingAction = 0;
		rebuildCommands();
	}

	/**
	 * Runs the queued action once and then clears it; exit happens only when Storage allows it.
	 */
	public final void menuClosed() {
		switch (pendingAction) {
		case 1:
			Menu.removeCommand(commands[0]);
			Overlay.open(1);
			break;
		case 2:
			Menu.removeCommand(commands[0]);
			Overlay.open(2);
			break;
		case 3:
			if (Storage.exitAllowed) {
				Notice.text = TextTable.getText(40);
				Storage.setState(6);
			}
			break;
		default:
			break;
		}
		pendingAction = 0;
	}

	/**
	 * Draws the current screen; an open message box is painted last, on top of it.
	 */
	public final void paintScreen(Graphics g, boolean repaintAll) {
		switch (screen) {
		case 1:
			paintProgressBar(g);
			break;
		case 2: {
			// The backdrop is anchored at bottom centre. The ground strip is tiled at skyLimit,
			// with sky colour above and a darker fill below it. The selected button is painted
			// last so it overlaps its neighbours.
			int centerX = GameMIDlet.screenWidth >> 1;
			int centerY = GameMIDlet.screenHeight - (selectBackdrop.getHeight() >> 1);
			int stripWidth = groundStrip.getWidth();
			int stripHeight = groundStrip.getHeight();
			int skyLimit = centerY - selectBackdrop.getY();
			for (int i = 0; i < GameMIDlet.screenWidth; i += stripWidth)
				groundStrip.paint(g, i, skyLimit);
			g.setColor(0x42B0FF);
			g.fillRect(0, 0, GameMIDlet.screenWidth, skyLimit);
			g.setColor(0x0881CD);
			g.fillRect(0, skyLimit + stripHeight, GameMIDlet.screenWidth,
					GameMIDlet.screenHeight - (skyLimit + stripHeight));
			selectBackdrop.paint(g, centerX, centerY);
			for (int i = 0; i < 10; i++)
				if (i != selectedLevel)
					levelButtons[i].paint(g, centerX, centerY);
			levelButtons[selectedLevel].paint(g, centerX, centerY);
			paintPageText(g, selectedLevel);
			// The right icon is the second star and the left icon the first; icon 1 is drawn when
			// the threshold is reached and icon 0 otherwise.
			if (selectedLevel != 9) {
				int offsetX = GameMIDlet.screenWidth >> 5;
				int offsetY = GameMIDlet.screenHeight >> 5;
				int x = GameMIDlet.screenWidth - starIcons[1].getWidth() - offsetX;
				int y = titleBar.getHeight() + offsetY;
				if (highScores[selectedLevel] >= starScores[selectedLevel][1])
					starIcons[1].paint(g, x, y);
				else
					starIcons[0].paint(g, x, y);
				int x2 = x - (starIcons[1].getWidth() + offsetX);
				if (highScores[selectedLevel] >= starScores[selectedLevel][0]) {
					starIcons[1].paint(g, x2, y);
					break;
				}
				starIcons[0].paint(g, x2, y);
			}
			break;
		}
		case 3: {
			// Clamps the camera so the view stays within half the map width on each side and no
			// higher than half the screen. For example, a 600-wide map on a 240-wide screen keeps
			// mX between -180 and 180.
			int mX = cameraX;
			int mY = cameraY;
			int maxX = mapBackground.getWidth() >> 1;
			int minX = -(mapBackground.getWidth() >> 1);
			if (mX > maxX - (GameMIDlet.screenWidth >> 1))
				mX = maxX - (GameMIDlet.screenWidth >> 1);
			if (mX < minX + (GameMIDlet.screenWidth >> 1))
				mX = minX + (GameMIDlet.screenWidth >> 1);
			if (mY < GameMIDlet.screenHeight >> 1)
				mY = GameMIDlet.screenHeight >> 1;
			int orX = (GameMIDlet.screenWidth >> 1) + mX;
			int orY = (GameMIDlet.screenHeight >> 1) + mY;
			paintMapBackdrop(g, mX, mY);
			// The win flag is drawn only when every marker is unlocked. The selected marker is
			// drawn after the others so it sits on top.
			boolean lvlComplete = true;
			for (int iL = 0; iL < 19; iL++) {
				if (isMarkerUnlocked(iL)) {
					if (iL != mapPosition)
						mapMarkers[iL].paint(g, orX, orY);
				} else
					lvlComplete = false;
			}
			if (lvlComplete)
				winFlag.paint(g, orX, orY);
			selectedMarkers[mapPosition].paint(g, orX, orY);
			paintPageText(g, mapPosition);
			break;
		}
		case 4:
			levelView.paint(g);
			break;
		case 6:
			// The pause screen asks for a full repaint every frame.
			Storage.repaintAll = true;
			paintBackground(g);
			Renderer.paint(g);
			break;
		case 7:
		case 8: {
			// The story screens hold the camera at half the screen width, limited by the map
			// half-width, and anchor the story image at the bottom-left corner.
			int maxXCam = mapBackground.getWidth() >> 1;
			int camX = GameMIDlet.screenWidth >> 1;
			if (camX > maxXCam - (GameMIDlet.screenWidth >> 1))
				camX = maxXCam - (GameMIDlet.screenWidth >> 1);
			paintMapBackdrop(g, camX, GameMIDlet.screenHeight >> 1);
			int offY = GameMIDlet.screenHeight;
			storyImage.paint(g, 0, offY);
			if (storyShown) {
				storyFrame.paint(g, 0, offY);
				Renderer.paint(g);
				Renderer.scroll(0);
			}
			break;
		}
		default:
			break;
		}
		if (messageShown)
			paintMessage(g);
	}

	public final void keyPressed(int keyCode, int gameAction) {
		// While the splash runs, any key only sets skipSplash. Otherwise the mapped action also
		// goes to the level, and key 0 skips the level once that has been enabled.
		if (splashStage == -1) {
			int action = keyToAction(keyCode, gameAction);
			if (screen == 4) {
				levelView.keyPressed(action);
				if (skipEnabled && action == 5)
					levelView.skipLevel();
			}
			switch (action) {
			case 0:
				leftPressed = true;
				break;
			case 1:
				rightPressed = true;
				break;
			case 2:
				firePressed = true;
				break;
			case 3:
				upPressed = true;
				break;
			case 4:
				downPressed = true;
				break;
			default:
				break;
			}
			if (screen == 6) {
				// On the pause screen, key 5 or fire resumes, while 2, 8, up and down move within
				// the Overlay menu.
				if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
					resumeFromPause();
					return;
				}
				if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM8
						|| gameAction == Canvas.DOWN) {
					Overlay.keyPressed(keyCode, gameAction);
					return;
				}
			} else if (screen == 2) {
				// Typed key sequences unlock the cheats
				cheatCode <<= 4;
				cheatCode |= (keyCode & 0xF);
				// Matching one of these values sets its flag, shows a message and clears the
				// input.
				if (cheatCode == 2019764633) {
					skipEnabled = true;
					showMessage(TextTable.getText(0x84));
					resetInput();
					return;
				}
				if (cheatCode == 2019763304) {
					allUnlocked = true;
					showMessage(TextTable.getText(0x83));
					resetInput();
					return;
				}
			}
		} else
			skipSplash = true;
	}

	/**
	 * Only the level receives releases; the other screens rely on resetInput to clear their press
	 * flags.
	 */
	public final void keyReleased(int keyCode, int gameAction) {
		int action = keyToAction(keyCode, gameAction);
		if (screen == 4)
			levelView.keyReleased(action);
	}

	/**
	 * Most commands become press flags, so tick handles them in its normal order. commands[0]
	 * stops the music and only queues the pause.
	 */
	public final void onCommand(Command c) {
		if (c == commands[0]) {
			stopMusic();
			pauseRequested = true;
			return;
		}
		if (c == commands[1]) {
			if (screen == 3 || screen == 2) {
				firePressed = true;
				return;
			}
			if (screen == 6) {
				resumeFromPause();
				return;
			}
		} else if (c == commands[2]) {
			if (screen == 3) {
				selectedLevel = 0;
				backRequested = true;
				return;
			}
		} else if (c == commands[3]) {
			if (screen == 7) {
				firePressed = true;
				return;
			}
		} else if (c == commands[4] && screen == 2)
			closeLevel();
	}

	public final int[][] getScoreTables() {
		return scoreTables;
	}

	/**
	 * Returns the value as a decimal string and ignores the table and column.
	 */
	public final String formatValue(int table, int column, int value) {
		return "" + value;
	}

	/**
	 * Also releases level actions 0 and 1, so a held left or right does not stay active after
	 * input is cleared.
	 */
	private void resetInput() {
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		if (levelView != null) {
			levelView.keyReleased(0);
			levelView.keyReleased(1);
		}
	}

	// Maps a key code or game action to 0 left, 1 right, 2 fire, 3 up,
	// 4 down, 5 key 0
	private int keyToAction(int keyCode, int gameAction) {
		int action = -1;
		// Number key codes take precedence. Other keys fall back to the MIDP game actions UP,
		// LEFT, RIGHT, DOWN and FIRE, and anything else gives -1.
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			action = 5;
			break;
		case Canvas.KEY_NUM2:
			action = 3;
			break;
		case Canvas.KEY_NUM4:
			action = 0;
			break;
		case Canvas.KEY_NUM5:
			action = 2;
			break;
		case Canvas.KEY_NUM6:
			action = 1;
			break;
		case Canvas.KEY_NUM8:
			action = 4;
			break;
		default:
			switch (gameAction) {
			case Canvas.UP:
				action = 3;
				break;
			case Canvas.LEFT:
				action = 0;
				break;
			case Canvas.RIGHT:
				action = 1;
				break;
			case Canvas.DOWN:
				action = 4;
				break;
			case Canvas.FIRE:
				action = 2;
				break;
			default:
				break;
			}
			break;
		}
		return action;
	}

	protected final void paintBackground(Graphics g) {
		g.setColor(0x32B5FF);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.drawImage(backgroundImage, GameMIDlet.screenWidth,
				GameMIDlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Draws ten outlined squares, each a twentieth of the screen width, spaced half a square
	 * apart. The current step is filled, with the two steps before it in lighter colours. For
	 * example, a 240-wide screen gives 12-pixel squares starting at x 33 and ending at 207, which
	 * centres them.
	 */
	private void paintProgressBar(Graphics g) {
		int selW, selH;
		selH = selW = GameMIDlet.screenWidth / 20;
		int px = selW / 2;
		int px_start = GameMIDlet.screenWidth / 2 - 4 * selW - 4 * px - px / 2
				- selW / 2;
		int py_start = GameMIDlet.screenHeight - selH * 4;
		g.setColor(0x32B5FF);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		for (int i = 0; i < 10; i++) {
			if (i == loadStep) {
				g.setColor(0x3EDD);
				g.fillRect(px_start - selW / 2 + (selW + px) * i, py_start,
						selW, selH);
			} else if (i == loadStep - 1) {
				g.setColor(0x0E74DD);
				g.fillRect(px_start - selW / 2 + (selW + px) * i, py_start,
						selW, selH);
			} else if (i == loadStep - 2) {
				g.setColor(0x1E9BF3);
				g.fillRect(px_start - selW / 2 + (selW + px) * i, py_start,
						selW, selH);
			}
			g.setColor(0x3EDD);
			g.drawRect(px_start - selW / 2 + (selW + px) * i, py_start, selW,
					selH);
		}
	}

	/**
	 * Does nothing while paused. Otherwise the old screen is left unless it was the closed or
	 * loading screen, and the loading screen starts at step 0.
	 */
	private void enterScreen(int next) {
		if (!paused) {
			if (screen != 5 && screen != 1)
				leaveScreen();
			loadStep = 0;
			screen = 1;
			nextScreen = next;
			stopMusic();
			messageShown = false;
			rebuildCommands();
		}
	}

	/**
	 * Map, select and story screens release all sprites and drop their references; the level
	 * screen disposes its level view.
	 */
	private void leaveScreen() {
		switch (screen) {
		case 2:
			AnimSprite.releaseAll();
			clearAssets();
			return;
		case 3:
			AnimSprite.releaseAll();
			clearAssets();
			return;
		case 4:
			levelView.dispose();
			levelView = null;
			return;
		case 7:
		case 8:
			AnimSprite.releaseAll();
			clearAssets();
			break;
		default:
			break;
		}
	}

	// Loads the next screen one step per frame
	private void buildScreen() {
		// Step 0 drops the old sprite references. Only a few steps do work for each screen, and
		// the empty ones still advance the progress bar.
		if (loadStep == 0)
			clearAssets();
		switch (nextScreen) {
		case 2:
			switch (loadStep) {
			case 4:
				titleBar = new AnimSprite(1, 6881714);
				// The page buttons must exist before step 9, because setPages measures them to
				// find the text width.
				pageButtons = new AnimSprite[2];
				pageButtons[0] = new AnimSprite(0, new int[] { 3735755, 3801294 });
				pageButtons[1] = new AnimSprite(0, new int[] { 3801296, 3866835 });
				break;
			case 5:
				selectBackdrop = new AnimSprite(1, 7012788);
				groundStrip = new AnimSprite(1, 6816171);
				starIcons = new AnimSprite[2];
				starIcons[0] = new AnimSprite(1, 6816173);
				starIcons[1] = new AnimSprite(1, 6881712);
				levelButtons = new AnimSprite[10];
				levelButtons[0] = new AnimSprite(0, new int[] { 3866839, 3866841, 3866837 });
				levelButtons[1] = new AnimSprite(0, new int[] { 3866844, 3866846, 3866842 });
				levelButtons[2] = new AnimSprite(0, new int[] { 3866849, 3866851, 3866847 });
				levelButtons[3] = new AnimSprite(0, new int[] { 3866853, 3866854, 3866852 });
				levelButtons[4] = new AnimSprite(0, new int[] { 3866856, 3866857, 3866855 });
				levelButtons[5] = new AnimSprite(0, new int[] { 3866859, 3866860, 3866858 });
				levelButtons[6] = new AnimSprite(0, new int[] { 3866862, 3866863, 3866861 });
				levelButtons[7] = new AnimSprite(0, new int[] { 3866865, 3866866, 3866864 });
				levelButtons[8] = new AnimSprite(0, new int[] { 3866868, 3932405, 3866867 });
				levelButtons[9] = new AnimSprite(0, new int[] { 3932407, 3932409 });
				// Buttons show locked frame 2 or normal frame 0, and then the selected one gets
				// highlight frame 1.
				for (int j = 0; j < 10; j++) {
					int status = levelStatus(j);
					switch (status) {
					case 0:
						levelButtons[j].setFrame(2, true, true);
						break;
					case 1:
					case 2:
					case 3:
						levelButtons[j].setFrame(0, true, true);
						break;
					default:
						break;
					}
				}
				levelButtons[selectedLevel].setFrame(1, true, true);
				break;
			case 9: {
				// Pages 0 to 8 show a level's text with its high score, and page 9 shows the total
				// of all nine scores.
				String[] texts = new String[10];
				for (int i = 0; i < 10; i++) {
					if (i == 9) {
						int totalScore = 0;
						for (int j = 0; j < 9; j++)
							totalScore += highScores[j];
						String val = "" + totalScore;
						texts[i] = TextTable.getText(levelTextIds[i]) + "\\n"
								+ TextTable.format(0x48, new String[] { val });
					} else {
						String val = "" + highScores[i];
						texts[i] = TextTable.getText(levelTextIds[i]) + "\\n"
								+ TextTable.format(0x47, new String[] { val });
					}
				}
				setPages(texts);
				playMusic(131078);
				break;
			}
			default:
				break;
			}
			return;
		case 3:
			switch (loadStep) {
			case 0:
				return;
			case 4:
				titleBar = new AnimSprite(1, 6881714);
				pageButtons = new AnimSprite[2];
				pageButtons[0] = new AnimSprite(0, new int[] { 3735755, 3801294 });
				pageButtons[1] = new AnimSprite(0, new int[] { 3801296, 3866835 });
				return;
			case 5:
				mapBackground = new AnimSprite(0, 5308763);
				mapMarkers = new AnimSprite[19];
				selectedMarkers = new AnimSprite[19];
				for (int i = 0; i < 19; i++) {
					mapMarkers[i] = new AnimSprite(0, markerIds[i]);
					selectedMarkers[i] = new AnimSprite(0, selectedMarkerIds[i]);
				}
				for (int i = 0; i < 19; i++) {
					mapMarkers[i].setFrame(0, true, true);
					selectedMarkers[i].setFrame(0, true, true);
				}
				backHills = new AnimSprite(1, 6685093);
				middleHills = new AnimSprite(1, 6554019);
				frontHills = new AnimSprite(1, 7143862);
				winFlag = new AnimSprite(0, 4129033);
				return;
			case 9: {
				String[] texts = new String[19];
				for (int i = 0; i < 19; i++)
					texts[i] = TextTable.getText(markerTextIds[i]);
				setPages(texts);
				// The completion message is shown once the map is ready. The camera starts on the
				// current marker with no pan.
				if (gameCompleted) {
					gameCompleted = false;
					showMessage(TextTable.getText(0x85));
				}
				panFrom = mapPosition;
				panTo = mapPosition;
				cameraX = mapMarkers[panFrom].getX();
				cameraY = mapMarkers[panFrom].getY();
				playMusic(196615);
				return;
			}
			default:
				return;
			}
		case 4:
			switch (loadStep) {
			case 0: {
				// Mode 1 is used while the tutorial is pending. Mode 3, used when setting 9 is 1,
				// plays the highest open level with the table score. Mode 2 passes the star
				// thresholds, with 0 for any already earned; for example, a best of 500 on level 1
				// gives setup(1, 2, 0, 700, 500).
				levelView = new LevelView();
				if (Storage.getSetting(9) == 1) {
					if (!tutorialDone) {
						levelView.setup(0, 1, 0, 0, 0);
						return;
					}
					int lastLevel = 0;
					for (int i = 0; i < 9; i++)
						if (levelStatus(i) != 0 && i > lastLevel)
							lastLevel = i;
					int[] scores = Scores.get(1, 0);
					levelView.setup(lastLevel, 3, 0, 0, scores[0]);
					return;
				}
				if (!tutorialDone) {
					levelView.setup(0, 1, 0, 0, 0);
					return;
				}
				int oneStar = starScores[startLevel][0];
				int twoStars = starScores[startLevel][1];
				int curScore = highScores[startLevel];
				if (curScore >= oneStar)
					oneStar = 0;
				if (curScore >= twoStars)
					twoStars = 0;
				levelView.setup(startLevel, 2, oneStar, twoStars, curScore);
				return;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// Each of steps 1 to 9 passes its number to the level and resets the per-run
				// message flags; step 9 starts the level music.
				levelView.load(loadStep);
				introShown = false;
				targetShown = false;
				firstStarShown = false;
				starMessageShown = false;
				secondStarShown = false;
				resultShown = false;
				tutorialMessageShown = false;
				// The tutorial and the setting-9 mode never show a target message.
				if (!tutorialDone)
					targetShown = true;
				if (Storage.getSetting(9) == 1)
					targetShown = true;
				else {
					if (highScores[scoringLevel] >= starScores[scoringLevel][0]) {
						firstStarShown = true;
						starMessageShown = true;
					}
					if (highScores[scoringLevel] >= starScores[scoringLevel][1])
						secondStarShown = true;
				}
				scoringLevel = selectedLevel;
				if (loadStep == 9) {
					playMusic(262152);
					return;
				}
				return;
			default:
				return;
			}
		case 5:
			switch (loadStep) {
			case 0:
				return;
			case 5:
				return;
			case 9:
				return;
			default:
				return;
			}
		case 7:
			switch (loadStep) {
			case 0:
				return;
			case 5:
				storyIndex = mapPosition;
				mapBackground = new AnimSprite(0, 5308763);
				storyImage = new AnimSprite(0, storyImageIds[storyIndex]);
				backHills = new AnimSprite(1, 6685093);
				middleHills = new AnimSprite(1, 6554019);
				frontHills = new AnimSprite(1, 7143862);
				storyFrame = new AnimSprite(1, 6750633);
				return;
			case 9: {
				// Entries 1 to 4 of the frame's first rect give the text box offset and size,
				// measured from the frame's anchor at (0, screenHeight), where paintScreen draws
				// it.
				int[][] rects = storyFrame.getRects();
				int offX = 0 - storyFrame.getX() + rects[0][1];
				int offY = GameMIDlet.screenHeight - storyFrame.getY() + rects[0][2];
				int w = rects[0][3];
				int h = rects[0][4];
				int[] c = new int[3];
				c[0] = 0;
				c[1] = 0xFEFEFE;
				c[2] = 0;
				Renderer.setBox(offX, offY, w, h, 0, 1, c);
				// newStar picks the text from unlockTextIds; otherwise the lockedTextIds list is
				// used.
				if (newStar)
					Renderer.setText(TextTable.getText(unlockTextIds[storyIndex]));
				else
					Renderer.setText(TextTable.getText(lockedTextIds[storyIndex]));
				storyShown = true;
				playMusic(196615);
				return;
			}
			default:
				return;
			}
		case 8:
			switch (loadStep) {
			case 0:
				return;
			case 5:
				mapBackground = new AnimSprite(0, 5308763);
				storyImage = new AnimSprite(0, 1441878);
				backHills = new AnimSprite(1, 6685093);
				middleHills = new AnimSprite(1, 6554019);
				frontHills = new AnimSprite(1, 7143862);
				storyFrame = new AnimSprite(1, 6750633);
				return;
			case 9: {
				int[][] rects = storyFrame.getRects();
				int offX = 0 - storyFrame.getX() + rects[0][1];
				int offY = GameMIDlet.screenHeight - storyFrame.getY() + rects[0][2];
				int w = rects[0][3];
				int h = rects[0][4];
				int[] c = new int[3];
				c[0] = 0;
				c[1] = 0xFEFEFE;
				c[2] = 0;
				Renderer.setBox(offX, offY, w, h, 0, 1, c);
				Renderer.setText(TextTable.getText(0x86));
				storyShown = true;
				playMusic(196615);
				return;
			}
			default:
				return;
			}
		default:
			break;
		}
	}

	// 0 locked, 1 open, 2 one star, 3 two stars
	private int levelStatus(int level) {
		// Entry 9 and level 0 are always open. Level n opens when level n-1 has its first star or
		// allUnlocked is set. For example, a best of 700 on level 2 (thresholds 650 and 950) opens
		// level 3, and a best of 1000 there gives status 2.
		int status = 0;
		if (level == 9)
			return 1;
		if (level == 0)
			status = 1;
		else {
			if (highScores[level - 1] >= starScores[level - 1][0])
				status = 1;
			if (allUnlocked)
				status = 1;
		}
		if (status == 0)
			return 0;
		if (highScores[level] >= starScores[level][1])
			return 3;
		if (highScores[level] >= starScores[level][0])
			return 2;
		return 1;
	}

	/**
	 * The box is 80% of the screen width and tall enough for at most three wrapped lines plus 40
	 * pixels, centred on the screen. For example, on a 240-wide screen the box is 192 wide and
	 * text wraps at 176; with a 14-pixel font, five lines still give a height of 82, and the rest
	 * scrolls.
	 */
	private void showMessage(String text) {
		int bW = GameMIDlet.screenWidth * 80 / 100;
		String[] lines = Renderer.wrap(text, bW - 16, messageFont);
		int numLines = lines.length;
		if (numLines > 3)
			numLines = 3;
		int bH = numLines * messageFont.getHeight() + 24 + 16;
		int ofsX = (GameMIDlet.screenWidth >> 1) - (bW >> 1);
		int ofsY = (GameMIDlet.screenHeight >> 1) - (bH >> 1);
		int[] k = new int[3];
		k[0] = 0;
		Renderer.setBox(ofsX, ofsY, bW, bH, 0, 1, k);
		Renderer.setText(text);
		messageShown = true;
		messageOpenTimer = 250;
	}

	/**
	 * While opening or closing, the box scales linearly about its centre; for example, 100 ms left
	 * on the open timer gives 60% size. Text is drawn only when the box is fully open.
	 */
	private void paintMessage(Graphics g) {
		int mW, mH;
		int mX, mY;
		if (messageOpenTimer > 0) {
			int progress = 250 - messageOpenTimer;
			mW = Renderer.boxWidth * progress / 250;
			mH = Renderer.boxHeight * progress / 250;
			mX = Renderer.boxX + ((Renderer.boxWidth >> 1) - (mW >> 1));
			mY = Renderer.boxY + ((Renderer.boxHeight >> 1) - (mH >> 1));
		} else if (messageCloseTimer > 0) {
			int remaining = messageCloseTimer;
			mW = Renderer.boxWidth * remaining / 250;
			mH = Renderer.boxHeight * remaining / 250;
			mX = Renderer.boxX + ((Renderer.boxWidth >> 1) - (mW >> 1));
			mY = Renderer.boxY + ((Renderer.boxHeight >> 1) - (mH >> 1));
		} else {
			mX = Renderer.boxX;
			mY = Renderer.boxY;
			mW = Renderer.boxWidth;
			mH = Renderer.boxHeight;
		}
		g.setColor(0xFEFEFE);
		g.fillRect(mX, mY, mW, mH);
		g.setColor(0);
		g.drawRect(mX, mY, mW, mH);
		if (messageOpenTimer <= 0 && messageCloseTimer <= 0) {
			Renderer.paint(g);
			Renderer.scroll(0);
		}
	}

	/**
	 * Wraps each text to the width between the two page buttons and restarts at the first line.
	 */
	private void setPages(String[] texts) {
		pageLines = new String[texts.length][];
		int w = GameMIDlet.screenWidth
				- (pageButtons[0].getWidth() + pageButtons[1].getWidth());
		for (int i = 0; i < texts.length; i++)
			pageLines[i] = Renderer.wrap(texts[i], w, pageFont);
		pageLine = 0;
	}

	/**
	 * The title bar is tiled across the top. The current line is centred between the buttons and
	 * vertically within the bar.
	 */
	private void paintPageText(Graphics g, int page) {
		for (int orX = 0; orX < GameMIDlet.screenWidth; orX += titleBar.getWidth())
			titleBar.paint(g, orX, 0);
		pageButtons[0].paint(g, 0, 0);
		pageButtons[1].paint(g, GameMIDlet.screenWidth - pageButtons[1].getWidth(), 0);
		int w = GameMIDlet.screenWidth
				- (pageButtons[0].getWidth() + pageButtons[1].getWidth());
		int textOfsX = pageButtons[0].getWidth() + (w >> 1)
				- (pageFont.stringWidth(pageLines[page][pageLine]) >> 1);
		int textOfsY = (titleBar.getHeight() >> 1) - (pageFont.getHeight() >> 1);
		g.setFont(pageFont);
		g.setColor(0);
		g.drawString(pageLines[page][pageLine], textOfsX, textOfsY,
				Graphics.TOP | Graphics.LEFT);
	}

	private void animateNavButton(int button) {
		// Plays frame 1 once; updatePageText sets frame 0 again when that animation finishes.
		pageButtons[button].setFrame(1, false, false);
	}

	private void updatePageText(int frameTime, int page) {
		pageButtons[0].update(frameTime);
		pageButtons[1].update(frameTime);
		if (pageButtons[0].isFinished())
			pageButtons[0].setFrame(0, false, false);
		if (pageButtons[1].isFinished())
			pageButtons[1].setFrame(0, false, false);
		// Moves to the next line every 2000 ms and wraps to the first line after the last.
		pageTimer -= frameTime;
		if (pageTimer <= 0) {
			pageLine++;
			if (pageLine >= pageLines[page].length)
				pageLine = 0;
			pageTimer = 2000;
		}
	}

	/**
	 * Stacks three hill layers upward from the bottom edge, each tiled across the screen, and
	 * fills any remaining sky. The map is then drawn at the camera origin. Because camX % width
	 * lies strictly between minus and plus the width, each row starts left of 0, so no gap opens
	 * on the left.
	 */
	private void paintMapBackdrop(Graphics g, int camX, int camY) {
		int bottom = (GameMIDlet.screenHeight >> 1) + camY;
		for (int i = 0 - (frontHills.getWidth() - camX % frontHills.getWidth()); i < GameMIDlet.screenWidth; i += frontHills
				.getWidth())
			frontHills.paint(g, i, bottom);
		int middleBottom = bottom - frontHills.getHeight();
		for (int i = 0 - (middleHills.getWidth() - camX % middleHills.getWidth()); i < GameMIDlet.screenWidth; i += middleHills
				.getWidth())
			middleHills.paint(g, i, middleBottom);
		int backBottom = middleBottom - middleHills.getHeight();
		for (int i = 0 - (backHills.getWidth() - camX % backHills.getWidth()); i < GameMIDlet.screenWidth; i += backHills
				.getWidth())
			backHills.paint(g, i, backBottom);
		int skyBottom = backBottom - backHills.getHeight();
		if (skyBottom > 0) {
			g.setColor(0x28D8FF);
			g.fillRect(0, 0, GameMIDlet.screenWidth, skyBottom + 1);
		}
		int orX = (GameMIDlet.screenWidth >> 1) + camX;
		int orY = (GameMIDlet.screenHeight >> 1) + camY;
		mapBackground.paint(g, orX, orY);
	}

	// Marker 2n is reached with the first star of level n, 2n+1 with the second
	private boolean isMarkerUnlocked(int marker) {
		// Markers 18 and above are always unlocked. For example, marker 7 maps to level 3 and its
		// second threshold of 1300.
		if (allUnlocked)
			return true;
		if (marker < 18) {
			int level = marker >> 1;
			return highScores[level] >= starScores[level][marker & 1];
		}
		return true;
	}

	/**
	 * Drops every screen sprite reference so the sprites can be collected; called at build step 0
	 * and when leaving the select, map or story screens.
	 */
	private void clearAssets() {
		selectBackdrop = null;
		groundStrip = null;
		levelButtons = null;
		starIcons = null;
		mapMarkers = null;
		selectedMarkers = null;
		mapBackground = null;
		frontHills = null;
		middleHills = null;
		backHills = null;
		winFlag = null;
		storyImage = null;
		storyFrame = null;
		titleBar = null;
		pageButtons = null;
	}
}
