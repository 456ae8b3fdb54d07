/*
 * Keeps named settings in a Hashtable, storing booleans and ints as Boolean and Integer objects.
 * Each typed getter falls back when the name is missing or holds another type: getString returns
 * its default, getBoolean returns false, and getInt returns 0.
 */
package unnamed;

import java.util.Hashtable;

public final class SettingsStore {
	
	private Hashtable settings;

	public SettingsStore() {
		settings = new Hashtable();
	}
	
	public final boolean hasSetting(String name) {
		return settings.containsKey(name);
	}
	
	public final void setObject(String name, Object value) {
		// Hashtable.put throws NullPointerException for a null name or value, so null cannot be
		// stored.
		settings.put(name, value);
	}
	
	public final Object getObject(String name, Object defaultValue) {
		Object value = settings.get(name);
		// Stored values are never null, so null here means the name is absent.
		if (value == null) value = defaultValue;
		return value;
	}
	
	public final void setString(String name, String value) {
		settings.put(name, value);
	}
	
	public final String getString(String name, String defaultValue) {
		Object o = settings.get(name);
		if (o == null) return defaultValue;
		try {
			return (String)o;
		}
		catch (ClassCastException e) {
			return defaultValue;
		}
	}
	
	public final void setBoolean(String name, boolean value) {
		settings.put(name, new Boolean(value));
	}
	
	public final boolean getBoolean(String name) {
		Object o = settings.get(name);
		if (o == null) return false;
		try {
			return ((Boolean)o).booleanValue();
		}
		catch (ClassCastException e) {
			return false;
		}
	}
	
	public final void setInt(String name, int value) {
		settings.put(name, new Integer(value));
	}
	
	public final int getInt(String name) {
		Object o = settings.get(name);
		if (o == null) return 0;
		try {
			return ((Integer)o).intValue();
		}
		catch (ClassCastException e) {
			return 0;
		}
	}

}
