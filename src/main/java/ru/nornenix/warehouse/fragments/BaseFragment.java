/*
 * Abstract Fragment subclass whose constructor and onCreate only defer to Fragment, adding no
 * behavior of its own.
 */
package ru.nornenix.warehouse.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
