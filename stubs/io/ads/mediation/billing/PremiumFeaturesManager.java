// Stand-in for the billing library's PremiumFeaturesManager: no store is reached, so premium
// access is false until a test grants it with setPremiumAccess(true).
package io.ads.mediation.billing;

public final class PremiumFeaturesManager {

    public static final PremiumFeaturesManager INSTANCE = new PremiumFeaturesManager();

    private boolean premiumAccess;

    private PremiumFeaturesManager() {
    }

    public boolean hasPremiumAccess() {
        return premiumAccess;
    }

    public void setPremiumAccess(boolean premiumAccess) {
        this.premiumAccess = premiumAccess;
    }
}
