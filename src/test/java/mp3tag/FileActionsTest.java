/*
 * Tests run against the started program through the FX robot. They copy test MP3s into temporary
 * folders, load them into the table, and act through the context menu, the extended tag editor
 * dialog, the customize window, the play button and the quit action. Assertions check both the
 * table rows' tag wrappers and the files on disk.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.GridPane;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The table's context menu, the extended tag editor, customize, play/stop and quit. */
class FileActionsTest extends AppTestSupport {

    @BeforeAll
    static void start() throws Exception {
        // The program starts once for all tests in this class with default properties.
        startProgram(Map.of());
    }

    static String text(String query) {
        return AppTestSupport.<TextField>node(query).getText();
    }

    static Mp3TableFile row(int index) {
        return table().getItems().get(index);
    }

    /**
     * Requests the context menu on the (selected) row, as a right click does (Monocle sends no
     * context menu event for it), and clicks the menu item with the given text.
     */
    static void menu(int row, String item) {
        // The row's screen position gives the event's screen coordinates, a few pixels inside the
        // cell.
        Node cell = robot.lookup(".table-row-cell").nth(row).query();
        Bounds bounds = cell.localToScreen(cell.getBoundsInLocal());
        fx(() -> cell.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5,
            bounds.getMinX() + 5, bounds.getMinY() + 5, false, null)));
        robot.clickOn(item);
    }

    static void press(DialogPane pane, ButtonType type) {
        robot.clickOn(pane.lookupButton(type));
    }

    static long lengthOnDisk(File file) throws Exception {
        // Reads the file from disk again, so it sees what a cut or save wrote.
        return new Mp3File(file).getLengthInMilliseconds();
    }

    @Test
    void contextMenuRemovesDeletesAndClearsTags() throws Exception {
        List<File> files = copyMp3("tagged.mp3", "a.mp3", "tagged.mp3", "b.mp3", "tagged.mp3", "c.mp3");
        loadAndSelect(files, 0);
        // Deleting tags empties the fields, marks the row changed and enables saving.
        menu(0, "Delete tags");
        assertTrue(StringUtils.isEmpty(text("#artistFin")));
        assertTrue(row(0).isChanged());
        assertFalse(AppTestSupport.<Button>node("#saveAllBtn").isDisabled());
        // Clicking into another field commits the typed artist to the row's tag wrapper.
        robot.clickOn("#artistFin").write("New").clickOn("#albumFin");
        assertEquals("New", row(0).getId3Wrapper().getArtist());
        assertNull(row(0).getId3Wrapper().getAlbumImage());
        fx(() -> table().getSelectionModel().clearAndSelect(1));
        // After row b is removed, c moves to index 1, and the file itself stays on disk.
        menu(1, "Remove from list");
        assertEquals(List.of("a.mp3", "c.mp3"), table().getItems().stream().map(Mp3TableFile::getFilename).toList());
        assertTrue(files.get(1).exists());
        fx(() -> table().getSelectionModel().clearAndSelect(1));
        // Deleting removes the row and the file c.mp3, which is files.get(2).
        menu(1, "Delete file");
        assertEquals(List.of("a.mp3"), table().getItems().stream().map(Mp3TableFile::getFilename).toList());
        assertFalse(files.get(2).exists());
    }

    @Test
    void copyTagThenPasteTagFillsOtherFiles() throws Exception {
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3", "untagged.mp3", "b.mp3", "untagged.mp3", "c.mp3"), 0);
        menu(0, "Copy tag");
        fx(() -> table().getSelectionModel().clearAndSelect(1));
        assertTrue(StringUtils.isEmpty(text("#artistFin")));
        menu(1, "Paste tag");
        assertEquals("Northern Lights", text("#artistFin"));
        assertEquals("Quiet Harbour", text("#songFin"));
        assertTrue(row(1).isChanged());
        // Copying does not mark the source row as changed.
        assertFalse(row(0).isChanged());
        fx(() -> table().getSelectionModel().clearAndSelect(2));
        assertEquals("Northern Lights", row(1).getId3Wrapper().getArtist());
        // Pasting without title fills the other fields and leaves the song field empty.
        menu(2, "Paste tag without title");
        assertEquals("Quiet Harbour", text("#albumFin"));
        assertTrue(StringUtils.isEmpty(text("#songFin")));
        assertTrue(row(2).isChanged());
    }

    @Test
    void extendedTagEditorWritesSharedFieldsAndKeepsDifferingOnes() throws Exception {
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3", "untagged.mp3", "b.mp3"));
        fx(() -> {
            // Only the first file gets a publisher, so the two selected files differ in that
            // field.
            row(0).getId3Wrapper().getId3v2Tag().setPublisher("Harbour Records");
            table().getSelectionModel().selectAll();
        });
        robot.clickOn("#extendedTagEditorBtn");
        DialogPane pane = dialog("Edit further tags");
        GridPane grid = (GridPane) pane.getContent();
        // Children 1, 3 and 5 are the comment, composer and publisher fields, as the assertions
        // below use them.
        TextField publisher = (TextField) grid.getChildren().get(5);
        assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, publisher.getText());
        robot.clickOn(grid.getChildren().get(1)).write("Live take");
        robot.clickOn(grid.getChildren().get(3)).write("J. Doe");
        press(pane, ButtonType.OK);
        for (int i = 0; i < 2; i++) {
            assertEquals("Live take", row(i).getId3Wrapper().getComment());
            assertEquals("J. Doe", row(i).getId3Wrapper().getComposer());
            assertTrue(row(i).isChanged());
        }
        // The publisher field was left on the placeholder, so each file keeps its own value: row 0
        // its publisher, row 1 none.
        assertEquals("Harbour Records", row(0).getId3Wrapper().getId3v2Tag().getPublisher());
        assertNull(row(1).getId3Wrapper().getId3v2Tag().getPublisher());
    }

    @Test
    void customizeCutsTheFileKeepingItsTags() throws Exception {
        List<File> files = copyMp3("tagged.mp3", "a.mp3");
        loadAndSelect(files, 0);
        // Cutting replaces the row's object, which is why the wait below compares identities.
        Mp3TableFile before = row(0);
        robot.clickOn("#customizeButton");
        fx(() -> {
            AppTestSupport.<TextField>node("#startField").setText("2");
            AppTestSupport.<TextField>node("#endField").setText("6");
        });
        robot.clickOn("#cutButton");
        waitUntil(() -> row(0) != before);
        // Cutting from 2 to 6 seconds leaves about 4000 ms. The 300 ms tolerance allows for the
        // cut points being computed as byte positions.
        assertEquals(4000, lengthOnDisk(files.get(0)), 300);
        assertEquals("Northern Lights", new Mp3File(files.get(0)).getId3v2Tag().getArtist());
        assertEquals(4000, row(0).getMp3File().getLengthInMilliseconds(), 300);
        assertTrue(table().getSelectionModel().isSelected(0));
    }

    @Test
    void customizeRefusesAnInvalidRangeAndCancelKeepsTheFile() throws Exception {
        List<File> files = copyMp3("tagged.mp3", "a.mp3");
        loadAndSelect(files, 0);
        long length = lengthOnDisk(files.get(0));
        robot.clickOn("#customizeButton");
        fx(() -> {
            AppTestSupport.<TextField>node("#startField").setText("6");
            // The start lies after the end, so the cut must be refused.
            AppTestSupport.<TextField>node("#endField").setText("2");
        });
        robot.clickOn("#cutButton");
        press(dialog("Cannot cut the file"), ButtonType.OK);
        // After the error, the customize window is still open.
        assertTrue(node("#cancelButton").getScene().getWindow().isShowing());
        robot.clickOn("#cancelButton");
        waitUntil(() -> robot.lookup("#cancelButton").tryQuery().isEmpty());
        // Cancel leaves the file on disk exactly as long as before.
        assertEquals(length, lengthOnDisk(files.get(0)));
    }

    @Test
    void playButtonPlaysAndStopsTheSelectedFile() throws Exception {
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3", "tagged.mp3", "b.mp3"), 0);
        Button play = node("#playButton");
        assertFalse(play.isDisabled());
        robot.clickOn(play);
        // The button shows a square while playing and a triangle after stopping.
        assertEquals("\u25A0", play.getText());
        fx(play::fire);
        assertEquals("\u25B6", play.getText());
        fx(() -> table().getSelectionModel().selectAll());
        // Play is disabled unless exactly one row is selected, as these two checks show for two
        // rows and for none.
        assertTrue(play.isDisabled());
        fx(() -> table().getSelectionModel().clearSelection());
        assertTrue(play.isDisabled());
    }

    @Test
    void quitAsksAboutUnsavedFilesAndCancelStays() throws Exception {
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3"), 0);
        // eraseText(4) removes the four-character year before typing the new one.
        robot.clickOn("#yearFin").eraseText(4).write("2021").clickOn("#albumFin");
        // later is used because the quit action opens a modal dialog that fx would wait on.
        later(() -> controller().handleQuitAction());
        press(dialog("Unsaved changes"), ButtonType.CANCEL);
        // After Cancel the window stays open and the row is still unsaved.
        assertTrue(Main.getStage().isShowing());
        assertTrue(row(0).isChanged());
    }
}
