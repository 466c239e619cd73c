/*
 * Abstract list base that marks its subclasses as RandomAccess and passes false to the superclass
 * constructor.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class AbstractRandomAccessList extends ads_mobile_sdk.j implements RandomAccess, CollectionContract {
    protected AbstractRandomAccessList() {
        super(false);
    }
}
