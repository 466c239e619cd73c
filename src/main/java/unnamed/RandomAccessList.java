/*
 * Abstract random-access list base that passes false to its superclass constructor.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class RandomAccessList extends ads_mobile_sdk.j implements RandomAccess, CollectionContract {
   protected RandomAccessList() {
      super(false);
   }
}
