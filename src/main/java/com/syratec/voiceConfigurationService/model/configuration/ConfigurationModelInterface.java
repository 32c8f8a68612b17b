/*
 * Contract for configuration models: turn a model map into a view name.
 */
package com.syratec.voiceConfigurationService.model.configuration;

import java.util.Map;

public interface  ConfigurationModelInterface {
	String getModelData(Map<String,Object> model);
}
