/*
 * Lazily created singleton that lists the available directory models and maps a model's class name
 * to the executor that builds its view data.
 */
package com.syratec.voiceConfigurationService.model.directory;

import java.util.ArrayList;
import java.util.List;

public class DirectoryModelManager {


    private DirectoryModelManager() {
    }

    private static volatile DirectoryModelManager directoryModelManager;

    /**
     * Double-checked locking: the volatile field ensures other threads see a fully built instance.
     */
    public static DirectoryModelManager instance() {
        if (directoryModelManager == null) {
            synchronized (DirectoryModelManager.class) {
                if (directoryModelManager == null) {
                    directoryModelManager = new DirectoryModelManager();
                }
            }
        }

        return directoryModelManager;
    }


    /**
     * Builds a new list on each call, holding one DirectoryRegisterModel.
     */
    public List<DirectoryModelInterface> getModels() {
        List<DirectoryModelInterface> directoryModels = new ArrayList<>();
        directoryModels.add(new DirectoryRegisterModel());
        return directoryModels;
    }

    /**
     * The key must be the fully qualified class name of DirectoryRegisterModel. Any other key
     * yields null, and a null key throws NullPointerException.
     */
    public DirectoryExecModelInterface getExecModel(String key) {
        if (key.equals(DirectoryRegisterModel.class.getName())) {
            return new DirectoryRegisterExecModel();
        }
        return null;
    }
}
