/*
 * Declares host key lookup by host and port, plus storage once a HostKeyCheck is trusted.
 */
package com.evratra.rembrowse.terminal;

import kotlin.Pair;

/**
 * The known_hosts seam: looks up the key already trusted for a host and stores newly
 * trusted ones.
 */
public interface HostKeyStore {

  Pair knownKey(String host, int port);

  /** Persist the key described by [check]. */
  void remember(HostKeyCheck check);
}
