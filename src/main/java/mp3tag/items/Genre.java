package mp3tag.items;

import com.mpatric.mp3agic.ID3v1Genres;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mp3tag.Controller;

/**
 * An ID3v1 genre: its id is the index in mp3agic's ID3v1Genres.GENRES. One instance per id is
 * cached, so the form's combo box can compare genres by identity.
 */
public class Genre {

    /** The "files differ" entry of the genre combo box. */
    public static final Genre Placeholder = new Genre(-1, Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);

    private static final List<Genre> GENRES = new ArrayList<>();

    static {
        for (int i = 0; i < ID3v1Genres.GENRES.length; i++) {
            GENRES.add(new Genre(i, ID3v1Genres.GENRES[i]));
        }
    }

    private final int id;
    private final String name;

    private Genre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the cached genre with this id, or null for -1 and any unknown id
     */
    public static Genre getGenreByIntId(int id) {
        return id >= 0 && id < GENRES.size() ? GENRES.get(id) : null;
    }

    public static List<Genre> getGenres() {
        return Collections.unmodifiableList(GENRES);
    }

    @Override
    public String toString() {
        return name;
    }
}
