package mp3tag.utils;

/**
 * Tells the operating system the program runs on, from the os.name system property.
 */
public final class OSValidator {

    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        return getOS().toLowerCase().contains("win");
    }
}
