/*
 * Billing response codes in ordinal order, so fromIndex(0) gives RESULT_OK and 4 gives
 * RESULT_ITEM_UNAVAILABLE. Negative or too-large indexes, such as 7, fall back to RESULT_ERROR.
 */
package welnetra.testas.du.billing;

public enum ResponseCode {
    RESULT_OK,
    
    RESULT_USER_CANCELED,
    
    RESULT_SERVICE_UNAVAILABLE,
    
    RESULT_BILLING_UNAVAILABLE,
    
    RESULT_ITEM_UNAVAILABLE,
    
    RESULT_DEVELOPER_ERROR,
    
    RESULT_ERROR;
    public static ResponseCode fromIndex(int index) {
        ResponseCode[] values = values();
        if (index < 0 || index >= values.length) {
            return RESULT_ERROR;
        }
        return values[index];
    }
}
