/*
 * Builds the data for a directory registration view. It looks up the directory row for the model's
 * SIP from-user, derives the HA1 digest and the domain from that row, and writes them into the
 * caller's model map. getModelData drives the flow and calls getHa1, then getDomain, with the same
 * row. Both helpers pick their source by whether the row holds a non-empty clear password.
 */
package com.syratec.voiceConfigurationService.model.directory;

import com.syratec.voiceConfigurationService.db.tables.ConfigStationTable;
import com.syratec.voiceConfigurationService.manager.BEManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryRegisterExecModel implements DirectoryExecModelInterface {
    static Logger logger = LoggerFactory.getLogger(DirectoryRegisterExecModel.class);

    /**
     * With a non-empty clear password, HA1 is computed by BEManager from the row's username, the
     * model's domain and the password. Otherwise the stored ha1 column is returned as text. A null
     * model gives null.
     */
    public String getHa1(Map<String, Object> map, DirectoryRegisterModel objectDirectoryRegistrationModel) {
        String ha1;
        if (objectDirectoryRegistrationModel == null) {
            logger.warn("The directory register model is empty ");
            return null;
        }
        //Clear password
        if (map.get("password") != null && !map.get("password").toString().isEmpty()) {
            ha1 = BEManager.instance().calcHa1(map.get("username"), objectDirectoryRegistrationModel.getDomain(), map.get("password"));
        } else {
            logger.debug("Directory using ha1 from DB");
            ha1 = map.get("ha1").toString();
        }
        return ha1;
    }

    /**
     * Uses the same password test as getHa1, so the domain matches the one the HA1 was computed
     * with. Clear passwords use the model's domain, and any other row uses its name column.
     * Returns null when the needed source is missing.
     */
    public String getDomain(Map<String, Object> map, DirectoryRegisterModel objectDirectoryRegistrationModel) {
        String domain;
        if (map.get("password") != null && !map.get("password").toString().isEmpty()) {
            if (objectDirectoryRegistrationModel == null) {
                logger.warn("The directory register model is empty in get domain ");
                return null;
            }
            domain = objectDirectoryRegistrationModel.getDomain();
        } else {
            if (map.get("name") == null) {
                return null;
            }
            domain = map.get("name").toString();
        }
        return domain;
    }

    @Override
    public String getModelData(Object objectModel, Map<String, Object> model) {
        DirectoryRegisterModel objectDirectoryRegistrationModel = (DirectoryRegisterModel) objectModel;
        Map<String, Object> map = ConfigStationTable.instance().getDirectory(objectDirectoryRegistrationModel.getSipFromUser());
        // When no directory row exists, the method returns an empty view name instead of a view.
        if (map == null || map.isEmpty()) {
            logger.warn("The map is empty cannot register user ");
            return "";
        }
        String ha1 = getHa1(map, objectDirectoryRegistrationModel);
        if (ha1 == null) {
            logger.warn("The ha1 is empty cannot register user ");
            return "";
        }

        // domain can be null here and is still put into the model.
        String domain = getDomain(map, objectDirectoryRegistrationModel);
        logger.debug("DirectoryRegistrationModel domain [" + domain +"] ");
        model.put("ha1", ha1);
        model.put("username", map.get("username"));
        model.put("domain", domain);
        model.put("domainId", map.get("domainUid"));
        // The model's contacts are stored under the key map.
        model.put("map", objectDirectoryRegistrationModel.getContacts());
        return "DirectoryRegistrationView";
    }
}
