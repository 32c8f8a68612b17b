/*
 * Handles dialplan requests for destination 777 by picking the AMD module, grammar and view name.
 * The setters receive the request values; isModel checks the section and number, and getModelData
 * copies the values into the model and then branches. Fax calls get a tone view. Domains with
 * ACULAB_AMD get a profile and one of two grammar files, and all others get the inline grammar
 * with its ${vadEosDelay} and ${humanBusinessTime} placeholders filled from feature flags and
 * analyzeTime thresholds. The final view depends on whether a nonzero maxAMGreetingTime is given.
 */
package com.syratec.voiceConfigurationService.model.dialplan;

import com.syratec.voiceConfigurationService.db.tables.ConfigFeatureTable;
import com.syratec.voiceConfigurationService.manager.ConfManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialplanMrcpCallModel implements DialplanModelInterface {
    private final static Logger logger = LoggerFactory.getLogger(DialplanMrcpCallModel.class);
    private String section;
    private String variableAnalyzetime;
    private String variableMaxamgreetingtime;
    private String variableType;
    private String huntContext;
    private String callerDestinationNumber;
    private String domainUid;
    /**
     * XML-escaped inline grammar template, in which ${humanBusinessTime} and ${vadEosDelay} are
     * placeholders that getModelData replaces before storing the text as grammarFile.
     */
    private String lumenvoxInlineGrammar = "inline:&lt;?xml version=&quot;1.0&quot;?&gt;&lt;grammar xml:lang=&quot;en-US&quot; version=&quot;1.0&quot; root=&quot;root&quot; mode=&quot;voice&quot; xmlns=&quot;http://www.w3.org/2001/06/grammar&quot; tag-format=&quot;semantics/1.0&quot;&gt; &lt;meta name=&quot;STREAM|DETECTION_MODE&quot; content=&quot;CPA&quot;/&gt;&lt;meta name=&quot;STREAM|CPA_HUMAN_RESIDENCE_TIME&quot; content=&quot;1800&quot;/&gt;&lt;meta name=&quot;STREAM|CPA_HUMAN_BUSINESS_TIME&quot; content=&quot;${humanBusinessTime}&quot;/&gt;${vadEosDelay}&lt;meta name=&quot;STREAM|CPA_UNKNOWN_SILENCE_TIMEOUT&quot; content=&quot;9000&quot;/&gt;&lt;meta name=&quot;HUMAN_RESIDENCE_CUSTOM_INPUT_TEXT&quot; content=&quot;HUMAN RESIDENCE&quot;/&gt;&lt;meta name=&quot;HUMAN_BUSINESS_CUSTOM_INPUT_TEXT&quot; content=&quot;HUMAN BUSINESS&quot;/&gt;&lt;meta name=&quot;UNKNOWN_SPEECH_CUSTOM_INPUT_TEXT&quot; content=&quot;UNKNOWN SPEECH&quot;/&gt;&lt;meta name=&quot;UNKNOWN_SILENCE_CUSTOM_INPUT_TEXT&quot; content=&quot;UNKNOWN SILENCE&quot;/&gt;&lt;rule id=&quot;root&quot; scope=&quot;public&quot;&gt;&lt;one-of&gt;&lt;item&gt;HUMAN RESIDENCE&lt;tag&gt;out=&quot;HUMAN RESIDENCE&quot;&lt;/tag&gt;&lt;/item&gt;&lt;item&gt;HUMAN BUSINESS&lt;tag&gt;out=&quot;HUMAN BUSINESS&quot;&lt;/tag&gt;&lt;/item&gt;&lt;item&gt;UNKNOWN SPEECH&lt;tag&gt;out=&quot;UNKNOWN SPEECH&quot;&lt;/tag&gt;&lt;/item&gt;&lt;item&gt;UNKNOWN SILENCE&lt;tag&gt;out=&quot;UNKNOWN SILENCE&quot;&lt;/tag&gt;&lt;/item&gt;&lt;/one-of&gt;&lt;/rule&gt;&lt;/grammar&gt;";
    private String aculabGrammarFile = "/home/five9inf/freeswitch/grammar/aculab_cpa";
    private String aculabGrammarFileAccurate = "/home/five9inf/freeswitch/grammar/aculab_cpa_1750";
    private String amdModule = "unimrcp";
    private String aculabAmdProfile = "aculab";
    //Grammar fragment inserted if feature "AMD_WITH_EOS_DELAY" is enabled
    private String VAD_EOS_DELAY_CONFIG = "&lt;meta name=&quot;STREAM|VAD_EOS_DELAY&quot; content=&quot;1400&quot;/&gt;";
    /**
     * Values substituted for ${humanBusinessTime}: the standard one unless
     * INCREASED_HUMAN_BUSINESS_TIME applies.
     */
    private String HUMAN_BUSINESS_TIME_STANDARD = "1800";
    private String HUMAN_BUSINESS_TIME_INCREASED = "3000";

    /**
     * Nulls four fields explicitly; variableType, variableMaxamgreetingtime and domainUid already
     * start as null by default.
     */
    public DialplanMrcpCallModel() {
        section = null;
        variableAnalyzetime = null;
        huntContext = null;
        callerDestinationNumber = null;
    }

    public void setSection(String section) {
        this.section = section;
    }
    public String getSection() {
        return section;
    }

    public void setVariableAnalyzetime(String variableAnalyzetime) {
        this.variableAnalyzetime = variableAnalyzetime;
    }
    public String getVariableAnalyzetime() {
        return variableAnalyzetime;
    }

    public void setVariableMaxamgreetingtime(String variableMaxamgreetingtime) {
        this.variableMaxamgreetingtime = variableMaxamgreetingtime;
    }
    public String getVariableMaxamgreetingtime() {
        return variableMaxamgreetingtime;
    }

    public void setVariableType(String variableType) {
        this.variableType= variableType;
    }
    public String getVariableType() {
        return variableType;
    }

    public void setHuntContext(String huntContext) {
        this.huntContext= huntContext;
    }
    public String getHuntContext() { return huntContext; }

    public void setCallerDestinationNumber(String callerDestinationNumber) {
        this.callerDestinationNumber= callerDestinationNumber;
    }
    public String getCallerDestinationNumber() {
        return callerDestinationNumber;
    }

    public void setVariableDomainUid(String domainUid) {
        this.domainUid = domainUid;
    }
    public String getVariableDomainUid() {
        return domainUid;
    }

    /**
     * Both section and destination must be set before this is called, since each is dereferenced;
     * only section dialplan with destination exactly 777 matches.
     */
    @Override
    public boolean isModel() {

        return getSection().equals("dialplan") &&
                getCallerDestinationNumber().length() == 3 &&
                getCallerDestinationNumber().equals("777");
    }

    @Override
    public String getModelData(Map<String, String> payload, Map<String, Object> model) {
        model.put("context", getHuntContext());
        model.put("analyzeTime", getVariableAnalyzetime());
        model.put("maxAMGreetingTime", getVariableMaxamgreetingtime());
        model.put("type", getVariableType());
        model.put("dst", getCallerDestinationNumber());
        logger.debug("DialplanMrcpCallModel context:" + model.get("context") + " analyzeTime:" + model.get("analyzeTime") + " type:" + model.get("type"));
        // A type of fax in any letter case returns the tone view before any AMD keys are added, so
        // moduleAndProfile and grammarFile stay unset.
        if (model.get("type")!=null && model.get("type").toString().equalsIgnoreCase("fax")) {
            return "DialplanUnimrcpToneView";
        }

        // With ACULAB_AMD on for the domain, moduleAndProfile is amdModule and aculabAmdProfile
        // joined by a colon, and vendorSpecificParameters is tenant=<domainUid>; the inline
        // grammar template is not touched on this path.
        if (ConfigFeatureTable.getInstance().isFeatureEnabled(getVariableDomainUid(), "ACULAB_AMD")) {
            model.put("moduleAndProfile",amdModule+":"+aculabAmdProfile);
            model.put("vendorSpecificParameters","tenant="+getVariableDomainUid());
            // Aculab Accurate AMD
            if (ConfigFeatureTable.getInstance().isFeatureEnabled(getVariableDomainUid(), "ACULAB_ACCURATE_AMD")) {
                logger.info("Feature ACULAB_ACCURATE_AMD is enabled, using accurate aculab_cpa model with 1750ms for detection");
                model.put("grammarFile", aculabGrammarFileAccurate);
            } else {
                logger.info("Feature ACULAB_AMD is enabled, using regular aculab_cpa model with 1500ms for detection");
                model.put("grammarFile", aculabGrammarFile);
            }
        }
        else {

            // Check feature AMD_WITH_EOS_DELAY
            if ((StringUtils.isNotEmpty((String) model.get("analyzeTime")) &&
             Integer.parseInt((String)model.get("analyzeTime")) >=  ConfManager.instance().getAnalyzeTimeForCustomEOSDelay()) &&
             ConfigFeatureTable.getInstance().isFeatureEnabled(getVariableDomainUid(), "AMD_WITH_EOS_DELAY") ) {
                logger.info("Feature AMD_WITH_EOS_DELAY is enabled, threshold value for domain is " + ConfManager.instance().getAnalyzeTimeForCustomEOSDelay());
                // Reached when analyzeTime is non-empty, at least
                // getAnalyzeTimeForCustomEOSDelay() and AMD_WITH_EOS_DELAY is on; e.g. with
                // threshold 4000, analyzeTime 5000 inserts the fragment, while 3000 or an empty
                // value removes the placeholder. An empty value short-circuits before parseInt,
                // but a non-numeric one makes it throw NumberFormatException. The template field
                // itself is overwritten, so each instance fills its placeholders once, and
                // getModels supplies a new instance per call.
                lumenvoxInlineGrammar = lumenvoxInlineGrammar.replace("${vadEosDelay}", VAD_EOS_DELAY_CONFIG);
            } else {
                lumenvoxInlineGrammar = lumenvoxInlineGrammar.replace("${vadEosDelay}", "");
            }

            if ((StringUtils.isNotEmpty((String) model.get("analyzeTime")) &&
                    Integer.parseInt((String)model.get("analyzeTime")) >=  ConfManager.instance().getAnalyzeTimeForIncreasedHumanBusinessTime()) &&
                    ConfigFeatureTable.getInstance().isFeatureEnabled(getVariableDomainUid(), "INCREASED_HUMAN_BUSINESS_TIME") ) {
                logger.info("Feature INCREASED_HUMAN_BUSINESS_TIME is enabled, threshold value for domain is " + ConfManager.instance().getAnalyzeTimeForIncreasedHumanBusinessTime());
                // Same test against getAnalyzeTimeForIncreasedHumanBusinessTime() and
                // INCREASED_HUMAN_BUSINESS_TIME: the placeholder gets 3000 when it passes and 1800
                // otherwise.
                lumenvoxInlineGrammar = lumenvoxInlineGrammar.replace("${humanBusinessTime}",HUMAN_BUSINESS_TIME_INCREASED);
            } else {
                lumenvoxInlineGrammar = lumenvoxInlineGrammar.replace("${humanBusinessTime}",HUMAN_BUSINESS_TIME_STANDARD);
            }

            // Without ACULAB_AMD, the module is used with no profile, and grammarFile holds the
            // filled inline grammar text rather than a path.
            model.put("moduleAndProfile",amdModule);
            model.put("grammarFile", lumenvoxInlineGrammar);
        }

        // A maxAMGreetingTime that is set, non-empty and not the string 0 adds silenceThreshold
        // from ConfManager and selects the silence-detection view; 0 or an empty value gives the
        // plain view.
        if (model.get("maxAMGreetingTime") != null && !model.get("maxAMGreetingTime").toString().isEmpty() &&
                !model.get("maxAMGreetingTime").equals("0")) {
            model.put("silenceThreshold",ConfManager.instance().getSilenceThreshold());
            logger.debug("DialplanMrcpCallModel DialplanUnimrcpWithSilenceDetectionCallView ["+model.get("maxAMGreetingTime")+"] ");
            return "DialplanUnimrcpWithSilenceDetectionCallView";
        } else {
            logger.debug("DialplanMrcpCallModel DialplanUnimrcpCallView");
            return "DialplanUnimrcpCallView";
        }
    }

}
