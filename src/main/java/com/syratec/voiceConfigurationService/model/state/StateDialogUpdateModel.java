/*
 * Updates dialog state for a call in two stages. First, on a data center of type 1 with a
 * non-blank carrier, it resolves the domain by domain_uid, or else by the call uuid. If that
 * domain has refer transfer enabled, the carrier is stored on the dialog. Then one dialog update
 * runs: a transfer path that creates the dialog if missing before refreshing ipv4 and tags, a full
 * field update, or a to-tag-only update when there is no call_id. Only the second stage sets
 * result; the carrier write does not affect it.
 */
package com.syratec.voiceConfigurationService.model.state;

import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomainTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigFeatureTable;
import com.syratec.voiceConfigurationService.db.tables.StateDialog;
import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;
import com.syratec.voiceConfigurationService.manager.ConfManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
//  StateDialogUpdateModel.java
//  VCSRestServer, state dialog update model
//
public class StateDialogUpdateModel implements StateModelInterface {
  private static final Logger logger = LoggerFactory.getLogger(StateDialogUpdateModel.class);

  public String getModelData(Map<String, String> data) {

    logger.info("vcs StateDialogUpdateModel callid:"+data.get("call_id")+" uuid:"+data.get("uuid"));
    boolean ret = false;

    if (ConfManager.instance().getDataCenterType() == 1 && StringUtils.isNotBlank(data.get("carrier"))) {
      ConfigDomain domain = null;
      // A domain_uid of "0" is treated like no domain, so the lookup falls back to the uuid.
      if (data.get("domain_uid")!=null && !data.get("domain_uid").toString().isEmpty() && !data.get("domain_uid").toString().contentEquals("0")) {
        domain = ConfigDomainTable.instance().get(data.get("domain_uid"));
      }
      if (domain == null && StringUtils.isNotBlank(data.get("uuid"))) {
        domain = ConfigDomainTable.instance().getByUuId(data.get("uuid"));
      }
      // Either the REFER_TRANSFER feature for the domain or the domain's referTransfer value of 1
      // enables the carrier write. With neither, carrier is ignored.
      if (domain != null && (ConfigFeatureTable.getInstance().isFeatureEnabled(domain.getDomainUid(), "REFER_TRANSFER") ||
          domain.getReferTransfer() == 1)) {
        StateDialogTable.getInstance().updateCarrier(data.get("uuid"), data.get("carrier"));
      }
    }

    if (data.get("call_id") != null && !data.get("call_id").isEmpty()) {
      // The transfer path is chosen when trimmed sip_to_user is xfer_inbound or xfer_outbound, or
      // when the flag parameter equals exactly "true". The match is case-sensitive, and a null
      // flag counts as false.
      if(data.get("sip_to_user") != null &&
          (data.get("sip_to_user").trim().contentEquals("xfer_inbound") ||
          data.get("sip_to_user").trim().contentEquals("xfer_outbound") ||
          StringUtils.equals("true", data.get("five9_number_in_iwr")))) {
          	StateDialog dialog = StateDialogTable.getInstance().get(data.get("uuid"));
          	// With no dialog for the uuid, one is created as inbound in this server's configured
          	// region and its contact host is set. A null hostname becomes empty, and
          	// StringUtils.trim leaves null fields null. ret comes only from the following ipv4 and
          	// tag update, not from the add.
          	if (dialog == null) {
          		StateDialogTable.getInstance().add(data.get("ipv4"), data.get("hostname") == null ? "" : data.get("hostname"),
        	            data.get("call_id"), data.get("uuid"),
        	            StringUtils.trim(data.get("sip_to_user")), StringUtils.trim(data.get("sip_to_tag")), StringUtils.trim(data.get("sip_from_user")),
        	            StringUtils.trim(data.get("sip_from_tag")), StringUtils.trim(data.get("contact_user")), data.get("state"), "inbound",
        	            StringUtils.trim(data.get("contact")), ConfManager.instance().getRegion(), data.get("domain_uid"));
          		StateDialogTable.getInstance().updateContactHost(data.get("uuid"), data.get("contact_host"));
          	}
          	ret = StateDialogTable.getInstance().updateIpv4AndTags(data.get("ipv4"), data.get("uuid"),
                  StringUtils.trim(data.get("sip_to_tag")), StringUtils.trim(data.get("sip_from_tag")));
      } else {
        // Regular updates pass every dialog field. An absent contact_host key becomes an empty
        // string through getOrDefault.
        ret = StateDialogTable.getInstance().update(data.get("ipv4"), data.get("call_id"), data.get("uuid"),
                    StringUtils.trim(data.get("sip_to_user")), StringUtils.trim(data.get("sip_to_tag")), StringUtils.trim(data.get("sip_from_user")),
                    StringUtils.trim(data.get("sip_from_tag")), StringUtils.trim(data.get("contact_user")), data.get("state"), data.get("direction"),
                    StringUtils.trim(data.get("contact")), data.getOrDefault("contact_host", ""));
      }
    } else {
      // Without a call_id only the to tag changes. The plain trim here requires sip_to_tag to be
      // present.
      ret = StateDialogTable.getInstance().updateToTag(data.get("ipv4"), data.get("uuid"), data.get("sip_to_tag").trim());
    }
    
    // Both branches above feed ret, and ret alone sets result to 0 or -1.
    if (ret) {
      logger.info("vcs StateDialogUpdateModel returning OK");
      data.put("result", "0");
      return "StateResultView";
    }

    logger.info("vcs StateDialogUpdateModel returning error");
    data.put("result", "-1");
    return "StateResultView";
  }
}
