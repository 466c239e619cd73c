/*
 * Adapts a GeneratorSequence to Iterable. Each iterator() call creates a fresh GeneratorIterator
 * over the same source.
 */
package unnamed;

import java.util.Iterator;

public final class SequenceIterable implements Iterable, MappedMarker {
    public final GeneratorSequence source;

    public SequenceIterable(GeneratorSequence source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new GeneratorIterator(this.source);
    }
}
