/*
 * Models an inbound call in the dialplan. Its setters take channel variables: they URL-decode the
 * Five9 and SIP call id values, pass numbers through BEManager.convertPlus, and put the decoded
 * call id into the logging MDC. isModel decides whether a request is an inbound call. getModelData
 * builds an event map, resolves the domain and its VCC URL, updates the dialog state rows, starts
 * an event thread, and merges the results into the view model. When the core-server and domain
 * headers are absent and the dialled number belongs to no user, it returns a redirect to the
 * backup SBC instead and raises no event.
 */
package com.syratec.voiceConfigurationService.model.dialplan;

import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomainTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigFarm;
import com.syratec.voiceConfigurationService.db.tables.ConfigFarmTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigFeatureTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigSoundTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigUser;
import com.syratec.voiceConfigurationService.db.tables.ConfigUserTable;
import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;
import com.syratec.voiceConfigurationService.manager.BEManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;
import com.syratec.voiceConfigurationService.manager.EnvManager;
import com.syratec.voiceConfigurationService.manager.EventThreadManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DialplanInboundCallModel implements DialplanModelInterface { 
	
	private static final Logger logger = LoggerFactory.getLogger(DialplanInboundCallModel.class);
	private String section = null;
	private String domain = null;
	/**
	 * The constructor resets this default to null, so huntContext stays null until setHuntContext
	 * is called.
	 */
	private String huntContext = "context_default";
	private String callerDestinationNumber = null;
	private String callerCallerIdNumber = null;
	private String callerUsername = null;
	private String variableSipHXCoreserver = null;
	private String variableSipHXDomain = null;
	private String variableSipHXSender = null;
	private String variableSipcontactHost = null;
	private String variableSipHXUUI= null;
	private String channelCallUuid = null;
	private String freeswitchIpv4 = null;
	/**
	 * Holds the URL-decoded form of the value, or the raw text if decoding failed.
	 */
	private String five9Info= null;
	private String five9Data= null;
	private String sipCallId = null;
	private String domainId = null;
	private String timeStamp= null;
	
	/**
	 * Puts every field except section back to null, including the "context_default" initialiser on
	 * huntContext.
	 */
	public DialplanInboundCallModel(){
		this.domain = null;
		this.huntContext = null;
		this.callerDestinationNumber = null;
		this.callerCallerIdNumber = null;
		this.callerUsername = null;
		this.variableSipHXCoreserver = null;
		this.variableSipHXDomain=null;
		this.variableSipHXSender=null;
		this.variableSipcontactHost=null;
		this.variableSipHXUUI=null;
		this.channelCallUuid = null;
		this.freeswitchIpv4 = null;
		this.five9Info=null;
		this.five9Data=null;
		this.sipCallId=null;
		this.domainId=null;
		this.timeStamp=null;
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
	
	
	public void  setHuntContext(String huntContext){
		this.huntContext = huntContext;
	}
	
	public String getHuntContext(){
		return this.huntContext;
	} 
	
	public String getCallerDestinationNumber(){
		return this.callerDestinationNumber;
	}
	
	
	public void  setCallerCallerIdNumber(String callerCallerIdNumber){
		 // Stores the number only after convertPlus, so the getter returns the converted form.
		 this.callerCallerIdNumber = BEManager.instance().convertPlus(callerCallerIdNumber);
	}
	
	public String getCallerCallerIdNumber(){
		return this.callerCallerIdNumber;
	}
	
	public void  setChannelCallUuid(String channelCallUuid){
		this.channelCallUuid = channelCallUuid;
	}
	
	public String getChannelCallUuid(){
		return this.channelCallUuid;
	}
	
	
	public void  setVariableSipContactHost(String contactHost){
		logger.debug("setVariableSipContactHost :"+contactHost);
		this.variableSipcontactHost = contactHost;
	}
	
	public String getVariableSipContactHost(){
		return this.variableSipcontactHost;
	}
	
	
	public void  setVariableSipHXUui(String variableSipHXUUI){
		this.variableSipHXUUI= variableSipHXUUI;
		logger.info("setVariableSipHXUui :"+variableSipHXUUI);
	}
	
	public String getVariableSipHXUui(){
		return this.variableSipHXUUI;
	}
	
	public void  setVariableSipHXCoreServer(String variableSipHXCoreServer){
		this.variableSipHXCoreserver= variableSipHXCoreServer;
		logger.info("setVariableSipHXCoreServer :"+variableSipHXCoreServer);
	}
	
	public String getVariableSipHXCoreServer(){
		return this.variableSipHXCoreserver;
	}
	
	
	public void  setVariableSipHXSender(String variableSipHXSender){
		this.variableSipHXSender = variableSipHXSender;
		logger.info("setVariableSipHXSender :"+variableSipHXSender);
	}
	
	public String getVariableSipHXSender(){
		return this.variableSipHXSender;
	}

	public void  setVariableSipHXDomain(String variableSipHXDomain){
		this.variableSipHXDomain = variableSipHXDomain;
		logger.info("setVariableSipHXDomain :"+variableSipHXDomain);
	}
	
	public String getVariableSipHXDomain(){
		return this.variableSipHXDomain;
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
	
	public void  setDomainId (String domainId){
		this.domainId = domainId;
	}
	
	public String getEventDateTimestamp(){
		return this.timeStamp;
	}
	
	public void  setEventDateTimestamp (String timeStamp){
		this.timeStamp = timeStamp;
	}
	
	public String getSipCallId(){
		return this.sipCallId;
	}
	
	public void  setVariableFive9Info (String five9Info){
		try {
			// URL decoding turns "+" into a space and %XX escapes into characters. A malformed
			// escape or a null argument throws, and the raw value is then kept.
			this.five9Info = URLDecoder.decode(five9Info, "UTF-8");
		} catch (Exception e) {
			logger.warn("Error decoding five9Info:"+five9Info);
			this.five9Info = five9Info;
		}
		
	}
	
	public String getVariableFive9Info(){
		return this.five9Info;
	}
	
	public void  setVariableSipReqUser (String reqUser){
		// The only setter of callerDestinationNumber; it stores the request user after
		// convertPlus.
		this.callerDestinationNumber = BEManager.instance().convertPlus(reqUser);
		logger.debug("Setting the caller destination number [" + reqUser + "]");
	}
	
	public void  setVariableFive9Data (String five9Data){
		try {
			this.five9Data = URLDecoder.decode(five9Data, "UTF-8");
		} catch (Exception e) {
			logger.warn("Error decoding five9Data:"+five9Data);
			this.five9Data = five9Data;
		}
	}
	
	public String getVariableFive9Data(){
		return this.five9Data;
	}
	
	public void  setVariableSipCallId (String variableSipCallId){
		logger.debug("callID before decode:"+variableSipCallId);
		try {
			this.sipCallId = URLDecoder.decode(variableSipCallId, "UTF-8");
			// The MDC key "tid" is set only when decoding succeeds. It is per-thread, so later log
			// lines on this thread carry the call id.
			MDC.put("tid", "|callId:" + sipCallId);
			logger.debug("callID after decode:"+sipCallId);
		} catch (Exception e) {
			logger.warn("Error decoding callID:"+variableSipCallId);
			this.sipCallId = variableSipCallId;
		}
		
	}
	
	@Override
	public boolean isModel() {
		
		// Both values are needed by the test below. Without them the request is never treated as
		// inbound.
		if(getCallerUsername() == null || getCallerDestinationNumber() == null)
		{
			logger.warn("There is not caller user name [" + getCallerUsername() + "] or destination number [" + getCallerDestinationNumber() + "] so it is not an inbound call ");
			return false;
		}
		else
		{
			// Parsed as (dialplan and not CONFLOOP and longer than 3 and not IVR) or (username
			// starts with "+" or "0"). For example, destination "12345" in section "dialplan" is
			// inbound, and destination "123" with username "alice" is not. Username "+4412" is
			// inbound whatever the section or destination.
			boolean response = (getSection().equals("dialplan") && !getCallerDestinationNumber().startsWith("CONFLOOP") && getCallerDestinationNumber().length() > 3 && !getCallerDestinationNumber().startsWith("IVR")) || (getCallerUsername().startsWith("+") || getCallerUsername().startsWith("0"));
			logger.debug(response ? "The call is inbound dialplan " : "The call is not inbound diaplplan");
			return response;
		}
	}
	
	@Override
	public String getModelData(Map<String,String> payload, Map<String, Object> model) {
		logger.debug("In the model function DialplanInboundCallModel");
		//Process the data
		HashMap<String,Object> map = new HashMap<String,Object>();
		String dnisMsg = null;
		 
		// The dnis is taken from Five9 info only when it holds "dnis=" and the sender is not
		// "VMS". It is the text after the first "dnis=". For example, "a=1&dnis=5551234" gives
		// "5551234". Otherwise the destination number is used.
		if(getVariableFive9Info() !=null && getVariableFive9Info().contains("dnis=") && !(getVariableSipHXSender() != null && getVariableSipHXSender().contentEquals("VMS")) ){
			String info = this.getVariableFive9Info();
			String [] subInfo = info.split("dnis=");
			String dnis = subInfo[1];
			map.put("dnis", dnis);
			if (logger.isInfoEnabled()) dnisMsg = "inbound_call_dnis1:"+dnis;
		}else{
			map.put("dnis", this.getCallerDestinationNumber());
			if (logger.isInfoEnabled()) dnisMsg = "inbound_call_dnis2:"+this.getCallerDestinationNumber();
		}
		// "number" always mirrors "dnis".
		map.put("number",map.get("dnis"));
		logger.info("Inbound Call [ani="+getCallerCallerIdNumber()+"][timestamp="+getEventDateTimestamp()+"][Five9Info="+this.getVariableFive9Info()+"][Five9Data="+this.getVariableFive9Data()+"][channelCallUuid="+channelCallUuid+"]["+dnisMsg+"]");	
		String data = null;
		// The Five9 data is read as ";"-separated fields. The third field holds the provider and
		// the fourth the group, each as key=value. For example, "a;b;provider=7;group=Sales" gives
		// providerId "7" and groupName "Sales". An empty value after "=" is skipped.
		if((data=this.getVariableFive9Data()) !=null && !data.isEmpty() && !(getVariableSipHXSender() != null && getVariableSipHXSender().contentEquals("VMS"))){
			String [] subData = data.split(";");
			String providerId = subData.length > 2 ? subData[2] : null;
			if(providerId!=null && !providerId.isEmpty()){
				String [] subData1 = providerId.split("=", -1);
				String id = subData1[1];
				if(id!=null && !id.isEmpty()){
					map.put("providerId", id);
					logger.debug("Inbound call providerId:"+map.get("providerId"));
				}
					
			}
			String groupName = subData.length > 3 ? subData[3] : null;
			if(groupName!=null && !groupName.isEmpty()){
				String [] subData2 = groupName.split("=", -1);
				String name = subData2[1];
				if(name!=null && !name.isEmpty()){
					map.put("groupName", name);
					logger.debug("Inbound call groupName:"+map.get("groupName"));
				}
			}
		}
		String vccUrl = null;
		String domainId = null;
		
		// A call with no provider id is recorded in the dialog table with provider "1".
		if(map.get("providerId")!=null && !map.get("providerId").toString().isEmpty() )
		{
			StateDialogTable.getInstance().updateProviderId(channelCallUuid, map.get("providerId").toString());
		}
		else
		{
			StateDialogTable.getInstance().updateProviderId(channelCallUuid, "1");
		}
		map.put("uuid", channelCallUuid);
		map.put("ipv4", freeswitchIpv4);
		map.put("region", ConfManager.instance().getRegion());
		map.put("ani", getCallerCallerIdNumber());
		map.put("timestamp",getEventDateTimestamp());
		// The random event id is also the first path element of restUrl.
		map.put("eventId",BEManager.instance().randomString());
		map.put("confId","0");
		map.put("callId",getSipCallId());
		map.put("status","INIT");
		map.put("name", "INIT");
		logger.debug("EventID:"+map.get("eventId").toString()+", name:"+map.get("name").toString());
		map.put("api","inboundCall");
		map.put("context", this.getHuntContext());
		map.put("result","0");
		map.put("httpResponseCode",Integer.toString(200));
		map.put("httpResponse", "OK");
		map.put("httpResponseMessage", "Incoming call");
		if(getVariableSipHXCoreServer() !=null && !getVariableSipHXCoreServer().isEmpty() && getVariableSipHXDomain() !=null && !getVariableSipHXDomain().isEmpty()){
			vccUrl = "http://"+ getVariableSipHXCoreServer()+":8080/mcl/";
			domainId = getVariableSipHXDomain();
			logger.info("Inbound coreserver:"+getVariableSipHXCoreServer());
			logger.info("Inbound domain:"+getVariableSipHXDomain());	
		}else{ 			
			String dnis = Objects.toString(map.get("dnis"),"");
			ConfigDomain domain = null;
			ConfigUser user = ConfigUserTable.instance().getUserByNumber(dnis);
			// A missing user, an empty user uid or uid "0" ends here. For example, dnis "5551234"
			// with backup host H redirects to "sip:5551234@H". This path skips the event thread
			// and the dialog domain update.
			if(user == null || user.getUserUid().isEmpty() || user.getUserUid().contentEquals("0")){
				
				String redirectAddress = "sip:" + dnis + "@" + ConfManager.instance().getBackupSBC();
				logger.warn("Invalid Inbound call, DID ["+dnis+"] Unknown. Redirect to ["+redirectAddress+"] ");
				map.put("context", this.getHuntContext());
				map.put("redirectAddress", redirectAddress);
				//Copy map entries that are not already in model
				HashMap<String,Object> tmp = new HashMap<String,Object>(map);
				tmp.keySet().removeAll(model.keySet());
				model.putAll(tmp);
				
				//Send request to redirect the call
				return "DialplanInboundRedirect";
			}
			
			domain = ConfigDomainTable.instance().getByUserUid(user.getUserUid());
			vccUrl = EnvManager.getInstance().getVccUrl(domain);

			// A user with no domain leaves domainId null. That null then goes to the farm lookup
			// and the dialog update below.
			domainId = domain != null ? domain.getDomainUid() : null;
			map.put("userId",user.getUserUid());
			// The not-available sound is chosen by the user's own domain id, and "playFile" is set
			// only when one exists.
			String notAvailableFile = ConfigSoundTable.instance().getNotAvailableSound(user.getDomainId());
		    if(notAvailableFile !=null){
		    	map.put("playFile", notAvailableFile);
		    }
		}
		//Add the server of the domain.
		ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domainId);
		if(farm != null){
			map.put("feVip",farm.getFeVip());
		}
		StateDialogTable.getInstance().updateDomainUid(channelCallUuid, domainId);
		ArrayList<String> enabledFeatures = null;
		// A blank domain gets an empty feature list rather than null, so the contains checks below
		// need no null test.
		if(StringUtils.isNotBlank(domainId))
		{
			enabledFeatures =  ConfigFeatureTable.getInstance().getEnabledFeatures(domainId);
		}
		else
		{
			enabledFeatures = new ArrayList<String>();
		}
		if(getVariableSipContactHost()!=null && !getVariableSipContactHost().isEmpty()){
			
			StateDialogTable.getInstance().updateContactHost(channelCallUuid, getVariableSipContactHost());
			
		}
		
		if(payload!=null){
			
			String carrier = null;
			
			// With REFER_TRANSFER enabled, the carrier is the X-Peer-IP header. Otherwise it is
			// X-SBC-IB, and only if the domain's referTransfer flag is 1. The carrier is stored
			// only when it is non-blank, the data-center type is 1 and a domain id is known.
			if(enabledFeatures.contains("REFER_TRANSFER"))
			{
				carrier = payload.get("X-Peer-IP");
				logger.debug(channelCallUuid+" : X-Peer-IP carrier - "+carrier);
			}
			else
			{
				ConfigDomain domain = ConfigDomainTable.instance().get(domainId);
				if(domain!=null && domain.getReferTransfer()==1){
					carrier = payload.get("X-SBC-IB");
					logger.debug(channelCallUuid+ " : X-SBC-IB carrier - "+carrier +" , domainId -"+domainId);
				}
			}
			if(StringUtils.isNotBlank(carrier) && ConfManager.instance().getDataCenterType () == 1 && StringUtils.isNotBlank(domainId))
			{
				logger.debug(channelCallUuid +" : Updating carrier in state dialog");
				StateDialogTable.getInstance().updateCarrier(channelCallUuid, carrier);
			}
		}
		// The SIP headers are attached when a UUI header arrived or the data-center type is 0. In
		// both cases a payload is needed.
		if((getVariableSipHXUui()!=null || ConfManager.instance().getDataCenterType () == 0)&& payload!=null){
			
			map.put("sipHeaders",payload);
			logger.debug("UUI headers copied for the event:"+map);
		}
		
		
		// For example, eventId "e1" and callId "c1" give
		// "/event/e1/user/0/call/c1/conference/0/inboundCall/name/INIT/status/INIT". A null call
		// id appears as the text "null".
		String restUrl  = "/event/" + map.get("eventId").toString() + "/user/0/call/" + map.get("callId") + "/conference/0" + "/inboundCall/name/" + map.get("name").toString() + "/status/" + map.get("status");
		map.put("restUrl", restUrl);
		map.put("vccUrl", vccUrl);
		logger.debug("restUrl:"+map.get("restUrl"));
		
		EventThreadManager eventMgr = EventThreadManager.getInstance();
		// The event thread receives the complete map, including restUrl and vccUrl, before the
		// model merge below.
		eventMgr.runEventThread(map);
		
		//Copy map entries that are not already in model
		HashMap<String,Object> tmp = new HashMap<String,Object>(map);
		tmp.keySet().removeAll(model.keySet());
		model.putAll(tmp);
		
		// These puts come after the merge, so they replace any existing context, dst and user_id
		// entries.
		model.put("context", this.getHuntContext());
		model.put("dst", getCallerDestinationNumber());
		model.put("user_id", map.get("userId"));
		model.put("curl_conn_timeout",ConfManager.instance().getCurlConnTimeout());
        model.put("playback_delimiter", "|");
        // Runs last, so BEManager sees every entry set above.
        BEManager.instance().updateModel(enabledFeatures,model);
        
		return "DialplanInboundCallView";
	}
}
