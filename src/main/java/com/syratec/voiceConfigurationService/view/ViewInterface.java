package com.syratec.voiceConfigurationService.view;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface ViewInterface {
	// Marker Interface, all View classes to implement.
}
