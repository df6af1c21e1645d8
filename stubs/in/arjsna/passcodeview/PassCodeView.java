// Stand-in for the PIN pad view of the passcodeview library (in.arjsna.passcodeview), which no
// registry serves. Written from the app's callers only: a key pad of digits 0-9 and a delete key,
// with the entered digits shown as dots, up to R.integer.max_passcode_length digits.
package in.arjsna.passcodeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

public class PassCodeView extends LinearLayout {

    /** Key pad listener: hears each digit pressed and each key pressed. */
    public interface OnKeypadPressListener {
        void onDigitPressed(char digit);

        void onKeyPressed(char key);
    }

    /** Text listener: gets the whole entered text after each change. */
    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    /** The character that the delete key passes to onKeyPressed. */
    public static final char KEY_DELETE = '\b';

    // Key order on the pad, row by row; ' ' leaves an empty cell.
    private static final String KEYS = "123456789 0" + KEY_DELETE;

    private final StringBuilder text = new StringBuilder();
    private final int maxLength;
    private TextView dotsView;
    private OnKeypadPressListener keypadListener;
    private OnTextChangeListener textListener;

    public PassCodeView(Context context) {
        this(context, null);
    }

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        maxLength = context.getResources().getInteger(R.integer.max_passcode_length);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.passcode_view, this, true);
        dotsView = (TextView) findViewById(R.id.pcv_dots);
        LinearLayout keys = (LinearLayout) findViewById(R.id.pcv_keys);

        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                keys.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final char key = KEYS.charAt(i);
            Button button = (Button) inflater.inflate(R.layout.passcode_view_key, row, false);
            if (key == ' ') {
                button.setVisibility(INVISIBLE);
            } else {
                button.setText(key == KEY_DELETE ? "Del" : String.valueOf(key));
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key);
                    }
                });
            }
            row.addView(button);
        }
        showDots();
    }

    public void setOnKeypadPressListener(OnKeypadPressListener listener) {
        keypadListener = listener;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        textListener = listener;
    }

    /** Clears the entered text and its dots. */
    public void reset() {
        if (text.length() == 0) {
            return;
        }
        text.setLength(0);
        showDots();
        notifyText();
    }

    /**
     * onKeyPressed hears every key first, then onDigitPressed hears a digit (even past the maximum
     * length), then the text changes if the key changed it. Listeners may call reset() from any of
     * these.
     */
    private void onKey(char key) {
        if (keypadListener != null) {
            keypadListener.onKeyPressed(key);
        }
        if (key == KEY_DELETE) {
            if (text.length() == 0) {
                return;
            }
            text.setLength(text.length() - 1);
        } else {
            if (keypadListener != null) {
                keypadListener.onDigitPressed(key);
            }
            if (text.length() >= maxLength) {
                return;
            }
            text.append(key);
        }
        showDots();
        notifyText();
    }

    private void notifyText() {
        if (textListener != null) {
            textListener.onTextChanged(text.toString());
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < maxLength; i++) {
            dots.append(i < text.length() ? '\u25CF' : '\u25CB');
        }
        dotsView.setText(dots);
    }
}
