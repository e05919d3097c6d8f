/*
 * Decides in the background whether to announce a newer release, confirm that there is none, or
 * show the notes of a release that was just installed, and then shows the matching alert on the
 * JavaFX thread. The constructor starts the check. The check reads the installed version, the
 * last-run version stored in the properties and the current release fetched as JSON. The chosen
 * outcome, one of four enum values, drives the success handler. In the changelog case that handler
 * starts a second task, which fetches the notes for the installed version. Failures of either task
 * are only logged.
 */
package mp3tag.versionhandler;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.AbstractJsonHandler;
import mp3tag.Controller;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionHandler extends AbstractJsonHandler {
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final String versionNumber;
    private final Logger logger = Logger.getLogger(VersionHandler.class);
    private final ResourceBundle bundle;
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * Set by the background task and read later in the success handler, which runs after the task
     * has completed.
     */
    private Version versionFromApp;

    private Version versionFromJson;
    private VersionResponse versionResponse;

    /**
     * The network check runs when the stored last-check date is not today, or whenever userAction
     * is true; otherwise the constructor only stores its arguments.
     */
    public VersionHandler(String versionNumber, boolean userAction) {
        this.bundle = Controller.resourceBundle;
        this.versionNumber = versionNumber;
        if (checkUpdateTime() || userAction) {
            checkForNewVersion(userAction);
        }
    }

    private void checkForNewVersion(boolean userAction) {

        // call() runs on the new thread started below, so the network requests do not block the
        // UI.
        Task<VersionDialogResultType> versionChecker = new Task<VersionDialogResultType>() {
            @Override
            protected VersionDialogResultType call() throws Exception {
                final Version versionFromProperties = new Version(PropertyFileHandler.getInstance().getProperty("latestVersion", "DEFAULT_LATEST_RUNNED_VERSION"));
                versionFromApp = new Version(versionNumber);
                versionResponse = getCurrentVersionNumberFromJson();
                versionFromJson = new Version(versionResponse.getVersion());

                // The checks run in order and the first match wins. With userAction true and the
                // app at or above the release (e.g. app 2.1, release 2.1), the user gets an
                // explicit "no new version" reply. Without userAction, the same case falls through
                // to the changelog check.
                if (((versionFromApp.compareTo(versionFromJson) == 0) || (versionFromApp.compareTo(versionFromJson) == 1)) && userAction) {
                    logger.info("Keine neue Version verfügbar");
                    return VersionDialogResultType.NO_NEW_VERSION;
                }
                // An older app, e.g. 2.0 against release 2.1, gives NEW_VERSION whether or not the
                // user asked.
                if (versionFromApp.compareTo(versionFromJson) == -1) {
                    logger.info("Neue Version verfügbar");
                    return VersionDialogResultType.NEW_VERSION;
                }
                // Reached only when the app is not older than the release. A stored last-run
                // version below the app's (e.g. 2.0 stored, app 2.1) means an update happened.
                // Storing 2.1 here means the notes are shown once per upgrade.
                if (versionFromProperties.compareTo(versionFromApp) == -1) {
                    logger.info("Update gemacht - zeige Changelog");
                    PropertyFileHandler.getInstance().setProperty("latestVersion", versionFromApp.get());
                    return VersionDialogResultType.SHOW_CHANGELOG;
                }
                return VersionDialogResultType.NO_ACTION;
            }
        };
        // JavaFX runs this handler on the application thread, so the alerts can be built directly
        // here.
        versionChecker.setOnSucceeded(event -> {
        if (versionChecker.getValue() == VersionDialogResultType.NO_NEW_VERSION) {
            StaticAlertHandler.createAlert(
                    Alert.AlertType.INFORMATION,
                    bundle.getString("version.noNewVersion"),
                    bundle.getString("version.noNewVersion.message") + " " + versionFromApp.get() + " " + bundle.getString("version.noNewVersion.message2")
            );
        }
        if (versionChecker.getValue() == VersionDialogResultType.NEW_VERSION) {
            StaticAlertHandler.createAlertWithButtons(
                    Alert.AlertType.INFORMATION,
                    bundle.getString("version.newVersion") + " (v" + versionFromJson.get() + ")",
                    bundle.getString("version.newVersion.message"),
                    new ButtonType(bundle.getString("version.goToWebsite"), ButtonBar.ButtonData.OK_DONE),
                    () -> {
                        try {
                            // For language "en" the URL ends in "/download"; for any other value,
                            // e.g. "de", the language becomes a path segment, as in
                            // "/de/download".
                            Desktop.getDesktop().browse(new URI("http://tag-site.example" + (!propertyHandler.getProperty("Language").equals("en") ? "/" + propertyHandler.getProperty("Language") : "") + "/download"));
                        } catch (Exception e) {
                            logger.error("Cannot open Version Website", e);
                        }
                    },
                    null,
                    null,
                    true
            );
        }
        if (versionChecker.getValue() == VersionDialogResultType.SHOW_CHANGELOG) {


            // Fetching the notes is network work, so it runs on its own thread instead of inside
            // this UI handler.
            Task<Void> changelogGetter = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // Requests the notes of the installed version.
                    List<ChangelogResponse> changelog = getChangelogFromJson(versionFromApp.get());
                    List<String> changelogText = new ArrayList<>();
                    for (final ChangelogResponse c : changelog) {
                        // The language defaults to "en"; any value other than "de" selects the
                        // English text.
                        final String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                        boolean isGerman = currentLanguage.equals("de");
                        if (isGerman) {
                            changelogText.add(c.getTextDe());
                        } else {
                            changelogText.add(c.getTextEn());
                        }
                    }

                    // This task runs off the JavaFX thread, so the alert has to be posted back to
                    // that thread with runLater.
                    Platform.runLater(() -> {
                        StaticAlertHandler.createAlert(
                                Alert.AlertType.INFORMATION,
                                bundle.getString("version.showChangelog"),
                                bundle.getString("version.showChangelog"),
                                changelogText.toArray(new String[changelogText.size()]));
                    });
                    return null;
                }
            };
            changelogGetter.setOnFailed(event2 -> logger.error("Error in Version Handler", changelogGetter.getException()));
            new Thread(changelogGetter).start();

        }
        });
        versionChecker.setOnFailed(event -> logger.error("Error in Version Handler", versionChecker.getException()));
        new Thread(versionChecker).start();
    }

    /**
     * Returns true when the stored LastUpdateCheck date, parsed as yyyy-MM-dd, is any day other
     * than today, whether earlier or later. A missing value counts as yesterday, so the check
     * runs; a stored date of today gives false. A malformed value throws DateTimeParseException
     * out of the constructor.
     */
    private boolean checkUpdateTime() {
        final LocalDate currentDate = LocalDate.now();
        final String dateString = propertyHandler.getProperty("LastUpdateCheck");
        final LocalDate lastUpdateCheckDate;
        if (dateString != null) {
            lastUpdateCheckDate = LocalDate.parse(dateString, DATE_TIME_FORMATTER);
        } else {
            lastUpdateCheckDate = currentDate.minusDays(1);
        }
        return lastUpdateCheckDate.isAfter(currentDate) ||  lastUpdateCheckDate.isBefore(currentDate);
    }

    private VersionResponse getCurrentVersionNumberFromJson() throws IOException {
        final JSONObject version = readJsonFromUrl("https://notes-site.example/mp3tagsfortracks/api/v1/release/current");
        return new VersionResponse(version.getString("version"));
    }

    /**
     * Each array element must carry the string fields version, type, textEn and textDe. A missing
     * field makes getString throw JSONException, which fails the changelog task.
     */
    private List<ChangelogResponse> getChangelogFromJson(String versionNumber) throws IOException {
        final JSONArray changelog = readJsonArrayFromUrl("http://notes-site.example/mp3tagsfortracks/api/v1/release/notes/" + versionNumber);
        List<ChangelogResponse> responses = new ArrayList<>();

        for (int i = 0; i < changelog.length(); i++) {
            final JSONObject obj = changelog.getJSONObject(i);
            responses.add(new ChangelogResponse(obj.getString("version"), obj.getString("type"), obj.getString("textEn"), obj.getString("textDe")));
        }
        return responses;
    }

    private static enum VersionDialogResultType {
        NO_ACTION,
        NO_NEW_VERSION,
        SHOW_CHANGELOG,
        NEW_VERSION
    }
}
