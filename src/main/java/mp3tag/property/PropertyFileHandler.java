/*
 * Keeps application settings in config.properties through an Apache Commons Configuration builder
 * with auto-save, exposed as one lazily created shared instance. The constructor creates the file
 * if it is absent and writes defaults only in that case. If loading fails, it falls back to an
 * in-memory configuration with defaults. Reads go through getProperty, which can fill a missing
 * key from a named default constant and persist it. Writes go through setProperty, which escapes
 * commas and saves immediately.
 */
package mp3tag.property;

import java.io.File;
import java.io.IOException;

import mp3tag.utils.OSValidator;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;

public class PropertyFileHandler implements IPropertyHandler {
	
	/**
	 * Created on the first getInstance call, and every later call returns the same object.
	 */
	private static PropertyFileHandler instance = null;
	private PropertiesConfiguration propertiesConfiguration;
	private final Logger logger = Logger.getLogger(PropertyFileHandler.class);
	
	/**
	 * This is a relative path, so the file lives in the process's current working directory.
	 */
	File file = new File(PROPERTIES_FILE_NAME);
	/**
	 * Commas act as list delimiters, which is why setProperty escapes them. Because includes are
	 * disabled, an "include" key is read as a plain value.
	 */
	private FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
			new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
			.configure(new Parameters().properties()
					.setFileName(PROPERTIES_FILE_NAME)
					.setListDelimiterHandler(new DefaultListDelimiterHandler(','))
					.setIncludesAllowed(false)
					);
	
	public static PropertyFileHandler getInstance() {
		if(instance == null) {
			instance = new PropertyFileHandler();
		}
		return instance;
	}
	
		
	private PropertyFileHandler() {
		
		/*
		 * check if file exist
		 * if(!existFile) create and set default properties
		 * 
		 */
		boolean newFile = false;
		// newFile records whether defaults must be written; an existing file keeps its values
		// untouched.
		if(!file.exists()) {
			try {
				file.createNewFile();
				newFile = true;
			} catch (IOException e) {
				logger.error("Cannot create properties file");
			}
		}
		
		/*
		 * load properties file
		 */
		try {
			builder.setAutoSave(true);
			propertiesConfiguration = builder.getConfiguration();
			if(newFile) {
				setDefaultProps();
			}
		} catch (ConfigurationException e) {
			// Seeding the in-memory configuration with defaults means reads still return values
			// even though the file could not be loaded.
			propertiesConfiguration = new PropertiesConfiguration();
			setDefaultProps();
		}
	}

	/**
	 * A null argument counts as existing.
	 */
	public boolean PropertyFileExist(File f) {
		if(f != null) {
			if(!f.exists()) {
				saveProperties();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Set a property
	 * @param String key
	 * @param String value
	 */
	public synchronized void setProperty(String key, String value) {
		// The proxy password is masked before logging.
		String loggedValue = PROXY_PASSWORD.equals(key) ? "****" : value;
		logger.info("Set propertey " + key + " with value " + loggedValue);
		if(value != null) {
			// Escaping keeps a value such as "a,b" as one string instead of letting the ','
			// delimiter split it into a list.
			value = value.replace(",", "\\,");
		}
		
		propertiesConfiguration.setProperty(key, value);
		saveProperties();
	}
	
	public boolean isDeveloper() {
		// A missing key yields null, which Boolean.valueOf turns into false. Only "true", in any
		// letter case, enables developer mode.
		return Boolean.valueOf(getProperty(DEVELOPER_MODE));
	}
	
	@Override
	public String getProperty(String key) {
		return this.getProperty(key, null);
	} 
	
	@Override
	public String getProperty(String key, String defaultFieldName) {
		// getString returns null for an absent key.
		String propertyValue = propertiesConfiguration.getString(key);
		if(propertyValue == null && defaultFieldName != null) {
			try {
				// the default value is looked up by its constant name in IPropertyHandler
				propertyValue = (String) IPropertyHandler.class.getDeclaredField(defaultFieldName).get(null);
				setProperty(key, propertyValue);
				logger.info("Property not exist. Use default property value " + defaultFieldName);
			} catch (NoSuchFieldException e1) {
			} catch (IllegalAccessException e1) {
			}
		}
		// Reads of the developer-mode key are not logged, and the proxy password is masked.
		if(key != null && !key.equals(DEVELOPER_MODE)) {
			String loggedValue = PROXY_PASSWORD.equals(key) ? "****" : propertyValue;
			logger.info("Read property " + key + " and value " + loggedValue);
		}
		return propertyValue;
	}

	
	private void setDefaultProps() {
		logger.info("Set default properties");
		propertiesConfiguration.setProperty(SHOW_ALL_ALBUM_COVER_PROPERTY, DEFAULT_PROPERTY_TRUE);
		propertiesConfiguration.setProperty(SAVE_FORMAT_PROPERTY, DEFAULT_PROPERTY_SAVE_FORMAT);
		propertiesConfiguration.setProperty(SET_VOLUME_PROPERTY, DEFAULT_PROPERTY_TRUE);
		propertiesConfiguration.setProperty(VOLUME_PROPERTY, DEFAULT_VOLUMNE);
		propertiesConfiguration.setProperty(LANGUAGE_PROPERTY, DEFAULT_LANGUAGE_PROPERTY);
		propertiesConfiguration.setProperty(IPropertyHandler.FILTERED_WORD_LIST_PROPERTY, DEFAULT_FILTERED_WORDS);
		propertiesConfiguration.setProperty(LAST_UPDATE_CHECK_PROPERTY, DEFAULT_LAST_UPDATE_CHECK);
		propertiesConfiguration.setProperty(LAST_MESSAGE_DATE, DEFAULT_LAST_MESSAGE_DATE);
		propertiesConfiguration.setProperty(REPLACEMENT_CHARACTER_FILENAME_PROPERTY, DEFAULT_REPLACEMENT_CHARACTER);
		propertiesConfiguration.setProperty(SEND_ERROR_MESSAGES_FOR_ANALYZING, DEFAULT_PROPERTY_TRUE);
		// On Windows the default folder is the Desktop under the home directory; elsewhere it is
		// the home directory itself.
		if(OSValidator.isWindows()) {
			propertiesConfiguration.setProperty(DEFAULT_FOLDER_PROPERTY, System.getProperty("user.home") + "\\Desktop");
		} else {			
			propertiesConfiguration.setProperty(DEFAULT_FOLDER_PROPERTY, System.getProperty("user.home") );
		}
		// The file is written once after all defaults are set, not once per key.
		saveProperties();
	}
	
	private void saveProperties() {
		try {
			builder.save();
		} catch (ConfigurationException e) {
			logger.error("Cannot save properties.", e);
		}
	}

}
