/*
 * Message contract that exposes one long value and its default instance.
 */
package unnamed;

public interface LongValueMessage extends xb1 {
   @Override
   wb1 getDefaultInstanceForType();

   long getValue();

   @Override
   boolean isInitialized();
}
