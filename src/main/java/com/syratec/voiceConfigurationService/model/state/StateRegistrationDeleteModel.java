/*
 * Removes the registration for a username and writes result "0" for every call that passes the
 * parameter check.
 */
package com.syratec.voiceConfigurationService.model.state;

import com.syratec.voiceConfigurationService.db.tables.StateRegistrationTable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
//  StateRegistrationDeleteModel.java
//  VCS, state registration delete model
//
public class StateRegistrationDeleteModel implements StateModelInterface {
  private static final Logger logger = LoggerFactory.getLogger(StateRegistrationDeleteModel.class);
 
  public String getModelData(Map<String, String> data) {

    // contact is required even though only username drives the delete; contact is used only in the
    // debug log.
    if (data.get("contact") ==null || data.get("username") == null) {
      logger.warn("vcs StateRegistrationDeleteModel invalid params");
      data.put("result", "-1");
      return "StateResultView";
    }
    logger.debug("vcs StateRegistrationDeleteModel contact:"+data.get("contact"));
    // Nothing is read back from the delete, so result is set to 0 after it whatever its outcome.
    StateRegistrationTable.getInstance().delete(data.get("username"));

    logger.debug("vcs StateRegistrationDeleteModel returning OK");
    data.put("result", "0");
    return "StateResultView";
  }
}
