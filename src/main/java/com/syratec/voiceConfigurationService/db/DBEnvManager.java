/*
 * Holds the database connection settings in one lazily created instance, loading them once from
 * voiceConfigurationService.properties in the conf directory under the catalina.base system
 * property. Each getter substitutes the matching constant when its setting is unset (null, or 0
 * for the port) and stores that default, so its warning appears only on the first call. The
 * constructor catches any read or parse error and logs a warning, which leaves the affected
 * settings to those defaults.
 */
package com.syratec.voiceConfigurationService.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBEnvManager
{
	/**
	 * Volatile so that the double-checked locking in instance() never hands another thread a
	 * partly built object.
	 */
	private static volatile DBEnvManager envManager = null;
	private static final Logger logger = LoggerFactory.getLogger(DBEnvManager.class);

	/*******************************************************************************************************************
	 * 
	 * Database Settings
	 * 
	 ******************************************************************************************************************/
	public static final boolean USE_DATABASE = true;
	public static final String DATABASE_TYPE_CASSANDRA = "Cassandra";
	public static final String DATABASE_TYPE_MYSQL = "Mysql";
	public static final String DATABASE_TYPE = DATABASE_TYPE_MYSQL;

	// Change this to the IP address of the database
	public static final String DATABASE_IPADDRESS = "127.0.0.1";
	public static final String DATABASE_KEYSPACE = "voice";
	/**
	 * Fallback port, used by getDatabasePort whenever the stored port is 0.
	 */
	public static final int DATABASE_PORT = 9160;
	public static final String DATABASE_USERNAME = "root";
	public static final String DATABASE_PASSWORD = "CHANGE_ME";

	public static final int DATABASE_MAX_ROWS = 255;

	private String databaseIpAddress = null;
	private String databaseKeySpace = null;
	private String databaseUsername = null;
	private String databasePassword = null;
	private int databasePort = 0;

	private DBEnvManager()
	{
		try
		{
			// If catalina.base is unset the parent is null, and File then resolves conf against
			// the working directory instead.
			File configDir = new File(System.getProperty("catalina.base"), "conf");
			File configFile = new File(configDir, "voiceConfigurationService.properties");

			Properties prop = new Properties();
			try(InputStream stream = new FileInputStream(configFile))
			{
				prop.load(stream);
			}

			// A missing key yields null, so the getters fall back to their defaults for it.
			setDatabaseIpAddress(prop.getProperty("voiceConfigurationService.database.ipaddress"));
			setDatabaseKeySpace(prop.getProperty("voiceConfigurationService.database.keyspace"));
			// A missing port key becomes "0", which the getter later maps to DATABASE_PORT. A
			// non-numeric value throws here, so the username and password below are never set and
			// fall back to their defaults, while the IP address and keyspace keep their loaded
			// values.
			setDatabasePort(new Integer(prop.getOrDefault("voiceConfigurationService.database.port", "0").toString()));
			setDatabaseUsername(prop.getProperty("voiceConfigurationService.database.username"));
			setDatabasePassword(prop.getProperty("voiceConfigurationService.database.password"));

		}
		catch(Exception e)
		{
			// A missing file also lands here, before any setter runs, so every setting falls back
			// to its default.
			logger.warn("Cannot read the database settings [" + e + "] ");
		}
	}

	public static DBEnvManager instance()
	{
		// The unsynchronized check keeps later calls lock-free; the second check inside the lock
		// stops two threads that both saw null from building two instances.
		if(envManager == null)
		{
			synchronized(DBEnvManager.class)
			{
				if(envManager == null)
				{
					envManager = new DBEnvManager();
				}
			}
		}

		return envManager;
	}

	/**
	 * Setters can override loaded values at any time; passing null brings back the getter's
	 * fallback.
	 */
	public void setDatabaseIpAddress(String databaseIpAddress)
	{
		logger.debug("Setting database ip address to [" + databaseIpAddress + "] ");

		this.databaseIpAddress = databaseIpAddress;
	}

	public String getDatabaseIpAddress()
	{
		if(databaseIpAddress == null)
		{
			logger.warn("Cannot find database ip address using default ip address [" + DATABASE_IPADDRESS + "] ");

			databaseIpAddress = DATABASE_IPADDRESS;
		}

		logger.debug("The db ip address is [" + databaseIpAddress + "] ");

		return databaseIpAddress;
	}

	public void setDatabaseKeySpace(String databaseKeySpace)
	{
		logger.debug("Setting database key space to [" + databaseKeySpace + "] ");

		this.databaseKeySpace = databaseKeySpace;
	}

	public String getDatabaseKeySpace()
	{
		if(databaseKeySpace == null)
		{
			logger.warn("Cannot find database key space using default [" + DATABASE_KEYSPACE + "] ");

			databaseKeySpace = DATABASE_KEYSPACE;
		}

		logger.debug("The db key space is [" + databaseKeySpace + "] ");

		return databaseKeySpace;
	}

	public void setDatabaseUsername(String databaseUsername)
	{
		logger.debug("Setting database username to [" + databaseUsername + "] ");

		this.databaseUsername = databaseUsername;
	}

	public String getDatabaseUsername()
	{
		if(databaseUsername == null)
		{
			logger.warn("Cannot find database username using default [" + DATABASE_USERNAME + "] ");

			databaseUsername = DATABASE_USERNAME;
		}

		logger.debug("The database username is [" + databaseUsername + "] ");

		return databaseUsername;
	}

	public void setDatabasePassword(String databasePassword)
	{
		// The password itself is masked in this class's log lines.
		logger.debug("Setting the database password to [****] ");

		this.databasePassword = databasePassword;
	}

	public String getDatabasePassword()
	{
		if(databasePassword == null)
		{
			logger.warn("Cannot find database password using default [****] ");

			databasePassword = DATABASE_PASSWORD;
		}

		logger.debug("The database password is [****] ");

		return databasePassword;
	}

	public void setDatabasePort(int databasePort)
	{
		logger.debug("Setting the database port to [" + databasePort + "] ");

		this.databasePort = databasePort;
	}

	public int getDatabasePort()
	{
		// Zero doubles as the unset marker, so a configured port of 0 cannot be kept.
		if(databasePort == 0)
		{
			logger.warn("Cannot find database port using default [" + DATABASE_PORT + "] ");

			databasePort = DATABASE_PORT;
		}

		logger.debug("The database port is [" + databasePort + "] ");

		return databasePort;
	}
}
