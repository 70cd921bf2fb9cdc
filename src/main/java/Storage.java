import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The framework's state, its persisted settings, the records the game reads and writes, and the
 * application properties of the suite. States: 0 splash, 4 menu, 5 scores screen, 6 notice, 11
 * reset progress, 13 game, 14 exit question.
 */
public final class Storage {
	private static int state;
	private static int subState;
	private static int[] settings;
	private static String openName;
	private static ByteArrayOutputStream output;
	private static String[] inputTexts = new String[2];

	/** Selected item of the menu now shown. */
	static int menuResult;
	/** Set by the game when the next frame is to be painted whole. */
	static boolean repaintAll;
	/** Set when the exit question is answered Yes. */
	static boolean exitAllowed;
	/** The extra stats table (-1) is fed only when the online service is on. */
	static boolean submitExtraScore;
	static boolean onlineEnabled;
	static String serverUrl;
	static String clientId;
	static String productId;
	static String inputPrefix;
	static String menuStyle;

	/**
	 * Reads the suite's application properties and forgets the settings cached from an earlier run.
	 */
	static void loadProperties(MIDlet midlet) {
		onlineEnabled = "true".equals(midlet.getAppProperty("Online-Enabled"));
		submitExtraScore = onlineEnabled;
		serverUrl = midlet.getAppProperty("Online-Server-URL");
		clientId = midlet.getAppProperty("Online-Client-Id");
		productId = midlet.getAppProperty("Online-Product-Id");
		inputPrefix = midlet.getAppProperty("Online-Input-Prefix");
		menuStyle = midlet.getAppProperty("Menu-Style");
		settings = null;
		exitAllowed = false;
	}

	static int getState() {
		return state;
	}

	/**
	 * Sub-state 2 marks that the state is being left for the end of the MIDlet.
	 */
	static void setState(int newState) {
		state = newState;
		subState = newState == 6 ? 2 : 0;
	}

	static int getSubState() {
		return subState;
	}

	static int getSetting(int index) {
		if (settings == null) {
			settings = new int[16];
			try {
				DataInputStream in = openInput("settings");
				for (int i = 0; i < settings.length; i++)
					settings[i] = in.readInt();
				close();
			} catch (Exception e) {
				close();
			}
		}
		return settings[index];
	}

	static void setSetting(int index, int value) {
		getSetting(index);
		settings[index] = value;
		try {
			DataOutputStream out = openOutput("settings");
			for (int i = 0; i < settings.length; i++)
				out.writeInt(settings[i]);
		} catch (Exception e) {
		}
		close();
	}

	/**
	 * The first record of the named store, or null when the store or its record is missing.
	 */
	static DataInputStream openInput(String name) {
		output = null;
		openName = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			if (data != null)
				return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * A stream for the named store's record; close() writes it.
	 */
	static DataOutputStream openOutput(String name) {
		openName = name;
		output = new ByteArrayOutputStream();
		return new DataOutputStream(output);
	}

	static void close() {
		if (output != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(openName, true);
				byte[] data = output.toByteArray();
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		output = null;
		openName = null;
	}

	static void setInputText(int field, String text) {
		inputTexts[field] = text;
	}

	static String getInputText(int field) {
		return inputTexts[field];
	}
}
