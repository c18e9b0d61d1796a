/*
 * Replacement of the outside library genex.lib (not served by any registry),
 * written from the calls ZalteTra makes: the settings kept in java.util.prefs,
 * so that they survive a restart of ImageJ.
 */
package genex.lib.parameters;

import java.util.prefs.Preferences;

public class JPreferencesStorage implements ParamStorage {

	private final Preferences prefs = Preferences.userNodeForPackage(JPreferencesStorage.class);

	@Override
	public double getDouble(Enum<?> key) {
		return prefs.getDouble(key.name(), 0);
	}

	@Override
	public void setDouble(Enum<?> key, double value) {
		prefs.putDouble(key.name(), value);
	}

	@Override
	public String getString(Enum<?> key) {
		return prefs.get(key.name(), "");
	}

	@Override
	public void putString(Enum<?> key, String value) {
		prefs.put(key.name(), value);
	}

	@Override
	public String getDir(Enum<?> key) {
		return getFile(key, "");
	}

	@Override
	public void setDir(Enum<?> key, String value) {
		prefs.put(key.name() + ".path", value);
	}

	@Override
	public String getPattern(Enum<?> key) {
		return prefs.get(key.name() + ".pattern", "");
	}

	@Override
	public void setPattern(Enum<?> key, String value) {
		prefs.put(key.name() + ".pattern", value);
	}

	@Override
	public String getFile(Enum<?> key, String def) {
		return prefs.get(key.name() + ".path", def);
	}
}
