/*
 * Declares one call that opens an SSH shell, reporting status and exit through untyped Kotlin
 * callbacks.
 */
package com.evratra.rembrowse.terminal;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface SshConnector {

  SshShell connect(
      SshConnectRequest request,
      SshPrompts prompts,
      HostKeyStore hostKeys,
      Function2 onStatus,
      Function1 onExit);
}
