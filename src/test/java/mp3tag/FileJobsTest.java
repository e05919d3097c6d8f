/*
 * Drives the main window through AppTestSupport's robot. Each test copies sample MP3 files into a
 * folder, loads them and selects rows, then checks the form fields, the table rows and the files
 * on disk. The program is started once for the whole class with a SaveFormat setting, so saving
 * renames files by that pattern, and all tests share that one running window. Every typing step
 * ends by clicking another field, so that the edit is taken before anything is checked.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

import mp3tag.items.Genre;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loading, selecting, editing and saving files in the main window. */
class FileJobsTest extends AppTestSupport {

    @BeforeAll
    static void start() throws Exception {
        // The pattern joins the zero-padded track number, three spaces, the artist, a dash and the
        // title. With track 2, artist Northern Lights and title One, a saved name would be "02
        // Northern Lights - One.mp3".
        startProgram(Map.of("SaveFormat", "$tracknr0   $artist - $title"));
    }

    /**
     * Reads a text field found by a CSS lookup such as "#artistFin".
     */
    static String text(String query) {
        return AppTestSupport.<TextField>node(query).getText();
    }

    /**
     * Reads the genre box's current value. When the selected files disagree, that value is
     * Genre.Placeholder.
     */
    static Genre genre() {
        return AppTestSupport.<ComboBox<Genre>>node("#genre").getValue();
    }

    @Test
    void loadingAFolderAddsItsMp3FilesOnce() throws Exception {
        // The arguments pair a sample file with a new name. The checks take the first copy's
        // parent as the shared folder.
        List<File> files = copyMp3("tagged.mp3", "a.mp3", "untagged.mp3", "b.mp3");
        File folder = files.get(0).getParentFile();
        // A text file and an empty broken.mp3 are put beside the copies. Neither may show up in
        // the table.
        new File(folder, "notes.txt").createNewFile();
        new File(folder, "broken.mp3").createNewFile();
        // Both the folder and a file inside it are passed, so a.mp3 is offered twice. The table
        // must still list it once.
        loadAndSelect(List.of(folder, files.get(0)));
        // Only the two readable MP3 files remain, a first and then b.
        assertEquals(List.of("a.mp3", "b.mp3"), table().getItems().stream().map(f -> f.getFilename()).toList());
    }

    @Test
    void oneFileShowsItsTagsCoverAndSearchFields() throws Exception {
        // Selecting row 0 fills the form with this one file's tags.
        loadAndSelect(copyMp3("tagged.mp3", "x.mp3"), 0);
        assertEquals("Northern Lights", text("#artistFin"));
        assertEquals("Quiet Harbour", text("#songFin"));
        assertEquals("2", text("#trackFin"));
        assertEquals("Rock", genre().toString());
        assertEquals("Quiet Harbour", text("#songSearchField"));
        assertFalse(table().getItems().get(0).isHasPlaceholderAlbumCover());
        // The embedded cover of tagged.mp3 is 100 pixels wide, and the flag shows that it is not
        // the placeholder image.
        assertEquals(100, AppTestSupport.<ImageView>node("#albumCover").getImage().getWidth());
    }

    @Test
    void searchFieldsComeFromTheFileNameWithoutTags() throws Exception {
        // Three untagged copies with different name shapes: a leading track number plus a
        // bracketed suffix, a plain artist-dash-title, and a name with no dash.
        loadAndSelect(copyMp3("untagged.mp3", "07 Ada Fennimore - Copper Sky (Official Video).mp3",
            "untagged.mp3", "Ada Fennimore - Orchard Gate.mp3", "untagged.mp3", "plain name.mp3"), 0);
        assertEquals("Ada Fennimore", text("#artistSearchField"));
        assertEquals("Copper Sky", text("#songSearchField"));
        assertTrue(table().getItems().get(0).isHasPlaceholderAlbumCover());
        // Selection changes run on the FX thread through fx(). Each new selection refills the
        // search fields.
        fx(() -> table().getSelectionModel().clearAndSelect(1));
        assertEquals("Ada Fennimore", text("#artistSearchField"));
        assertEquals("Orchard Gate", text("#songSearchField"));
        fx(() -> table().getSelectionModel().clearAndSelect(2));
        // With no dash, the whole name goes to the artist field and the song field stays empty.
        assertEquals("plain name", text("#artistSearchField"));
        assertEquals("", text("#songSearchField"));
    }

