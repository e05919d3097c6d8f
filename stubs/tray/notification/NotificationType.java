// Stand-in for the enum of the tray.notification library (TrayNotification), which is not served.
package tray.notification;

/**
 * The notification kinds the program shows.
 */
public enum NotificationType {
    INFORMATION, SUCCESS, ERROR
}
