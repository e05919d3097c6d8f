/*
 * Starts the program once as a first start in developer mode, with German, a start counter of 4
 * and the save format "$album - $title", and runs three tests on that one start in a fixed order.
 * The wizard test chooses English, so the later tests see English labels and "en" in the usage
 * data posted to the local server. The window test then reads the title, theme, settings fields,
 * the Debug tab and the proxy properties, and the last test waits for the single usage post.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;


import org.controlsfx.dialog.WizardPane;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The first start of a developer: wizard, the started window, usage data; one start shared in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest extends AppTestSupport {

    @BeforeAll
    static void start() throws Exception {
        startProgram(Map.of("firstStart", "true", "sendErrorData", "true", "DeveloperMode", "true", "startCounter", "4",
            "Language", "de", "SaveFormat", "$album - $title"));
    }

    /**
     * Looks up the button of the first button type that passes the test; if none passes,
     * orElseThrow fails the test.
     */
    static Node button(DialogPane pane, Predicate<ButtonType> type) {
        return pane.lookupButton(pane.getButtonTypes().stream().filter(type).findFirst().orElseThrow());
    }

    /**
     * Several dialog panes can be found at once; only a WizardPane counts as a wizard page.
     */
    static DialogPane wizardPage() {
        return robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream().filter(p -> p instanceof WizardPane).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void wizardTakesTheLanguageAndShowNextTime() throws Exception {
        // The first dialog is in German because the start set Language to de.
        DialogPane language = dialog("Willkommen");
        assertEquals("Wähle deine Sprache.", language.getContentText());
        robot.clickOn(button(language, t -> t.getText().equals("English")));
        assertEquals("Welcome", wizardPage().getHeaderText());
        // Clicks Next until the page headed "Ready"; the cap of ten pages ends the loop if that
        // page never comes.
        for (int page = 0; page < 10 && !"Ready".equals(wizardPage().getHeaderText()); page++) {
            robot.clickOn(button(wizardPage(), t -> t.getButtonData() == ButtonData.NEXT_FORWARD));
        }
        // Choosing "Show next time" is why firstStart is still "true" afterwards.
        robot.clickOn(button(wizardPage(), t -> t.getText().equals("Show next time")));
        waitUntil(() -> "en".equals(prop("Language")));
        assertEquals("true", prop("firstStart"));
        assertTrue(robot.lookup("File").tryQuery().isPresent());
    }

    @Test
    @Order(2)
    void windowShowsTitleThemeSettingsDebugTabAndUsesTheProxy() {
        assertEquals("MP3 Tag Editor - v2.3.0", Main.getStage().getTitle());
        assertTrue(Main.getStage().getScene().getStylesheets().contains("fxml/theme.css"));
        // The counter went from 4 to 5, so this start was counted once.
        assertEquals("5", prop("startCounter"));
        assertEquals("_", AppTestSupport.<TextField>node("#settingReplacementCharacter").getText());
        assertEquals("$album - $title", AppTestSupport.<ComboBox<String>>node("#settingsSaveFormat").getValue());
        assertEquals("$album - $title", AppTestSupport.<ComboBox<String>>node("#saveFormat").getValue());
        assertTrue(AppTestSupport.<TabPane>node("#tabPane").getTabs().stream().anyMatch(tab -> "Debug".equals(tab.getText())));
        // The proxy properties point https calls at the local server, which is what lets it record
        // the usage post.
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals(String.valueOf(server.getPort()), System.getProperty("https.proxyPort"));
    }

    @Test
    @Order(3)
    void usageDataIsPostedOnceWithVersionLanguageAndCount() throws Exception {
        String path = "/mp3tagsfortracks/userAnalyzer/";
        waitUntil(() -> !server.getPosts(path).isEmpty());
        List<JSONObject> posts = server.getPosts(path);
        assertEquals(1, posts.size());
        assertEquals("2.3.0", posts.get(0).getString("version"));
        // The language is "en", not the starting "de", so the post reflects the wizard's choice;
        // count is the raised start counter.
        assertEquals("en", posts.get(0).getString("language"));
        assertEquals("5", posts.get(0).getString("count"));
    }
}
