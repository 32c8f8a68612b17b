/*
 * Decides whether a dialplan request is a call to be connected to an existing SIP dialog, and if
 * so fills the view model with a bridge or eavesdrop command. The setters receive the request's
 * values before isModel and getModelData run, and both methods read those values and look dialogs
 * up in StateDialogTable. isModel accepts only callers named FS or FS_monitor whose destination
 * number has a dialog on the stored IPv4. getModelData then resolves the dialog, records the new
 * channel's UUID against it and returns the view name, or an empty string when no usable dialog is
 * found.
 */
package com.syratec.voiceConfigurationService.model.dialplan;

import com.syratec.voiceConfigurationService.db.tables.ConfigFeatureTable;
import com.syratec.voiceConfigurationService.db.tables.StateDialog;
import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;
import com.syratec.voiceConfigurationService.manager.BEManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DialplanInboundToSipUserCallModel implements DialplanModelInterface {
    private final static Logger logger = LoggerFactory.getLogger(DialplanInboundToSipUserCallModel.class);
    private String section;
    private String domain;
    private String huntContext;
    private String callerDestinationNumber;
    private String callerUsername;
    private String variableSipNetworkIp;
    private String variableSipHXConnectionid;
    private String callerCallerIdName;
    private String channelCallUuid;
    private String freeswitchIpv4;
    private String sipCallId;
    private String domainId;
    private String variableSipHXDomain;

    public void setSection(String section) {
        this.section = section;
    }
    public String getSection() {
        return section;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setHuntContext(String huntContext) {
        this.huntContext = huntContext;
    }
    public String getHuntContext() { return huntContext; }

    /**
     * Stores the number URL-decoded as UTF-8, so %2B4930 becomes +4930, while a literal + in the
     * input is turned into a space by URLDecoder. The catch branch, which passes the raw value to
     * BEManager.convertPlus, runs only if the UTF-8 charset is reported unsupported.
     */
    public void setCallerDestinationNumber(String callerDestinationNumber) {
        try {
            logger.debug("Model DialplanInboundToSipUserCallModel CallerCallerIdNumber="+callerDestinationNumber);
            this.callerDestinationNumber = URLDecoder.decode(callerDestinationNumber,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("Cannot decode "+callerDestinationNumber+", trying to convert manually");
            this.callerDestinationNumber = BEManager.instance().convertPlus(callerDestinationNumber);
        }
    }
    public String getCallerDestinationNumber() {
        return callerDestinationNumber;
    }

    public void setChannelCallUuid (String channelCallUuid) { this.channelCallUuid = channelCallUuid; }
    public String getChannelCallUuid () { return channelCallUuid; }

    public void setVariableSipHXConnectionid (String variableSipHXConnectionid) { this.variableSipHXConnectionid = variableSipHXConnectionid; }
    public String getVariableSipHXConnectionid () { return variableSipHXConnectionid; }

    public void setCallerCallerIdName (String callerCallerIdName) {
        logger.debug("Model DialplanInboundToSipUserCallModel CallerCallerIdName="+callerCallerIdName);
        this.callerCallerIdName = callerCallerIdName;
    }
    public String getCallerCallerIdName () { return callerCallerIdName; }

    public void setCallerUsername (String callerUsername) { this.callerUsername = callerUsername; }
    public String getCallerUsername () { return callerUsername; }

    public void setFreeswitchIpv4 (String freeswitchIpv4) { this.freeswitchIpv4 = freeswitchIpv4; }
    public String getFreeswitchIpv4 () { return freeswitchIpv4; }

    public String getDomainId() {
        return domainId;
    }

    /**
     * Within this class, domainId is read only for the debug log in getModelData.
     */
    public void setDomianId(String domainId) {
        this.domainId = domainId;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    /**
     * Besides storing the call id, puts it in the SLF4J MDC under key tid as |callId:<id>, so
     * later log lines on this thread carry it until the key is replaced or removed.
     */
    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
        MDC.put("tid","|callId:"+this.sipCallId);
    }

    /**
     * Writes the same field as setSipCallId but leaves the MDC untouched, so whichever of the two
     * setters runs last decides sipCallId.
     */
    public void setVariableSipCallId(String variableSipCallId) {
        this.sipCallId = variableSipCallId;
    }

    public void setVariableSipNetworkIp (String variableSipNetworkIp) { this.variableSipNetworkIp = variableSipNetworkIp; }
    public String getVariableSipNetworkIp () { return variableSipNetworkIp; }

    public void setVariableSipHXDomain (String variableSipHXDomain) {
        this.variableSipHXDomain = variableSipHXDomain;
        logger.debug("setVariableSipHXDomain :"+variableSipHXDomain);
    }
    public String getVariableSipHXDomain () { return variableSipHXDomain; }


    /**
     * True only when caller username and destination number are both set, the username is exactly
     * FS or FS_monitor, and StateDialogTable holds a dialog whose to-user equals the destination
     * on the stored IPv4. For example, username FS, destination +4930 and such a dialog give true,
     * while username alice gives false without any lookup.
     */
    @Override
    public boolean isModel() {

            if (getCallerUsername()==null || getCallerDestinationNumber()==null) {
                logger.warn("There is not caller user name or destination number so it is not an inbound call ");
                return false;
            } else {
                logger.debug("DialplanInboundToSipUserCallModel freeswitchIpv4:"+freeswitchIpv4);
                if (getCallerUsername().equals("FS") || getCallerUsername().equals("FS_monitor")) {
                    // Check if it is Inbound Call
                    StateDialog inboundDialog = StateDialogTable.getInstance().getByToUser(
                            getCallerDestinationNumber(), getFreeswitchIpv4());
                    if (inboundDialog != null) {
                        return true;
                    }
                }
            }

        return false;
    }

    /**
     * Resolves the dialog in up to three steps: a strict UUID lookup, a lookup by caller id name,
     * then a fallback by destination number and IPv4. The keys context, dst and bridge are written
     * only once a dialog with a SIP to-user is found; otherwise the empty string signals that no
     * view applies.
     */
    @Override
    public String getModelData(Map<String, String> payload, Map<String, Object> model) {

        logger.debug("Model DialplanInboundToSipUserCallModel, freeswitchIpv4:"+freeswitchIpv4+
                ", callerCallerIdName:"+getCallerCallerIdName()+
                ", callerDestinationNumber:"+getCallerDestinationNumber()+
                ", Domain_UUID:"+getDomainId()+
                ", sipHxDomain : " + getVariableSipHXDomain());
        StateDialog dialog = null;
        // Features are looked up by variableSipHXDomain, not by domainId, and the same list is
        // passed to BEManager.updateModel at the end.
        ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(getVariableSipHXDomain());
        // strict search: a UUID caller id name must match a dialog, otherwise no view
        if(getCallerCallerIdName() != null && isUUIDString(getCallerCallerIdName())
                            && enabledFeatures.contains("USE_STRICT_CHANNEL_SEARCH")) {
            dialog = StateDialogTable.getInstance().get(getCallerCallerIdName());
            if (dialog == null){
                return "";
            }
        } else if (getCallerCallerIdName()!=null && !getCallerCallerIdName().equals("FS") && !getCallerCallerIdName().equals("FS_monitor")){
            logger.debug("DialplanInboundToSipUserCallMode looking for dialog with UUID:"+getCallerCallerIdName());
            dialog = StateDialogTable.getInstance().get(getCallerCallerIdName());
        }
        if (dialog == null)
            dialog = StateDialogTable.getInstance().getByToUser(getCallerDestinationNumber(),getFreeswitchIpv4());
        // A dialog with no SIP to-user is treated like a missing dialog, so the model is left
        // without context, dst or bridge.
        if (dialog==null || dialog.getSipToUser() == null ) return "";

        model.put("context", getHuntContext());
        model.put("dst", getCallerDestinationNumber());

        String cmd = "";
        // An FS_monitor channel is transferred into an eavesdrop on the found dialog, e.g. channel
        // A and dialog B give ${uuid_transfer A eavesdrop:B inline}, and the pair is recorded
        // through updateHaUuid.
        if (getCallerUsername().equals("FS_monitor")) {
            cmd = "${uuid_transfer " + getChannelCallUuid() + " eavesdrop:" + dialog.getUuid()+ " inline}";

            model.put("bridge", cmd);
            logger.debug("DialplanInboundToSipUserCallModel updating haUuid");
            StateDialogTable.getInstance().updateHaUuid(getChannelCallUuid(),dialog.getUuid());
        } else {
            logger.debug("DialplanInboundToSipUserCallModel updating bridgeUuid");
            StateDialogTable.getInstance().updateBridgeUuid(dialog.getCallId(),getChannelCallUuid());
            cmd = "${uuid_bridge " + getChannelCallUuid() + " " + dialog.getUuid()+ "}";
            model.put("bridge", cmd);
        }
        // Runs after bridge is set, so updateModel sees the complete model together with the
        // domain's enabled features.
        BEManager.instance().updateModel(enabledFeatures,model);

        logger.debug("DialplanInboundToSipUserCallModel returning view");
        return "DialplanInboundToSipUserCallView";
    }

    /**
     * Compiles the pattern on each call and requires the whole string to be a hyphenated
     * 8-4-4-4-12 hex UUID in either letter case, e.g. 123e4567-e89b-12d3-a456-426614174000 matches
     * but the same digits without hyphens do not.
     */
    boolean isUUIDString (String patternString){
        String uuidPattern =
                "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
        Pattern pattern = Pattern.compile(uuidPattern);
        return pattern.matcher(patternString).matches();
    }
}
