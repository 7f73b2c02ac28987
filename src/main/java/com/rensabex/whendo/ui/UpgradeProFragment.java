package com.rensabex.whendo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rensabex.whendo.R;

/**
 * Lists the features that the pro version adds. UpgradeProActivity hosts it above its upgrade
 * button.
 */
public class UpgradeProFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upgrade_pro, container, false);
    }
}
