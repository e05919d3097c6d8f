/*
 * Tests the jobs that call the lyric, version and contact services: choosing and typing lyrics,
 * the update check, the changelog after an update, the about dialog and the contact form. The
 * tests work through the main window by menu and button clicks and wait for dialogs by their
 * titles. The lyric tests then query OnotesLyricManager directly to see what was stored, and the
 * contact test reads the posts the shared server recorded. One test starts a second StandInServer
 * and points the HTTPS proxy port at it for a while, then puts the old port back.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;
import mp3tag.property.PropertyFileHandler;
import mp3tag.versionhandler.VersionHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Lyrics, update check, changelog, about and contact us: the jobs that talk to the services. */
class ServicesTest extends AppTestSupport {

    @BeforeAll
    static void start() throws Exception {
        startProgram(Map.of());
    }

    /**
     * Clicks the dialog button whose ButtonData matches, and fails if no button has it.
     */
    static void press(DialogPane pane, ButtonData data) {
        robot.clickOn(pane.lookupButton(pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow()));
    }

    /**
     * Searches only inside the dialog, so a node of the same kind in the main window is never
     * matched.
     */
    static <T extends Node> T in(DialogPane pane, String query) {
        return robot.from(pane).lookup(query).query();
    }

    /**
     * Runs a lyric search directly, without the window, to see what the program stored.
     */
    static List<LyricResult> ownSearch(String artist, String song) throws Exception {
        return new OnotesLyricManager(Controller.resourceBundle).findSongs(artist, song);
    }

    /**
     * Finds a text input by its prompt text.
     */
    static Node field(DialogPane pane, String prompt) {
        return robot.from(pane).lookup((Node n) -> n instanceof TextInputControl t && prompt.equals(t.getPromptText())).query();
    }

    /**
     * Opens the Help menu, then the named item.
     */
    static void menu(String item) {
        robot.clickOn("Help").clickOn(item);
    }

    @Test
    void chosenChartLyricIsCheckedWrittenToTheTagAndSentToTheDatabase() throws Exception {
        loadAndSelect(copyMp3("untagged.mp3", "Northern Lights - Lanterns on the Pier.mp3"), 0);
        // The lyric button gets the lyricsFound style once the search that started on selection
        // has results.
        waitUntil(() -> node("#searchLyricBtn").getStyleClass().contains("lyricsFound"));
        robot.clickOn("#searchLyricBtn");
        DialogPane choose = dialog("Choose the matching song");
        TableView<LyricResult> results = in(choose, ".table-view");
        assertEquals("Northern Lights - Lanterns on the Pier", results.getItems().get(0).toString());
        assertEquals("c", results.getItems().get(0).getTableSource());
        press(choose, ButtonData.OK_DONE);
        DialogPane check = dialog("Check or edit the lyric for");
        String lyric = "Lanterns on the pier are burning low\nBoats are sleeping, rocking slow\n"
            + "We count the lights & wait for dawn\nOne by one the flames are gone";
        assertEquals(lyric, ServicesTest.<TextArea>in(check, ".text-area").getText());
        press(check, ButtonData.OK_DONE);
        Mp3TableFile file = table().getItems().get(0);
        assertEquals(lyric, file.getId3Wrapper().getId3v2Tag().getLyrics());
        assertTrue(file.isChanged());
        // Storing the lyric happens in the background, so the search is retried until it returns
        // two results.
        waitUntil(() -> ownSearch("Northern Lights", "Lanterns on the Pier").size() == 2);
        List<LyricResult> found = ownSearch("Northern Lights", "Lanterns on the Pier");
        assertEquals(List.of("b", "c"), found.stream().map(LyricResult::getTableSource).toList());
        // The stored copy loads back with the same text.
        assertEquals(lyric, found.get(0).getLyricManager().loadLyric(found.get(0)));
    }

    @Test
    void withoutResultsOrWhenDeclinedTheLyricIsTypedByHand() throws Exception {
        loadAndSelect(copyMp3("tagged.mp3", "a.mp3"), 0);
        Mp3TableFile file = table().getItems().get(0);
        // The search that started on selection must finish before the field is edited.
        waitUntil(() -> file.getLyricSearchResult() != null);
        // Monocle keeps key presses on a closed dialog's window until the main window asks for focus again.
        fx(() -> Main.getStage().requestFocus());
        // No source knows this song, so the lyric button goes straight to the typing dialog.
        robot.clickOn("#songSearchField").eraseText(20).write("Nobody Sings This");
        robot.clickOn("#searchLyricBtn");
        DialogPane manual = dialog("Type the lyric for Northern Lights - Quiet Harbour");
        robot.clickOn(ServicesTest.<Node>in(manual, ".text-area")).write("Hummed words");
        press(manual, ButtonData.OK_DONE);
        assertEquals("Hummed words", file.getId3Wrapper().getId3v2Tag().getLyrics());
        assertTrue(file.isChanged());
        // The typed lyric is stored under the song name as it stood in the search field.
        waitUntil(() -> ownSearch("Northern Lights", "Nobody Sings This").size() == 1);
        assertEquals("Nobody Sings This", ownSearch("Northern Lights", "Nobody Sings This").get(0).getSong());

        // Clearing the stored search result makes the button first ask whether to search online.
        fx(() -> file.setLyricSearchResult(null));
        robot.clickOn("#searchLyricBtn");
        press(dialog("Search lyrics online?"), ButtonData.NO);
        manual = dialog("Type the lyric for");
        // Declining the online search opens the typing dialog filled with the tag's current lyric.
        // Cancelling it leaves the search result unset.
        assertEquals("Hummed words", ServicesTest.<TextArea>in(manual, ".text-area").getText());
        press(manual, ButtonData.CANCEL_CLOSE);
        assertNull(file.getLyricSearchResult());
    }

