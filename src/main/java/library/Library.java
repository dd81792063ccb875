package library;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import model.Config;

/**
 * The app definition (assets/app-definition.json), read once: the app folder, fonts, images,
 * styles, settings, audio sources and book collections.
 */
public class Library {
    private static Library instance;

    private final String folderName;
    private final Styles styles;
    private final AppConfig appConfig;
    private final Config config;
    private final Map<String, AudioSource> audioSources = new HashMap<>();
    private final Map<String, Project> collections = new HashMap<>();

    public static synchronized Library getInstance(Context context) {
        if (instance == null) {
            try (InputStream in = context.getAssets().open("app-definition.json")) {
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                instance = new Library(new JSONObject(json));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("app definition cannot be read", e);
            }
        }
        return instance;
    }

    Library(JSONObject json) {
        folderName = json.optString("folder");
        styles = new Styles(json);
        appConfig = new AppConfig(json, styles);
        config = new Config(json.optJSONObject("settings"));
        JSONArray sources = json.optJSONArray("audio-sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            AudioSource source = new AudioSource(sources.optJSONObject(i));
            audioSources.put(source.getId(), source);
        }
        JSONArray list = json.optJSONArray("collections");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject collection = list.optJSONObject(i);
            collections.put(collection.optString("id"), new Project(collection, audioSources));
        }
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Config getConfig() {
        return config;
    }

    public Styles getStyles() {
        return styles;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * Null for an unknown or missing id.
     */
    public Project getBookCollection(String id) {
        return id != null ? collections.get(id) : null;
    }

    /**
     * Book name, chapter and verses, for example "John 3:16"; the key itself when the book is
     * unknown.
     */
    public String getShareText(Reference reference) {
        Project project = getBookCollection(reference.getCollectionId());
        Entry book = project != null ? project.getBook(reference.getBookId()) : null;
        if (book == null) {
            return reference.getReferenceKey();
        }
        String verses = reference.getVerses();
        return book.getName() + " " + reference.getChapterNumber() + (verses != null ? ":" + verses : "");
    }
}
