/*
 * Pairs an ErrorType with a free-text message. The numeric code is never stored on its own but
 * read from the type, so the two cannot disagree.
 */
package com.sydelix.lcm.sdk;

/**
 * An SDK error: its type, the type's code, and a message.
 */
public class LCMError {

    /** The SDK's error types and their codes (as LcmUtils maps them to texts). */
    public enum ErrorType {
        /**
         * Codes are grouped by hundreds: 1xx authentication, 2xx billing, 3xx update, 5xx
         * announcement, 9xx network.
         */
        AUTH_STORE_CREDENTIAL_ERROR(100),
        AUTH_SESSION_ERROR(102),
        AUTH_STORE_ACCOUNT_ERROR(104),
        AUTH_GET_LINK_INFO_ERROR(105),
        AUTH_SESSION_OCCUPIED(108),
        AUTH_USER_FREEZE_TEMPORARY(115),
        AUTH_USER_FREEZE_PERMANENT(116),
        BANK_CREATE_ORDER_ERROR(200),
        BANK_GET_VCBUNDLE_ERROR(201),
        BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR(203),
        BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR(204),
        BANK_PURCHASE_FAILURE_WITH_NOTIFY_SUCCESS(205),
        BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR(206),
        BANK_PURCHASE_CANCEL_WITH_NOTIFY_SUCCESS(207),
        BANK_GET_CURRENT_BALANCE_ERROR(208),
        UPDATE_DOWNLOAD_ERROR(301),
        /**
         * LCMSDK passes these two codes as the status of an LCMAnnouncement rather than as an
         * LCMError.
         */
        ANNOUNCEMENT_NONE(501),
        ANNOUNCEMENT_ERROR(502),
        LCM_NETWORK_ERROR(901);

        private final int errorCode;

        ErrorType(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final ErrorType errorType;
    private final String errorMsg;

    public LCMError(ErrorType errorType, String errorMsg) {
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    /**
     * Reads the code from the type, so a null type makes this and toString throw
     * NullPointerException.
     */
    public int getErrorCode() {
        return errorType.getErrorCode();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        // Example: the network type with message "timeout" gives LCMError{errorCode=901,
        // errorType=LCM_NETWORK_ERROR, errorMsg=timeout}.
        return "LCMError{errorCode=" + getErrorCode() + ", errorType=" + errorType + ", errorMsg=" + errorMsg + "}";
    }
}
