/*
 * A checked exception with a fixed message saying an extension installation was cancelled.
 */
package com.evratra.rembrowse.engine;

public final class ExtensionInstallCancelledException extends Exception {
    public ExtensionInstallCancelledException() {
        super("Extension installation was cancelled");
    }
}
