package com.pelrifen.alplib.utils;

/**
 * Application exception carrying an error type and, for HTTP failures, the response code and body.
 */
@SuppressWarnings({"DefaultFileTemplate", "WeakerAccess", "unused"})
public class Echo360Exception extends Exception {
    // These defaults remain when a constructor does not set them: UNKNOWN_ERROR, code 0 and an
    // empty server message.
    private String errorType = "UNKNOWN_ERROR";

    private int responseCode = 0;
    private String serverMessage = "";

    public Echo360Exception(String message) {
        super(message);
    }

    public Echo360Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Echo360Exception(String type, String message) {
        super(message);
        this.errorType = type;
    }

    public Echo360Exception(String type, String message, Throwable cause) {
        super(message, cause);
        this.errorType = type;
    }

    /**
     * This constructor is mainly meant to pass information about an error from an HTTP response
     *
     * @param type           Not used; the error type is always SERVER_ERROR.
     * @param message        The exception message
     * @param responseCode   The HTTP response code returned from the error
     * @param serverMessage  The server response body
     */
    public Echo360Exception(String type, String message, int responseCode, String serverMessage) {
        super(message);
        errorType = "SERVER_ERROR";
        this.responseCode = responseCode;
        this.serverMessage = serverMessage;
    }

    // Always marks the error as SERVER_ERROR; this constructor takes no type parameter.
    public Echo360Exception(String message, int responseCode, String serverMessage, Throwable cause) {
        super(message, cause);
        errorType = "SERVER_ERROR";
        this.responseCode = responseCode;
        this.serverMessage = serverMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    // 0 means no HTTP response code was supplied.
    public int getResponseCode() { return responseCode; }

    public String getServerMessage() { return serverMessage; }
}
