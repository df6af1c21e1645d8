/*
 * Shows a non-cancelable, full-screen progress dialog with the processing text over a dimmed
 * background. onViewCreated configures the window once (keep screen on, transparent background,
 * dim behind at dimAmount) and finds the progress bar and text, which are protected fields.
 * onResume stretches the window to fill its parent.
 */
package idev.lockscreen.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

public class SavingProgressDialog extends DialogFragment {

    private static final String TAG = "SavingProgressDialog";
    protected TextView percentText;
    /**
     * Defaults to a dim of 0.9. The value is copied into the window only in onViewCreated.
     */
    private float dimAmount = .9f;
    protected ProgressBar progressBar;

    public SavingProgressDialog() {
        // Required empty public constructor
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the display awake while the dialog is showing.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = dimAmount;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(windowParams);
        // Back presses and outside touches cannot dismiss the dialog, so it has to be dismissed
        // from code.
        setCancelable(false);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        percentText = (TextView) getView().findViewById(R.id.percent_tv);
        percentText.setText(R.string.processing);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progressed_saving_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is applied on every resume, so the window fills the screen each time the dialog
        // comes back.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }


    /**
     * @param amount ranging from 0.0 to 1.0
     */
    public void setDimAmount(float amount) {
        // Takes effect only if called before the view is created, since later changes are never
        // copied to the window.
        this.dimAmount = amount;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
