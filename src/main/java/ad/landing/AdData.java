/*
 * Holds one public flag, active, with no logic of its own.
 */
package ad.landing;

public class AdData {
  public boolean active;

}
