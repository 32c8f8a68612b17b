/*
 * Holds the attributes of a configuration request, filled in through the setters, and turns them
 * into a view name in getModelData. getModelData returns "ConfigurationDefaultView" whenever the
 * section is exactly "configuration", and an empty string in every other case. The
 * conference-function branch returns the same view and only adds a debug line. The model map
 * argument is neither read nor written.
 */
package com.syratec.voiceConfigurationService.model.configuration;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationModel implements ConfigurationModelInterface { 
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationModel.class);
	
	/**
	 * Every field starts null, and only its setter changes it. Besides the debug log, getModelData
	 * reads only section, eventCallingFunction and confName.
	 */
	private String section = null;
	private String domain = null;
	private String huntContext = null;
	private String callerDestinationNumber = null;
	private String channelCallUuid = null;
	private String freeswitchIpv4 = null;
	private String menuName = null;
	private String confName;
	private String profileName;
	private String eventCallingFunction;
	
	
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	
	public String getMenuName() {
		return this.menuName;
	}
	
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
	
	public String getConfName(){
		return this.confName;
	}
	
	public void setConfName(String conf){
		this.confName = conf;
	}
	
	public String getProfileName(){
		return this.profileName;
	}
	
	public void setProfileName(String profile){
		this.profileName = profile;
	}
	
	public String getEventCallingFunction(){
		return this.eventCallingFunction;
	}
	
	public void setEventCallingFunction(String eventFunction){
		this.eventCallingFunction = eventFunction;
	}
	
	public void setHuntContext(String huntContext){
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
	
	public void  setFreeswitchIpv4 (String freeswitchIpv4){
		this.freeswitchIpv4 = freeswitchIpv4;
	}
	
	public String getFreeswitchIpv4(){
		return this.freeswitchIpv4;
	}

	@Override
	public String getModelData(Map<String, Object> model) {
		//Process the data
		logger.debug("ConfigurationModel menuName:"+this.menuName+", channelCallUuid:"+this.channelCallUuid+", callerDestinationNumber:"+this.callerDestinationNumber+", huntContext:"+this.huntContext+", domain:"+this.domain+", freeswitchIpv4:"+this.freeswitchIpv4+", confName:"+this.confName+", section:"+this.section+", eventCallingFunction:"+this.eventCallingFunction);
		
		// A null or empty section skips every check and falls through to the empty view name.
		if(this.section!=null && !this.section.isEmpty()){
			// contentEquals is an exact, case-sensitive match, so "Configuration" or
			// "configuration " also ends with the empty string.
			if(this.section.contentEquals("configuration")){
				// Both exits of this branch give the same view. A conference call with a non-empty
				// confName differs only in logging "returning default view".
				if(this.eventCallingFunction!=null && this.eventCallingFunction.contentEquals("conference_function")){
					if(this.confName!=null && !this.confName.isEmpty()){
						logger.debug("ConfigurationModel returning default view");
						return "ConfigurationDefaultView";
					}
				}
				// Reached for any "configuration" request, whatever eventCallingFunction or
				// confName hold.
				return "ConfigurationDefaultView";
			
			}
			
		}	
				
		// An empty string, not null, marks a request this model does not serve.
		return "";
	}	
}
