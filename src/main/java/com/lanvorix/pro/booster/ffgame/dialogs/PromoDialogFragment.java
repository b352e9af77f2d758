/*
 * Shows a full-screen dialog with two plan tabs, premium and basic, and a start button that acts
 * on whichever tab is selected. On the premium tab the button hands the activity to
 * SubscriptionManager's purchase flow, disables itself, then polls PremiumFeaturesManager on a
 * main-thread handler every 500 ms until access is reported, the fragment detaches, or a 60-second
 * timeout ends polling. Success and basic choices reach the caller through listeners set by the
 * static show methods, after which the dialog dismisses itself. The click handlers, the polling
 * runnable and view teardown share isPremiumTabSelected, isPolling and stateChecker.
 */
package com.lanvorix.pro.booster.ffgame.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lanvorix.pro.booster.ffgame.R;

import io.ads.mediation.billing.PremiumFeaturesManager;
import io.ads.mediation.billing.SubscriptionManager;

public class PromoDialogFragment extends DialogFragment {

    private static final String TAG = "PromoDialog";

    private TextView tvPremium;
    private TextView tvBasic;
    private TextView tvSub;
    private TextView tvTrial;

    private Button btnStart;
    private ImageView ivTrick;
    private ImageView ivQuick;
    private ImageView ivAds;

    private ImageView ivClose;

    /**
     * Decides what the start button does when tapped; it starts true to match the premium tab that
     * setupTabSwitcher selects first.
     */
    private boolean isPremiumTabSelected = true;
    /**
     * Bound to the main looper, so polling checks and the timeout run on the UI thread and can
     * touch views and show toasts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so stopPollingSubscriptionState can remove its pending repost.
     */
    private Runnable stateChecker;
    /**
     * Prevents a second polling chain and lets the timeout act only while a check is still
     * pending.
     */
    private boolean isPolling = false;
    /**
     * Plain fields that are not saved in the arguments, so a copy recreated from saved state has
     * both listeners null and their callbacks are skipped.
     */
    private OnSubscriptionSuccessListener onSubscriptionSuccessListener;
    private OnBasicSelectedListener onBasicSelectedListener;

    public interface OnBasicSelectedListener {
        void onBasicSelected();
    }

    public interface OnSubscriptionSuccessListener {
        void onSuccess();
    }

    /**
     * Same as the three-argument form with no basic-plan listener.
     */
    public static void show(FragmentManager fragmentManager, OnSubscriptionSuccessListener listener) {
        show(fragmentManager, listener, null);
    }

    public static void show(FragmentManager fragmentManager, OnSubscriptionSuccessListener listener,
            OnBasicSelectedListener basicListener) {
        // Skips showing once the manager's state is saved, because committing a fragment
        // transaction at that point throws IllegalStateException.
        if (fragmentManager.isStateSaved())
            return;
        PromoDialogFragment dialog = newInstance();
        dialog.onSubscriptionSuccessListener = listener;
        dialog.onBasicSelectedListener = basicListener;
        // showNow commits at once, so the dialog is attached before this method returns.
        dialog.showNow(fragmentManager, TAG);
    }

