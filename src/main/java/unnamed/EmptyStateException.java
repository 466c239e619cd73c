/*
 * Checked exception with no message or fields; it signals only by its type.
 */
package unnamed;

public final class EmptyStateException extends Exception {
}
