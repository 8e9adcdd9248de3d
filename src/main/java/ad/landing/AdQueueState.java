package ad.landing;

import java.util.LinkedList;

public class AdQueueState {
  public long timestamp;
  public LinkedList<AdItemList> queue = new LinkedList<>();
  public int index = 0;
  public boolean busy = false;
}
