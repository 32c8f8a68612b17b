/*
 * Contract for directory executors that fill a view model and return a view name.
 */
package com.syratec.voiceConfigurationService.model.directory;

import java.util.Map;

public interface DirectoryExecModelInterface {
    public String getModelData(Object objectModel, Map<String, Object> model);
}
