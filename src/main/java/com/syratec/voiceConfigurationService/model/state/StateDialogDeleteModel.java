/*
 * Removes a dialog state record keyed by uuid and writes result "0" or "-1" into the request map,
 * returning StateResultView either way.
 */
package com.syratec.voiceConfigurationService.model.state;

import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
//  StateDialogDeleteModel.java
//  VCSRestServer, state dialog delete model
//
public class StateDialogDeleteModel implements StateModelInterface {
  private static final Logger logger = LoggerFactory.getLogger(StateDialogDeleteModel.class);

  public String getModelData(Map<String, String> data) {

    // uuid is the only required parameter. When it is missing, the call stops here before any
    // table access.
    if (data.get("uuid") == null) {
        logger.warn("vcs StateDialogDeleteModel invalid params");
        data.put("result", "-1");
        return "StateResultView";
      }

    logger.debug("vcs StateDialogDeleteModel uuid:"+data.get("uuid"));
    boolean ret = StateDialogTable.getInstance().delete(data.get("uuid"));
    // Any false return from the table's delete is reported as -1. The map holds no detail on why
    // it failed.
    if (ret) {
      logger.debug("vcs StateDialogDeleteModel returning OK");
      data.put("result", "0");
      return "StateResultView";
    }

    logger.warn("vcs StateDialogDeleteModel returning error");
    data.put("result", "-1");
    return "StateResultView";
  }
}
