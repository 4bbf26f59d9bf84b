/*
 * An IOException that records an HTTP status code, keeps it in a field and repeats it in the
 * message.
 */
package com.evratra.rembrowse.data;

import java.io.IOException;

public final class UpdateHttpException extends IOException {
    private final int code;

    public UpdateHttpException(int code) {
        // For code 404 the message is "HTTP 404".
        super("HTTP " + code);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
