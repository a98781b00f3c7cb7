package com.fenlalio.glasssdk.exceptions;

/**
 *
 * Exception indicating that missing Recipient is detected.
 *
 */
public class MissingRecipientException extends IllegalArgumentException {

    /**
     * Exception indicating that missing Recipient is detected.
     * @param detailMessage - the detail message for this exception.
     */
    public MissingRecipientException(String detailMessage) {
        // Subclassing IllegalArgumentException keeps this unchecked, so callers need no throws
        // clause and existing IllegalArgumentException handlers catch it.
        super(detailMessage);
    }

}
