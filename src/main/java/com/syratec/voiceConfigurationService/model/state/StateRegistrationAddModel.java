/*
 * Replaces a user's registration. Any existing entry for the username is deleted, the station id
 * is looked up by username, and a new entry with contact, expiry and address details is added.
 * result is written into the map as "0" or "-1".
 */
package com.syratec.voiceConfigurationService.model.state;

import com.syratec.voiceConfigurationService.db.tables.ConfigStationTable;
import com.syratec.voiceConfigurationService.db.tables.StateRegistrationTable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateRegistrationAddModel implements StateModelInterface {
   private static final Logger logger = LoggerFactory.getLogger(StateRegistrationAddModel.class);
  public String getModelData(Map<String, String> data) {

    // contact and username are required. The warning names whichever is missing; e.g. both absent
    // logs " contact is null username is null".
    if (data.get("contact") ==null || data.get("username") == null) {
      logger.warn("invalid params:" + (data.get("contact") == null ? " contact is null": "") + (data.get("username") == null ? " username is null": ""));
      data.put("result", "-1");
      return "StateResultView";
     }

    // Deleting first leaves at most one fresh entry per username. Nothing from the delete is read,
    // so the add's boolean alone sets result.
    StateRegistrationTable.getInstance().delete(data.get("username"));
    String stationId = ConfigStationTable.instance().getStationId(data.get("username"));

    boolean response = StateRegistrationTable.getInstance().add(stationId, data.get("username"), data.get("contact"),
        data.get("expires"), data.get("ip"), data.get("port"), data.get("uac_ip"), data.get("uac_port"));
    
    if (response) {
      data.put("result", "0");
      return "StateResultView";

    }

    logger.warn("returning error");
    data.put("result", "-1");
    return "StateResultView";
  }
}
