/*
 * Hands each request to its own single-thread pool, so the caller returns at once while the
 * request runs in the background.
 */
package com.syratec.voiceConfigurationService.manager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiThreadManager {

    static Logger log = LoggerFactory.getLogger(ApiThreadManager.class);

    public void runThread(String url, HashMap<String, Object> vars) {
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        Runnable worker = new ApiThread(url, vars);
        log.debug("runThread");
        executorService.execute(worker);
        // shutdown lets the queued task finish but accepts no new ones, so the thread ends after
        // this request.
        executorService.shutdown();
    }
}
