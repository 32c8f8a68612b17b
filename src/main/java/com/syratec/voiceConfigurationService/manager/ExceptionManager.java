/*
 * Provides one lazily created shared ExceptionManager that logs a warning and throws
 * NVoipBERuntimeException carrying a numeric id and the message with a fixed prefix. Ids are
 * offsets added to NVOIP_BE_BASE.
 */
package com.syratec.voiceConfigurationService.manager;

import com.syratec.voiceConfigurationService.db.exception.NVoipBERuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionManager
{
	/** logger */
	private static final Logger logger = LoggerFactory
			.getLogger(ExceptionManager.class);

	/**
	 * volatile lets the double-checked locking in instance() publish a fully constructed object to
	 * other threads.
	 */
	private static volatile ExceptionManager dbExceptionManager = null;

	public final static long NVOIP_BE_BASE = 0; // base identifier for exceptions

	// Server Exceptions
	public final static long NVOIP_BE_UTIL                = NVOIP_BE_BASE + 4000000;    	// Server utility exception
	/**
	 * Equals 4000001, one above the utility base of 4000000.
	 */
	public final static long NVOIP_BE_UTIL_VCC_URL_NOT_FOUND     = NVOIP_BE_UTIL + 1; 		// VCC farm url not provided


	public static ExceptionManager instance()
	{
		if (dbExceptionManager == null)
		{
			synchronized(ExceptionManager.class)
			{
				// This second check, made under the lock, stops two threads that both passed the
				// first check from each creating an instance.
				if (dbExceptionManager == null)
				{
					dbExceptionManager = new ExceptionManager();
				}
			}
		}
		return dbExceptionManager;
	}

	public void thrw(long id, String msg) throws NVoipBERuntimeException
	{
		String formattedMsg = "13.1.191 " + msg; 

        logger.warn("Exception occurred [" + id +"][" + formattedMsg + "] ");
        
        throw new NVoipBERuntimeException(id, formattedMsg);
	}


	/**
	 * Acts like the two-argument form when isException is true; when it is false nothing is logged
	 * or thrown and the method returns normally.
	 */
	public void thrw(long id, String msg, boolean isException) throws NVoipBERuntimeException
	{
		String formattedMsg = "13.1.191 " + msg; 

        if ( isException)
		{
            logger.warn("Exception occurred [" + id +"][" + formattedMsg + "] ");
            
            throw new NVoipBERuntimeException(id, formattedMsg);
		}
	}

}
