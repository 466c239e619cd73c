/*
 * An immutable pair of a KeyAgreementSpec and a PairedValue, both fixed by the constructor in that
 * argument order.
 */
package unnamed;

public final class ResultPair {
    public final PairedValue secondValue;
    public final KeyAgreementSpec firstValue;

    public ResultPair(KeyAgreementSpec firstValue, PairedValue secondValue) {
        this.secondValue = secondValue;
        this.firstValue = firstValue;
    }
}
