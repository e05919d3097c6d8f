/*
 * Searches the project's own lyric server, then adds the ChartLyrics results after its own. A
 * lyric is loaded by requesting the result's id under the same API address.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project's own lyric database (table source "b"); its searches also include ChartLyrics.
 */
public class OnotesLyricManager extends AbstractLyricManager {
    private static final String LYRIC_API_URL = "https://notes-site.example/mp3tagsfortracks/api/v1/lyric/";
    private final Logger logger = Logger.getLogger(OnotesLyricManager.class);

    public OnotesLyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException {
        final JSONArray songs = readJsonArrayFromUrl(LYRIC_API_URL + "search?artist=" + URLEncoder.encode(artist, StandardCharsets.UTF_8)
            + "&song=" + URLEncoder.encode(song, StandardCharsets.UTF_8));
        final List<LyricResult> results = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) {
            // getJSONObject throws JSONException if an array element is not an object, which
            // aborts the whole search.
            final JSONObject entry = songs.getJSONObject(i);
            results.add(new LyricResult(entry.optString("artist"), entry.optString("song"), entry.optString("id"), "b", this));
        }
        // A failed ChartLyrics search is only logged, so the server's own results are still
        // returned.
        try {
            // A new ChartlyricManager with the same resource bundle is made for each search.
            results.addAll(new ChartlyricManager(bundle).findSongs(artist, song));
        } catch (IOException | JSONException e) {
            logger.error("ChartLyrics search failed", e);
        }
        return results;
    }

    @Override
    public String loadLyric(LyricResult lyricResult) throws IOException {
        // getString throws JSONException when the response has no "lyric" field.
        return readJsonFromUrl(LYRIC_API_URL + lyricResult.getId()).getString("lyric");
    }
}
