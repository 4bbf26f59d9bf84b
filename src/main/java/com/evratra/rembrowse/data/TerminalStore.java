package com.evratra.rembrowse.data;

import java.util.List;

/**
 * Terminal data is loaded and saved per list, each list replaced as a whole.
 */
public interface TerminalStore {
    List loadCommandHistory();

    List loadHosts();

    List loadKeys();

    List loadKnownHosts();

    TerminalSettings loadSettings();

    void saveCommandHistory(List commands);

    void saveHosts(List hosts);

    void saveKeys(List keys);

    void saveKnownHosts(List knownHosts);

    void saveSettings(TerminalSettings settings);
}
