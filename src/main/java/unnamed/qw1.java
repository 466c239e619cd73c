/*
 * Four fixed named constants. equals is not overridden, so instances compare by identity, and
 * toString returns the given name.
 */
package unnamed;

public final class qw1 {
    public static final qw1 TINK = new qw1("TINK");
    public static final qw1 CRUNCHY = new qw1("CRUNCHY");
    public static final qw1 LEGACY = new qw1("LEGACY");
    public static final qw1 NO_PREFIX = new qw1("NO_PREFIX");
    public final String name;

    public qw1(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
