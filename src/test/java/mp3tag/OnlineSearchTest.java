/*
 * Tests the album search window against the Deezer and MusicBrainz managers and against sources
 * defined inline. The main-window tests click search, wait for the album tree, choose an album and
 * check what reaches the files' tags. With one file, a track is picked in a dialog; with several,
 * a compare window pairs files with tracks. Two tests build an AlbumSearchController straight from
 * a list of AbstractTagManager sources, to check how it moves on when a source yields nothing or
 * throws. An after-each step hides leftover modal windows, so a failing test does not block the
 * next one.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3Wrapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Album;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.MusicBrainzTagManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The online tag search through the album window, for one file and for several. */
class OnlineSearchTest extends AppTestSupport {

    @BeforeAll
    static void start() throws Exception {
        // Starts the program with no extra settings.
        startProgram(Map.of());
    }

    /** Closes a modal window a failed test left open, so the next test starts from the main window. */
    @AfterEach
    void closeModalWindows() {
        // Every stage whose modality is not NONE counts. The windows are collected into a list
        // before hiding, because hiding a window removes it from the live list of windows being
        // streamed.
        fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && s.getModality() != Modality.NONE).toList()
            .forEach(Window::hide));
    }

    /**
     * Looks up a localized text by key. The tests use these texts to find dialogs and buttons by
     * their shown caption.
     */
    static String text(String key) {
        return Controller.resourceBundle.getString(key);
    }

    /** Clicks the search button and waits for the album window. */
    static TreeTableView<Album> searchAlbums() throws Exception {
        robot.clickOn("#searchBtn");
        // The choose button exists only once the album window is shown, so its presence marks the
        // end of the search.
        waitUntil(() -> robot.lookup("#albumChooseBtn").tryQuery().isPresent());
        return robot.lookup(".tree-table-view").query();
    }

    static List<String> albumIds(TreeTableView<Album> albums) {
        // Reads the album ids of the top-level rows of the album tree, in display order.
        return albums.getRoot().getChildren().stream().map(item -> item.getValue().getAlbumId()).toList();
    }

    @Test
    void oneFileTakesTheChosenTrack() throws Exception {
        // The untagged file's name supplies the artist and song for the search, which finds the
        // single album 910001.
        loadAndSelect(copyMp3("untagged.mp3", "Northern Lights - Quiet Harbour.mp3"), 0);
        assertEquals(List.of("910001"), albumIds(searchAlbums()));
        robot.clickOn("#albumChooseBtn");
        DialogPane choice = dialog(text("chooseDialogTitle"));
        ComboBox<Mp3TagObject> tracks = robot.from(choice).lookup(".combo-box").query();
        // Five tracks are offered. Each item's text is the track number, the artist and the title.
        assertEquals(5, tracks.getItems().size());
        robot.clickOn(tracks).clickOn("3. Northern Lights - Saltwater Letters");
        robot.clickOn(choice.lookupButton(ButtonType.OK));
        // The tag is filled asynchronously. The song field showing the chosen title marks that the
        // filling is done.
        waitUntil(() -> "Saltwater Letters".equals(AppTestSupport.<TextField>node("#songFin").getText()));
        Mp3TableFile file = table().getItems().get(0);
        assertTrue(file.isChanged());
        ID3Wrapper tag = file.getId3Wrapper();
        // The album-wide values come from the found album, and the track number 3 comes from the
        // chosen track.
        assertEquals(List.of("Quiet Harbour", "2019", "3", "Rock", "Driftwood Records"), List.of(tag.getAlbum(), tag.getYear(),
            tag.getTrack(), Genre.getGenreByIntId(tag.getGenre()).toString(), tag.getId3v2Tag().getPublisher()));
        assertEquals(-1, tag.getId3v2Tag().getBPM(), "no BPM frame is written");
    }

    @Test
    void severalFilesTakeTheTrackBesideThemInTheCompareWindow() throws Exception {
        // a.mp3 is tagged with the title Quiet Harbour, and b.mp3 is untagged.
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3", "untagged.mp3", "b.mp3"), 0, 1);
        Mp3TableFile a = table().getItems().get(0);
        Mp3TableFile b = table().getItems().get(1);
        searchAlbums();
        robot.clickOn("#albumChooseBtn");
        waitUntil(() -> robot.lookup(text("albumCompareWindow.headline")).tryQuery().isPresent());
        // the files' table (the tracks' table has no selection model); a.mp3, titled Quiet Harbour, stands beside track 2
        TableView<?> files = robot.lookup(".albumCompareTableView").match(n -> ((TableView<?>) n).getSelectionModel() != null).query();
        // Before the drag, the untagged b sits in the first row.
        assertEquals(List.of(b, a), files.getItems().subList(0, 2));
        List<Node> rows = robot.from(files).lookup(".table-row-cell").queryAll().stream().toList();
        // Dragging the first row onto the second swaps the two files.
        robot.drag(rows.get(0)).dropTo(rows.get(1));
        assertEquals(List.of(a, b), files.getItems().subList(0, 2));
        robot.clickOn(text("albumCompareWindow.acceptButton"));
        // Accepting writes into each file the values of the track beside it, so both rows become
        // changed.
        waitUntil(() -> a.isChanged() && b.isChanged());
        // a takes track 1. b takes track 2, together with that track's album.
        assertEquals(List.of("Lanterns on the Pier", "1"), List.of(a.getTitle(), a.getId3Wrapper().getTrack()));
        assertEquals(List.of("Quiet Harbour", "2", "Quiet Harbour"), List.of(b.getTitle(), b.getId3Wrapper().getTrack(), b.getAlbum()));
    }

    @Test
    void albumWindowPagesChangesSourceAndSkipsEmptySources() throws Exception {
        // A source that finds no albums, for the first page and for any later page.
        AbstractTagManager nothing = new AbstractTagManager("Northern Lights", "Quiet Harbour") {
            @Override
            public AlbumListObject createAlbumList() {
                return new AlbumListObject(List.of(), 0, null);
            }

            @Override
            public AlbumListObject createAlbumList(String nextUrl, int offset) {
                return createAlbumList();
            }

            @Override
            public List<Mp3TagObject> loadAlbumTracks(String albumId) {
                return List.of();
            }
        };
        MusicBrainzTagManager musicBrainz = new MusicBrainzTagManager("Northern Lights", "Quiet Harbour");
        // The empty source is listed first. The controller has already moved on to MusicBrainz
        // when it is built, so MusicBrainz is the current source and its first album is loaded.
        AlbumSearchController fallback = new AlbumSearchController(List.of(nothing, musicBrainz));
        assertSame(musicBrainz, fallback.getCurrentTagManager());
        assertEquals("5f1c2a7e-3b4d-4e8f-9a01-2c3d4e5f6a71", fallback.getAlbumListObject().getAlbumList().get(0).getAlbumId());

        loadAndSelect(copyMp3("tagged.mp3", "a.mp3"), 0);
        // after the other tests' dialogs, typed keys did not reach the field under Monocle, so it is cleared directly
        fx(() -> AppTestSupport.<TextField>node("#songSearchField").clear());
        TreeTableView<Album> albums = searchAlbums();
        Button more = node(".button-limit");
        Button change = node(".button-change-tag-manager");
        // The first page holds three albums.
        assertEquals(List.of("910001", "910002", "910003"), albumIds(albums));
        // Loading more adds a fourth album, and after that the more button is hidden.
        robot.clickOn(more);
        waitUntil(() -> albumIds(albums).size() == 4 && !more.isDisabled());
        assertEquals("910004", albumIds(albums).get(3));
        assertFalse(more.isVisible());
        List<Boolean> changedOnFxThread = new CopyOnWriteArrayList<>();
        // Records, for each visibility change of the change button, whether it ran on the FX
        // thread. Exactly one change is expected, and it must come from that thread.
        change.visibleProperty().addListener((property, was, visible) -> changedOnFxThread.add(Platform.isFxApplicationThread()));
        // Changing the source replaces the list with the next source's first page: three albums
        // whose ids are MusicBrainz-style.
        robot.clickOn(change);
        waitUntil(() -> !change.isDisabled());
        assertEquals(3, albumIds(albums).size());
        assertTrue(albumIds(albums).get(0).startsWith("5f1c2a7e"));
        assertFalse(change.isVisible());
        assertEquals(List.of(true), changedOnFxThread);
        // no row of the new source is selected, so the previous source's album cannot be chosen
        assertTrue(AppTestSupport.<Button>node("#albumChooseBtn").isDisabled());
        // the new source starts at its first page again
        robot.clickOn(more);
        waitUntil(() -> albumIds(albums).size() == 4 && !more.isDisabled());
        assertTrue(albumIds(albums).get(3).startsWith("e7f9b1d3"));
    }

    @Test
    void aSourceThatFailsShowsAsEmpty() throws Exception {
        // A source whose every album request fails with an IOException.
        AbstractTagManager offline = new AbstractTagManager("Northern Lights", "Quiet Harbour") {
            @Override
            public AlbumListObject createAlbumList() throws IOException {
                throw new IOException("offline");
            }

            @Override
            public AlbumListObject createAlbumList(String nextUrl, int offset) throws IOException {
                return createAlbumList();
            }

            @Override
            public List<Mp3TagObject> loadAlbumTracks(String albumId) {
                return List.of();
            }
        };
        // Deezer comes first, then the failing source.
        AlbumSearchController search = new AlbumSearchController(List.of(new DeezerTagManager("Northern Lights", "Quiet Harbour"), offline));
        // Opens the album window directly, giving it a new empty string property.
        fx(() -> search.createAlbumWindow(new SimpleStringProperty()));
        TreeTableView<Album> albums = robot.lookup(".tree-table-view").query();
        Button change = node(".button-change-tag-manager");
        // Switching to the failing source gives an empty list and the placeholder label rather
        // than an error. The more button stays hidden.
        robot.clickOn(change);
        waitUntil(() -> !change.isDisabled());
        assertEquals(List.of(), albumIds(albums));
        assertTrue(albums.getPlaceholder() instanceof Label);
        assertFalse(AppTestSupport.<Button>node(".button-limit").isVisible());
    }
}
