/*
 * Drives the settings tab of a started program with a UI robot and checks that each change reaches
 * the stored properties, read back through prop, and the controls that mirror them. One program
 * start and one opened Settings tab are shared by all tests, so values set in one test stay for
 * the next. The language switch replaces the controller and reloads the view in German, while the
 * other tests click English labels such as "Theme" and "Light". It therefore carries the highest
 * order, and methods without @Order get a lower default value in JUnit's OrderAnnotation orderer.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The settings tab, theme and language switch (the language switch runs last). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest extends AppTestSupport {

    /**
     * Starts with the save format "$artist - $title" and opens Settings once, before every test of
     * the class.
     */
    @BeforeAll
    static void start() throws Exception {
        startProgram(Map.of("SaveFormat", "$artist - $title"));
        robot.clickOn("Settings");
    }

    static ComboBox<String> combo(String query) {
        return node(query);
    }

    /**
     * Control+A selects the field's text so the written text replaces it instead of being
     * appended; Control is released after A so the shortcut stays whole.
     */
    static void selectAllAndWrite(String query, String text) {
        robot.clickOn(query).press(KeyCode.CONTROL, KeyCode.A).release(KeyCode.A, KeyCode.CONTROL).write(text);
    }

    @Test
    void replacementCharacterIsStoredOnlyWhenValid() {
        TextField field = node("#settingReplacementCharacter");
        selectAllAndWrite("#settingReplacementCharacter", "-");
        // Clicking another field moves the focus away, which is the point where the test expects
        // the value to be taken.
        robot.clickOn("#settingsFilteredWords");
        assertEquals("-", prop("filenameReplacementCharacter"));
        // A "?" is refused: the stored value stays "-" and the field's style turns red.
        selectAllAndWrite("#settingReplacementCharacter", "?");
        robot.clickOn("#settingsFilteredWords");
        assertEquals("-", prop("filenameReplacementCharacter"));
        assertTrue(field.getStyle().contains("rgba(255,0,0"));
        // Erasing the one "?" leaves the field empty, which is refused as well and explained in
        // the tooltip.
        robot.clickOn(field).eraseText(1).clickOn("#settingsFilteredWords");
        assertEquals("-", prop("filenameReplacementCharacter"));
        assertEquals("The replacement must not be empty.", field.getTooltip().getText());
    }

    @Test
    void settingsTabStoresItsValues() {
        selectAllAndWrite("#settingsSaveFormat", "$title ($artist)");
        selectAllAndWrite("#settingsFilteredWords", "a, b");
        assertEquals("$title ($artist)", prop("SaveFormat"));
        assertEquals("$title ($artist)", combo("#saveFormat").getValue());
        // The comma-separated input "a, b" is stored with "||" between the words.
        assertEquals("a||b", prop("FilteredWords"));
        // Each click flips one check box, and the stored values read "true" and "false"
        // afterwards.
        robot.clickOn("#showAllAlbumCover").clickOn("#sendErrorDataToServer");
        assertEquals("true", prop("sendErrorData"));
        assertEquals("false", prop("ShowAllAlbumCover"));
        assertTrue(node("#setVolume").isDisabled());
        assertTrue(node("#volumeValue").isDisabled());
        // A single right-arrow step on the donation slider is expected to show 15 EUR.
        robot.clickOn(".slider .thumb").press(KeyCode.RIGHT).release(KeyCode.RIGHT);
        assertEquals("Your donation: 15,- EUR", AppTestSupport.<Label>node("#donateAmount").getText());
    }

    @Test
    void themeSwitchesStylesheetAndIsStored() {
        ObservableList<String> sheets = Main.getStage().getScene().getStylesheets();
        robot.clickOn("Theme").clickOn("Dark");
        assertTrue(sheets.contains("fxml/darkTheme.css"));
        assertFalse(sheets.contains("fxml/theme.css"));
        assertEquals("darkTheme.css", prop("Theme"));
        robot.clickOn("Theme").clickOn("Light");
        // Switching back leaves theme.css as the only stylesheet; copying the observable list
        // gives a plain snapshot for the comparison.
        assertEquals(List.of("fxml/theme.css"), List.copyOf(sheets));
        assertEquals("theme.css", prop("Theme"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void languageSwitchReloadsTheViewAndKeepsTheSaveFormat() throws Exception {
        Controller before = controller();
        selectAllAndWrite("#saveFormat", "$album - $title");
        // Enter commits the text typed into the editable combo before the language menu is opened.
        robot.type(KeyCode.ENTER).clickOn("Language").clickOn("Deutsch");
        assertTrue(robot.lookup("Datei").tryQuery().isPresent());
        assertEquals("de", prop("Language"));
        assertEquals("$album - $title", Controller.SAVE_FORMAT_TMP);
        assertEquals("$album - $title", combo("#saveFormat").getValue());
        // The view was rebuilt with a new controller, yet its combo and the static SAVE_FORMAT_TMP
        // still hold the typed format.
        assertNotSame(before, controller());
        List<File> files = copyMp3("tagged.mp3", "a.mp3");
        loadAndSelect(files, 0);
        // Replaces the title with "Neu" and moves the focus on, and Control+S saves. The file name
        // "Quiet Harbour - Neu.mp3" expected for tagged.mp3 follows "$album - $title", so the kept
        // format is the one actually used.
        robot.clickOn("#songFin").eraseText(20).write("Neu").clickOn("#artistFin");
        robot.press(KeyCode.CONTROL, KeyCode.S).release(KeyCode.S, KeyCode.CONTROL);
        waitUntil(() -> new File(files.get(0).getParentFile(), "Quiet Harbour - Neu.mp3").exists());
    }
}
