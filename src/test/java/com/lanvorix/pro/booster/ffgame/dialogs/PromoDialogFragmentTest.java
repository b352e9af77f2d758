/*
 * Drives PromoDialogFragment through MainActivity or a plain FragmentActivity and checks each way
 * out of it: the tabs, the start button's purchase outcomes, the close icon, and showing after
 * state is saved. Billing state lives in two shared singletons that resetBilling restores before
 * every test. The helpers find the dialog by its "PromoDialog" tag and run the main looper, either
 * until idle or forward by a set time, so delayed premium checks fire on a simulated clock.
 */
package com.lanvorix.pro.booster.ffgame.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanvorix.pro.booster.ffgame.MainActivity;
import com.lanvorix.pro.booster.ffgame.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.ads.mediation.billing.PremiumFeaturesManager;
import io.ads.mediation.billing.SubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class PromoDialogFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test because the singletons keep whatever the previous test set, such as
     * premium access granted.
     */
    @Before
    public void resetBilling() {
        PremiumFeaturesManager.INSTANCE.setPremiumAccess(false);
        SubscriptionManager.INSTANCE.setProductDetails("$4.99", "P3D");
    }

    /**
     * Each call builds a new activity and replaces controller and activity, so later helpers read
     * the newer dialog.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private PromoDialogFragment dialog() {
        return (PromoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PromoDialog");
    }

    private <T extends View> T view(int id) {
        return dialog().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock forward and runs each delayed post that falls due; the polling
     * tests rely on this instead of real waiting.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Drawables are compared by the resource id they were created from, since the objects
     * themselves differ.
     */
    private int drawableOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trialIsShownWhenSetAndLayoutTextsKeptWhenEmpty() {
        start();
        assertEquals(activity.getString(R.string.after_free_3_day_trial), text(R.id.tv_trial));

        // Empty price and trial strings leave the layout's own texts in place rather than blanking
        // the lines.
        SubscriptionManager.INSTANCE.setProductDetails("", "");
        start();
        assertEquals(activity.getString(R.string.monthly_subscription), text(R.id.tv_sub));
        assertEquals(activity.getString(R.string.free_trial), text(R.id.tv_trial));
    }

    private void assertTab(int selectedTab, int otherTab, int buttonText, int priceLines, int featureIcon) {
        assertEquals(activity.getColor(R.color.white), ((TextView) view(selectedTab)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.grey), ((TextView) view(otherTab)).getCurrentTextColor());
        assertEquals(activity.getString(buttonText), text(R.id.btn_start));
        // priceLines is a visibility constant, checked on both the price line and the trial line.
        assertEquals(priceLines, view(R.id.tv_sub).getVisibility());
        assertEquals(priceLines, view(R.id.tv_trial).getVisibility());
        assertEquals(featureIcon, drawableOf(R.id.iv_quick));
        assertEquals(featureIcon, drawableOf(R.id.iv_ads));
    }

    @Test
    public void tabsSwapColoursIconsButtonTextAndPriceLines() {
        start();
        click(R.id.tv_basic);
        assertTab(R.id.tv_basic, R.id.tv_premium, R.string.continue_with_basic, View.GONE, R.drawable.ic_close);
        click(R.id.tv_premium);
        assertTab(R.id.tv_premium, R.id.tv_basic, R.string.start_free_trial, View.VISIBLE, R.drawable.ic_done);
    }

    @Test
    public void continueWithBasicRunsCallerListenerAndCloses() {
        start();
        // Choosing Basic turns the start button into the Basic action, which runs the listener
        // MainActivity passed, here finish.
        click(R.id.tv_basic);
        click(R.id.btn_start);
        assertTrue(activity.isFinishing());
        assertNull(dialog());
    }

    @Test
    public void purchaseWhenAlreadyPremiumTellsSoAndCloses() {
        // With premium already granted, pressing the button only tells the user and dismisses; the
        // activity is not finishing, so the success listener did not run.
        PremiumFeaturesManager.INSTANCE.setPremiumAccess(true);
        start();
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.you_already_have_premium_access), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void purchaseLaunchFailureTellsBillingNotReadyAndEnablesButton() {
        // A null price makes launchPurchaseFlow throw, and the test expects a billing-not-ready
        // toast and an enabled, fully opaque button.
        SubscriptionManager.INSTANCE.setProductDetails(null, null);
        start();
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.billing_service_not_ready_please_try_again),
                ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btn_start).isEnabled());
        assertEquals(1.0f, view(R.id.btn_start).getAlpha(), 0f);
    }

    @Test
    public void premiumGrantedWhilePollingTellsSuccessRunsCallerListenerAndCloses() {
        start();
        click(R.id.btn_start);
        // While a purchase is pending, the button is disabled and dimmed to half opacity.
        assertFalse(view(R.id.btn_start).isEnabled());
        assertEquals(0.5f, view(R.id.btn_start).getAlpha(), 0f);
        // No toast after a full second with premium still false; granting it and advancing 500 ms
        // more shows success, so a check falls within that window.
        advance(1000);
        assertNull(ShadowToast.getTextOfLatestToast());

        PremiumFeaturesManager.INSTANCE.setPremiumAccess(true);
        advance(500);
        assertEquals(activity.getString(R.string.subscription_successful_enjoy_unlimited_premium_access),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(dialog());
    }

    @Test
    public void purchaseNeverGrantedGivesButtonBackAfterSixtySecondsAndDialogStays() {
        start();
        click(R.id.btn_start);
        // At 59,900 ms the button is still locked; 100 ms later, at sixty seconds, it comes back
        // while the dialog stays open.
        advance(59_900);
        assertFalse(view(R.id.btn_start).isEnabled());
        advance(100);
        assertTrue(view(R.id.btn_start).isEnabled());
        assertEquals(1.0f, view(R.id.btn_start).getAlpha(), 0f);
        assertTrue(dialog().getDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeIconClosesDialog() {
        start();
        // The close icon dismisses without calling the listener, so the activity is not finishing.
        click(R.id.iv_close);
        assertNull(dialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showIsSkippedOnceStateIsSaved() {
        start();
        // Stopping the activity saves its state; a show call after that must add no fragment.
        controller.pause().stop();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int fragments = fragmentManager.getFragments().size();
        PromoDialogFragment.show(fragmentManager, activity::finish);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fragments, fragmentManager.getFragments().size());
    }

    @Test
    public void viewDestroyedWhilePollingStopsLaterTicks() {
        start();
        click(R.id.btn_start);
        // Closing while a purchase is pending, then granting premium and running to sixty seconds,
        // must give no toast and no finish, so pending checks end with the view.
        click(R.id.iv_close);
        PremiumFeaturesManager.INSTANCE.setPremiumAccess(true);
        advance(60_000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showWorksFromAnyFragmentActivityWithoutBasicListener() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        boolean[] succeeded = {false};
        PromoDialogFragment.show(host.getSupportFragmentManager(), () -> succeeded[0] = true);
        PromoDialogFragment shown = (PromoDialogFragment) host.getSupportFragmentManager().findFragmentByTag("PromoDialog");
        // With the overload that takes no Basic listener, picking Basic and pressing the button
        // still closes the dialog and never runs the success listener.
        shown.requireView().findViewById(R.id.tv_basic).performClick();
        shown.requireView().findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("PromoDialog"));
        assertFalse(succeeded[0]);
    }
}
