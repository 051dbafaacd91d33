package com.github.evnora.job.core.exception;

/**
 * Unchecked exception of the job system.
 */
public class JobException extends RuntimeException {

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }
}
