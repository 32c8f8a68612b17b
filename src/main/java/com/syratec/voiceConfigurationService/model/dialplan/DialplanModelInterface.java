/*
 * Contract for dialplan models: match a request, then fill the model and name the view.
 */
package com.syratec.voiceConfigurationService.model.dialplan;

import java.util.Map;

public interface DialplanModelInterface {
    public boolean isModel();
    public String getModelData (Map<String, String> payload, Map<String, Object> model);
}
