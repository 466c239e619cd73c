/*
 * Serialization failure for an unknown field. The index constructor builds its message with
 * Strings.append from the index and an "An unknown field for index" prefix.
 */
package unnamed;

public class UnknownFieldException extends SerializationFailure {
    public UnknownFieldException(int i) {
        super(Strings.append(i, "An unknown field for index "));
    }

    public UnknownFieldException(String message) {
        super(message);
    }
}
