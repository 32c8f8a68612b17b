/*
 * Loads service settings from a properties file in the servlet container's conf directory into one
 * shared ConfManager and exposes them through getters. createSingleton builds an instance, runs
 * init, and only then publishes it for instance() to return, so callers must run createSingleton
 * first or they get null. init reads each key with getIntProp, getStrProp or getBooleanProp,
 * falling back to the field's current value, and passes the result through a setter. Several
 * setters check their input and keep the current value when they reject it, so a stored value can
 * differ from what the file holds.
 */
package com.syratec.voiceConfigurationService.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each setting is held in an instance field whose initializer is the value used when its key is
 * missing from the file.
 */
public class ConfManager {
	
	/* instance of the ConfManager class */
	private static ConfManager confManager = null;
	
	/* define the logger */
	private static final Logger logger = LoggerFactory
			.getLogger(ConfManager.class);

	// Default number of milliseconds to HTTPs calls
    private int httpConnectionTimeout = 3000;

    // Default number of milliseconds to HTTPs calls
    private int httpReadTimeout = 60000;
    
    // Default number max HTTP retries 
    private int httpMaxRetry = 3;

    // Default number max database has retries 
    private int dbMaxRetry = 3;
   
    // VCC base url
    private String vccUrl = null;
    
    // The flag for determining if we should enable the jitter buffer on bridge or not 
    private boolean jitterBufferOnBridge = false;
    
    // The data center type (0 or 1)
    private int dataCenterType = 1;
    
    // The backup SBC
    private String backupSBC = "";
    
    // The region
    private String region = "SCL";
    
    // Used as a default value for curl connection timeouts
    private int curlConnTimeout = 2;

    /**
     * Only a positive value from the file replaces this default of 2000.
     */
    private int httpConnectionInactivityTimeout = 2000;

    // Default value for conf loop channel park timeout
    private int confLoopChannelParkTimeout = 28800; // 8 * 60 * 60

    // Default value for conf loop channel park timeout hangup cause
    private String confLoopChannelParkTimeoutHangupCause = "WRONG_CALL_STATE";

    /**
     * Kept unless the file supplies a positive value, because setSilenceThreshold refuses zero and
     * negatives.
     */
    private int silenceThreshold = 100;

    /**
     * Default of 3500 used when the key is absent, and the setter stores any int, including zero
     * or negative.
     */
    private int analyzeTimeForCustomEOSDelay=3500;

    /**
     * Same rule as above: 3500 unless the file gives another int, which is stored unchecked.
     */
    private int analyzeTimeForIncreasedHumanBusinessTime=3500;
    private int lumenvoxHumanBusinessTimeIncreased=3000;

    /**
     * Read as a strict boolean, so the key must be true or false in any letter case, or init stops
     * at it.
     */
    private boolean useNewUrl=false;

    /* property names */
    private String httpConnectionTimeoutProp = "voiceConfigurationService.HTTP.connectionTimeout";
    private String httpReadTimeoutProp = "voiceConfigurationService.HTTP.readTimeout";
    private String httpMaxRetryProp = "voiceConfigurationService.HTTP.maxRetry";
    private String dbMaxRetryProp = "voiceConfigurationService.database.maxRetry";
    private String vccUrlProp = "voiceConfigurationService.farm.vcc";
    private String jitterBufferOnBridgeProp="voiceConfigurationService.freeswitch.jitterBufferOnBridge";
    private String backupSBCProp="voiceConfigurationService.backupSBC";
    private String dataCenterTypeProp="voiceConfigurationService.farm.dataCenterType";
    private String regionProp="voiceConfigurationService.farm.region";
    private String curlConnTimeoutProp = "voiceConfigurationService.freeswitch.curlConnTimeout";
    private String httpConnectionInactivityTimeoutProp = "voiceConfigurationService.HTTP.ConnectionInactivityTimeOut";
    private String confLoopChannelParkTimeoutProp = "voiceConfigurationService.freeswitch.ConfParkTimeout";
    private String confLoopChannelParkTimeoutHangupCauseProp = "voiceConfigurationService.freeswitch.ConfParkTimeoutDisconnectReason";
    private String silenceThresholdProp="voiceConfigurationService.freeswitch.silenceThreshold";
    private String analyzeTimeForCustomEOSDelayProp="voiceConfigurationService.freeswitch.analyzeTimeForCustomEOSDelay";
    /**
     * This key starts with voiceConfiguration.freeswitch rather than the voiceConfigurationService
     * prefix the other keys use, so the file entry must match it exactly.
     */
    private String analyzeTimeForIncreasedHumanBusinessTimeProp = "voiceConfiguration.freeswitch.analyseTimeForIncreasedHumanBusinessTime";
    private String useNewUrlProp = "voiceConfigurationService.farm.useNewUrl";


