// Stand-in for the billing library's SubscriptionManager: no store is reached. The product details
// are what a test set with setProductDetails, null before that; a purchase launched without them
// fails, and a launched purchase stays pending until a test grants premium access.
package io.ads.mediation.billing;

import android.app.Activity;

public final class SubscriptionManager {

    public static final SubscriptionManager INSTANCE = new SubscriptionManager();

    private String price;
    private String trialInfo;

    private SubscriptionManager() {
    }

    public String getPrice() {
        return price;
    }

    public String getTrialInfo() {
        return trialInfo;
    }

    public void setProductDetails(String price, String trialInfo) {
        this.price = price;
        this.trialInfo = trialInfo;
    }

    public void launchPurchaseFlow(Activity activity) {
        if (price == null) {
            throw new IllegalStateException("No product details to purchase");
        }
    }
}
