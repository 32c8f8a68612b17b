/*
 * REST endpoints on which call-state events are recorded (early, added and updated SIP dialogs,
 * registrations, conference changes), plus endpoints for connecting the database, reporting the
 * version and checking heartbeat. Each state handler copies request parameters into the Spring
 * model map `data` and passes that map to a model class, whose `getModelData` result becomes the
 * view name. When the data-center type from ConfManager is 0, the dialog handlers then find the
 * domain and its farm and replay the same GET request to the farm's front-end address through
 * BEManager. Conference handlers write through the table singletons before sending a conference
 * event, and conference updates are also forwarded by `updateDC`. Every handler tags its log lines
 * through the MDC key "tid" and logs its elapsed time in whole milliseconds.
 */
package com.syratec.voiceConfigurationService.controller.state;

import com.syratec.voiceConfigurationService.VoiceConfigurationServiceApplication;
import com.syratec.voiceConfigurationService.db.DBEnvManager;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomainTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigFarm;
import com.syratec.voiceConfigurationService.db.tables.ConfigFarmTable;
import com.syratec.voiceConfigurationService.db.tables.StateConference;
import com.syratec.voiceConfigurationService.db.tables.StateConferenceMember;
import com.syratec.voiceConfigurationService.db.tables.StateConferenceMemberTable;
import com.syratec.voiceConfigurationService.db.tables.StateConferenceTable;
import com.syratec.voiceConfigurationService.db.tables.StateDialog;
import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;
import com.syratec.voiceConfigurationService.manager.BEManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;
import com.syratec.voiceConfigurationService.model.state.StateDialogAddModel;
import com.syratec.voiceConfigurationService.model.state.StateDialogEarlyAddModel;
import com.syratec.voiceConfigurationService.model.state.StateDialogUpdateModel;
import com.syratec.voiceConfigurationService.model.state.StateRegistrationAddModel;
import com.syratec.voiceConfigurationService.model.state.StateRegistrationDeleteModel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Stateless Spring MVC controller. Handler return values are view names, and results travel back
 * to the view through the `data` model map that Spring passes in.
 */
@Controller
public class StateController {

	private static final Logger log = LoggerFactory
			.getLogger(StateController.class);
	
	/**
	 * Points the shared DBEnvManager singleton at a new database and then reconnects. All five
	 * parameters are required by the mapping, so a request that lacks any of them is not routed
	 * here.
	 */
	@RequestMapping(value = "/add_db", method = RequestMethod.GET, params = {"database_ip_address", "database_key_space", "database_username", "database_password", "database_port"})
	public String addDb(	@RequestParam("database_ip_address") final String database_ip_address, 
			@RequestParam("database_key_space") final String database_key_space, 
			@RequestParam("database_username") final String database_username, 
			@RequestParam("database_password") final String database_password, 
			@RequestParam("database_port") final String database_port, 
			Map<String, String> data) throws Exception {
		

			// The settings must all be stored before `connectDatabase` runs, because the
			// connection step reads them from the singleton.
			DBEnvManager.instance().setDatabaseIpAddress(database_ip_address);
			DBEnvManager.instance().setDatabaseKeySpace(database_key_space);
			DBEnvManager.instance().setDatabaseUsername(database_username);
			DBEnvManager.instance().setDatabasePassword(database_password);
			// `Integer.valueOf` throws NumberFormatException for a non-numeric port such as "abc".
			// The exception leaves the method, so the reconnect below does not run.
			DBEnvManager.instance().setDatabasePort(Integer.valueOf(database_port));
			VoiceConfigurationServiceApplication.connectDatabase();

		return "StateResultView";
	}	
	
	/**
	 * Returns a fixed version string to the response view in the "response" key.
	 */
	@RequestMapping(value = "/version", method = RequestMethod.GET)
	public String stateVersion(Map<String, String> data) {
		
		data.put("response" ,"13.1.191 Fri Feb 14 12:55:45 UTC 2025");
		
	    return "StateResponseView";
	}
	
	/**
	 * Returns only the build number, which matches the last component of the string returned by
	 * /version.
	 */
	@RequestMapping(value = "/buildVersion", method = RequestMethod.GET)
	public String stateBuildVersion(Map<String, String> data) {
		
		data.put("response" ,"191");
		
	    return "StateResponseView";
	}
	
	/**
	 * Reports farm health in the "response" key. The text is "OK", or "500 Internal Server Error"
	 * when the farm heartbeat check returns false. The view name is the same in both cases.
	 */
	@RequestMapping(value = "/heartbeat", method = RequestMethod.GET)
	public String stateHeartbeat(Map<String, String> data) throws Exception {
		

		if (!ConfigFarmTable.instance().getFarmHeartbeat()) {
			
			data.put("response" ,"500 Internal Server Error");
			
		    return "StateResponseView";
			
		}
		

		data.put("response" ,"OK");
		
	    return "StateResponseView";
	}
	
