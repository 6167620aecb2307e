/*
 * Looks up APP_KEY entries in settings.ini, comparing the part before the first '=' without regard
 * to case and trimming the value, so get("bot", "token") reads a line BOT_TOKEN=... The typed
 * getters pass their default through as text and parse the result.
 */
package net.tormevia.utils;

public class Settings
{
    public static final String FILENAME = "settings.ini";

    public static String get(String app, String key)
	{
		return get(app, key, null);
	}

	public static String get(String app, String key, String def)
	{
		String settingsKey = (app + "_" + key).toUpperCase();
		String settingsValue = null;

		for (String line : Utils.readFileLines(FILENAME))
		{
			int index = line.indexOf("=");
			if (index == -1) continue;
			
			String savedSettingKey = line.substring(0, index);
			// Spaces around the key are not stripped, so a line "BOT_TOKEN =x" does not match; the
			// first matching line wins.
			if (savedSettingKey.toUpperCase().equals(settingsKey)) {
				settingsValue = line.substring(index + 1).trim();
				break;
			}
		}

		if (settingsValue == null) {
			// A missing key gets an empty "KEY=" line appended, so the next lookup finds it and
			// does not append again.
			Utils.appendFile(FILENAME, "\n" + settingsKey + "=");
		}
		// A blank value with no default throws; a blank value with a default returns the default.
		if (Utils.isEmpty(settingsValue) && Utils.isEmpty(def)) {
			try {
				throw new RuntimeException(settingsKey + " has to be set in " + FILENAME); 
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}	
		}
		return Utils.isEmpty(settingsValue) ? def : settingsValue;
	}

	public static Long getLong(String app, String key) {
		return getLong(app, key, null);
	}

	public static Long getLong(String app, String key, Long def) {
		try {
			String str = Settings.get(app, key, def == null ? null : def.toString());
			// Only a value that fails to parse falls back to def; an unset key with a null def
			// still throws from get.
			return str == null ? def : Long.parseLong(str);
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	public static Integer getInteger(String app, String key) {
		return getInteger(app, key, null);
	}

	public static Integer getInteger(String app, String key, Integer def) {
		try {
			String str = Settings.get(app, key, def == null ? null : def.toString());
			return str == null ? def : Integer.parseInt(str);
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	public static Double getDouble(String app, String key) {
		return getDouble(app, key, null);
	}

	public static Double getDouble(String app, String key, Double def) {
		try {
			String str = Settings.get(app, key, def == null ? null : def.toString());
			return str == null ? def : Double.parseDouble(str);
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

}
