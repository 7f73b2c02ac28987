/*
 * Builds a modal alert offering the pro version that cannot be cancelled with the back key or an
 * outside touch, so it closes only through its two buttons. Both buttons share one listener that
 * branches on which button was pressed; OK either opens UpgradeProActivity or starts the purchase
 * flow directly, depending on showUpgradeProActivity.
 */
package com.rensabex.whendo.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.rensabex.whendo.R;
import com.rensabex.whendo.billing.BillingManager;

/**
 * UpgradeProDialog class is used for displaying the dialog which encourages user
 * for pro version upgradation.
 */

public class UpgradeProDialog extends AlertDialog {

    /**
     * Picks the OK action: true opens the upgrade screen, false skips it and calls BillingManager
     * directly.
     */
    private boolean showUpgradeProActivity = true;

    public UpgradeProDialog(Activity activity) {
        super(activity);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitle(activity.getString(R.string.prefs_pro));
        setMessage(activity.getString(R.string.prefs_pro_summary));

        // One listener is attached to both buttons; its which argument tells them apart.
        DialogInterface.OnClickListener clickHandler = create(activity);

        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), clickHandler);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), clickHandler);
    }

    private DialogInterface.OnClickListener create(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case AlertDialog.BUTTON_NEGATIVE:
                        dismiss();
                        break;

                    case AlertDialog.BUTTON_POSITIVE:
                        if(showUpgradeProActivity) {
                            Intent intent_upgradepro = new Intent(activity,UpgradeProActivity.class);
                            activity.startActivity(intent_upgradepro);
                        }
                        else {
                            BillingManager billingManager = BillingManager.getInstance(activity.getApplicationContext());
                            if(billingManager != null) {
                                billingManager.initiatePurchaseFlow(activity);
                            }
                        }
                        // Dismissal follows either OK branch, so the dialog closes even when
                        // getInstance returns null and no purchase starts.
                        dismiss();
                        break;
                }
            }
        };
    }
}
