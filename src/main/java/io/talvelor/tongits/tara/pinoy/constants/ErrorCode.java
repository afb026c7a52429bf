/*
 * Each constant carries the fixed integer that getErrorCode returns: 1 for a cancelled Facebook
 * login and 2 for a failed one.
 */
package io.talvelor.tongits.tara.pinoy.constants;

/**
 * Error codes passed to native code through onNativeLoginFailed.
 */
public enum ErrorCode {
    FACEBOOK_LOGIN_CANCEL(1),
    FACEBOOK_LOGIN_ERROR(2);

    private final int errorCode;

    ErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
