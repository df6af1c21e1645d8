/*
 * Opens LockScreenActivity once for each lock style chosen through LockPrefs and checks that each
 * style draws its ten digit keys, fills one dot per digit, vibrates and clears on a wrong entry,
 * and finishes on the right one. Styles 0 to 4 use tagged KeyPadView keys and the idicator row of
 * dot images. Style 5 is a PIN pad whose keys are labelled buttons inside pcv_keys and whose dots
 * are characters in one TextView, so the helpers branch on the style field that open sets. The
 * vibrator shadow is reset on each read, so a check covers only the steps since the one before.
 */
package idev.lockscreen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.StartApp;
import idev.lockscreen.activity.LockScreenActivity;
import idev.lockscreen.control.basic.KeyPadController;
import idev.lockscreen.custom.KeyPadView;
import idev.lockscreen.fragment.KeyPictureTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

/** Each of the six lock styles as the lock screen shows it, through LockScreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class LockStylesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Set only by open; key, filledDots and assertArt read it to choose the style 5 path.
     */
    private int style;

    @Before
    public void setUp() {
        LockPrefs.enableLock(app);
        LockPrefs.setPasscode("1234", app);
    }

    private void open(int style) {
        this.style = style;
        LockPrefs.setStyle(style, app);
        activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
    }

    /** The key for digit c: a tagged KeyPadView, or the PIN pad's button labelled c. */
    private View key(char c) {
        if (style != 5) {
            return activity.getWindow().getDecorView().findViewWithTag(c - '0');
        }
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.pcv_keys);
        // Walks each row and then each button in it, matching the button's text against the digit.
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                Button b = (Button) row.getChildAt(i);
                if (b.getText().toString().equals(String.valueOf(c))) return b;
            }
        }
        // Reached only when no button carries the label.
        throw new AssertionError("no key " + c);
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) key(c).performClick();
    }

    private int filledDots() {
        if (style == 5) {
            // Each character stands for one position, and every character other than U+25CB counts
            // as filled, so three entered digits give 3.
            return ((TextView) activity.findViewById(R.id.pcv_dots)).getText().toString()
                    .replace("\u25CB", "").length();
        }
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.idicator);
        int n = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            Drawable d = ((ImageView) dots.getChildAt(i)).getDrawable();
            // Counts the dots inflated from bb, the filled image.
            if (shadowOf(d).getCreatedFromResId() == R.drawable.bb) n++;
        }
        return n;
    }

    private int res(String name) {
        // Looks up a drawable by name, e.g. btn7_normal for digit 7 in style 0; a missing name
        // yields 0, which fails the comparison.
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    private void assertArt(char c) {
        View key = key(c);
        if (style == 5) {
            assertTrue(key.isShown());
            return;
        }
        Drawable d = ((KeyPadView) key).getDrawable();
        switch (style) {
            // getCurrent gives the child a container drawable shows for the key's present state,
            // or the drawable itself when it is not a container.
            case 0: assertEquals(res("btn" + c + "_normal"), shadowOf(d.getCurrent()).getCreatedFromResId()); break;
            case 1: assertTrue(d instanceof KeyPadController.PathPadDrawable); break;
            case 2: assertEquals(res("num" + c + "_bg"), shadowOf(d.getCurrent()).getCreatedFromResId()); break;
            case 3: assertEquals(R.drawable.key_circle, shadowOf(d).getCreatedFromResId()); break;
            case 4: assertEquals(R.drawable.key_love, shadowOf(d).getCreatedFromResId()); break;
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the error vibration ran since the last call. */
    private boolean vibrated() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        boolean vibrated = shadowOf(vibrator).getMilliseconds() > 0;
        // The reset is static, so the next call counts only vibrations that happen after this one.
        ShadowVibrator.reset();
        return vibrated;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachStyleShowsKeysFillsDotsAndChecksTheEntry() throws Exception {
        for (int s = 0; s <= 5; s++) {
            open(s);
            assertFalse(vibrated());
            for (char c : "0123456789".toCharArray()) assertArt(c);
            if (s != 5) {
                // The 0 key must sit straight below the 8, so both keys' centres share one x
                // coordinate.
                assertEquals("style " + s, KeyPictureTest.centreX(key('8')), KeyPictureTest.centreX(key('0')));
                StartApp.savePicture(activity, "lock-style-" + s + ".png");
            }
            type("123");
            assertEquals("style " + s, 3, filledDots());
            // A fourth wrong digit makes the full entry 1239, which after the check delay vibrates
            // and empties every dot.
            type("9");
            idle(300);
            assertTrue("style " + s, vibrated());
            assertEquals("style " + s, 0, filledDots());
            assertFalse(activity.isFinishing());
            type("1234");
            idle(300);
            assertTrue("style " + s, activity.isFinishing());
            assertFalse(vibrated());
        }
    }

    @Test
    public void masterSequenceUnlocksKeypadAndPinPad() {
        for (int s : new int[] {0, 5}) {
            open(s);
            // substring(i, i + 4) with i at 0, 4, 8 and 12 gives four entries of four digits each,
            // and the lock must stay open until the last of them has been checked.
            for (int i = 0; i < 16; i += 4) {
                assertFalse(activity.isFinishing());
                type("0109020803070405".substring(i, i + 4));
                idle(300);
            }
            assertTrue("style " + s, activity.isFinishing());
        }
    }
}
