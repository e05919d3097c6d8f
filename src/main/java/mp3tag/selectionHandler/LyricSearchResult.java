/*
 * Holds one lyric search: the artist and song name it was made for and the results found. It can
 * also tell whether a new artist and song pair matches this search, ignoring case.
 */
package mp3tag.selectionHandler;

import java.util.List;

import mp3tag.lyricManager.LyricResult;

public class LyricSearchResult {
    private String artist;
    private String songName;
    private List<LyricResult> lyricSearchResult;

    public LyricSearchResult(String artist, String songName, List<LyricResult> lyricSearchResult) {

        this.artist = artist;
        this.songName = songName;
        this.lyricSearchResult = lyricSearchResult;
    }

    public String getArtist() {
        return artist;
    }

    public String getSongName() {
        return songName;
    }

    public List<LyricResult> getLyricSearchResult() {
        return lyricSearchResult;
    }

    public boolean hasSearchResults() {
        // Throws if the list given to the constructor was null.
        return !lyricSearchResult.isEmpty();
    }

    public boolean isArtistAndSongnameEquals(String newArtist, String newSongname) {
        // Case-insensitive on both parts, so "ABBA"/"Waterloo" matches "abba"/"WATERLOO"; throws
        // if the stored artist is null.
        return artist.equalsIgnoreCase(newArtist) && songName.equalsIgnoreCase(newSongname);
    }
}
