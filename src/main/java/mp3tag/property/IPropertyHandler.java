/*
 * Declares the configuration keys, their default values and the read and write operations that
 * PropertyFileHandler implements over a properties file. When a key is missing, a default constant
 * is looked up at runtime by its field name, so the names of the DEFAULT_ constants are part of
 * the contract with callers.
 */
package mp3tag.property;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public interface IPropertyHandler {
	
	String PROPERTIES_FILE_NAME = "config.properties";
	String SHOW_ALL_ALBUM_COVER_PROPERTY = "ShowAllAlbumCover";
	String SAVE_FORMAT_PROPERTY = "SaveFormat";
	String SET_VOLUME_PROPERTY = "SetVolume";
	String VOLUME_PROPERTY = "Volume";
	String LANGUAGE_PROPERTY = "Language";
	String DEFAULT_FOLDER_PROPERTY = "DefaultFolder";
	String LAST_UPDATE_CHECK_PROPERTY = "LastUpdateCheck";
	String DEVELOPER_MODE = "DeveloperMode";
	
	String DEFAULT_PROPERTY_FALSE = "false";
	String DEFAULT_PROPERTY_TRUE = "true";
	String DEFAULT_PROPERTY_SAVE_FORMAT = "$artist - $song";
	/**
	 * Keep this exact spelling, because getProperty(key, defaultFieldName) finds defaults by their
	 * exact field name.
	 */
	String DEFAULT_VOLUMNE = "98";
	String DEFAULT_LANGUAGE_PROPERTY = "en";
	String FILTERED_WORD_LIST_PROPERTY = "FilteredWords";
	/**
	 * Entries are separated by "||" rather than commas, because the configuration splits values on
	 * commas.
	 */
	String DEFAULT_FILTERED_WORDS = "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)";
	/**
	 * Evaluated once when the interface is initialized, not on each read, and yields the date one
	 * day before that moment as yyyy-MM-dd.
	 */
	String DEFAULT_LAST_UPDATE_CHECK = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	String LAST_MESSAGE_DATE = "lastMessageDate";
	/**
	 * Also evaluated once at interface initialization, to the second.
	 */
	String DEFAULT_LAST_MESSAGE_DATE = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	
	String REPLACEMENT_CHARACTER_FILENAME_PROPERTY = "filenameReplacementCharacter";	
	String DEFAULT_REPLACEMENT_CHARACTER = "_";
	
	
	String SEND_ERROR_MESSAGES_FOR_ANALYZING = "sendErrorData";
	String LATEST_RUNNED_VERSION = "latestVersion";
	String DEFAULT_LATEST_RUNNED_VERSION = "0";
		
	// Theme
	String THEME_PROPERTY = "Theme";
	String DEFAULT_THEME_PROPERTY = "theme.css";
	
	// Proxy settings
	public static final String PROXY_HTTP_URL = "httpProxyUrl";
	public static final String PROXY_HTTP_PORT = "httpProxyPort";
	public static final String PROXY_HTTPS_URL = "httpsProxyUrl";
	public static final String PROXY_HTTPS_PORT = "httpsProxyPort";	
	public static final String PROXY_USER = "proxyUsername";
	public static final String PROXY_PASSWORD = "proxyPassword";
	
	// Workspace
	public static final String TABLE_COLUMN_ORDER = "columnOrder";
	public static final String IS_FIRST_START = "firstStart";
	public static final String INCLUDE_SUBFOLDERS = "includeSubfolders";
	public static final String START_COUNTER = "startCounter";
	
	public final static String DEFAULT_START_COUNTER = "0";
	
	/**
	 * Returns false only for a non-null file that does not exist, and in that case the
	 * implementation also writes out the current settings.
	 */
	boolean PropertyFileExist(File f);
	
	void setProperty(String key, String value);
	
	boolean isDeveloper();
		
	String getProperty(String key);
	String getProperty(String key, String defaultFieldName);
}
