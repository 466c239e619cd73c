/*
 * A message-only exception; the constructor passes its string straight to MessageException.
 */
package unnamed;

/**
 * 用于表示字符串的异常
 */
public final class StringException extends MessageException {
    public StringException(String string) {
        super(string);
    }
}
