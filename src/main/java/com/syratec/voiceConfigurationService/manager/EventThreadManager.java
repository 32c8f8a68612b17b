/*
 * Hands event data maps to EventThread tasks run on one static cached thread pool. getInstance
 * returns a new EventThreadManager on every call, but every instance submits to that same pool,
 * which starts threads as needed and reuses idle ones.
 */
package com.syratec.voiceConfigurationService.manager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventThreadManager {

    static Logger log = LoggerFactory.getLogger(EventThreadManager.class.getName());
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    private EventThreadManager() {}

    public void runEventThread(HashMap<String, Object> eventData){
        Runnable worker = new EventThread(eventData);
        log.debug("runEventThread");
        executorService.execute(worker);
    }

    public static EventThreadManager getInstance(){
        return new EventThreadManager();
    }

}
