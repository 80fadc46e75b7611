package com.valvator.applications.chronometer;

/**
 * The Interface BackKeyBlocker to allow things to handle/block and consume the
 * back key.
 */
public interface BackKeyBlocker {
  
  /** Should the back be blocked. */
  public boolean blockBack();
}
