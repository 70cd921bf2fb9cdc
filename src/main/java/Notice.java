/**
 * The last text shown before the MIDlet ends (framework state 6).
 */
public final class Notice {
	static String text;
}