    /**
     * Allow only this class to create a new instance 
     */
    private ConfManager(){}
    
    /**
     * Creates the singleton instance.
     * 
     * @throws Exception
     *             generic exception to protect from failures
     */
    public static void createSingleton() throws Exception {
        // The instance is built and initialised in a local variable and assigned to the static
        // field only after init returns.
        try {         
            ConfManager singleton = new ConfManager();
            singleton.init();
            confManager = singleton;
            logger.info("Conf Manager initialized ");          
        } catch (Throwable t) {
        	// Any Throwable here, including errors, is logged and ends the JVM with status 1,
        	// while exceptions raised while reading properties are caught inside init and do not
        	// reach this point.
        	logger.error(t.getMessage());
            logger.error("Terminating the application");
            System.exit(1);
        }
    }
    
    /**
     * Singleton
     * 
     * @return the ConfManager singleton
     */
    public static ConfManager instance(){
    	// Returns null until createSingleton has completed, and the same object on each call after
    	// that.
    	return confManager;
    }

    /**
     * This method will load the configuration properties and
     * set the properties to the local class
     * 
     * @throws Exception
     */
    public void init() throws Exception {
        // Any Exception below, including a missing file or a bad value, is logged and swallowed,
        // so init returns normally and the fields keep whatever was set before the failure.
        try {
        	logger.info("Init voiceConfigurationService conf manager ");
            // init stream
            File configDir = new File(System.getProperty("catalina.base"), "conf");
            // configDir comes from catalina.base, and if that property is unset the null parent
            // makes conf resolve against the working directory.
            File configFile = new File(configDir, "voiceConfigurationService.properties");
            Properties props = new Properties();
            // try-with-resources closes the stream even when load throws.
            try (InputStream stream = new FileInputStream(configFile)) {
                props.load(stream);
            }

            // use getXXProp methods to read properties - handles default values when prop is not found
            setHTTPConnectionTimeout(getIntProp(props, httpConnectionTimeoutProp,
                    this.httpConnectionTimeout));
            // Setters run in this fixed order, so if one key fails to parse, e.g. readTimeout=60s,
            // getIntProp throws and the catch is reached; the settings loaded before it are kept,
            // and every setting after it keeps its default.
            setHTTPReadTimeout(getIntProp(props, httpReadTimeoutProp,
                    this.httpReadTimeout));
            setHTTPMaxRetry(getIntProp(props, httpMaxRetryProp,
                    this.httpMaxRetry));
            setDBMaxRetry(getIntProp(props, dbMaxRetryProp, this.dbMaxRetry));
            // With no key, vccUrl stays null because null is passed as the default.
            setVCCUrl(getStrProp(props, vccUrlProp, this.vccUrl));
            setJitterBufferOnBridge(getBooleanProp(props,
                    jitterBufferOnBridgeProp, this.jitterBufferOnBridge));
            setDataCenterType(getIntProp(props, dataCenterTypeProp, this.dataCenterType));
            // When the key is absent the default empty string is stored, not null, so setBackupSBC
            // skips its null branch and getBackupSBC falls back to its own fixed host.
            setBackupSBC(getStrProp(props, backupSBCProp, this.backupSBC));
            setRegion(getStrProp(props, regionProp, this.region));
            setCurlConnTimeout(getIntProp(props, curlConnTimeoutProp,
                    this.curlConnTimeout));
            setHttpConnectionInactivityTimeout(getIntProp(props,
                    httpConnectionInactivityTimeoutProp,
                    this.httpConnectionInactivityTimeout));
            // Only a value larger than the current 28800 is kept; e.g. 3600 is ignored and 36000
            // is taken.
            setConfLoopChannelParkTimeout(getIntProp(props,
                    confLoopChannelParkTimeoutProp,
                    this.confLoopChannelParkTimeout));
            setConfLoopChannelParkTimeoutHangupCause(getStrProp(props,
                    confLoopChannelParkTimeoutHangupCauseProp,
                    this.confLoopChannelParkTimeoutHangupCause));
            setSilenceThreshold(getIntProp(props,
                    silenceThresholdProp,
                    this.silenceThreshold));
            setAnalyzeTimeForCustomEOSDelay(getIntProp(props
                                ,analyzeTimeForCustomEOSDelayProp
                                ,this.analyzeTimeForCustomEOSDelay));
            setAnalyzeTimeForIncreasedHumanBusinessTime(getIntProp(props
                                ,analyzeTimeForIncreasedHumanBusinessTimeProp
                                ,this.analyzeTimeForIncreasedHumanBusinessTime));
            setUseNewUrl(getBooleanProp(props
                    ,useNewUrlProp
                    ,this.useNewUrl));
            logger.info("voiceConfigurationService Configuration successfully loaded ");
        } catch (Exception e) {
            logger.warn("Could not load configuration ");
            logger.error(e.getMessage());
        }
    }

