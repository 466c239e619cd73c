/*
 * Message type exposing a single int value plus its default instance.
 */
package unnamed;

public interface IntValueMessage extends MessageLiteOrBuilder {
    @Override
    MessageLite getDefaultInstanceForType();

    int getValue();

    @Override
    boolean isInitialized();
}
