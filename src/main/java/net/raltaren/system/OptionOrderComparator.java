/*
 * Orders OptionLK objects by number, ascending for MODE_ASC and descending for any other mode;
 * lock numbers 3 and 5 give -2 ascending. Any pair that is not two OptionLK objects compares as
 * -1.
 */
package net.raltaren.system;

import java.util.Comparator;

public class OptionOrderComparator implements Comparator {
   public static final int MODE_ASC = 0;
   public static final int MODE_DESC = 1;
   int mode;

   public OptionOrderComparator(int pMode) {
      this.mode = 0;
      this.mode = pMode;
   }

   @Override
   public int compare(Object o1, Object o2) {
      if (o1 instanceof OptionLK && o2 instanceof OptionLK) {
         OptionLK lock1 = (OptionLK)o1;
         OptionLK lock2 = (OptionLK)o2;
         return this.mode == MODE_ASC ? lock1.number - lock2.number : lock2.number - lock1.number;
      } else {
         return -1;
      }
   }
}
