/* Stand-in for PhoneGap's plug-in result (PhoneGap is not served): a status and a message. */
package com.phonegap.api;

public class PluginResult {
    public enum Status {
        OK, ERROR, INVALID_ACTION, JSON_EXCEPTION, INSTANTIATION_EXCEPTION
    }

    private final Status status;
    private final String message;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
