package com.lanvorix.pro.booster.ffgame;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lanvorix.pro.booster.ffgame.dialogs.PromoDialogFragment;

/**
 * The app's start: shows the paywall as the first screen; a completed purchase or the Basic
 * choice ends it.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the shown dialog,
        // so showing again would stack a second one.
        if (savedInstanceState == null) {
            PromoDialogFragment.show(getSupportFragmentManager(), this::finish, this::finish);
        }
    }
}
