/*
 * Public mutable fields: a list of ad item lists, failure count, loading flag, lastAttempt.
 */
package ad.landing;

import java.util.LinkedList;

public class AdQueueState {
  public long lastAttempt;
  public LinkedList<AdItemList> items = new LinkedList<>();
  public int failures = 0;
  public boolean loading = false;
}
