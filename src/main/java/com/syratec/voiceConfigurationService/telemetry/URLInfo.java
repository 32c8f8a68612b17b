/*
 * Pairs a URL pattern with an HTTP method and serves as the counter-map key, with equality and
 * hashing both built from those two fields.
 */
package com.syratec.voiceConfigurationService.telemetry;

import org.springframework.http.HttpMethod;

public class URLInfo {
    private String endpoint;
    private HttpMethod httpMethod;

    public URLInfo(String endpoint, HttpMethod httpMethod) {
        this.endpoint = endpoint;
        this.httpMethod = httpMethod;
    }

    @Override
    public boolean equals(Object o) {
        URLInfo urlInfo = (URLInfo) o;
        if(this.endpoint.equals(urlInfo.endpoint) && this.httpMethod.equals(urlInfo.httpMethod)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Standard 17/31 mix: 17*31 = 527, plus the endpoint hash, times 31, plus the method hash,
        // so equal pairs always hash alike.
        int result = 17;
        result = 31 * result + this.endpoint.hashCode();
        result = 31 * result + this.httpMethod.hashCode();

        return result;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }
}
