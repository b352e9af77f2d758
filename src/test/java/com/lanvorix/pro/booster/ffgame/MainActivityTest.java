/*
 * Checks what a fresh MainActivity shows a user without premium access: a PromoDialogFragment
 * under the tag "PromoDialog" that is showing, fills the window both ways, ignores touches outside
 * it, and has the Premium tab's start-trial button text and the price followed by the month
 * suffix.
 */
package com.lanvorix.pro.booster.ffgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanvorix.pro.booster.ffgame.dialogs.PromoDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import io.ads.mediation.billing.PremiumFeaturesManager;
import io.ads.mediation.billing.SubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFullScreenPaywallWithPremiumTabAndPrice() {
        // Both managers are shared singletons, so the test sets them before the activity is built.
        PremiumFeaturesManager.INSTANCE.setPremiumAccess(false);
        // A set price of "$4.99" should appear as "$4.99" followed by R.string.month.
        SubscriptionManager.INSTANCE.setProductDetails("$4.99", null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PromoDialog");
        assertTrue(fragment instanceof PromoDialogFragment);
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        // MATCH_PARENT on width and height is what makes the dialog full screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        assertFalse(Shadows.shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals(activity.getString(R.string.start_free_trial),
                ((Button) fragment.requireView().findViewById(R.id.btn_start)).getText().toString());
        assertEquals("$4.99" + activity.getString(R.string.month),
                ((TextView) fragment.requireView().findViewById(R.id.tv_sub)).getText().toString());
    }
}
