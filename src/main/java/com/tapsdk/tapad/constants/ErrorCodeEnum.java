/*
 * Fixed pairs of a negative code and a message that listeners receive through onError. Callers
 * always pass getCode() and getDesc() of the same constant together. DirichletAdNative uses every
 * constant except CONTAINER_NULL.
 */
package com.tapsdk.tapad.constants;

/**
 * Error codes that the SDK reports to app listeners.
 */
public enum ErrorCodeEnum {
    NOT_INITIALIZED(-1001, "SDK is not initialized"),
    NO_NETWORK_READY(-1002, "No ad network is ready"),
    INVALID_REQUEST(-1003, "Ad request is invalid"),
    LOAD_FAILED(-1004, "Ad failed to load"),
    CONTAINER_NULL(-1005, "Ad container is null");

    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
