package com.valvator.applications.chronometer;

import android.support.v4.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * The Class ActivityBase.
 */
public abstract class ActivityBase extends FragmentActivity {

  /** The back key blockers. */
  private final Set<BackKeyBlocker> backKeyBlockers = new HashSet<BackKeyBlocker>();

  /**
   * Back is passed on only when no blocker asks to block it; the blockers are checked in no fixed
   * order.
   */
  @Override
  public void onBackPressed() {
    // if any of the blockers would like to block back, leave the back press out
    // here,

    for (BackKeyBlocker thing : backKeyBlockers) {
      if (thing.blockBack()) {
        return;
      }
    }
    super.onBackPressed();
  }

  /**
   * Adds a back key blocker.
   * 
   * @param thing
   *          the thing
   */
  public void addBackKeyBlocker(BackKeyBlocker thing) {
    // Held in a set, so adding the same blocker twice keeps one entry, and one remove takes it
    // out.
    backKeyBlockers.add(thing);
  }

  /**
   * Removes the back key blocker.
   * 
   * @param thing
   *          the thing
   */
  public void removeBackKeyBlocker(BackKeyBlocker thing) {
    backKeyBlockers.remove(thing);
  }

}
