/*
 * Purchase states indexed by numeric code, so 0 gives PURCHASED. fromIndex maps out-of-range
 * codes, such as 5, to CANCELED.
 */
package welnetra.testas.du.billing;

public enum PurchaseState {
    PURCHASED, CANCELED, REFUNDED;

    public static PurchaseState fromIndex(int index) {
        PurchaseState[] values = values();
        if (index < 0 || index >= values.length) {
            return CANCELED;
        }
        return values[index];
    }
}
