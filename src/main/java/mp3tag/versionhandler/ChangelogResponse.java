/*
 * Holds one changelog entry as a release number, a type and the text in English and in German,
 * with no logic beyond the getters.
 */
package mp3tag.versionhandler;

/**
 * One changelog entry of a release, in English and German.
 */
public class ChangelogResponse {
    private final String version;
    private final String type;
    private final String textEn;
    private final String textDe;

    public ChangelogResponse(String version, String type, String textEn, String textDe) {
        this.version = version;
        this.type = type;
        this.textEn = textEn;
        this.textDe = textDe;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getTextEn() {
        return textEn;
    }

    public String getTextDe() {
        return textDe;
    }
}
