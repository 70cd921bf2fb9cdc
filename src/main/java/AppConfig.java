/**
 * The application settings that TextTable.loadConfig reads from the "p" resource.
 */
public final class AppConfig {
	static String appName;
	static String appTitle;
	static boolean fullScreen;
	static String appDescription;
	static String appVersion;
	static boolean debugMode;
	static String vendorName;
	static String vendorUrl;

	/**
	 * The language file index kept in the given Storage setting.
	 */
	static int getLanguageIndex(int setting) {
		return Storage.getSetting(setting);
	}
}