    public static PromoDialogFragment newInstance() {
        return new PromoDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_SENSIPRO_FullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promo_frag, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops polling and re-enables the button when the view goes away, so no check stays
        // queued against a destroyed view.
        stopPollingSubscriptionState();
        resetButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Fills the screen with a transparent window background, so only the inflated
                // layout's own background is visible.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // No dimming behind the full-screen dialog
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
        if (getDialog() != null) {
            // Outside taps never close the dialog; the close icon, the basic choice and the
            // purchase outcomes close it through dismiss.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be looked up first, because the tab switcher, the button listener and the
        // price display all work through these fields.
        initViews(view);
        setupTabSwitcher();
        setupButtons();
        updatePriceDisplay();
    }

    private void initViews(View view) {
        tvPremium = view.findViewById(R.id.tv_premium);
        tvBasic = view.findViewById(R.id.tv_basic);
        tvSub = view.findViewById(R.id.tv_sub);
        tvTrial = view.findViewById(R.id.tv_trial);

        btnStart = view.findViewById(R.id.btn_start);
        ivTrick = view.findViewById(R.id.iv_trick);
        ivQuick = view.findViewById(R.id.iv_quick);
        ivAds = view.findViewById(R.id.iv_ads);

        ivClose = view.findViewById(R.id.iv_close);

        // Each view is null-checked here and below, so a layout without one of these ids still
        // works.
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> {
                dismiss();
            });
        }
    }

    private void updatePriceDisplay() {
        try {
            SubscriptionManager subscriptionManager = SubscriptionManager.INSTANCE;

            String price = subscriptionManager.getPrice();
            // The price is shown only when non-empty, with the month resource appended; for
            // example "$4.99" followed by "/month" gives "$4.99/month".
            if (price != null && !price.isEmpty()) {
                if (tvSub != null) {
                    tvSub.setText(price + getString(R.string.month));
                }
            }

            String trialInfo = subscriptionManager.getTrialInfo();
            // trialInfo only decides whether the label changes; the text shown is the fixed
            // resource, not trialInfo itself.
            if (trialInfo != null && !trialInfo.isEmpty()) {
                if (tvTrial != null) {
                    tvTrial.setText(getString(R.string.after_free_3_day_trial));
                }
            }
        } catch (Exception e) {
            // Keep the layout's default texts if billing data is unavailable
        }
    }

    private void setupTabSwitcher() {
        // Applies the premium state before the listeners are attached, so the first view matches
        // isPremiumTabSelected being true.
        selectPremiumTab();

        if (tvPremium != null) {
            tvPremium.setOnClickListener(v -> selectPremiumTab());
        }

        if (tvBasic != null) {
            tvBasic.setOnClickListener(v -> selectBasicTab());
        }
    }

    /**
     * Highlights the premium tab, marks all three feature icons as included, labels the button for
     * the trial, and shows the price and trial lines.
     */
    private void selectPremiumTab() {
        isPremiumTabSelected = true;

        if (tvPremium != null) {
            tvPremium.setBackgroundResource(R.color.red);
            tvPremium.setTextColor(getResources().getColor(R.color.white));
        }
        if (tvBasic != null) {
            tvBasic.setBackgroundColor(Color.TRANSPARENT);
            tvBasic.setTextColor(getResources().getColor(R.color.grey));
        }

        if (ivTrick != null)
            ivTrick.setImageResource(R.drawable.ic_done);
        if (ivQuick != null)
            ivQuick.setImageResource(R.drawable.ic_done);
        if (ivAds != null)
            ivAds.setImageResource(R.drawable.ic_done);

        if (btnStart != null) {
            btnStart.setText(R.string.start_free_trial);
        }

        if (tvSub != null)
            tvSub.setVisibility(View.VISIBLE);
        if (tvTrial != null)
            tvTrial.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors selectPremiumTab for the basic plan: only the first feature stays marked as
     * included, and the price and trial lines are hidden.
     */
    private void selectBasicTab() {
        isPremiumTabSelected = false;

        if (tvBasic != null) {
            tvBasic.setBackgroundResource(R.color.red);
            tvBasic.setTextColor(getResources().getColor(R.color.white));
        }
        if (tvPremium != null) {
            tvPremium.setBackgroundColor(Color.TRANSPARENT);
            tvPremium.setTextColor(getResources().getColor(R.color.grey));
        }

        if (ivTrick != null)
            ivTrick.setImageResource(R.drawable.ic_done);
        if (ivQuick != null)
            ivQuick.setImageResource(R.drawable.ic_close);
        if (ivAds != null)
            ivAds.setImageResource(R.drawable.ic_close);

        if (btnStart != null) {
            btnStart.setText(R.string.continue_with_basic);
        }

        if (tvSub != null)
            tvSub.setVisibility(View.GONE);
        if (tvTrial != null)
            tvTrial.setVisibility(View.GONE);
    }

    private void setupButtons() {
        if (btnStart != null) {
            btnStart.setOnClickListener(v -> {
                // Reads the tab flag at tap time, so the action always follows the tab selected
                // most recently.
                if (isPremiumTabSelected) {
                    launchPurchaseFlow();
                } else {
                    handleBasicSelected();
                }
            });
        }
    }

    private void handleBasicSelected() {
        // The listener runs before dismiss, while the fragment is still attached.
        if (onBasicSelectedListener != null) {
            onBasicSelectedListener.onBasicSelected();
        }
        dismiss();
    }

    private void launchPurchaseFlow() {
        // When access is already reported, the user sees a toast and the dialog closes; no
        // purchase is launched and the success listener is not called.
        if (PremiumFeaturesManager.INSTANCE.hasPremiumAccess()) {
            Toast.makeText(getContext(), R.string.you_already_have_premium_access, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        // Disables and dims the button to block repeat taps while a purchase is pending;
        // resetButton undoes both.
        if (btnStart != null) {
            btnStart.setEnabled(false);
            btnStart.setAlpha(0.5f);
        }

        try {
            // Polling starts only if the launch call returns normally; if it throws, the button is
            // re-enabled and no polling begins.
            SubscriptionManager.INSTANCE.launchPurchaseFlow(requireActivity());
            startPollingSubscriptionState();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.billing_service_not_ready_please_try_again, Toast.LENGTH_SHORT)
                    .show();
            resetButton();
        }
    }

    private void resetButton() {
        if (btnStart != null) {
            btnStart.setEnabled(true);
            btnStart.setAlpha(1.0f);
        }
    }

    private void startPollingSubscriptionState() {
        // A second call during polling returns early, so only one check chain and one timeout are
        // ever queued.
        if (isPolling)
            return;
        isPolling = true;

        stateChecker = new Runnable() {
            @Override
            public void run() {
                // Ends polling once the fragment is detached or has no context, instead of
                // checking on a dead screen.
                if (!isAdded() || getContext() == null) {
                    stopPollingSubscriptionState();
                    return;
                }

                if (PremiumFeaturesManager.INSTANCE.hasPremiumAccess()) {
                    handleSubscriptionSuccess();
                    return;
                }

                // Reposts itself every 500 ms only while isPolling is set;
                // stopPollingSubscriptionState clears the flag and removes the pending post.
                if (isPolling) {
                    handler.postDelayed(this, 500);
                }
            }
        };

        handler.postDelayed(stateChecker, 500);
        // The timeout is posted as a separate runnable, about 120 checks after the first;
        // handlePollingTimeout checks isPolling, so it does nothing if success or teardown already
        // stopped polling.
        handler.postDelayed(() -> {
            handlePollingTimeout();
        }, 60000);
    }

    private void stopPollingSubscriptionState() {
        isPolling = false;
        // stateChecker stays null until polling first starts, for example when onDestroyView runs
        // before any purchase.
        if (stateChecker != null) {
            handler.removeCallbacks(stateChecker);
        }
    }

    private void handlePollingTimeout() {
        // Acts only while polling is still active, so the button is re-enabled just when no result
        // arrived within the 60 seconds.
        if (isPolling) {
            stopPollingSubscriptionState();
            resetButton();
        }
    }

    private void handleSubscriptionSuccess() {
        // Stops polling before notifying the caller, so the check does not run again after
        // success.
        stopPollingSubscriptionState();
        Toast.makeText(getContext(), R.string.subscription_successful_enjoy_unlimited_premium_access, Toast.LENGTH_SHORT)
                .show();
        if (onSubscriptionSuccessListener != null) {
            onSubscriptionSuccessListener.onSuccess();
        }
        dismiss();
    }
}
