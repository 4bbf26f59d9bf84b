package com.evratra.rembrowse.terminal;

/**
 * Prompt callbacks. Each blocks until the user answers.
 */
public interface SshPrompts {

  /** Password or keyboard-interactive round: one prompt line → answer. */
  String askPassword(boolean isPassword, String prompt) throws InterruptedException;

  /** A password just authenticated. */
  void passwordAccepted(String password);

  /** Confirmation for a new/changed host key. */
  boolean confirmHostKey(HostKeyCheck check) throws InterruptedException;
}