    @Test
    void updateCheckFromTheMenuReportsUpToDateOrTheNewVersion() throws Exception {
        menu("Check for updates");
        DialogPane upToDate = dialog("No new version");
        // The running version is 2.3.0, and the default server reports no newer release.
        assertEquals("Version 2.3.0 is the newest.", upToDate.getContentText());
        press(upToDate, ButtonData.OK_DONE);

        Path folder = Files.createTempDirectory("standin");
        for (String name : List.of("standin-cover.jpg", "standin.jks")) {
            Files.copy(BASE.resolve("stubs").resolve(name), folder.resolve(name));
        }
        // A copy of the data, with the current release set to 9.0.0, is served from a new folder
        // that also holds the cover and the key store.
        JSONObject data = new JSONObject(Files.readString(BASE.resolve("stubs/standin-data.json")));
        data.getJSONObject("release").put("current", "9.0.0");
        Files.writeString(folder.resolve("standin-data.json"), data.toString());
        // Port 0 lets the server pick a free port, which is then read back for the proxy setting.
        StandInServer newer = StandInServer.start(0, folder.resolve("standin-data.json"));
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(newer.getPort()));
        try {
            menu("Check for updates");
            press(dialog("New version available (v9.0.0)"), ButtonData.CANCEL_CLOSE);
        } finally {
            // The old port is restored even when the dialog check fails.
            System.setProperty("https.proxyPort", port);
            newer.stop();
        }
    }

    @Test
    void firstCheckAfterAnUpdateShowsTheChangelogOnce() throws Exception {
        PropertyFileHandler config = PropertyFileHandler.getInstance();
        // A stored latest version below the running 2.3.0, plus a check date of yesterday, lead
        // the handler to show the changelog.
        config.setProperty("latestVersion", "2.2.0");
        config.setProperty("LastUpdateCheck", LocalDate.now().minusDays(1).toString());
        later(() -> new VersionHandler(Main.VERSION_NUMBER, false));
        DialogPane changelog = dialog("What is new");
        // Only the label lines that start with a bullet are the changelog items.
        assertEquals(List.of("\u2022 Cut audio files directly in the editor", "\u2022 Album covers from MusicBrainz are loaded again"),
            robot.from(changelog).lookup(".label").queryAllAs(Label.class).stream().map(Label::getText)
                .filter(t -> t.startsWith("\u2022")).toList());
        // The stored version is moved up to the running one, so the changelog will not show again.
        assertEquals("2.3.0", config.getProperty("latestVersion"));
        press(changelog, ButtonData.OK_DONE);
    }

    @Test
    void aboutShowsTheVersionAndClosesFromTheWindow() throws Exception {
        menu("About");
        DialogPane about = dialog("About");
        assertTrue(about.getContentText().startsWith("MP3 Tag Editor - v2.3.0"));
        Window window = about.getScene().getWindow();
        // Sends a close request to the window, as its title bar would, then waits until the window
        // is hidden.
        fx(() -> Event.fireEvent(window, new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        waitUntil(() -> !window.isShowing());
    }

    @Test
    void contactFormSendsOnlyWithNameMailAndSubject() throws Exception {
        menu("Contact us");
        DialogPane form = dialog("Write to us");
        Node send = form.lookupButton(form.getButtonTypes().get(0));
        robot.clickOn(field(form, "Name")).write("Ann Lee");
        robot.clickOn(field(form, "E-mail")).write("ann@example.org");
        // With the subject just a space and no message yet, the send button stays disabled.
        robot.clickOn(field(form, "Subject")).write(" ");
        assertTrue(send.isDisabled());
        // Typing continues in the subject field, which makes it " Cover".
        robot.write("Cover");
        robot.clickOn(field(form, "Message")).write("It is gone.");
        assertFalse(send.isDisabled());
        robot.clickOn(send);
        waitUntil(() -> server.getPosts("/mp3tagsfortracks/contact/").size() == 1);
        JSONObject post = server.getPosts("/mp3tagsfortracks/contact/").get(0);
        // The leading space stays in the subject that is sent.
        assertEquals("Ann Lee|ann@example.org| Cover|It is gone.",
            String.join("|", post.getString("name"), post.getString("mail"), post.getString("question"), post.getString("detailQuestion")));
    }
}
