/*
 * Receives the parameters of a directory request through String setters. It then answers two
 * questions: whether the request is a registration (isModel), and which contact values it carried
 * (getContacts). The domain and from-user stay readable for the lookup that follows.
 */
package com.syratec.voiceConfigurationService.model.directory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A FreeSWITCH directory request to register a SIP user, filled through its String setters by
 * ControllerManager.setClassMethods.
 */
public class DirectoryRegisterModel implements DirectoryModelInterface {
    private String section;
    private String domain;
    private String sipFromUser;
    private String sipContactUser;
    private String sipContactHost;

    public void setSection(String section) {
        this.section = section;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSipFromUser() {
        return sipFromUser;
    }

    public void setSipFromUser(String sipFromUser) {
        this.sipFromUser = sipFromUser;
    }

    public void setSipContactUser(String sipContactUser) {
        this.sipContactUser = sipContactUser;
    }

    public void setSipContactHost(String sipContactHost) {
        this.sipContactHost = sipContactHost;
    }

    /**
     * The request's contact values, keyed by their FreeSWITCH names.
     */
    public Map<String, String> getContacts() {
        // LinkedHashMap keeps user before host in iteration order. A value whose setter was never
        // called is stored as null.
        Map<String, String> contacts = new LinkedHashMap<>();
        contacts.put("sip_contact_user", sipContactUser);
        contacts.put("sip_contact_host", sipContactHost);
        return contacts;
    }

    @Override
    public boolean isModel() {
        // Both parts must hold. The section must be exactly "directory", and sip_from_user must be
        // neither null nor empty. Because the literal is the receiver of equals, a null section
        // yields false instead of throwing.
        return "directory".equals(section) && StringUtils.isNotEmpty(sipFromUser);
    }

    @Override
    public String className() {
        return DirectoryRegisterModel.class.getName();
    }
}
