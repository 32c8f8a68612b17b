/*
 * Servlet filter that tags each request's logging context with a random id under "rtid" and
 * empties that context when the request ends.
 */
package com.syratec.voiceConfigurationService.controller;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;

public class MDCFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // %08X pads to eight hex digits and prints negatives unsigned, e.g. 255 gives
        // "rand:000000FF" and -1 gives "rand:FFFFFFFF".
        MDC.put("rtid", String.format("rand:%08X", ThreadLocalRandom.current().nextInt()));
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Clearing in finally, even on exceptions, keeps a pooled thread from carrying this id
            // or any other MDC key into its next request.
            MDC.clear();
        }
    }

    @Override
    public void destroy() {

    }
}
