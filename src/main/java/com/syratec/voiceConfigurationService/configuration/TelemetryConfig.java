/*
 * Publishes the lines of a classpath text file as a Spring bean of type List<String>, so other
 * beans can inject the list of URLs to track.
 */
package com.syratec.voiceConfigurationService.configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TelemetryConfig {

	private static final Logger logger = LoggerFactory.getLogger(TelemetryConfig.class);
	private static final String VOICE_CONFIGURATION_SERVICE_TELEMETRY_URLS_TXT = "voiceConfigurationServiceTelemetryUrls.txt";

	// Read the voiceConfigurationServiceTelemetryUrls.txt to get the List of all
	// the URLS deployed in this service
	@Bean
	public List<String> trackUrls() {
		List<String> urls = new ArrayList<>();
		
		// The class loader reads the name as a path from the classpath root.
		InputStream inputStream = getClass().getClassLoader().getResourceAsStream(VOICE_CONFIGURATION_SERVICE_TELEMETRY_URLS_TXT);
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        String line;
        try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			// Each line is added exactly as read, with no trimming, so blank lines and duplicates
			// stay in the list.
			while ((line = bufferedReader.readLine()) != null) {
				urls.add(line);
			}
		} catch (IOException e) {
			// On a read error the lines read so far are still returned, and startup goes on with a
			// partial list.
			logger.warn("Failed to load the voiceConfigurationService telemetry url file "+VOICE_CONFIGURATION_SERVICE_TELEMETRY_URLS_TXT);
		}

		return urls;
	}
}
