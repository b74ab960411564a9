package unnamed;

import java.util.List;

/**
 * Stand-in for the billing library's product details listener.
 */
public interface SkuDetailsListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
