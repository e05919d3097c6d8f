package mp3tag.versionhandler;

/**
 * The current release number as the project's server reports it.
 */
public class VersionResponse {
    private final String version;

    public VersionResponse(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
