/*
 * Holds two protected strings; the empty defaults are overwritten at once by the arguments.
 */
package app.privacy.common.Logger;

public class StringPair {
   protected String first;
   protected String second;

   public StringPair(String first, String second) {
      this.first = "";
      this.second = "";
      this.first = first;
      this.second = second;
   }
}
