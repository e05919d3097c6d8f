/*
 * Checks the rules of the non-window classes directly, without starting the program: renaming on
 * save, the temporary file handler, the property file, version order, string similarity and genre
 * lookup. The sample MP3 files come from AppTestSupport's copy helper. The property tests share
 * the one PropertyFileHandler instance.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import mp3tag.filehandler.FileHandler;
import mp3tag.items.Genre;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.StringSimilarity;
import mp3tag.versionhandler.Version;

import org.junit.jupiter.api.Test;

/** The rules under saving, settings, the update check and the album compare order. */
class RulesTest {

    @Test
    void saveFormatPadsTheTrackAndFallsBackToTheOldName() throws Exception {
        List<File> files = AppTestSupport.copyMp3("untagged.mp3", "a.mp3", "untagged.mp3", "keep me.mp3", "untagged.mp3", "no artist.mp3");
        ID3Wrapper tags = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        tags.setTrack("7");
        tags.setArtist("Ada");
        tags.setTitle("Slow River");
        // Track 7 is padded to 07, and the rename removes the old file.
        Mp3File saved = new FileHandler().saveMp3File(new Mp3File(files.get(0)), tags, "$tracknr0 $artist - $title");
        assertEquals("07 Ada - Slow River.mp3", new File(saved.getFilename()).getName());
        assertFalse(files.get(0).exists());

        ID3Wrapper albumOnly = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        albumOnly.setAlbum("Copper Sky");
        // With neither artist nor title, the file keeps its path.
        saved = new FileHandler().saveMp3File(new Mp3File(files.get(1)), albumOnly, "$artist - $title");
        assertEquals(files.get(1).getAbsolutePath(), saved.getFilename());

        ID3Wrapper titleOnly = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        titleOnly.setTitle("Slow River");
        // A title without an artist is still not enough, so the old name is kept here too.
        saved = new FileHandler().saveMp3File(new Mp3File(files.get(2)), titleOnly, "$artist - $title");
        assertEquals(files.get(2).getAbsolutePath(), saved.getFilename());
        String[] left = files.get(1).getParentFile().list();
        Arrays.sort(left);
        // The folder ends with the renamed file and the two kept names, and nothing else.
        assertArrayEquals(new String[] {"07 Ada - Slow River.mp3", "keep me.mp3", "no artist.mp3"}, left);
    }

    @Test
    void temporaryFileGoesBackOverItsSource() throws Exception {
        File source = AppTestSupport.copyMp3("untagged.mp3", "a.mp3").get(0);
        TemporaryFileHandler handler = new TemporaryFileHandler(source);
        // Writes text into the temporary file. renameFile then puts that file in place of the
        // source.
        Files.writeString(handler.getTemporaryFile().toPath(), "analyzed");
        handler.renameFile();
        assertEquals("analyzed", Files.readString(source.toPath()));
        assertArrayEquals(new String[] {"a.mp3"}, source.getParentFile().list());
        // Each of the nine characters \ / : * ? " < > | becomes an underscore.
        assertEquals("a_b_c_d_e_f_g_h_i_j", TemporaryFileHandler.cleanFilenameString("a\\b/c:d*e?f\"g<h>i|j"));
    }

    @Test
    void propertiesFillDefaultsAndKeepCommas() {
        PropertyFileHandler properties = PropertyFileHandler.getInstance();
        // Commas and pipes in a value come back unchanged.
        properties.setProperty("FilteredWords", "a,b||c");
        assertEquals("a,b||c", properties.getProperty("FilteredWords"));
        // An unknown key given the name of a default constant gets that constant's value, 98, and
        // keeps it. The next read of that key, with no default named, also gives 98.
        assertEquals("98", properties.getProperty("never set", "DEFAULT_VOLUMNE"));
        assertEquals("98", properties.getProperty("never set"));
        // A default name that matches no constant gives null.
        assertNull(properties.getProperty("never set either", "NO_SUCH_CONSTANT"));
    }

    @Test
    void twoThreadsSettingPropertiesAtOnceBothSave() throws Exception {
        PropertyFileHandler properties = PropertyFileHandler.getInstance();
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // Two threads each add 100 new keys at the same time. Every run must finish without
        // throwing, and both last keys must be readable.
        List<Future<Object>> runs = threads.invokeAll(Stream.of("first thread", "second thread").map(key -> Executors.callable(() -> {
            for (int i = 0; i < 100; i++) {
                // a key not stored yet, as latestVersion on a first start: only a new key changes what a save walks
                properties.setProperty(key + " " + i, String.valueOf(i));
            }
        })).toList());
        threads.shutdown();
        for (Future<Object> run : runs) {
            run.get(); // throws what the thread threw
        }
        assertEquals("99", properties.getProperty("first thread 99"));
        assertEquals("99", properties.getProperty("second thread 99"));
    }

    @Test
    void versionsCompareByTheirNumbers() {
        // Versions compare number by number, so 10 is greater than 3 even though "10" sorts before
        // "3" as text. A missing part counts as 0, which makes 2.3 equal to 2.3.0.
        assertEquals(1, new Version("2.10.0").compareTo(new Version("2.3.0")));
        assertEquals(-1, new Version("0").compareTo(new Version("2.3.0")));
        assertEquals(0, new Version("2.3").compareTo(new Version("2.3.0")));
    }

    @Test
    void similarityAndGenresFollowTheirRules() {
        assertEquals(1.0, StringSimilarity.similarity("Gull Song", "gull song"));
        // kitten and sitting are three edits apart, and the longer word has seven characters, so 1
        // - 3/7 = 4/7.
        assertEquals(4.0 / 7, StringSimilarity.similarity("kitten", "sitting"), 1e-9);
        assertEquals(0.0, StringSimilarity.similarity(null, "abc"));
        // Id 17 is Rock. Ids outside the table, whether negative or too large, give null.
        assertEquals("Rock", Genre.getGenreByIntId(17).toString());
        assertNull(Genre.getGenreByIntId(-1));
        assertNull(Genre.getGenreByIntId(500));
    }
}