    /**
     * Records an early (pre-answer) SIP dialog locally, then relays the request to the farm that
     * owns the resolved domain. Because `state` is listed in `params`, it must be present. Spring
     * still applies the default to an empty value, so `state=` stores "early".
     */
    @RequestMapping(value = "/add_sip_early_dialog", method = RequestMethod.GET, params = {"ipv4", "call_id", "uuid", "state", "domain_uid", "user_uid", "direction", "sip_to_user"})
    public String addEarlyStateDialog(@RequestParam("ipv4") final String ipv4, @RequestParam("call_id") final String call_id, @RequestParam("uuid") final String uuid, @RequestParam(value = "hostname", required = false, defaultValue = "") final String hostname, @RequestParam(value = "state", required = false, defaultValue = "early") final String state, @RequestParam(value = "domain_uid", required = false, defaultValue = "") final String domain_uid, @RequestParam(value = "user_uid", required = false, defaultValue = "") final String user_uid, @RequestParam(value = "direction", required = false, defaultValue = "") final String direction, @RequestParam(value = "sip_to_user", required = false, defaultValue = "") String sip_to_user, @RequestParam(value = "region", required = false, defaultValue = "") final String region, final Map<String, String> data, final HttpServletRequest request) {
        // Elapsed time is measured with nanoTime and divided by 1,000,000 with integer division,
        // so 2,499,999 ns is logged as 2 ms.
        final long startTime = System.nanoTime();
        // Tags every later log line on this request thread with the call id until the MDC entry is
        // replaced.
        MDC.put("tid", "|callId:" + call_id);
        // The query string is passed through Jsoup's basic whitelist before logging, and an empty
        // or null query string is logged as "".
        log.info("addEarlyStateDialog " + (StringUtils.isEmpty(request.getQueryString()) ? "" : Jsoup.clean(request.getQueryString(), Whitelist.basic())) + ", call_id:" + call_id + ", ipv4:" + ipv4 + ", uuid:" + uuid + ", sip_to_user:" + sip_to_user);
        // The dialog is stored under the value returned by `convertPlus`. The earlier log line
        // shows the raw request value.
        sip_to_user = BEManager.instance().convertPlus(sip_to_user);
        data.put("ipv4", ipv4);
        data.put("hostname", hostname.trim());
        data.put("call_id", call_id);
        data.put("uuid", uuid);
        data.put("state", state);
        data.put("domain_uid", domain_uid);
        data.put("user_uid", user_uid);
        data.put("direction", direction);
        data.put("sip_to_user", sip_to_user);
        // An explicit region from the caller wins. If none is given, the locally configured region
        // is used, so every stored dialog carries a region.
        if(region!=null && !region.isEmpty()){
           data.put("region", region);
        }else{
           data.put("region",  ConfManager.instance().getRegion());
        }
        StateDialogEarlyAddModel model = new StateDialogEarlyAddModel();
        // The model's return value is both the persisted outcome and the view name, and it is
        // returned unchanged whatever the forwarding below does.
        final String result = model.getModelData(data);
        ConfigDomain domain = null;
        // Forwarding happens only for data-center type 0, and for early dialogs no `contact_user`
        // check applies.
        if (ConfManager.instance().getDataCenterType() == 0) {
            // Lookups run in order, and each one skips a key that is null, empty or "0". The
            // domain_uid lookup runs first.
            if (data.get("domain_uid") != null && !data.get("domain_uid").toString().isEmpty() && !data.get("domain_uid").toString().contentEquals("0")) domain = ConfigDomainTable.instance().get(data.get("domain_uid"));
            // The user_uid lookup runs without a `domain == null` guard. A hit therefore replaces
            // a domain already found by domain_uid, and a miss can reset it to whatever that
            // lookup returns.
            if (data.get("user_uid") != null && !data.get("user_uid").toString().isEmpty() && !data.get("user_uid").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByUserUid(data.get("user_uid"));
            // Station user and then station number are tried only while no domain has been found.
            // Both use the same `sip_to_user` value.
            if (domain == null && data.get("sip_to_user") != null && !data.get("sip_to_user").toString().isEmpty() && !data.get("sip_to_user").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByStationUser(data.get("sip_to_user"));
            if (domain == null && data.get("sip_to_user") != null && !data.get("sip_to_user").toString().isEmpty() && !data.get("sip_to_user").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByStationNumber(data.get("sip_to_user"));
            // The call-id lookup is the last fallback.
            if (domain == null && data.get("call_id") != null && !data.get("call_id").toString().isEmpty() && !data.get("call_id").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByCallId(data.get("call_id").toString());

            // A domain without a uid cannot be mapped to a farm, so forwarding is skipped.
            if (domain != null && domain.getDomainUid() != null) {
                final ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
                // A farm with a blank front-end VIP gives no target, so nothing is sent.
                if (farm != null && StringUtils.isNotBlank(farm.getFeVip()) ) {
                    // The original query string is forwarded unchanged, with `&region=` plus the
                    // local region appended. A caller-supplied region stays in the string as well.
                    final String queryString = request.getQueryString() + "&region=" + ConfManager.instance().getRegion();
                    final String url = BEManager.instance().getDCVASUrl(farm.getFeVip()) + "/add_sip_early_dialog" + "?" + queryString;
            	    final String view = BEManager.instance().sendRequest(HttpMethod.GET, url, data);
                    // Only a non-blank response containing "-ERR" counts as failure. Any other
                    // response, including a blank one, takes the success log, and neither outcome
                    // changes `result`.
                    if ( StringUtils.isNotBlank(view) && view.contains("-ERR") ) log.debug("Unable to send /add_sip_early_dialog API request to US data center due to " + Jsoup.clean(view, Whitelist.basic()));
                    else log.debug("Successfully sent /add_sip_early_dialog API request to US data center");
                }
            }
        }
        final long endTime = System.nanoTime();
        log.debug("addEarlyStateDialog API took time in ms:" + (endTime - startTime) / 1000000L);
        return result;
    }
    
    /**
     * Applies an update to an existing SIP dialog, then relays it to the owning farm. It follows
     * the same domain-resolution chain as the add handlers. Unlike them, it does not store
     * hostname and reads `domain_uid` straight from the request.
     */
    @RequestMapping(value = "/update_sip_dialog", method = RequestMethod.GET, params = {"ipv4", "call_id", "uuid", "sip_to_user", "sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag", "contact_user", "contact_host", "state", "direction", "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info", "rcd", "call_info_state"})
    public String updateStateDialog(@RequestParam("ipv4") final String ipv4, @RequestParam(value = "call_id", required = false, defaultValue = "") final String call_id, @RequestParam("uuid") final String uuid, @RequestParam(value = "sip_to_user", required = false, defaultValue = "") String sip_to_user, @RequestParam(value = "sip_to_tag", required = false, defaultValue = "") final String sip_to_tag, @RequestParam(value = "sip_to_host", required = false, defaultValue = "") final String sip_to_host, @RequestParam(value = "sip_from_user", required = false, defaultValue = "") String sip_from_user, @RequestParam(value = "sip_from_tag", required = false, defaultValue = "") final String sip_from_tag, @RequestParam(value = "contact_user", required = false, defaultValue = "") String contact_user, @RequestParam(value = "contact_host", required = false, defaultValue = "") final String contact_host, @RequestParam(value = "state", required = false, defaultValue = "") final String state, @RequestParam(value = "direction", required = false, defaultValue = "") final String direction, @RequestParam(value = "contact", required = false, defaultValue = "") final String contact, @RequestParam(value = "region", required = false, defaultValue = "") final String region, @RequestParam(value = "carrier", required = false, defaultValue = "") final String carrier, @RequestParam(value = "five9_number_in_iwr", required = false, defaultValue = "") final String five9NumberInIWR, final Map<String, String> data, final HttpServletRequest request) {
        final long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + call_id);
        // Here `Jsoup.clean` is called on `getQueryString()` without the emptiness check used in
        // `addEarlyStateDialog`.
        log.info("updateStateDialog " + Jsoup.clean(request.getQueryString(), Whitelist.basic()) + ", username:" + sip_to_user + ", contact:" + contact + ", uuid:" + uuid + ", carrier:" + carrier + ", five9_number_in_iwr:" + five9NumberInIWR);
        sip_to_user = BEManager.instance().convertPlus(sip_to_user);
        sip_from_user = BEManager.instance().convertPlus(sip_from_user);
        contact_user = BEManager.instance().convertPlus(contact_user);
        data.put("ipv4", ipv4);
        data.put("call_id", call_id);
        data.put("uuid", uuid);
        data.put("sip_to_user", sip_to_user);
        data.put("sip_to_tag", sip_to_tag);
        data.put("sip_from_user", sip_from_user);
        data.put("sip_from_tag", sip_from_tag);
        data.put("contact_user", contact_user);
        data.put("contact_host", contact_host);
        data.put("state", state);
        data.put("direction", direction);
        data.put("contact", contact);
        // Same region rule as the early handler: an explicit value wins over the configured
        // region.
        if(region!=null && !region.isEmpty()){
           data.put("region", region);
        }else{
           data.put("region",  ConfManager.instance().getRegion());
        }
        // Optional carrier and `five9_number_in_iwr` values are added only when non-blank, so a
        // blank value never overwrites anything in the stored update.
        if (StringUtils.isNotBlank(carrier)) data.put("carrier", carrier);
        if (StringUtils.isNotBlank(five9NumberInIWR)) data.put("five9_number_in_iwr", five9NumberInIWR);
        // Marks the dialog's `contact_user` as "mod_sofia" when `sip_to_host` is "FS_Monitor" or
        // `sip_to_user` is "FS". Only the map entry changes. The local `contact_user` keeps the
        // request value, and the forwarding check below reads that local value.
        if ((contact_user == null || !contact_user.contentEquals("mod_sofia")) && sip_to_host != null && sip_to_user != null && (sip_to_host.contentEquals("FS_Monitor") || sip_to_user.contentEquals("FS"))) data.put("contact_user","mod_sofia");
        // `domain_uid` is not a declared parameter here. `getParameter` returns null when it is
        // absent, and that skips the domain_uid lookup.
        data.put("domain_uid",request.getParameter("domain_uid"));
        StateDialogUpdateModel model = new StateDialogUpdateModel();
        final String result = model.getModelData(data);
        ConfigDomain domain = null;
        // Forwarding also requires that the request's `contact_user` is not "mod_sofia", compared
        // case-insensitively, in addition to data-center type 0.
        if (ConfManager.instance().getDataCenterType() == 0 && contact_user != null && !contact_user.equalsIgnoreCase("mod_sofia")) {
            if (data.get("domain_uid") != null && !data.get("domain_uid").toString().isEmpty() && !data.get("domain_uid").toString().contentEquals("0")) domain = ConfigDomainTable.instance().get(data.get("domain_uid"));
            if (data.get("user_uid") != null && !data.get("user_uid").toString().isEmpty() && !data.get("user_uid").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByUserUid(data.get("user_uid"));
            if (domain == null && data.get("sip_to_user") != null && !data.get("sip_to_user").toString().isEmpty() && !data.get("sip_to_user").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByStationUser(data.get("sip_to_user"));
            if (domain == null && data.get("sip_to_user") != null && !data.get("sip_to_user").toString().isEmpty() && !data.get("sip_to_user").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByStationNumber(data.get("sip_to_user"));
            if (domain == null && data.get("call_id") != null && !data.get("call_id").toString().isEmpty() && !data.get("call_id").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByCallId(data.get("call_id").toString());
            // Unlike the early handler, only a non-null domain is required here, and its uid goes
            // to `getByDomainUid` even if null.
            if (domain != null) {
                final ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
                if (farm != null && StringUtils.isNotBlank(farm.getFeVip()) ) {
                    // The forwarded URL is the farm's DCVAS base URL plus "/update_sip_dialog",
                    // the original query string and the local region.
                    final String queryString = request.getQueryString() + "&region=" + ConfManager.instance().getRegion();
                    final String url = BEManager.instance().getDCVASUrl(farm.getFeVip()) + "/update_sip_dialog" + "?" + queryString;
                    final String view = BEManager.instance().sendRequest(HttpMethod.GET, url, data);
                    if ( StringUtils.isNotBlank(view) && view.contains("-ERR") ) log.debug("Unable to send /update_sip_dialog API request to US data center due to " + Jsoup.clean(view, Whitelist.basic()));
                    else log.debug("Successfully sent /update_sip_dialog API request to US data center");
                }
            }
        }
        final long endTime = System.nanoTime();
        log.debug("updateStateDialog API took time in ms:" + (endTime - startTime) / 1000000L);
        return result;
    }
    
    /**
     * Records a new established SIP dialog and relays it to the owning farm. Its domain lookup
     * adds a `getByNumber` step between the station-user and station-number lookups.
     */
    @RequestMapping(value = "/add_sip_dialog", method = RequestMethod.GET, params = {"ipv4", "call_id", "uuid", "sip_to_user", "sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag", "contact_user", "contact_host", "state", "direction", "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info", "rcd", "call_info_state"})
    public String addStateDialog(@RequestParam("ipv4") final String ipv4, @RequestParam("call_id") final String call_id, @RequestParam("uuid") final String uuid, @RequestParam(value = "hostname", required = false, defaultValue = "") final String hostname, @RequestParam(value = "sip_to_user", required = false, defaultValue = "") String sip_to_user, @RequestParam(value = "sip_to_tag", required = false, defaultValue = "") final String sip_to_tag, @RequestParam(value = "sip_from_user", required = false, defaultValue = "") String sip_from_user, @RequestParam(value = "sip_from_tag", required = false, defaultValue = "") final String sip_from_tag, @RequestParam(value = "contact_user", required = false, defaultValue = "") String contact_user, @RequestParam(value = "state", required = false, defaultValue = "") final String state, @RequestParam(value = "direction", required = false, defaultValue = "") final String direction, @RequestParam(value = "contact", required = false, defaultValue = "") final String contact, @RequestParam(value = "region", required = false, defaultValue = "") final String region, @RequestParam(value = "domain_uid", required = false, defaultValue = "") final String domain_uid, final Map<String, String> data, final HttpServletRequest request) {
        final long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + call_id);
        // Uses SLF4J placeholders rather than string concatenation. The user values logged are the
        // raw request values, before `convertPlus` runs.
        log.info("addStateDialog {}, sip_from_user: {}, sip_to_user: {}, contact: {}, uuid: {}, domain_uid: {}", Jsoup.clean(request.getQueryString(), Whitelist.basic()), sip_from_user, sip_to_user, contact, uuid, domain_uid);
        sip_to_user = BEManager.instance().convertPlus(sip_to_user);
        sip_from_user = BEManager.instance().convertPlus(sip_from_user);
        contact_user = BEManager.instance().convertPlus(contact_user);
        data.put("ipv4", ipv4);
        data.put("hostname", hostname.trim());
        data.put("call_id", call_id);
        data.put("uuid", uuid);
        data.put("sip_to_user", sip_to_user);
        data.put("sip_to_tag", sip_to_tag);
        data.put("sip_from_user", sip_from_user);
        data.put("sip_from_tag", sip_from_tag);
        data.put("contact_user", contact_user);
        data.put("state", state);
        data.put("direction", direction);
        data.put("contact", contact);
        // An explicit region is stored as given. Otherwise the configured region is stored, so the
        // model always sees a region key.
        if (region != null && !region.isEmpty()) data.put("region", region);
        else data.put("region",  ConfManager.instance().getRegion());
        // `domain_uid` defaults to "" when absent. The lookup below skips an empty value, just as
        // it skips null.
        data.put("domain_uid", domain_uid);
        StateDialogAddModel model = new StateDialogAddModel();
        final String result = model.getModelData(data);
        ConfigDomain domain = null;
        ConfigFarm farm = null;
        // The "mod_sofia" contact check is case-insensitive and uses the converted `contact_user`.
        if (ConfManager.instance().getDataCenterType() == 0 && contact_user != null && !contact_user.equalsIgnoreCase("mod_sofia")) {
            if (data.get("domain_uid") != null && !data.get("domain_uid").toString().isEmpty() && !data.get("domain_uid").toString().contentEquals("0")) domain = ConfigDomainTable.instance().get(data.get("domain_uid"));
            if (data.get("user_uid") != null && !data.get("user_uid").toString().isEmpty() && !data.get("user_uid").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByUserUid(data.get("user_uid"));
            if (domain == null && data.get("sip_to_user") != null && !data.get("sip_to_user").toString().isEmpty() && !data.get("sip_to_user").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByStationUser(data.get("sip_to_user"));
            // A plain number lookup is tried before the station-number lookup, and only while the
            // domain is still unresolved.
            if (domain == null && data.get("sip_to_user") != null && !data.get("sip_to_user").toString().isEmpty() && !data.get("sip_to_user").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByNumber(data.get("sip_to_user"));
            if (domain == null && data.get("sip_to_user") != null && !data.get("sip_to_user").toString().isEmpty() && !data.get("sip_to_user").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByStationNumber(data.get("sip_to_user"));
            if (domain == null && data.get("call_id") != null && !data.get("call_id").toString().isEmpty() && !data.get("call_id").toString().contentEquals("0")) domain = ConfigDomainTable.instance().getByCallId(data.get("call_id").toString());
            
            // `farm` is declared outside the `if`, so the farm check below also runs when no
            // domain was found. In that case `farm` is null and nothing is sent.
            if (domain != null) farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
            if (farm != null && StringUtils.isNotBlank(farm.getFeVip()) ) {
                final String queryString = request.getQueryString() + "&region=" + ConfManager.instance().getRegion();
                final String url = BEManager.instance().getDCVASUrl(farm.getFeVip()) + "/add_sip_dialog" + "?" + queryString;
                final String view = BEManager.instance().sendRequest(HttpMethod.GET, url, data);
                if ( StringUtils.isNotBlank(view) && view.contains("-ERR") ) log.debug("Unable to send /add_sip_dialog API request to US data center due to " + Jsoup.clean(view, Whitelist.basic()));
                else log.debug("Successfully sent /add_sip_dialog API request to US data center");
            }
        }
        final long endTime = System.nanoTime();
        log.debug("addStateDialog API took time in ms:" + (endTime - startTime) / 1000000L);
        return result;
    }
    
    /**
     * Stores or refreshes a registration. This handler shares its path with
     * `deleteStateRegistration`. Its `params` list is a superset of that handler's list, so a
     * request carrying all 24 parameters matches this handler as the more specific mapping. A
     * request with only `sip_user`, `sip_host`, `expires` and `contact` goes to the delete
     * handler.
     */
    @RequestMapping(value = "/modify_registration", method = RequestMethod.GET, params = {"call_id", "sip_user", "sip_host", "presence_hosts", "contact", "status", "rpid", "expires", "user_agent", "server_user", "server_host", "profile_name", "hostname", "network_ip", "network_port", "uac_ip", "uac_port", "sip_username", "sip_realm", "mwi_user", "mwi_host", "orig_server_host", "orig_hostname", "sub_host" })
    public String addStateRegistration(@RequestParam("sip_user") final String username, @RequestParam("contact") final String contact, @RequestParam("expires") final String expires, @RequestParam(value = "network_ip", required = false, defaultValue = "") final String network_ip, @RequestParam(value = "network_port", required = false, defaultValue = "") final String network_port, @RequestParam(value = "uac_ip", required = false, defaultValue = "") final String uac_ip, @RequestParam(value = "uac_port", required = false, defaultValue = "") final String uac_port, @RequestParam(value = "call_id", required = false, defaultValue = "") final String callId, final Map<String, String> data, final HttpServletRequest request) throws Exception {
        final long startTime = System.nanoTime();
        // `call_id` defaults to "", and the MDC tag is set only when a value is present.
        if (!callId.isEmpty()) MDC.put("tid", "|callId:" + callId);
        log.info("addStateRegistration username:" + username + ", contact:" + contact + ", expires:" + expires);
        final StateRegistrationAddModel model = new StateRegistrationAddModel();
        // The contact value may hold several space-separated tokens, and only the last is kept.
        // For example, "Alice <sip:a@h>" splits into two parts and "<sip:a@h>" is stored. A
        // contact without spaces is stored whole.
        final String[] contacts = contact.split(" ");
        log.debug("len:" + contacts.length);
        final int len = contacts.length;
        data.put("username", username);
        // `split` always returns at least one element for a non-null string, so `len - 1` is at
        // least 0.
        data.put("contact", contacts[len - 1]);
        data.put("expires", expires);
        data.put("ip", network_ip);
        data.put("port", network_port);
        data.put("uac_ip", uac_ip);
        data.put("uac_port", uac_port);
        // The request parameters are renamed into the model's keys: `sip_user` becomes "username"
        // and `network_ip` becomes "ip", among others. The model's result is the view name.
        final String result = model.getModelData(data);
        final long endTime = System.nanoTime();
        log.debug("addStateRegistration API took time in ms:" + (endTime - startTime) / 1000000L);
        return result;
    }
    
    /**
     * Removes a registration when only the minimal parameter set is sent. It builds the same map
     * as `addStateRegistration`, but passes it to the delete model.
     */
    @RequestMapping(value = "/modify_registration", method = RequestMethod.GET, params = {"sip_user", "sip_host", "expires", "contact"})
    public String deleteStateRegistration(@RequestParam("sip_user") final String username, @RequestParam("contact") final String contact, @RequestParam("expires") final String expires, @RequestParam(value = "network_ip", required = false, defaultValue = "") final String network_ip, @RequestParam(value = "network_port", required = false, defaultValue = "") final String network_port, @RequestParam(value = "uac_ip", required = false, defaultValue = "") final String uac_ip, @RequestParam(value = "uac_port", required = false, defaultValue = "") final String uac_port, @RequestParam(value = "call_id", required = false, defaultValue = "") final String callId, final Map<String, String> data, final HttpServletRequest request) throws Exception {
        final long startTime = System.nanoTime();
        if (!callId.isEmpty()) MDC.put("tid", "|callId:" + callId);
        log.info("deleteStateRegistration username:" + username + ", contact:" + contact + ", expires:" + expires);
        final StateRegistrationDeleteModel model = new StateRegistrationDeleteModel();
        final String[] contacts = contact.split(" ");
        log.debug("len:" + contacts.length);
        final int len = contacts.length;
        data.put("username", username);
        // Same rule as the add handler: the last space-separated token of `contact` identifies the
        // registration.
        data.put("contact", contacts[len - 1]);
        data.put("expires", expires);
        data.put("ip", network_ip);
        data.put("port", network_port);
        data.put("uac_ip", uac_ip);
        data.put("uac_port", uac_port);
        final String result = model.getModelData(data);
        final long endTime = System.nanoTime();
        log.debug("deleteStateRegistration API took time in ms:" + (endTime - startTime) / 1000000L);
        return result;
    }
    
	/**
	 * Updates the conference row for `name`. On success it emits a CONFERENCE_CREATE event and
	 * forwards the update through `updateDC`. The outcome goes to the result view as "0" or "-1".
	 */
	@RequestMapping(value = "/update_conference", method = RequestMethod.GET, params = {
			"name", "ipv4", "uuid", "conf_id", "backend_api", "event_id", "vcc_url"})
	public String updateStateConference(
    		@RequestParam("name") final String name, 
    		@RequestParam("ipv4") final String ipv4,
    		@RequestParam("uuid") final String uuid,
    		@RequestParam("conf_id") final String confId, 
    		@RequestParam("backend_api") final String api,
    		@RequestParam("event_id") final String eventId,
    		@RequestParam("vcc_url") final String vccUrl,
            final Map<String, String> data,
            final HttpServletRequest request) throws Exception {
		final long startTime = System.nanoTime();
    	MDC.put("tid", "|uuid:" + uuid);
		
    	// The table `update` call reports success as a boolean. The event and the forwarding
    	// happen only when it returns true.
    	if (StateConferenceTable.getInstance().update(name, uuid, ipv4, eventId)) {
    		log.debug("vcs updateStateConference update returning OK");
    		// The event is sent before `updateDC`, so a failure in the forwarding step does not
    		// hold it back.
    		BEManager.instance().sendConferenceEvent("CONFERENCE_CREATE", confId, uuid, eventId, api, vccUrl);
    		
    		// Inform US data center
    		updateDC(name, request, data);
    		
    		// "0" is set after `updateDC`, whatever the forwarded response was.
    		data.put("result", "0");
    	} else {
    		log.warn("vcs updateStateConference update returning ERR");
    		// On an update failure, no event is sent and nothing is forwarded.
    		data.put("result", "-1");
		}
		final long endTime = System.nanoTime();
        log.debug("updateStateConference API took time in ms:" + (endTime - startTime) / 1000000L);
    	return "StateResultView";
    }

	/**
	 * Adds a dialog to a conference as a member and emits CONFERENCE_ADD. Each failure path sets
	 * result "-1", logs the elapsed time and returns early.
	 */
	@RequestMapping(value = "/add_conference_member", method = RequestMethod.GET, params = {
			"name", "ipv4", "uuid", "id", "conf_id", "backend_api", "event_id", "vcc_url"})
	public String addStateConfMember(
    		@RequestParam("name") final String name, 
    		@RequestParam("ipv4") final String ipv4,
    		@RequestParam("uuid") final String uuid,
    		@RequestParam("id") final String id, 
    		@RequestParam("conf_id") final String confId,
    		@RequestParam("backend_api") final String api,
    		@RequestParam("event_id") final String eventId,
    		@RequestParam("vcc_url") final String vccUrl,
            final Map<String, String> data,
            final HttpServletRequest request) throws Exception {
		
		final long startTime = System.nanoTime();
    	MDC.put("tid", "|uuid:" + uuid);
		
    	// With `uuid` listed in `params` the value cannot be null, but an empty `uuid=` still
    	// reaches this guard.
    	if (uuid == null || uuid.isEmpty()) {
    		log.debug("vcs addStateConfMember add returning ERR missing uuid");
    		data.put("result", "-1");
    		final long endTime = System.nanoTime();
            log.debug("addStateConfMember API took time in ms:" + (endTime - startTime) / 1000000L);
    		return "StateResultView";
    	}
    	
    	// The member must belong to a known dialog. A uuid with no stored dialog is rejected
    	// before any member row is written.
    	final StateDialog dialog = StateDialogTable.getInstance().get(uuid);
    	if (dialog == null) {
    		log.warn("vcs addStateConfMember add returning ERR NO dialog for the uuid");
    		data.put("result", "-1");
    		final long endTime = System.nanoTime();
            log.debug("addStateConfMember API took time in ms:" + (endTime - startTime) / 1000000L);
    		return "StateResultView";
    	}

    	// When the dialog has a non-empty HA uuid, that uuid replaces the request uuid both in the
    	// member row and in the event. The same uuid must then be used by `deleteStateConfMember`
    	// to find the row.
    	if (dialog.getHaUuid() != null && !dialog.getHaUuid().isEmpty()) {
    		StateConferenceMemberTable.getInstance().add(confId, dialog.getHaUuid(), id);
    		BEManager.instance().sendConferenceEvent("CONFERENCE_ADD", confId, dialog.getHaUuid(), eventId, api, vccUrl);
    	} else {
    		StateConferenceMemberTable.getInstance().add(confId, uuid, id);
    		BEManager.instance().sendConferenceEvent("CONFERENCE_ADD", confId, uuid, eventId, api, vccUrl);
    	}

		log.debug("vcs addStateConfMember update returning OK");
		// "0" is reported once the add and the event calls return. The shown code does not check
		// their outcome.
		data.put("result", "0");

		final long endTime = System.nanoTime();
        log.debug("addStateConfMember API took time in ms:" + (endTime - startTime) / 1000000L);
    	return "StateResultView";
    }

	/**
	 * Removes a conference member and emits CONFERENCE_KICK. The member is found either directly
	 * by `backend_virtual_uuid` or through the dialog, using the same HA-uuid preference that
	 * `addStateConfMember` used to store it.
	 */
	@RequestMapping(value = "/delete_conference_member", method = RequestMethod.GET, params = {
			"name", "ipv4", "uuid", "conf_id", "backend_api", "event_id", "vcc_url"})
	public String deleteStateConfMember(
    		@RequestParam("name") final String name, 
    		@RequestParam("ipv4") final String ipv4,
    		@RequestParam("uuid") final String uuid,
    		@RequestParam("conf_id") final String confId, 
    		@RequestParam("backend_api") final String api,
    		@RequestParam("event_id") final String eventId,
    		@RequestParam("vcc_url") final String vccUrl,
            final Map<String, String> data,
            final HttpServletRequest request) throws Exception {
		
		final long startTime = System.nanoTime();
    	MDC.put("tid", "|uuid:" + uuid);
		
    	StateConferenceMember confMem = null;
    	
    	// A non-empty `backend_virtual_uuid` request parameter bypasses the dialog lookup. That
    	// parameter is not part of the mapping's `params`.
    	if (StringUtils.isNotEmpty(request.getParameter("backend_virtual_uuid"))) {
    		confMem = StateConferenceMemberTable.getInstance().get(request.getParameter("backend_virtual_uuid"));
    	} else {
	    	final StateDialog dialog = StateDialogTable.getInstance().get(uuid);
	    	// Without a dialog the member's uuid cannot be resolved, so the call fails with "-1".
	    	if (dialog == null) {
	    		log.warn("vcs deleteStateConfMember delete returning ERR NO dialog for the uuid");
	    		data.put("result", "-1");
	    		final long endTime = System.nanoTime();
	            log.debug("deleteStateConfMember API took time in ms:" + (endTime - startTime) / 1000000L);
	    		return "StateResultView";
	    	}
    	
	    	// The HA uuid takes priority over the dialog uuid, mirroring how members are stored.
	    	if (dialog.getHaUuid() != null && !dialog.getHaUuid().isEmpty()) {
				confMem = StateConferenceMemberTable.getInstance().get(dialog.getHaUuid());
			} else {
				confMem = StateConferenceMemberTable.getInstance().get(uuid);
			}
    	}
    	
		// The delete and the kick event both use the stored member's uuid, which may differ from
		// the request uuid. If no member is found, neither call is made.
		if (confMem != null) {
			StateConferenceMemberTable.getInstance().delete(confId, confMem.getUuid());
			BEManager.instance().sendConferenceEvent("CONFERENCE_KICK", confId, confMem.getUuid(), eventId, api, vccUrl);
		}
 
		// The result is "0" even when no member was found, so a repeated delete also reports
		// success.
		log.debug("vcs deleteStateConfMember delete returning OK");
		data.put("result", "0");

		final long endTime = System.nanoTime();
        log.debug("deleteStateConfMember API took time in ms:" + (endTime - startTime) / 1000000L);
    	return "StateResultView";
    }
    
    /**
     * Replays a conference update to the farm serving the conference's domain. It runs only for
     * data-center type 0 with `isUseNewUrl` enabled. A missing conference or farm is logged at
     * debug level and ends the call without sending anything.
     */
    private void updateDC(final String name, final HttpServletRequest request, final Map<String, String> data) {
	    // Both conditions are read from ConfManager on each call, so a configuration change
	    // applies to the next update.
	    if (ConfManager.instance().getDataCenterType() == 0 && ConfManager.instance().isUseNewUrl()) {
	        // Get the domainId from the conference associated with this conferenceUid
	        final StateConference conf = StateConferenceTable.getInstance().getByUid(name);
	        // `name` is used as the conference uid for this lookup.
	        if (conf == null) {
	        	log.debug("Conference not found for conferenceUid " + name);
	        } else {
	        	// Get the farm object
	        	final ConfigFarm farm = ConfigFarmTable.instance().getByDomainId(conf.getDomainId());
		        // The farm is found by the conference's domain id, unlike the dialog handlers,
		        // which go through a domain uid.
		        if (farm == null) { 
		        	log.debug("Farm not found for domainId = " + conf.getDomainId());
		        } else {
		        	// Build the URL to send
		        	final String url = BEManager.instance().getDCVASUrl(farm.getFeVip()) + "/update_conference" + "?" + request.getQueryString() + "&inboundUuid=" + conf.getInboundUuid();
		    	    // The URL is the original query string with `&inboundUuid=` and the
		    	    // conference's inbound uuid appended. The response is checked for "-ERR" only
		    	    // for logging, and a failure is logged at info level.
		    	    final String view = BEManager.instance().sendRequest(HttpMethod.GET, url, data);

		    	    // Log the outcome of the forwarded request
		    	    if ( StringUtils.isNotBlank(view) && view.contains("-ERR") ) {
		    	    	log.info("Unable to send /update_conference API request to US data center due to " + Jsoup.clean(view, Whitelist.basic()));
		    	    } else {
		    	    	log.debug("Successfully sent /update_conference API request to US data center");
		    	    }
		        }
	        }
	    }
}
}
