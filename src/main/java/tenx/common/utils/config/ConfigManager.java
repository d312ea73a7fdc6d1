package tenx.common.utils.config;

import java.io.File;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * The settings of one application, loaded from "&lt;appName&gt;.properties" in /tenx/config, or in the
 * folder named by the system property tenx.config.dir. Comma-separated values are lists.
 */
public class ConfigManager extends PropertiesConfiguration {

	public ConfigManager(String appName, String[] args) throws ConfigurationException {
		setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		String folder = System.getProperty("tenx.config.dir", "/tenx/config");
		new FileHandler(this).load(new File(folder, appName + ".properties"));
	}
}
