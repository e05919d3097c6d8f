package mp3tag.lyricManager;

/**
 * One song found by a lyric source, with the id and the manager that load its lyric.
 */
public class LyricResult {
    private final String artist;
    private final String song;
    private final String id;
    private final String tableSource;
    private final AbstractLyricManager lyricManager;

    public LyricResult(String artist, String song, String id, String tableSource, AbstractLyricManager lyricManager) {
        this.artist = artist;
        this.song = song;
        this.id = id;
        this.tableSource = tableSource;
        this.lyricManager = lyricManager;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }

    public String getId() {
        return id;
    }

    /**
     * "b" for the project's own database, "c" for ChartLyrics.
     */
    public String getTableSource() {
        return tableSource;
    }

    public AbstractLyricManager getLyricManager() {
        return lyricManager;
    }

    @Override
    public String toString() {
        return artist + " - " + song;
    }
}
