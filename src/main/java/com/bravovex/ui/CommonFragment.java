package com.bravovex.ui;

import android.support.v4.app.Fragment;

/**
 * Base class of the app's fragments (the tabs' screens).
 */
public class CommonFragment extends Fragment {
}
