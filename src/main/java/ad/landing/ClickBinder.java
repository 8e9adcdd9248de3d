/*
 * Collects views inside one root view and gives them a shared click listener: callers chain of,
 * addTarget or addTargets, then setClickListener.
 */
package ad.landing;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import app.reader.res.AppResources.IdRes;

public class ClickBinder {
  private final View view;
  private final Set<View> targets = new HashSet<>();

  private ClickBinder(View view) {
    this.view = view;
  }

  public static ClickBinder of(View view) {
    return new ClickBinder(view);
  }

  public ClickBinder addTarget(int id) {
    // IdRes.none and ids not found under the root are skipped without error.
    if (id == IdRes.none) {
      return this;
    }

    View target = view.findViewById(id);
    if (target != null) {
      targets.add(target);
    }

    return this;
  }

  public ClickBinder addTargets(Set<Integer> ids) {
    for (final Integer id : ids) {
      // IdRes.self means the root view itself and is handled only here, not in addTarget; the set
      // drops duplicates.
      if (id == IdRes.self) {
        targets.add(view);
        continue;
      }
      addTarget(id);
    }
    return this;
  }

  /**
   * Only views collected before this call get the listener.
   */
  public void setClickListener(View.OnClickListener listener) {
    for (View target : targets) {
      target.setOnClickListener(listener);
    }
  }
}
