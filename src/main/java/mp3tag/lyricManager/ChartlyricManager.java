/*
 * Searches the ChartLyrics web service for songs by artist and title and loads one song's lyric.
 * The search response is read as a JSONObject, and each usable entry becomes a LyricResult with
 * source "c". That result's id packs the lyric id and its checksum together, and loadLyric splits
 * them apart again to build the lyric request.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ChartLyrics API (table source "c"); a result's id is "LyricId;LyricChecksum".
 */
public class ChartlyricManager extends AbstractLyricManager {
    private static final String API_URL = "http://api.chartlyrics.com/apiv1.asmx/";

    public ChartlyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException {
        // When the response has no ArrayOfSearchLyricResult object, an empty object stands in, so
        // the search yields no results instead of throwing.
        final JSONObject root = readXMLFromUrl(API_URL + "SearchLyric?artist=" + URLEncoder.encode(artist, StandardCharsets.UTF_8)
            + "&song=" + URLEncoder.encode(song, StandardCharsets.UTF_8)).optJSONObject("ArrayOfSearchLyricResult", new JSONObject());
        // A single result comes as an object, several as an array.
        JSONArray entries = root.optJSONArray("SearchLyricResult");
        // The array is null when there is exactly one result or none. An empty array is built so
        // the loop below handles both cases.
        if (entries == null) {
            entries = new JSONArray();
            if (root.optJSONObject("SearchLyricResult") != null) {
                entries.put(root.getJSONObject("SearchLyricResult"));
            }
        }
        final List<LyricResult> results = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            // optJSONObject gives null for entries that are not objects, so those are skipped.
            final JSONObject entry = entries.optJSONObject(i);
            // ChartLyrics ends its list with an empty element.
            if (entry != null && entry.has("LyricId") && entry.has("Artist") && entry.has("Song")) {
                results.add(new LyricResult(entry.optString("Artist"), entry.optString("Song"),
                    entry.optString("LyricId") + ";" + entry.optString("LyricChecksum"), "c", this));
            }
        }
        return results;
    }

    @Override
    public String loadLyric(LyricResult lyricResult) throws IOException {
        // The limit of -1 keeps a trailing empty part. An id such as "42;" still splits into two
        // elements, "42" and "", so index 1 exists for every id findSongs builds.
        final String[] idAndChecksum = lyricResult.getId().split(";", -1);
        // getJSONObject throws JSONException when GetLyricResult is missing. A missing Lyric field
        // instead gives an empty string.
        return readXMLFromUrl(API_URL + "GetLyric?lyricId=" + idAndChecksum[0] + "&lyricCheckSum=" + idAndChecksum[1])
            .getJSONObject("GetLyricResult").optString("Lyric");
    }
}
