package com.syratec.voiceConfigurationService.manager;

import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves where events go and the generic result strings of SIP codes. The result strings are
 * read once from the service's properties file, one key per SIP code, e.g.
 * voiceConfigurationService.resultString.486=BUSY.
 */
public class EnvManager {
	private static volatile EnvManager envManager = null;
	private static final Logger logger = LoggerFactory.getLogger(EnvManager.class);
	private static final String RESULT_STRING_PROP = "voiceConfigurationService.resultString.";

	private final Properties props = new Properties();

	private EnvManager() {
		File configDir = new File(System.getProperty("catalina.base"), "conf");
		try (InputStream stream = new FileInputStream(new File(configDir, "voiceConfigurationService.properties"))) {
			props.load(stream);
		} catch (Exception e) {
			logger.warn("Could not load the result strings: " + e.getMessage());
		}
	}

	public static EnvManager getInstance() {
		if (envManager == null) {
			synchronized (EnvManager.class) {
				if (envManager == null) {
					envManager = new EnvManager();
				}
			}
		}
		return envManager;
	}

	/**
	 * The domain's own VCC url when it has one, else the farm VCC url of ConfManager.
	 */
	public String getVccUrl(ConfigDomain domain) {
		if (domain != null && StringUtils.isNotEmpty(domain.getVccUrl())) {
			return domain.getVccUrl();
		}
		return ConfManager.instance().getVccUrl();
	}

	/**
	 * The configured result string of the SIP code, or null when it has none.
	 */
	public String getResultString(int sipCode) {
		return props.getProperty(RESULT_STRING_PROP + sipCode);
	}
}
