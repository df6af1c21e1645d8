/*
 * Abstract fragment base whose subclasses must supply a lock view controller.
 */
package idev.lockscreen.fragment;

import idev.lockscreen.control.BaseLockView;

public abstract class BaseControlFragment extends BaseFragment {

    protected abstract BaseLockView createController();

}
