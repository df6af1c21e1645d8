/*
 * Keeps the Context handed to onAttach in a protected field and returns it from getContext,
 * falling back to the framework's answer until the fragment is first attached.
 */
package idev.lockscreen.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    protected Context context = null;
    protected Activity activity = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Context getContext() {
        if (context != null) {
            return this.context;
        }
        return super.getContext();
    }
}
