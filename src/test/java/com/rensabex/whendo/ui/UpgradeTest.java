/*
 * Tests the route to Pro from the home screen. setUp calls TestSupport.restartProcess, builds
 * HomeActivity and keeps the preferences that hold the PAID_FEATURES_1 flag. One test goes through
 * the batch-add gate's dialog to the upgrade screen, taps buy and comes back; another uses the
 * drawer's Pro item before and after the flag is written. Results are checked through the shown
 * dialog, toasts and the next started activity, with the main looper idled between steps.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The way to Pro, which this build cannot sell, and the gates it opens once paid. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private HomeActivity home;
    /**
     * The preferences file that HomeActivity reads for the paid flag; the tests read and write it
     * directly.
     */
    private SharedPreferences paid;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        paid = home.getSharedPreferences(HomeActivity.PAID_FEATURES, Context.MODE_PRIVATE);
    }

    @Test
    public void unpaidBatchAddLeadsToTheUpgradeScreenWhichSellsNothing() {
        home.findViewById(R.id.fab).performClick();
        idle();
        menu(R.id.batchAdd);
        UpgradeProDialog offer = (UpgradeProDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The positive button closes the offer and starts UpgradeProActivity, which startNext then
        // builds from home's next started intent.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(offer.isShowing());

        UpgradeProActivity upgrade = TestSupport.startNext(home, UpgradeProActivity.class).get();
        ArrayList<View> features = new ArrayList<>();
        // Collects views under the container whose text contains the pro_features string; exactly
        // one must match.
        upgrade.findViewById(R.id.container).findViewsWithText(features, upgrade.getString(R.string.pro_features),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, features.size());
        // Buying gives the billing_not_available toast and leaves the paid flag false.
        upgrade.findViewById(R.id.upgrade_pro).performClick();
        assertEquals(upgrade.getString(R.string.billing_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(paid.getBoolean(HomeActivity.PAID_FEATURES_1, false));
        // The Up button finishes the upgrade screen, so the home activity can be driven again.
        up(upgrade);
        assertTrue(upgrade.isFinishing());

        // Still unpaid: the gate asks again.
        menu(R.id.batchAdd);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeProDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerProOpensTheUpgradeScreenUnpaidAndSaysAlreadyUpgradedOncePaid() {
        drawerPro();
        TestSupport.startNext(home, UpgradeProActivity.class);

        // commit writes synchronously, so the drawer tap below already sees the flag as paid.
        paid.edit().putBoolean(HomeActivity.PAID_FEATURES_1, true).commit();
        drawerPro();
        assertEquals(home.getString(R.string.already_upgraded), ShadowToast.getTextOfLatestToast());
        // Once paid, the drawer item shows a toast and starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ------------------------------------------------------------------------------------------

    private void drawerPro() {
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // Calls the activity's drawer handler directly with the menu item, rather than tapping the
        // drawer.
        home.onNavigationItemSelected(drawer.findItem(R.id.nav_pro));
    }

    /** Taps the home toolbar's options-menu item; fails if the menu lacks it. */
    private void menu(int id) {
        idle();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when the menu has no item with this id, so a
        // missing item fails the test here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Taps the toolbar's Up button. */
    private static void up(UpgradeProActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The Up button is taken to be an ImageButton child of the toolbar; every such child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
