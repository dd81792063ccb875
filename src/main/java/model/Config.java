package model;

import org.json.JSONObject;

/**
 * The app's named settings; a missing setting reads as "" or 0.
 */
public class Config {
    private final JSONObject settings;

    public Config(JSONObject settings) {
        this.settings = settings != null ? settings : new JSONObject();
    }

    public String getString(String name) {
        return settings.optString(name);
    }

    public int getInt(String name) {
        return settings.optInt(name);
    }
}
