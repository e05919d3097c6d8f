/*
 * Shows a four-second notification in the bottom right corner, choosing its style from the
 * notification type and attaching it to the main stage when one exists.
 */
package mp3tag.dialogHandler;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.util.Duration;

import mp3tag.Main;

import org.controlsfx.control.Notifications;

import tray.notification.NotificationType;

/**
 * Shows short popup notifications in the bottom right corner (ControlsFX Notifications).
 */
public class StaticNotificationHandler {

    private static final Duration HIDE_AFTER = Duration.seconds(4);

    /**
     * Shows a notification on the JavaFX thread; callable from any thread.
     */
    public static void createNotification(NotificationType type, String title, String text) {
        // Off the FX thread the call is re-posted to it with the same arguments and returns at
        // once.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> createNotification(type, title, text));
            return;
        }
        Notifications notifications = Notifications.create().title(title).text(text)
                .hideAfter(HIDE_AFTER).position(Pos.BOTTOM_RIGHT);
        // Without a stage, for example before the main window is shown, the notification has no
        // owner.
        if (Main.getStage() != null) {
            notifications.owner(Main.getStage());
        }
        // SUCCESS shows a confirmation, ERROR an error, and every other type an information
        // notification.
        switch (type) {
            case SUCCESS -> notifications.showConfirm();
            case ERROR -> notifications.showError();
            default -> notifications.showInformation();
        }
    }
}
