/*
 * Holds one order from parsed purchase data as public mutable fields. isPurchased compares the
 * state with PURCHASED and needs a non-null purchaseState, since equals is called on it.
 */
package welnetra.testas.du.billing;

public class PurchaseInfo {

    public PurchaseState purchaseState;
    public String notificationId;
    public String productId;
    public String orderId;
    public long purchaseTime;
    public String developerPayload;
    
    public PurchaseInfo(PurchaseState purchaseState, 
    		String notificationId,
    		String productId,
    		String orderId,
    		long purchaseTime,
    		String developerPayload) {
    	this.purchaseState = purchaseState;
    	this.notificationId = notificationId;
    	this.productId = productId;
    	this.orderId = orderId;
    	this.purchaseTime = purchaseTime;
    	this.developerPayload = developerPayload;
    }
    
    public boolean isPurchased() {
    	return this.purchaseState.equals(PurchaseState.PURCHASED);
    }
}
