package mp3tag;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.AfterAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import standin.StandInServer;

/**
 * Starts the stand-in server and the program as its users do (Main with fxml/main.fxml), with
 * config.properties in the working directory target/. Each test class runs in a JVM of its own.
 */
abstract class AppTestSupport {

    static final Path BASE = Path.of(System.getProperty("basedir", ".."));
    static final FxRobot robot = new FxRobot();
    static StandInServer server;

    /**
     * Fresh config.properties with the given properties (a null value leaves the default), the
     * stand-in as proxy, then the program's start.
     */
    static void startProgram(Map<String, String> properties) throws Exception {
        startProgram(properties, BASE.resolve("stubs/standin-data.json"));
    }

    static void startProgram(Map<String, String> properties, Path standInData) throws Exception {
        Files.deleteIfExists(Path.of("config.properties"));
        server = StandInServer.start(0, standInData);
        PropertyFileHandler config = PropertyFileHandler.getInstance();
        config.setProperty("firstStart", "false");
        config.setProperty("sendErrorData", "false");
        config.setProperty("LastUpdateCheck", LocalDate.now().toString());
        config.setProperty("DefaultFolder", System.getProperty("java.io.tmpdir"));
        for (String proxy : List.of("httpProxyUrl", "httpsProxyUrl")) {
            config.setProperty(proxy, "127.0.0.1");
        }
        for (String proxy : List.of("httpProxyPort", "httpsProxyPort")) {
            config.setProperty(proxy, String.valueOf(server.getPort()));
        }
        properties.forEach((key, value) -> {
            if (value != null) {
                config.setProperty(key, value);
            }
        });
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main::new);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Read when used: the handler must first be made after startProgram deleted the old file. */
    static String prop(String key) {
        return PropertyFileHandler.getInstance().getProperty(key);
    }

    /** The controller Main keeps for the window shown now. */
    static Controller controller() {
        try {
            Field ctrl = Main.class.getDeclaredField("ctrl");
            ctrl.setAccessible(true);
            return (Controller) ctrl.get(Main.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies test MP3s (name pairs: resource, target name) into a new temporary folder. */
    static List<File> copyMp3(String... resourceAndTargetNames) throws IOException {
        Path folder = Files.createTempDirectory("mp3tag");
        List<File> files = new ArrayList<>();
        for (int i = 0; i < resourceAndTargetNames.length; i += 2) {
            Path target = folder.resolve(resourceAndTargetNames[i + 1]);
            Files.copy(BASE.resolve("src/test/resources/mp3/" + resourceAndTargetNames[i]), target, StandardCopyOption.REPLACE_EXISTING);
            files.add(target.toFile());
        }
        return files;
    }

    /** Empties the table, then loads the files as a drop onto it does, and selects the given rows. */
    static void loadAndSelect(List<File> files, int... rows) {
        Controller controller = controller();
        fx(() -> {
            table().getSelectionModel().clearSelection();
            table().getItems().clear();
            controller.addFiles(files);
            for (int row : rows) {
                table().getSelectionModel().select(row);
            }
        });
    }

    @SuppressWarnings("unchecked")
    static TableView<Mp3TableFile> table() {
        return (TableView<Mp3TableFile>) robot.lookup("#dragndroparea").query();
    }

    static <T extends Node> T node(String query) {
        return robot.lookup(query).query();
    }

    /** Runs on the FX thread and waits for it; never for code that opens a modal dialog. */
    static void fx(Runnable runnable) {
        WaitForAsyncUtils.waitForAsyncFx(10_000, runnable);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Starts on the FX thread without waiting, for actions that open a modal dialog. */
    static void later(Runnable runnable) {
        Platform.runLater(runnable);
        WaitForAsyncUtils.waitForFxEvents();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The dialog pane whose header text starts with the given text, once it shows. */
    static DialogPane dialog(String header) throws Exception {
        waitUntil(() -> robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
            .anyMatch(pane -> pane.getHeaderText() != null && pane.getHeaderText().startsWith(header)));
        return robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
            .filter(pane -> pane.getHeaderText() != null && pane.getHeaderText().startsWith(header)).findFirst().orElseThrow();
    }
}
