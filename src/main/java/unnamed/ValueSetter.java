/*
 * Stores its fixed long under ValueKeys.LONG_KEY in the ValueStore it is invoked on and returns
 * null.
 */
package unnamed;

public final class ValueSetter implements Invokable {
    public final long value;

    public ValueSetter(long value) {
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        // Any argument that is not a ValueStore throws ClassCastException.
        ValueStore store = (ValueStore) obj;
        store.putLong(ValueKeys.LONG_KEY, this.value);
        return null;
    }
}
