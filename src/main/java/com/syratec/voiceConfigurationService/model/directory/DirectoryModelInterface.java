/*
 * Declares the two queries a directory model answers: a boolean flag and a class-name string.
 */
package com.syratec.voiceConfigurationService.model.directory;

public interface DirectoryModelInterface {
    boolean isModel();
    String className();
}
