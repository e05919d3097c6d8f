package mp3tag.tagManager;

import java.util.List;

import mp3tag.items.Album;

/**
 * One page of an album search: the albums found, the total number of results and the address of the next page.
 */
public class AlbumListObject {

    private final List<Album> albumList;
    private final int totalResults;
    private final String nextUrl;

    public AlbumListObject(List<Album> albumList, int totalResults, String nextUrl) {
        this.albumList = albumList;
        this.totalResults = totalResults;
        this.nextUrl = nextUrl;
    }

    public List<Album> getAlbumList() {
        return albumList;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getNextUrl() {
        return nextUrl;
    }
}