    /**
     * Each of these plain setters logs the property key with the new value before storing it and
     * applies no range check.
     */
    public void setHTTPConnectionTimeout(int timeout){
        logger.info("Setting [" + httpConnectionTimeoutProp + "=" + timeout + "] ");
        this.httpConnectionTimeout =  timeout;
    }
    
    public int getHTTPConnectionTimeout(){
        return httpConnectionTimeout;
    }
    
    public void setHTTPReadTimeout(int timeout){
        logger.info("Setting [" + httpReadTimeoutProp + "=" + timeout + "] ");
        this.httpReadTimeout = timeout;
    }
    
    public int getHTTPReadTimeout(){
        return httpReadTimeout;
    }

    public void setHTTPMaxRetry(int retry) {
        logger.info("Setting [" + httpMaxRetryProp + "=" + retry + "] ");
        this.httpMaxRetry = retry;
    }

    public int getHTTPMaxRetry() {
        return httpMaxRetry;
    }

    public void setDBMaxRetry(int retry){
        logger.info("Setting [" + dbMaxRetryProp + "=" + retry + "] ");
        this.dbMaxRetry = retry;
    }

    public int getDBMaxRetry(){
        return dbMaxRetry;
    }

    public void setVCCUrl(String vccUrl){
    	logger.info("Setting [" + vccUrlProp + "=" + vccUrl + "] ");
    	this.vccUrl = vccUrl;
    }
    
    public String getVccUrl(){
    	return vccUrl;
    }

    public void setJitterBufferOnBridge(boolean jitterBufferOnBridge) {
        logger.info("Setting [" + jitterBufferOnBridgeProp + "=" + jitterBufferOnBridge + "] ");
        this.jitterBufferOnBridge = jitterBufferOnBridge;
    }

    public boolean getFreeswitchJitterBufferOnBridge(){
        return jitterBufferOnBridge;
    }

