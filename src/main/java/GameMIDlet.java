/*
 * Subclasses supply the splash, resource, sound, background and pause hooks and the game
 * callbacks, while this class owns the loop. startApp loads everything on the calling thread, then
 * starts a thread that steps and repaints about every FRAME_MS. step, draw and the key and command
 * handlers synchronize on the instance, so input never lands inside a frame's update or paint.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The framework around the game: it starts the screen, the score controller and a frame thread,
 * runs the splash, and routes each frame, paint, key and soft command by the Storage state (0
 * splash, 4 and 14 framework menus, 5 scores screen, 6 notice, 13 game).
 */
public abstract class GameMIDlet extends MIDlet implements GameHooks, Runnable {
	static int screenWidth;
	static int screenHeight;
	/** -1 unless the framework is loading or switching. */
	static int busyState = -1;
	static GameMIDlet instance;
	static GameScreen canvas;
	/**
	 * Target frame length; run sleeps what is left of it but at least 5 ms, so a 12 ms frame
	 * sleeps 28 ms and a 50 ms frame sleeps 5.
	 */
	private static final int FRAME_MS = 40;
	private Thread thread;
	private boolean running;
	private long startTime;
	private int lastFrameStart;
	/**
	 * -1 until state 6 first steps; after that it holds the milliseconds the notice has shown, and
	 * at 2000 the MIDlet ends.
	 */
	private int noticeTime = -1;

	protected GameMIDlet() {
		TextTable.initialize();
	}

	protected abstract void loadResources();

	protected abstract void loadProgress();

	protected abstract void loadSplash();

	protected abstract void unloadSplash();

	protected abstract boolean updateSplash(int lastFrameStart, int currTime);

	protected abstract void paintSplash(Graphics g);

	protected abstract void applySoundSetting();

	protected abstract void paintBackground(Graphics g);

	protected abstract void onPause();

	protected abstract void onResume();

	protected void startApp() {
		// A later call, after a pause, finds the thread already made and only resumes the game.
		if (thread != null) {
			onResume();
			return;
		}
		busyState = 0;
		instance = this;
		Storage.loadProperties(this);
		Storage.setState(0);
		canvas = new GameScreen();
		canvas.midlet = this;
		GameController controller = new GameController();
		// Set before the frame thread starts, because state 5 frames and paints call through
		// Scores.listener.
		Scores.listener = controller;
		controller.init(this, new ScreenController(), canvas);
		canvas.setShown(true);
		// The screen size must be known before anything lays out with screenWidth and
		// screenHeight.
		refreshScreen();
		loadSplash();
		loadResources();
		loadProgress();
		applySoundSetting();
		busyState = -1;
		running = true;
		startTime = System.currentTimeMillis();
		thread = new Thread(this);
		thread.start();
	}

	protected void pauseApp() {
		onPause();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		Music.stop();
	}

	/**
	 * Milliseconds since the start.
	 */
	private int now() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * The next frame's time is counted from now, so a long load does not count as play.
	 */
	final void resetTimer() {
		lastFrameStart = now();
	}

	public final void run() {
		resetTimer();
		while (running) {
			int frameStart = now();
			synchronized (this) {
				step(frameStart - lastFrameStart, frameStart);
				lastFrameStart = frameStart;
			}
			canvas.repaint();
			canvas.serviceRepaints();
			// After two seconds of notice the MIDlet ends itself; destroyApp clears running, so
			// the loop stops.
			if (noticeTime >= 2000) {
				destroyApp(true);
				notifyDestroyed();
			}
			try {
				Thread.sleep(Math.max(5, FRAME_MS - (now() - frameStart)));
			} catch (InterruptedException e) {
			}
		}
	}

	private void step(int frameTime, int currTime) {
		switch (Storage.getState()) {
		case 0:
			// When updateSplash returns false the splash is over, and opening the main menu moves
			// the state to 4.
			if (!updateSplash(lastFrameStart, currTime)) {
				unloadSplash();
				Overlay.open(2);
			}
			break;
		case 13:
			tick(frameTime, currTime);
			menuClosed();
			break;
		case 5:
			Scores.listener.handleKey(0, 0);
			Scores.listener.finishFrame();
			break;
		case 6:
			// The first frame in state 6 lays out the notice text; later frames only add up its
			// time.
			if (noticeTime < 0) {
				Renderer.setupText(null, null, 0, 0, 0, -1, -1, null);
				Renderer.setText(Notice.text);
				noticeTime = 0;
			} else
				noticeTime += frameTime;
			break;
		default:
			// States 4, 14 and any other let Overlay carry out a choice queued by a key or
			// command.
			Overlay.update(frameTime, currTime);
			break;
		}
	}

	final synchronized void draw(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (Storage.getState()) {
		case 0:
			paintSplash(g);
			break;
		case 13:
			paintScreen(g, Storage.repaintAll);
			// Cleared after use, so each request from the game gives one full repaint.
			Storage.repaintAll = false;
			break;
		case 5:
			paintBackground(g);
			Scores.listener.paint(g, true);
			break;
		default:
			paintBackground(g);
			Renderer.paint(g);
			break;
		}
	}

	final void refreshScreen() {
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
	}

	private int gameAction(int key) {
		try {
			return canvas.getGameAction(key);
		} catch (Exception e) {
			return 0;
		}
	}

	final synchronized void onKeyPressed(int key) {
		int action = gameAction(key);
		switch (Storage.getState()) {
		case 0:
		case 13:
			keyPressed(key, action);
			break;
		case 5:
			Scores.listener.onKeyAction(key, action);
			break;
		case 6:
			break;
		default:
			Overlay.keyPressed(key, action);
			break;
		}
	}

	final void onKeyRepeated(int key) {
		onKeyPressed(key);
	}

	final synchronized void onKeyReleased(int key) {
		int action = gameAction(key);
		if (Storage.getState() == 13)
			keyReleased(key, action);
		else if (Storage.getState() == 5)
			Scores.listener.onKeyUp(key, action);
	}

	final synchronized void handleCommand(Command c) {
		if (Storage.getState() == 13)
			onCommand(c);
		else if (Storage.getState() == 5)
			Scores.listener.onCommand(c);
		else
			Overlay.handleCommand(c);
	}
}
