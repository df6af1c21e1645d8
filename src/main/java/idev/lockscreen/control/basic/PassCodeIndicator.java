/*
 * Shows one dot per possible passcode digit and marks dots filled or empty as digits are added and
 * removed. The constructor inflates max_passcode_length dots into the container. filledCount holds
 * the index of the last filled dot, or -1 for none. When the container is GONE, no dots are
 * inflated and the fill, unfill and reset calls return without change.
 */
package idev.lockscreen.control.basic;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.idev.app.security.lockscreen.R;

public class PassCodeIndicator {
    private static final String TAG = "PassCodeIndicator";
    final int maxLength;
    int filledCount;
    private ViewGroup container;

    public PassCodeIndicator(View rootView) {
        container = (ViewGroup) rootView;
        maxLength = rootView.getContext().getResources().getInteger(R.integer.max_passcode_length);

        if(!isVisible()) {
            return;
        }

        // Dots are found by child index, so the container must hold only these dots, starting at
        // index 0.
        filledCount = -1;

        for(int i = 1; i <= maxLength; i++) {
            ImageView v = (ImageView)LayoutInflater.from(rootView.getContext()).inflate(R.layout.item_indicator, container, false);
            container.addView(v);
        }
    }

    private boolean isVisible() {
        return container.getVisibility() != View.GONE;
    }

    public void fillDot() {
        if(!isVisible()) {
            return;
        }

        // Caps at the last dot: with maxLength 4, filledCount steps 0, 1, 2, 3, and further calls
        // do nothing.
        if(filledCount >= maxLength - 1) {
            return;
        }

        filledCount++;
        ImageView v = (ImageView) container.getChildAt(filledCount);
        v.setImageResource(R.drawable.bb);
        Log.d(TAG, "increase state = " + filledCount);
    }

    public void unfillDot() {
        if(!isVisible()) {
            return;
        }

        if(filledCount < 0) {
            return;
        }

        // Empties the current last dot before stepping back, so each unfillDot undoes one fillDot.
        ImageView v = (ImageView) container.getChildAt(filledCount);
        v.setImageResource(R.drawable.circle_shape);
        Log.d(TAG, "decrease state = " + filledCount);
        filledCount--;
    }

    public void resetDots() {
        if(!isVisible()) {
            return;
        }

        for(int i = 0; i < container.getChildCount(); i++) {
            ImageView imageView = (ImageView) container.getChildAt(i);
            imageView.setImageResource(R.drawable.circle_shape);
        }

        filledCount = -1;
    }
}