    /**
     * Helper to load string property - uses defaultValue when property is missing.
     * 
     * @param props        - properties
     * @param propertyName - name of property to translate
     * @param defaultValue - value to use when missing
     * @return string value in props or default when missing
     */
    private static String getStrProp(Properties props, String propertyName, String defaultValue) {
    	
    	// getProperty gives null only when the key is missing, so an empty entry such as region=
    	// is returned as an empty string instead of being replaced by the default.
    	String value = props.getProperty(propertyName);
        if (value == null) {
        	return defaultValue;
        }
        return value;
    }

    /**
     * Helper to load boolean property - uses defaultValue when property is missing.
     * 
     * @param props        - properties
     * @param propertyName - name of property to translate
     * @param defaultValue - value to use when missing
     * @return boolean value in props or default when missing
     * @throws Exception    when property has an invalid string value
     */
    private static boolean getBooleanProp(Properties props, String propertyName, boolean defaultValue) throws Exception {
    	
    	String value = props.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        // The match ignores case, so TRUE and False are accepted; anything else, such as yes or 1,
        // raises an exception that init catches.
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new Exception("boolean property [" + propertyName + "] is invalid: " + value);
    }
    
    /**
     * Helper to load int property - uses defaultValue when property is missing.
     * 
     * @param props        - properties
     * @param propertyName - name of property to translate
     * @param defaultValue - value to use when missing
     * @return integer value in props or default when missing
     * @throws Exception    when property has an invalid string value
     */
    private static int getIntProp(Properties props, String propertyName, int defaultValue) throws Exception {
    	
    	String value = props.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        try {
            // parseInt accepts an optional sign and decimal digits only; e.g. 3000 gives 3000,
            // while 3000 with a trailing space, or 3s, throws, and the parse error is kept as the
            // cause of the new exception.
            return Integer.parseInt(value);
        } catch (Exception e) {
            throw new Exception("numeric property [" + propertyName + "] is invalid: " + value, e);
        }
    }

	public int getDataCenterType() {	
		// Logs at info on every read, not only when the value is set.
		logger.info("dataCenterType="+dataCenterType);
		return dataCenterType;
	}

	public void setDataCenterType(int dataCenterType) {
		 // Only 0 and 1 are accepted; any other value, e.g. 2, is dropped without a log and the
		 // previous value, 1 by default, stays.
		 if(dataCenterType>=0 && dataCenterType<=1){
	    	logger.info("Setting [" + dataCenterTypeProp + "=" + dataCenterType + "] ");
	    	this.dataCenterType = dataCenterType;
		 }
	}

	public void setBackupSBC(String backupSBC) {
       // Null is replaced by a fixed host string with a warning, while an empty string is stored
       // as given.
       if(backupSBC==null){
    	   logger.warn("The backup SBC is empty will send 302 redirect with no ip ");
    	   this.backupSBC="foo.com";
       }else{
    	   logger.info("Setting [" + backupSBCProp + "=" + backupSBC + "] ");
    	   this.backupSBC = backupSBC;
       }
	}
	
	public String getBackupSBC(){
		// A null or empty stored value yields a different fixed host, so this getter returns a
		// non-empty string in every case.
		if(backupSBC!=null && backupSBC.length()>0){
			return backupSBC;
		}
		return "sbc.example";
	}

	public void setRegion(String region) {
		// Null falls back to SCL, matching the field default, while an empty string is kept as is.
		if(region==null){
			logger.warn("The region is empty adjusting it to SCL ");
			this.region = "SCL";
		}else{
			logger.info("Setting ["+this.regionProp+"="+region+"] ");
			this.region=region;
		}
	}
	
	public String getRegion(){
		return region;
	}

	public int getCurlConnTimeout() {
		return curlConnTimeout;
	}

