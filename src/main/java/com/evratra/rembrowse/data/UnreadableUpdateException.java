/*
 * An IOException with a fixed message for update information that cannot be read.
 */
package com.evratra.rembrowse.data;

import java.io.IOException;

public final class UnreadableUpdateException extends IOException {
    public UnreadableUpdateException() {
        super("Unreadable update information");
    }
}
