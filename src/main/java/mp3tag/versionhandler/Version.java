/*
 * Holds a version number and orders versions by comparing their dot-separated numbers from the
 * left.
 */
package mp3tag.versionhandler;

/**
 * A dot-separated version number such as "2.3.0"; compared part by part, missing parts count as 0.
 */
public class Version implements Comparable<Version> {
    private final String version;

    public Version(String version) {
        // Null becomes "0", so it compares equal to "0" and "0.0".
        this.version = version == null ? "0" : version;
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        // The dot is escaped because split takes a regex. A part that is not a plain integer, such
        // as "3-beta", makes parseInt throw NumberFormatException.
        final String[] thisParts = version.split("\\.");
        final String[] otherParts = other.version.split("\\.");
        for (int i = 0; i < Math.max(thisParts.length, otherParts.length); i++) {
            final int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            final int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            // The first differing part decides the order. For example "2.10" is greater than
            // "2.9", and "2.3" equals "2.3.0".
            if (thisPart != otherPart) {
                return thisPart < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