	public void setCurlConnTimeout(int curlConnTimeouts) {
		// Zero or negative input keeps the current value, 2 unless set before, and logs that the
		// default is used.
		if (curlConnTimeouts > 0) {
			logger.info("Setting [curlConnTimeout =" + curlConnTimeouts + "] ");
			this.curlConnTimeout = curlConnTimeouts;
		}else{
			logger.info("Using default [curlConnTimeout =" + this.curlConnTimeout + "] ");
		}
		
	}

    public int getHttpConnectionInactivityTimeout() {
        return httpConnectionInactivityTimeout;
    }

    public void setHttpConnectionInactivityTimeout(
            int httpConnectionInactivityTimeout) {
        // Zero or negative input is dropped with no log entry.
        if (httpConnectionInactivityTimeout > 0) {
            logger.info("Setting [voiceConfigurationService.HTTP.ConnectionInactivityTimeout ="
                    + httpConnectionInactivityTimeout + "] ");
            this.httpConnectionInactivityTimeout = httpConnectionInactivityTimeout;
        }
    }

    public int getConfLoopChannelParkTimeout() {
        return confLoopChannelParkTimeout;
    }

    public void setConfLoopChannelParkTimeout(
            int confLoopChannelParkTimeout) {
        // The value can only grow: each call keeps the larger of the current and given values, and
        // the log shows the value in force afterwards.
        if (confLoopChannelParkTimeout > this.confLoopChannelParkTimeout) {
            this.confLoopChannelParkTimeout = confLoopChannelParkTimeout;
        }
        logger.info("Setting voiceConfigurationService.freeswitch.ConfParkTimeout ="
                + this.confLoopChannelParkTimeout);
    }

    public String getConfLoopChannelParkTimeoutHangupCause() {
        return confLoopChannelParkTimeoutHangupCause;
    }

    public void setConfLoopChannelParkTimeoutHangupCause(String confLoopChannelParkTimeoutHangupCause) {
        // Null or empty input keeps the current cause, WRONG_CALL_STATE by default, and the log
        // shows the resulting value either way.
        if (confLoopChannelParkTimeoutHangupCause != null && !confLoopChannelParkTimeoutHangupCause.isEmpty()) {
            this.confLoopChannelParkTimeoutHangupCause = confLoopChannelParkTimeoutHangupCause;
        }
        logger.info("Setting voiceConfigurationService.freeswitch.ConfParkTimeoutDisconnectReason ="
                + this.confLoopChannelParkTimeoutHangupCause);
    }

    public int getSilenceThreshold() {
        return silenceThreshold;
    }

    public void setSilenceThreshold(int silenceThreshold) {
        // Zero is rejected as well as negatives, and both leave the current value, 100 by default.
        if (silenceThreshold > 0) {
            logger.warn("Setting [" + silenceThresholdProp + "=" + silenceThreshold + "] ");
            this.silenceThreshold = silenceThreshold;
        }else {
            logger.warn("Value of "+silenceThresholdProp+" could not be less than zero!");
        }
    }

    public int getAnalyzeTimeForCustomEOSDelay() {
        return analyzeTimeForCustomEOSDelay;
    }

    /**
     * Stored without validation or logging, unlike most other setters here.
     */
    public void setAnalyzeTimeForCustomEOSDelay(int analyzeTimeForCustomEOSDelay) {
        this.analyzeTimeForCustomEOSDelay = analyzeTimeForCustomEOSDelay;
    }

    public int getAnalyzeTimeForIncreasedHumanBusinessTime() {
        return analyzeTimeForIncreasedHumanBusinessTime;
    }

    public void setAnalyzeTimeForIncreasedHumanBusinessTime(int analyzeTimeForIncreasedHumanBusinessTime) {
        this.analyzeTimeForIncreasedHumanBusinessTime = analyzeTimeForIncreasedHumanBusinessTime;
    }

    public boolean isUseNewUrl() {
        return useNewUrl;
    }

    /**
     * Stored without logging, unlike the other boolean setter.
     */
    public void setUseNewUrl(boolean useNewUrl) {
        this.useNewUrl = useNewUrl;
    }
}
