package library;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A book of a collection with its chapters.
 */
public class Entry {
    private final String name;
    private final String font;
    private final Map<Integer, Chapter> chapters = new HashMap<>();

    Entry(JSONObject json, Map<String, AudioSource> sources) {
        name = json.optString("name");
        font = json.optString("font");
        JSONArray list = json.optJSONArray("chapters");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject chapter = list.optJSONObject(i);
            String audio = chapter.optString("audio");
            AudioTrack track = audio.isEmpty() ? null
                    : new AudioTrack(audio, sources.get(chapter.optString("source")));
            chapters.put(chapter.optInt("number"), new Chapter(track));
        }
    }

    public String getName() {
        return name;
    }

    String getFont() {
        return font;
    }

    /**
     * A chapter that the definition does not list has no audio.
     */
    public Chapter getChapter(int number) {
        Chapter chapter = chapters.get(number);
        return chapter != null ? chapter : new Chapter(null);
    }
}
