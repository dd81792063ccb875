package library;

import org.json.JSONObject;

/**
 * Where chapter audio can be downloaded from: the address is joined with the track's file name.
 */
public class AudioSource {
    private final String id;
    private final String address;

    AudioSource(JSONObject json) {
        id = json.optString("id");
        address = json.optString("address");
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }
}
