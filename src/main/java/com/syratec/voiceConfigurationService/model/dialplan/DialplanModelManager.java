/*
 * Lazily created singleton that hands out the dialplan model candidates.
 */
package com.syratec.voiceConfigurationService.model.dialplan;

import java.util.ArrayList;
import java.util.List;

public class DialplanModelManager {
    private static volatile DialplanModelManager dialplanModelManager;

    private DialplanModelManager(){
    }

    /**
     * Double-checked locking: the volatile field ensures threads that skip the synchronized block
     * see a fully constructed instance.
     */
    public static DialplanModelManager getInstance() {
        if (dialplanModelManager == null) {
            synchronized (DialplanModelManager.class) {
                if (dialplanModelManager == null) {
                    dialplanModelManager = new DialplanModelManager();
                }
            }
        }
        return dialplanModelManager;
    }

    /**
     * Builds new instances on every call, so values set on one request's models never reach
     * another's, in the fixed order MRCP, inbound-to-SIP-user, inbound, conference loopback.
     */
    public List<DialplanModelInterface> getModels() {
        List<DialplanModelInterface> dialplanModels = new ArrayList<>();
        dialplanModels.add(new DialplanMrcpCallModel());
        dialplanModels.add(new DialplanInboundToSipUserCallModel());
        dialplanModels.add(new DialplanInboundCallModel());
        dialplanModels.add(new DialplanConfLoopbackCallModel());

        return dialplanModels;
    }

}
