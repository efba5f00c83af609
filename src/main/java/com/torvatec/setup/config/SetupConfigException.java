/*
 * Unchecked exception that SetupConfig throws for a bad setup file or policy file. It does not
 * extend IllegalArgumentException, so load's per-key catch lets it through with its own message.
 */
package com.torvatec.setup.config;

/**
 * The setup configuration file, or a replacement ISM policy file, is not valid. The message names
 * the file, and the key or field at fault.
 */
public class SetupConfigException extends RuntimeException {

    /**
     * @param message the message, naming what is wrong and where.
     */
    public SetupConfigException(String message) {
        super(message);
    }

    /**
     * @param message the message, naming what is wrong and where.
     * @param cause the exception that rejected it.
     */
    public SetupConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
