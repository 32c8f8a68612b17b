package com.syratec.voiceConfigurationService.controller;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerManager {
	
	static Logger log = LoggerFactory.getLogger(ControllerManager.class.getName());

	/**
	 * volatile is needed for the double-checked locking in instance(). Without it, another thread
	 * could see a non-null reference before the constructor's writes are visible.
	 */
	private static volatile ControllerManager controllerManager=null;
	
	
	/*
	 * Default constructor is private for Singleton compliance.
	 */
	private ControllerManager() {
		
	}
	
	
	/*
	 * Return the only instance of the ControllerManager class
	 */
	public static ControllerManager instance() {
		if (controllerManager==null) {
			synchronized(ControllerManager.class) {
				// The second check inside the lock stops two threads that both passed the first
				// check from each creating an instance.
				if (controllerManager==null) {
					controllerManager = new ControllerManager();
				}
			}
		}
		return controllerManager;
	}
	
	
	/*
	 * Freeswitch formats post commands as a key=value pair followed by an ampersand
	 * Pass in the body of the freeswitch post and this function will return the
	 * all the array of values into a hash map
	 */
	public HashMap<String,String>  convertFreeSWITCHPost(String body) {
		// Values are not URL-decoded here. A body that is null throws. A pair without "=" or with
		// an empty value is dropped. "a=b=c" stores a -> b, and a repeated key keeps the last
		// value.
		HashMap<String, String> vals = new HashMap<String, String>();
		
		String [] values = body.split("&");
		for (int i = 0; i < values.length; i++)  {
			String [] keyValue = values[i].split("=");
			if (keyValue != null && keyValue.length > 1) {
				vals.put(keyValue[0], keyValue[1]);
			}
		}
		return vals;
	}
	
	
	/*
	 * Convert the passed in string to camel case (the first letter and any letter after
	 * a non-alphanumeric character is converted to uppercase, non-alphanumeric characters
	 * are dropped).
	 */
	public String toCamel(String input) {
		// Only ASCII a-z and 0-9 are kept, so "caller_ID-num" becomes "CallerIdNum". Lowercasing
		// first means only the first character of each run is uppercase.
		StringBuffer sb = new StringBuffer();
		input = input.toLowerCase();
		boolean is_upper = true;
		
		for (int i = 0; i < input.length(); i++) {
			if (
					(input.charAt(i) >= 'a' && input.charAt(i) <= 'z') ||
					(input.charAt(i) >= '0' && input.charAt(i) <= '9')
					
					)
			{
				if (is_upper) {
					sb.append(Character.toUpperCase(input.charAt(i)));
					is_upper=false;
				} else {
					sb.append(input.charAt(i));
				}
			} else {
				is_upper=true;
			}
		}
		
		return sb.toString();
	}

	/*
	 * Convert the parameters in the payload to a hashmap.  Then look for the set<> method
	 * on the class that matches the hashmap key.  Call with the hashmap value.
	 * Keys without a matching String setter on the class are ignored.
	 */
	public void setClassMethods(String payload, Object cls) {
		HashMap<String, String> vals = ControllerManager.instance().convertFreeSWITCHPost(payload);
		for (Map.Entry<String, String> entry : vals.entrySet()) {
			Method method =null;
			String methodName=null;
			
			try {
				// The key "call_id" looks for setCallId(String). Only methods declared directly on
				// the object's runtime class match, not inherited ones.
				methodName = "set" + toCamel(entry.getKey());
				method = cls.getClass().getDeclaredMethod(methodName, String.class);
				method.invoke(cls,entry.getValue());
			}
			//An error can be thrown here indicating the setter couldn't be located.  This is normal
			//and can be safely ignored
			 catch (NoSuchMethodException e) {
			 }  catch (Exception e1) {
					// Any other failure is logged, and the remaining keys are still processed.
					log.error(e1.getMessage());
			}
		}

		
	}
	
    /*
     * If the entry key contains the prefix, take the part after it as the
     * header name and add the URL decoded value to the headers map
     * E.g. variable_backend_<scope><header>
     */
    private boolean extractSipHeader(Map<String,String> headers, Map.Entry<String, Object> entry, String prefix)
    {
        if ( entry.getKey().contains(prefix))
        {
            // split treats the prefix as a regular expression. With the prefix
            // "variable_backend_sip_h_", the key "variable_backend_sip_h_X-Foo" gives the header
            // "X-Foo".
            String [] tok =  entry.getKey().split(prefix);
            String key = tok[1];

            String value = "";
            
            try {
                // Decoding happens here because convertFreeSWITCHPost leaves values encoded. A "+"
                // becomes a space.
                value = URLDecoder.decode(entry.getValue().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                value = entry.getValue().toString();
                log.warn("Error decoding the SIP header: {} value: {}", key, value);
            }

            log.debug("SIP header: {} value: {}", key, value);
            headers.put(key, value);
            return true;
        }
        return false;
    }
	
    /*
     * Convert the values in the map to freeswitch style SIP headers
     */
    public HashMap<String, String> getSipHeaders(Map<String,Object> map, String scope) {
        HashMap<String, String> sipHeaders = new HashMap<String, String>();
        // If two keys yield the same header name, which value wins depends on HashMap iteration
        // order.
        String prefix = "variable_backend_"+scope;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            extractSipHeader(sipHeaders, entry, prefix);
        }
        return sipHeaders;
    }
	
    /*
     * If the entry key contains the prefix, take the part after it as the
     * variable name and add it to the given map
     */
    private boolean extractVariable(Map<String,String> headers, Map.Entry<String, Object> entry, String prefix)
    {
        if ( entry.getKey().contains(prefix))
        {
            // Unlike SIP headers, the value is copied via toString() without URL decoding.
            String key =  entry.getKey().split(prefix)[1];
            String value = entry.getValue().toString();

            log.debug("Extracted variable: {} value: {}", key, value);
            headers.put(key, value);
            return true;
        }
        return false;
    }
	
    /*
     * Convert the values in the map to a map that can be used to render
	 * a velocity file
     */
    public HashMap<String, String> getExtraVariables(Map<String,Object> map, String prefix) {
		// The prefix is used whole, with no "variable_backend_" added. It is matched anywhere in
		// the key, not only at the start.
		HashMap<String, String> exVariables = new HashMap<String, String>();
        
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            extractVariable(exVariables, entry, prefix);
        }
        return exVariables;
	}

}
