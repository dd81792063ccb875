package library;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import content.ProjectList;

/**
 * A book collection: its books, fonts and enabled features.
 */
public class Project {
    private final String font;
    private final List<String> fonts = new ArrayList<>();
    private final JSONObject features;
    private final Map<String, Entry> books = new HashMap<>();

    Project(JSONObject json, Map<String, AudioSource> sources) {
        font = json.optString("font");
        JSONArray fontList = json.optJSONArray("fonts");
        for (int i = 0; fontList != null && i < fontList.length(); i++) {
            fonts.add(fontList.optString(i));
        }
        JSONObject featureList = json.optJSONObject("features");
        features = featureList != null ? featureList : new JSONObject();
        JSONArray bookList = json.optJSONArray("books");
        for (int i = 0; bookList != null && i < bookList.length(); i++) {
            JSONObject book = bookList.optJSONObject(i);
            books.put(book.optString("id"), new Entry(book, sources));
        }
    }

    public Entry getBook(String id) {
        return books.get(id);
    }

    /**
     * The book's own font, else the collection's.
     */
    public String getFont(Entry entry) {
        return entry.getFont().isEmpty() ? font : entry.getFont();
    }

    public ProjectList getFontList(Entry entry) {
        return new ProjectList(fonts);
    }

    public Features getFeatures() {
        return new Features(features);
    }

    /**
     * The collection's feature switches; an unlisted feature is off.
     */
    public static class Features {
        private final JSONObject values;

        Features(JSONObject values) {
            this.values = values;
        }

        public boolean isEnabled(String name) {
            return values.optBoolean(name, false);
        }
    }
}
