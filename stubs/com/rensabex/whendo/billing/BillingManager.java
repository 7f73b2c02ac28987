/*
 * Stand-in for the Play billing service, which is not rebuilt here. Written from its callers
 * (ui/HomeActivity, ui/UpgradeProActivity, ui/UpgradeProDialog). It sells nothing: a purchase
 * is answered with a message that purchases are not available, and it never marks the Pro
 * features paid (prefs file HomeActivity.PAID_FEATURES, key PAID_FEATURES_1 stays unset).
 */
package com.rensabex.whendo.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.rensabex.whendo.R;

public class BillingManager {

    private static BillingManager sInstance;

    private BillingManager() {
    }

    /** The shared instance; made again after destroy(). Never null. */
    public static synchronized BillingManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new BillingManager();
        return sInstance;
    }

    public void initiatePurchaseFlow(Activity activity) {
        Toast.makeText(activity, R.string.billing_not_available, Toast.LENGTH_LONG).show();
    }

    public void destroy() {
        synchronized (BillingManager.class) {
            if (sInstance == this)
                sInstance = null;
        }
    }
}