    @Test
    void severalFilesShowSharedValuesAndThePlaceholder() throws Exception {
        // Rows 0 and 2 are both tagged copies, so their shared values show. Selecting all adds the
        // untagged b.mp3, whose values differ.
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3", "untagged.mp3", "b.mp3", "tagged.mp3", "c.mp3"), 0, 2);
        assertEquals("Northern Lights", text("#artistFin"));
        assertEquals("Quiet Harbour", text("#albumFin"));
        assertEquals("Rock", genre().toString());
        fx(() -> table().getSelectionModel().selectAll());
        // A text field whose values differ shows the controller's placeholder string, while the
        // genre box uses Genre.Placeholder.
        assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, text("#artistFin"));
        assertSame(Genre.Placeholder, genre());
        assertEquals("Quiet Harbour", text("#songSearchField"));
    }

    @Test
    void leavingAnEditedFieldMarksTheFileChanged() throws Exception {
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3"), 0);
        // With nothing edited yet, the save-all button starts disabled.
        assertTrue(AppTestSupport.<Button>node("#saveAllBtn").isDisabled());
        // eraseText(4) removes the four-digit year. Clicking the album field moves focus away, and
        // that is when the edit is taken.
        robot.clickOn("#yearFin").eraseText(4).write("2020").clickOn("#albumFin");
        assertTrue(table().getItems().get(0).isChanged());
        assertFalse(AppTestSupport.<Button>node("#saveAllBtn").isDisabled());
        // The new year is already in the file's in-memory tag wrapper, before any save.
        assertEquals("2020", table().getItems().get(0).getId3Wrapper().getYear());
    }

    @Test
    void ctrlSSavesTagsAndRenamesBySaveFormat() throws Exception {
        List<File> files = copyMp3("tagged.mp3", "old name.mp3");
        loadAndSelect(files, 0);
        robot.clickOn("#songFin").eraseText(20).write("Harbour: Night").clickOn("#artistFin");
        // Ctrl+S saves. The wait ends once the row is no longer marked as changed.
        robot.press(KeyCode.CONTROL, KeyCode.S).release(KeyCode.S, KeyCode.CONTROL);
        waitUntil(() -> !table().getItems().get(0).isChanged());
        // The colon in the title becomes an underscore in the file name. The pattern supplies
        // track 02 and the artist from the tag.
        File saved = new File(files.get(0).getParentFile(), "02   Northern Lights - Harbour_ Night.mp3");
        assertTrue(saved.exists());
        // The old file is gone, so the save renamed the file rather than copying it.
        assertFalse(files.get(0).exists());
        assertEquals("Harbour: Night", new Mp3File(saved).getId3v2Tag().getTitle());
        // tagged.mp3 has no ID3v1 tag: its ID3v2 frames that the form doesn't show stay
        assertTrue(new Mp3File(saved).getId3v2Tag().getFrameSets().containsKey("TSSE"));
        // The table row now points at the renamed file.
        assertEquals(saved, table().getItems().get(0).getFile());
    }

    @Test
    void saveAllSavesEveryChangedFile() throws Exception {
        List<File> files = copyMp3("tagged.mp3", "a.mp3", "untagged.mp3", "b.mp3", "tagged.mp3", "c.mp3");
        // Rows 0 and 1, a.mp3 and b.mp3, get the album edit, and c.mp3 is left as it is.
        loadAndSelect(files, 0, 1);
        robot.clickOn("#albumFin").eraseText(20).write("Paper Compass").clickOn("#artistFin");
        robot.clickOn("#saveAllBtn");
        waitUntil(() -> table().getItems().stream().noneMatch(f -> f.isChanged()));
        // Exactly the two edited rows carry the new album.
        assertEquals(2, table().getItems().stream().filter(f -> "Paper Compass".equals(f.getAlbum())).count());
        // The third copy was not changed, so it keeps its name.
        assertTrue(files.get(2).exists());
        assertTrue(AppTestSupport.<Button>node("#saveAllBtn").isDisabled());
    }

    @Test
    void saveAllKeepsAFileWhoseNameAnotherFileTakes() throws Exception {
        // Both copies already have names the save format produces. Swapping their titles means
        // each save wants the name the other file still holds.
        List<File> files = copyMp3("tagged.mp3", "02   Northern Lights - One.mp3", "tagged.mp3", "02   Northern Lights - Two.mp3");
        loadAndSelect(files, 0);
        robot.clickOn("#songFin").eraseText(20).write("Two").clickOn("#artistFin");
        fx(() -> table().getSelectionModel().clearAndSelect(1));
        robot.clickOn("#songFin").eraseText(20).write("One").clickOn("#artistFin");
        robot.clickOn("#saveAllBtn");
        // Each file gets its own error dialog, whose text ends with that file's path. Each file
        // keeps its old title, Quiet Harbour.
        for (File file : files) {
            DialogPane error = dialog("Cannot save file");
            assertTrue(error.getContentText().endsWith(file.getAbsolutePath()));
            robot.clickOn(error.lookupButton(ButtonType.OK));
            assertEquals("Quiet Harbour", new Mp3File(file).getId3v2Tag().getTitle());
        }
        // No file was created or removed: the folder still holds just the two.
        assertEquals(2, files.get(0).getParentFile().list().length);
        // Monocle keeps key presses on a closed dialog's window until the main window asks for focus again.
        fx(() -> Main.getStage().requestFocus());
    }

    @Test
    void droppedImageBecomesTheCover() throws Exception {
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3"), 0);
        ImageView cover = node("#albumCover");
        Image fileCover = cover.getImage();
        // Sets the cover as a dropped image file would, using the program's logo image.
        fx(() -> controller().setCoverOfSelectedFiles(BASE.resolve("src/main/resources/images/icon_logo.png").toFile()));
        assertNotSame(fileCover, cover.getImage());
        assertTrue(table().getItems().get(0).isChanged());
        // The bytes now in the tag decode to an image 64 pixels wide, so the new image replaced
        // the old 100-pixel cover.
        assertEquals(64, new Image(new ByteArrayInputStream(table().getItems().get(0).getId3Wrapper().getAlbumImage())).getWidth());
    }
}
