/*
 * Concrete builder over a ProtoMessage. clone delegates to copyBuilder, and the default instance
 * comes from the inherited defaultInstance field.
 */
package unnamed;

public final class ProtoMessageWrapper extends MessageBuilder implements BuilderContract {
    public ProtoMessageWrapper(ProtoMessage msg) {
        super(msg);
    }

    @Override
    public final Object clone() {
        return copyBuilder();
    }

    @Override
    public final ProtoMessage getDefaultInstanceForType() {
        return defaultInstance;
    }
}
