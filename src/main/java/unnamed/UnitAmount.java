/*
 * Provider whose amount is always 1 and whose type is empty.
 */
package unnamed;

public final class UnitAmount implements AmountProvider {
    @Override
    public final int getAmount() {
        return 1;
    }

    @Override
    public final String getType() {
        return "";
    }
}
