/*
 * invoke returns one of owner's values, picked by the index given at construction. Index 0 reads
 * value from the StateValue held by owner.lazyState; any other index converts owner.source with
 * ValueConverter.
 */
package unnamed;

public final class LazyValueSupplier implements ValueFactory {

    public final ValueOwner owner;
    public final int index;

    public LazyValueSupplier(ValueOwner owner, int id) {
        this.index = id;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        int index = this.index;
        ValueOwner instance = this.owner;
        switch (index) {
            case 0:
                return ((StateValue) instance.lazyState.getValue()).value;
            default:
                return ValueConverter.convert(instance.source);
        }
    }
}
