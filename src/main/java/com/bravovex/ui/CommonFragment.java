package com.bravovex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

/**
 * Base class of the app's fragments (the tabs' screens). A <fragment> in their layouts joins the
 * activity's FragmentManager, where ChatContactUI looks its two fragments up, as support r7 did
 * before nested fragments.
 */
public class CommonFragment extends Fragment {
	@Override
	public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
		return getActivity().getLayoutInflater();
	}
}
