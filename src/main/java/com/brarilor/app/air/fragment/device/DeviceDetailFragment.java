/*
 * Empty fragment built on BaseFragment that adds no behavior of its own.
 */
package com.brarilor.app.air.fragment.device;

import com.brarilor.app.air.fragment.BaseFragment;

public class DeviceDetailFragment extends BaseFragment {
}
