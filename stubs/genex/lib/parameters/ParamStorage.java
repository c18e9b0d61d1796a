/*
 * Replacement of the outside library genex.lib (not served by any registry),
 * written from the calls ZalteTra makes: the settings store, one value per key.
 */
package genex.lib.parameters;

/**
 * Settings store. An unset number reads as 0, an unset string as "".
 */
public interface ParamStorage {

	double getDouble(Enum<?> key);

	void setDouble(Enum<?> key, double value);

	String getString(Enum<?> key);

	void putString(Enum<?> key, String value);

	String getDir(Enum<?> key);

	void setDir(Enum<?> key, String value);

	String getPattern(Enum<?> key);

	void setPattern(Enum<?> key, String value);

	/** The path stored with setDir, or def when none is stored. */
	String getFile(Enum<?> key, String def);
}
