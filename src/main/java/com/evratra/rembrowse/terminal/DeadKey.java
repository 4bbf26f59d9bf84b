/*
 * Wraps one mutable int so a pending accent can be shared and updated by reference.
 */
package com.evratra.rembrowse.terminal;

/**
 * The combining character for a pending dead key, or {@code 0} when none is pending.
 */
public final class DeadKey {

  private int accent;

  public final int getAccent() {
    return accent;
  }

  public final void setAccent(int accent) {
    this.accent = accent;
  }
}
