// Stand-in for Fast Android Networking's ANError (no served artifact): a failed request, with the
// server's answer body when the server answered with an error status.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorBody;

    public ANError(Throwable cause) {
        super(cause);
        errorBody = null;
    }

    public ANError(int code, String errorBody) {
        super("HTTP " + code);
        this.errorBody = errorBody;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
