/*
 * Records a new SIP dialog in the dialog state table from request parameters. The outcome goes
 * back into the same map as result "0" or "-1", and the StateResultView view name is returned on
 * every path. Nine fields are checked first, and the add runs only when all are present.
 */
package com.syratec.voiceConfigurationService.model.state;

import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateDialogAddModel implements StateModelInterface {
  private static final Logger logger = LoggerFactory.getLogger(StateDialogAddModel.class);

  public String getModelData(Map<String, String> data) {

    // The trim calls below depend on this check, since every trimmed field is among those tested
    // here. ipv4, hostname, call_id, uuid and domain_uid are not tested and may reach the table as
    // null.
    if (data.get("contact") ==null || data.get("state") == null || data.get("direction") == null || 
        data.get("sip_to_user") == null || data.get("sip_from_user") == null || data.get("sip_from_tag") == null ||
        data.get("sip_to_tag") == null || data.get("contact_user") == null || data.get("region") == null) {
      logger.warn("vcs StateDialogAddModel invalid params");
      data.put("result", "-1");
      return "StateResultView";
      }

    logger.debug("vcs StateDialogAddModel callid:"+data.get("call_id")+" uuid:"+data.get("uuid"));
    boolean response = StateDialogTable.getInstance().add(data.get("ipv4"), data.get("hostname"), data.get("call_id"), data.get("uuid"),
        data.get("sip_to_user").trim(), data.get("sip_to_tag").trim(), data.get("sip_from_user").trim(), data.get("sip_from_tag").trim(),
        data.get("contact_user").trim(), data.get("state"), data.get("direction"),
        data.get("contact").trim(), data.get("region").trim(), data.get("domain_uid"));
    
    // The table's boolean alone decides result. Callers must read result, because the view name is
    // the same for success and failure.
    if (response) {
      logger.debug("vcs StateDialogAddModel returning OK");
      data.put("result", "0");
      return "StateResultView";
    }

    logger.warn("vcs StateDialogAddModel returning error");
    data.put("result", "-1");
    return "StateResultView";
  }
}
