package com.syratec.voiceConfigurationService.model.state;

import java.util.Map;

//
//  StateModelInterface.java
//  Voice Configuration Service, interface class for state models
//
public interface StateModelInterface {
  String getModelData(Map<String, String> map);
}
