/*
 * Robolectric unit tests of the rules the lock views follow: sequence matching, the dot indicator,
 * passcode checking and the delete key with its delayed check, and the signal level table. lock()
 * attaches a listener that records every callback as a string in calls, so a test can compare the
 * exact order of key, change, entered and wrong events. inflate sets root, which dots() and
 * press() then search.
 */
package idev.lockscreen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.basic.PassCodeIndicator;
import idev.lockscreen.control.passcode.ButtonKeyPadStyle;
import idev.lockscreen.control.passcode.PassCodeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the lock views rest on. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and an empty
     * calls list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    private View root;

    private <T extends BaseLockView> T lock(T lock) {
        lock.setListener(new BaseLockView.PasscodeListener() {
            public void onKeyPressed(int key) { calls.add("key " + key); }
            public void onPasscodeEntered(String p) { calls.add("entered " + p); }
            // the dots at the time of the call show whether the view was cleared first
            public void onPasscodeWrong(String p) { calls.add("wrong " + p + " " + dots()); }
            public void onPasscodeChanged(String p) { calls.add("changed " + p); }
        });
        return lock;
    }

    private View inflate(int layout) {
        root = activity.getLayoutInflater().inflate(layout, null);
        activity.setContentView(root);
        return root;
    }

    /**
     * The classic layout shows its dots as text in pcv_dots. Other layouts are counted as filled
     * images in idicator.
     */
    private String dots() {
        TextView pin = (TextView) root.findViewById(R.id.pcv_dots);
        if (pin != null) return pin.getText().toString();
        return String.valueOf(filled((ViewGroup) root.findViewById(R.id.idicator)));
    }

    private static int filled(ViewGroup dots) {
        int n = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // A dot counts as filled only when its drawable was created from R.drawable.bb.
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.bb) n++;
        }
        return n;
    }

    private void press(int... digits) {
        // Keys are found by their Integer tag: a digit's tag is the digit, and the key tagged -1
        // deletes one digit.
        for (int d : digits) root.findViewWithTag(d).performClick();
    }

    private static boolean complete(String typed) {
        SequenceMatcher matcher = new SequenceMatcher();
        // Feeds the characters one at a time and reports whether the matcher ended complete.
        for (char c : typed.toCharArray()) matcher.accept(c);
        return matcher.isComplete();
    }

    @Test
    public void sequenceMatcherResetsOnMismatchAndDoesNotRetryTheChar() {
        // The full sequence completes and one character short does not. A wrong character resets
        // the match and the next character can start a new one, as in the x case.
        assertTrue(complete("0109020803070405"));
        assertFalse(complete("010902080307040"));
        assertTrue(complete("0109x0109020803070405"));
        assertFalse(complete("01090208x3070405"));
        // the second 0 breaks the match and is not taken as a new start
        assertFalse(complete("00109020803070405"));
        // a key pressed after a complete match starts over instead of failing
        assertTrue(complete("01090208030704051" + "0109020803070405"));
    }

    @Test
    public void indicatorFillStopsAtMaxAndUnfillAtNone() {
        LinearLayout dots = new LinearLayout(activity);
        PassCodeIndicator indicator = new PassCodeIndicator(dots);
        // The indicator builds four dots. Filling past four and unfilling past zero are clamped,
        // and filling starts at the first child.
        assertEquals(4, dots.getChildCount());
        for (int i = 0; i < 6; i++) indicator.fillDot();
        assertEquals(4, filled(dots));
        for (int i = 0; i < 6; i++) indicator.unfillDot();
        assertEquals(0, filled(dots));
        indicator.fillDot();
        assertEquals(R.drawable.bb, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(1, filled(dots));
    }

    @Test
    public void handleInputAcceptsAnythingWithoutPasscodeAndComparesTrimmedInput() {
        PassCodeController pin = lock(new PassCodeController(inflate(R.layout.core_passcode_layout_classic)));
        ViewGroup keys = (ViewGroup) root.findViewById(R.id.pcv_keys); // row 1, key 1 is 5
        // With no passcode set, four presses of 5 report the change and then accept it as entered.
        for (int i = 0; i < 4; i++) ((ViewGroup) keys.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(Arrays.asList("changed 5555", "entered 5555"), calls);
        calls.clear();
        pin.reset();
        pin.setPasscode("1234");
        pin.handleInput(" 1234 ");
        for (int i = 0; i < 4; i++) ((ViewGroup) keys.getChildAt(1)).getChildAt(1).performClick();
        // The trimmed " 1234 " matches the passcode, but entered reports the input as given. Four
        // 5s then fail, and the dots are already four empty circles when onPasscodeWrong runs, so
        // the view is cleared before the callback.
        assertEquals(Arrays.asList("entered  1234 ", "changed 5555", "wrong 5555 \u25CB\u25CB\u25CB\u25CB"), calls);
    }

    @Test
    public void deleteHidesWhenEmptyAndKeysAreIgnoredUntilTheEntryIsChecked() {
        lock(new ButtonKeyPadStyle(inflate(R.layout.core_passcode_layout))).setPasscode("0000");
        View delete = root.findViewById(R.id.del_btn);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        // Two digits and one delete leave one dot and a visible delete key. Two more deletes show
        // that deleting on an empty entry changes nothing.
        press(1, 2, -1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals("1", dots());
        press(-1, -1);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertEquals("0", dots());
        calls.clear();
        // The fourth digit fills the entry, so 7 is reported as a key press but adds no dot.
        press(3, 4, 5, 6, 7);
        assertEquals("4", dots());
        // At 299 ms the check has not run and 8 is still ignored. At 300 ms the entry 3456 is
        // checked and found wrong, with zero dots left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        press(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("key 3", "key 4", "key 5", "key 6", "key 7", "key 8",
                "changed 3456", "wrong 3456 0"), calls);
        // After the check a new entry starts, so 9 fills the first dot.
        press(9);
        assertEquals("1", dots());
    }

    @Test
    public void signalLevelRules() {
        StatusUpdater status = new StatusUpdater(new FrameLayout(activity));
        // Each row pairs an asu value with a signal level: 0 to 2 give 0, 3 to 4 give 1, 5 to 7
        // give 2, 8 to 11 give 3, 12 to 31 give 4, and 99 gives 0. For example, asu 7 gives level
        // 2.
        int[][] table = {{0, 0}, {2, 0}, {3, 1}, {4, 1}, {5, 2}, {7, 2}, {8, 3}, {11, 3}, {12, 4}, {31, 4}, {99, 0}};
        for (int[] row : table) assertEquals("asu " + row[0], row[1], status.getSignalLevel(row[0]));
    }
}
