/*
 * Orders books by negating comparePurchaseTimeTo, so sorts run in the reverse of that method's
 * order.
 */
package app.cloud.books;

import java.util.Comparator;

/**
 * 按照PurchaseTime倒排图书列表
 */
  class PurchaseTimeComparator implements Comparator{
        public int comparePurchaseTime(BookRef bookRef, BookRef other) {
            return -bookRef.comparePurchaseTimeTo(other);
        }

        public int compare(Object o1, Object o2) {
            return comparePurchaseTime((BookRef)o1, (BookRef)o2);
        }
  }
