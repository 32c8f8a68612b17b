/*
 * Stores a dialog record through the table's addEarly entry. That entry takes fewer SIP fields
 * than a full add: no tags, from user or contact. result is written as "0" or "-1", and
 * StateResultView is returned on every path.
 */
package com.syratec.voiceConfigurationService.model.state;

import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
//  StateDialogEarlyAddModel.java
//  VCS, state dialog early model
//
public class StateDialogEarlyAddModel implements StateModelInterface {
  private static final Logger logger = LoggerFactory.getLogger(StateDialogEarlyAddModel.class);

  public String getModelData(Map<String, String> data) {
	
    // Only call_id, uuid, ipv4, sip_to_user and region are required, and sip_to_user and region
    // are trimmed below. State, domain_uid, user_uid, direction and hostname pass through as
    // given, possibly null.
    if (data.get("call_id") ==null || data.get("uuid") == null || data.get("ipv4") == null || 
        data.get("sip_to_user") == null || data.get("region") == null) {
      logger.warn("vcs StateDialogAddModel invalid params");
      data.put("result", "-1");
      return "StateResultView";
      }

    logger.debug("vcs StateDialogAddModel callid:"+data.get("call_id")+", uuid:"+data.get("uuid"));
    boolean ret = StateDialogTable.getInstance().addEarly(data.get("ipv4"), data.get("hostname"), data.get("call_id"), data.get("uuid"),
        data.get("state"), data.get("domain_uid"), data.get("user_uid"), data.get("direction"), data.get("sip_to_user").trim(), data.get("region").trim());
    
    if (ret) {
      logger.debug("vcs StateDialogAddModel returning OK");
      data.put("result", "0");
      return "StateResultView";
    }

    logger.warn("vcs StateDialogAddModel returning error");
    data.put("result", "-1");
    return "StateResultView";
  }
}
