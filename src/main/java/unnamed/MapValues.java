/*
 * Presents a CompactHashMap's values as a live Collection: lookups, size and removals go straight
 * to the backing map, so a change made through either one shows in the other. Adding is not
 * supported, and remove, removeAll and retainAll call checkMutable on the map first.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class MapValues extends AbstractCollection<Object> implements Collection<Object>, MapView {
   public final CompactHashMap map;

   public MapValues(CompactHashMap map) {
      this.map = map;
   }

   public final boolean add(Object value) {
      throw new UnsupportedOperationException();
   }

   /**
    * The null check runs first, so a null argument throws NullPointerException rather than
    * UnsupportedOperationException.
    */
   public final boolean addAll(Collection values) {
      values.getClass();
      throw new UnsupportedOperationException();
   }

   public final void clear() {
      this.map.clear();
   }

   public final boolean contains(Object value) {
      return this.map.containsValue(value);
   }

   public final boolean isEmpty() {
      return this.map.isEmpty();
   }

   public final Iterator iterator() {
      CompactHashMap map = this.map;
      map.getClass();
      return new MapIterator(map, 2);
   }

   public final boolean remove(Object value) {
      CompactHashMap map = this.map;
      map.checkMutable();
      // Removes the single entry at the index that indexOfValue returns; a negative index means no
      // entry holds the value, and nothing changes.
      int index = map.indexOfValue(value);
      if (index < 0) {
         return false;
      } else {
         map.removeAt(index);
         return true;
      }
   }

   public final boolean removeAll(Collection values) {
      values.getClass();
      this.map.checkMutable();
      // AbstractCollection carries out removeAll and retainAll by walking this view's iterator and
      // removing through it.
      return super.removeAll(values);
   }

   public final boolean retainAll(Collection values) {
      values.getClass();
      this.map.checkMutable();
      return super.retainAll(values);
   }

   public final int size() {
      return this.map.size;
   }
}
