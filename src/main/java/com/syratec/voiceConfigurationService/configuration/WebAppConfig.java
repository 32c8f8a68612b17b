/*
 * Wires request telemetry into Spring MVC. The injected TelemetryInterceptor is added to the
 * interceptor registry so it runs around handlers, and a servlet filter wraps each response in a
 * caching wrapper so the body can still be read after the handler has written it.
 */
package com.syratec.voiceConfigurationService.configuration;

import com.syratec.voiceConfigurationService.telemetry.TelemetryInterceptor;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Configuration
@EnableWebMvc
public class WebAppConfig implements WebMvcConfigurer {
	
	static Logger log = LoggerFactory.getLogger(WebAppConfig.class);
	
	private final TelemetryInterceptor telemetryInterceptor;
	    
	public WebAppConfig(TelemetryInterceptor telemetryInterceptor) {
		this.telemetryInterceptor = telemetryInterceptor;
	}

	@Override
    public void addInterceptors(InterceptorRegistry registry) {
		log.info("Adding interceptors to registry {}", telemetryInterceptor.getClass());
        // Registered with no path patterns, so the interceptor applies to every handler.
        registry.addInterceptor(telemetryInterceptor);
       
    }

	/**
	 * Keeps a copy of each response body, in which TelemetryInterceptor reads the httpResponseCode,
	 * and then sends the body on.
	 */
	@Bean
	public FilterRegistrationBean<Filter> responseBodyCopy() {
		// Spring Boot maps a FilterRegistrationBean that has no URL patterns to all requests.
		return new FilterRegistrationBean<>((request, response, chain) -> {
			ContentCachingResponseWrapper copy = new ContentCachingResponseWrapper((HttpServletResponse) response);
			chain.doFilter(request, copy);
			// The wrapper holds the body in memory, so this copy must run after the chain, or the
			// client gets an empty body.
			copy.copyBodyToResponse();
		});
	}
}
