package com.evratra.rembrowse.data;

import java.io.File;

/**
 * Installing needs canInstallPackages; install reports an InstallOutcome instead of throwing.
 */
public interface UpdateInstaller {
    boolean canInstallPackages();

    InstallOutcome install(File file, AvailableUpdate availableUpdate);
}
