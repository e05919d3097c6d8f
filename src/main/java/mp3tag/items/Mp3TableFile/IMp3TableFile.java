package mp3tag.items.Mp3TableFile;

/**
 * A row of the album compare window's file table: a file or a blank padding row.
 */
public interface IMp3TableFile {

    String getArtist();

    String getTitle();

    String getFilename();

    String getPath();

    void setChanged();
}
