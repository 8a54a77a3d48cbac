/*
 * Empty support-library Fragment subclass that DeviceDetailFragment extends.
 */
package com.brarilor.app.air.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
