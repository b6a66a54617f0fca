package com.calmetec.katamba.base;

import android.support.v4.app.Fragment;

/**
 * Base of every screen on MainActivity's stacks. MainActivity.onBackPressed asks the top screen
 * first; returning true means the screen consumed the key.
 */
public class BaseFragment extends Fragment {

    public boolean onBackPressed() {
        return false;
    }

}
