/*
 * Sets up Spring Security for the service. CSRF tokens are kept in the HTTP session, the
 * switch-facing paths skip the CSRF check, and denials get a plain 403. The repository bean
 * defined here is the one that configure plugs into the CSRF filter.
 */
package com.syratec.voiceConfigurationService.configuration;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

@EnableWebSecurity
@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    @Bean
    public CsrfTokenRepository csrfTokenRepository(){
        HttpSessionCsrfTokenRepository repository = new HttpSessionCsrfTokenRepository();
        // Only the session key is set here; a token is valid only while the client keeps the same
        // session.
        repository.setSessionAttributeName("_csrf");
        return repository;
    }

    /**
     * Handles every AccessDeniedException routed to it, CSRF failures among them, by sending 403
     * with the same message whatever the cause.
     */
    private static class CustomAccessDeniedHandler implements AccessDeniedHandler {
        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, IOException {
            response.sendError(HttpStatus.FORBIDDEN.value(), "Invalid CSRF Token");
        }
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Overriding configure replaces the adapter's default login and authorization rules. The
        // switch's look-up and event POSTs carry no session, so they are left out of the check;
        // every other POST gets 403 unless it carries the session's token.
        http.csrf()
                .csrfTokenRepository(csrfTokenRepository())
                .ignoringAntMatchers("/configuration", "/dialplan", "/directory", "/event")
                .and()
                .exceptionHandling()
                .accessDeniedHandler(new CustomAccessDeniedHandler());
    }
}
