import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet inside MicroEmulator as its Headless launcher sets it up, with the suite's
 * .jad properties, and delivers keys as the canvas receives them. A restart keeps the records.
 */
public abstract class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	protected Sand game;
	/** The suite's .jad that start() runs. */
	protected String jad = "target/sand.jad";
	private RecordStoreManager records;

	protected Sand start() {
		return start(jad);
	}

	protected Sand start(String jad) {
		stop();
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(context);
		List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader",
				"system", "Sand", "--propertiesjad", jad));
		emulator.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (records != null)
			emulator.setRecordStoreManager(records);
		records = emulator.getRecordStoreManager();
		emulator.initMIDlet(true);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Sand && GameMIDlet.instance == MIDletBridge.getCurrentMIDlet());
		game = (Sand) MIDletBridge.getCurrentMIDlet();
		return game;
	}

	/** Starts and goes through the splash, skipping both stages, to the main menu. */
	protected Sand startToMenu() {
		start();
		waitFor(() -> Storage.getState() == 0 && (int) field("splashStage") == 0);
		key(FIRE);
		waitFor(() -> (int) field("splashStage") == 1);
		key(FIRE);
		waitFor(() -> Storage.getState() == 4);
		return game;
	}

	/** Restarts the MIDlet with the records the last run left. */
	protected Sand restart() {
		return start();
	}

	@After
	public void stop() {
		if (game != null) {
			try {
				MIDletBridge.getMIDletAccess(game).destroyApp(true);
			} catch (Exception e) {
			}
			sleep(100);
			game = null;
		}
	}

	/**
	 * Presses and releases a key, then lets a few frames run. A soft key waits for its command,
	 * which a new screen sets on the frame after the switch.
	 */
	protected void key(int... codes) {
		for (int code : codes) {
			if (code == SOFT_LEFT || code == SOFT_RIGHT)
				waitFor(() -> field(GameMIDlet.canvas,
						code == SOFT_LEFT ? "leftCommand" : "rightCommand") != null);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
			sleep(150);
		}
	}

	/** Chooses item n of the framework menu now shown. */
	protected void choose(int item) {
		for (int i = 0; i < 6; i++)
			key(UP);
		for (int i = 0; i < item; i++)
			key(DOWN);
		key(FIRE);
	}

	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	protected Object field(String name) {
		return field(game, name);
	}

	static Object field(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			while (!Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(name)))
				c = c.getSuperclass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The text now in Renderer's box, its lines joined by spaces. */
	static String boxText() {
		String[] lines = (String[]) field(Renderer.class, "lines");
		return lines == null ? null : String.join(" ", lines);
	}

	protected int screen() {
		return (int) field("screen");
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
