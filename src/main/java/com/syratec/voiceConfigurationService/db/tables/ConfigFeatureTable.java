/*
 * Decides which voice features are on for a domain from ConfigFeature rows, through a lazily
 * created singleton. isFeatureEnabled folds the domain's rows and any TOALL rows for one feature
 * into a yes or no, and treats a feature with no rows as enabled. getEnabledFeatures reads the
 * whole table, lets domain rows outrank TOALL rows, and removes from the fixed feature list each
 * feature left at status 0 or 3. getDisabledFeatures returns the remainder of that list.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFeatureTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigFeatureTable.class);
	private static volatile ConfigFeatureTable featureTable = null;
	/**
	 * Fixed list of known features. getEnabledFeatures starts from it and only removes entries, so
	 * a feature missing here is never reported by it or by getDisabledFeatures.
	 */
	private static ArrayList<String> features = new ArrayList<>(Arrays.asList(
			"AMD_WITH_EOS_DELAY", "INCREASED_HUMAN_BUSINESS_TIME", "ACULAB_AMD", "REFER_TRANSFER",
			"FLUSH_CHANNEL_JB_ON_DTX", "JB_FOR_AGENT", "JB_FOR_CALL", "JB_ON_BRIDGE", "JB_ON_CONFERENCE",
			"SEND_LINEAR_RTP_TIMESTAMPS", "ACULAB_ACCURATE_AMD", "FIX_AUDIO_DELAY_AFTER_PTIME_MISMATCH",
			"USE_STRICT_CHANNEL_SEARCH", "NO_LATENCY_CONFERENCE", "LOW_LATENCY_CONFERENCE")
	);
	
	private ConfigFeatureTable() {}
	
	public static ConfigFeatureTable getInstance() {
		if (featureTable == null) {
			synchronized (ConfigFeatureTable.class) {	//NOSONAR
				if (featureTable == null) {
					featureTable = new ConfigFeatureTable();
				}
			}

		}
		return featureTable;
	}

	public boolean isFeatureEnabled(String domainUid, String feature) {

		boolean result = true;
		String query = "SELECT * FROM ConfigFeature WHERE feature LIKE ?;";
		// The trailing % makes LIKE match the feature and every name that starts with it, so the
		// feature's _TOALL row comes back in the same list.
		Object[] params = new Object[] { feature + "%" };
		RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();
		List<ConfigFeature> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, false);
		if (list != null && !list.isEmpty()) {
			//
			// 0 - domain disabled; 1- domain enabled; 2 - all enabled; 3 - all disabled
			//
			boolean toall = false;
			int todomain = 0;

			for (int i = 0; i < list.size(); i++) {
				// A row the mapper could not read is null and is skipped.
				if (list.get(i) == null) {
					continue;
				}
				if (StringUtils.isNotBlank(domainUid)) {
					if (domainUid.equals(list.get(i).getDomainUid())) {
						if (list.get(i).getFeatureStatus() == 0) {
							todomain = 1;
						}
					}
					if (domainUid.equals(list.get(i).getDomainUid())) {
						if (list.get(i).getFeatureStatus() == 1) {
							todomain = 2;
						}
					}
				}
				// A TOALL row counts whichever domain it carries, and only status 2 sets toall.
				if (list.get(i).getFeature().contains("TOALL")) {
					if (list.get(i).getFeatureStatus() == 2) {
						toall = true;
					}
				}
			}

			// Examples: a domain row with status 1 gives true. A domain row with status 0 plus a
			// TOALL row with status 2 gives false. No domain row plus a TOALL row with status 2
			// gives true. Rows found that fit none of these give false.
			if (todomain == 0 && toall) {
				result = true;
			} else if (todomain == 2) {
				result = true;
			} else {
				result = false;
			}

		} else { // If the feature is not found in DB by default feature is enabled
			result = true;
			logger.warn("getByFeatureName: No row found in DB for the feature:" + feature);
		}

		return result;
	}

	public ArrayList<String> getEnabledFeatures(String domainId) {
		ArrayList<String> result = new ArrayList<>();

		String query = "SELECT * FROM ConfigFeature;";
		RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();
		List<ConfigFeature> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, false);
		HashMap<String, Integer> featureStatus = new HashMap<>();
		
		if (list != null && !list.isEmpty()) {
			for (ConfigFeature row : list) {
				if (row == null) {
					continue;
				}
				// A domain row overwrites the stored status for its feature. A TOALL row is stored
				// under its name without _TOALL and only when nothing is there yet, so the domain
				// status wins in either row order.
				if (domainId != null && domainId.equals(row.getDomainUid())) {
					featureStatus.put(row.getFeature(), row.getFeatureStatus());
				} else {
					if (row.getFeature().contains("TOALL")) {
						String feature = row.getFeature().replace("_TOALL","");
						//
						// Keep only the first TOALL status; the domain status takes priority
						//
						if (featureStatus.get(feature) == null) {
							featureStatus.put(feature, row.getFeatureStatus());
						} 
						
					}
				}
			}
			
			result.addAll(features);
			
			//
			// Remove the disabled features
			//
			for (Map.Entry<String, Integer> entry : featureStatus.entrySet()) {
				int status = entry.getValue();
				String feat = entry.getKey();
				// Example: JB_FOR_CALL_TOALL with status 3 removes JB_FOR_CALL, unless the domain
				// has its own JB_FOR_CALL row with status 1.
				if (status == 0 || status == 3) {
					result.remove(feat);
				} 
			}

		} else { // If the feature is not found in DB by default feature is enabled
			// With no rows at all, the fixed list itself is returned, so every known feature
			// counts as enabled.
			result = features;
		}
		
		return result;
	}

	/**
	 * The fixed list minus getEnabledFeatures, so each call also costs one full-table read.
	 */
	public ArrayList<String> getDisabledFeatures(String domainId) {
		ArrayList<String>result = new ArrayList<>();
		result.addAll(features);
		result.removeAll(getEnabledFeatures(domainId));
		return result;
	}

}
