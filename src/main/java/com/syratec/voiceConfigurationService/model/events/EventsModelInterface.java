/*
 * Contract for event models that map a raw event to an outgoing payload.
 */
package com.syratec.voiceConfigurationService.model.events;

import java.util.Map;

public interface EventsModelInterface {
    Map<String, Object> getModelData(Map<String,Object> data);
}
