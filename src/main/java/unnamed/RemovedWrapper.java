/*
 * Holds a removed item; toString prints it as Removed[item].
 */
package unnamed;

public final class RemovedWrapper {
   public final RemovableItem item;

   public RemovedWrapper(RemovableItem item) {
      this.item = item;
   }

   @Override
   public final String toString() {
      return "Removed[" + this.item + "]";
   }
}
