/*
 * Serves dialplan requests whose destination number starts with "CONFLOOP". isModel recognises
 * such a request. getModelData then fills the shared model map with the context, destination, park
 * settings, a jitter-buffer flag and feature-driven entries, records this channel as the
 * conference's inbound leg, and names the loopback view. The conference name and a domain id are
 * both parsed out of the destination number. The domain used for features comes from a database
 * lookup by conference name, not from the parsed id.
 */
package com.syratec.voiceConfigurationService.model.dialplan;

import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomainTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigFeatureTable;
import com.syratec.voiceConfigurationService.db.tables.StateConferenceTable;
import com.syratec.voiceConfigurationService.manager.BEManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialplanConfLoopbackCallModel implements DialplanModelInterface { 
	private static final Logger logger = LoggerFactory.getLogger(DialplanConfLoopbackCallModel.class);
	/**
	 * Both park values are static final, so they are read from ConfManager once, when the class is
	 * initialised. Later changes there are not seen by this class.
	 */
	private static final int park_timeout = ConfManager.instance().getConfLoopChannelParkTimeout();
	private static final String park_timeout_hangup_cause = ConfManager.instance().getConfLoopChannelParkTimeoutHangupCause();
	private String section = null;
	private String domain = null;
	private String huntContext = null;
	private String callerDestinationNumber = null;
	private String callerUsername = null;
	private String variableSipHXConnectionid= null;
	private String channelCallUuid = null;
	private String freeswitchIpv4 = null;
	private String domainId = null;
	
	public void setSection(String section){
		this.section = section;
	}
	
	public String getSection(){
		return this.section;
	}
	
	public String getDomain(){
		return this.domain;
	}
	
	public void setDomain(String domain){
		this.domain = domain;
	}
	

	
	public void  setHuntContext(String huntContext){
		this.huntContext = huntContext;
	}
	
	public String getHuntContext(){
		return this.huntContext;
	}
	
	public void  setCallerDestinationNumber(String callerDestinationNumber){
		this.callerDestinationNumber = callerDestinationNumber;
	}
	
	public String getCallerDestinationNumber(){
		return this.callerDestinationNumber;
	}
	
	
	public void  setChannelCallUuid(String channelCallUuid){
		this.channelCallUuid = channelCallUuid;
	}
	
	public String getChannelCallUuid(){
		return this.channelCallUuid;
	}
	
	
	public void  setVariableSipHXConnectionid(String variableSipHXConnectionid){
		this.variableSipHXConnectionid = variableSipHXConnectionid;
	}
	
	public String getVariableSipHXConnectionid(){
		return this.variableSipHXConnectionid;
	}
	
	public void  setCallerUsername(String callerUsername){
		this.callerUsername = callerUsername;
	}
	
	public String getCallerUsername(){
		return this.callerUsername;
	}

	public void  setFreeswitchIpv4 (String freeswitchIpv4){
		this.freeswitchIpv4 = freeswitchIpv4;
	}
	
	public String getFreeswitchIpv4(){
		return this.freeswitchIpv4;
	}
	
	public String getDomainId(){
		return this.domainId;
	}
	
	public void setDomianId(String domainId){
		this.domainId = domainId;
	}
	
	@Override
	public boolean isModel() {
		// Requires both section and destination to be set, since a null in either throws
		// NullPointerException. The prefix check is case-sensitive.
		return getSection().equals("dialplan") && getCallerDestinationNumber().startsWith("CONFLOOP");
	}
	
	@Override
	public String getModelData(Map<String, String> payload, Map<String, Object> model) {
		//Process the data 
		model.put("context", this.getHuntContext());
		model.put("dst", this.getCallerDestinationNumber());
		
        model.put("playback_delimiter", "|");
        
        // set park_timeout and park_timeout_hangup_cause
        model.put("park_timeout",park_timeout + ":" + park_timeout_hangup_cause);
	
		// decode conference name and domain id from the destination number
		String [] confSplit = getCallerDestinationNumber().split("-",2);
		// split("-", 2) cuts only at the first dash, so later dashes stay in the name. For
		// example, "CONFLOOP-abc_12_x" gives confName "abc_12_x", and the split below gives
		// domainId "12". A destination with no dash or no underscore throws
		// ArrayIndexOutOfBoundsException.
		String confName = confSplit[1];
		String [] confSplitParts = confName.split("_");
		String domainId = confSplitParts[1];
		logger.debug("DialplanConfLoopbackCallModel context:"+this.huntContext+", uuid:"+this.channelCallUuid+", freeswitchIpv4:"+this.freeswitchIpv4+", confName :"+confName+", domainId :"+domainId);
        
        // The domain is looked up by the whole conference name. When that finds nothing,
        // domain_uuid stays "" and only a warning is logged.
        ConfigDomain domain = ConfigDomainTable.instance().getByConferenceUid(confName);
        String domain_uuid = "";
        if(domain != null && !StringUtils.isBlank(domain.getDomainUid()))
        {
        	domain_uuid= domain.getDomainUid();
        }
        else
        {
        	logger.warn("Unable to get domain_uid for conf"+confName);
        }
        // The features are fetched even for an empty uuid. The blank check below keeps the jitter
        // flag at "false" in that case.
        ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(domain_uuid);
        // Written first as a default, so the key is always present, and "true" only when the
        // domain has JB_ON_BRIDGE enabled.
        model.put("jitterBuffer", "false");
        if(StringUtils.isNotBlank(domain_uuid))
        {
          if(enabledFeatures.contains("JB_ON_BRIDGE"))
          {
        	  model.put("jitterBuffer", "true");
          }
        }
     
        BEManager.instance().updateModel(enabledFeatures,model);
       
        
		//Update conference into database
	    boolean successUpdate= StateConferenceTable.getInstance().updateInboundUuid(confName, channelCallUuid, freeswitchIpv4);
	    // A failed update is not logged and does not change the view returned.
	    if(successUpdate){
	    	logger.debug("Successfully updated conference into DB:"+confName);
	    }
		return "DialplanConfLoopBackView";
	}

	
}
