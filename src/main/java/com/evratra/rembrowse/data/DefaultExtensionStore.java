package com.evratra.rembrowse.data;

/**
 * Two one-way flags about the default blocker extension, kept between runs.
 */
public interface DefaultExtensionStore {
    boolean getBlockerMovedToUblock();

    boolean getDefaultBlockerProvisioned();

    void setBlockerMovedToUblock(boolean moved);

    void setDefaultBlockerProvisioned(boolean provisioned);
}
