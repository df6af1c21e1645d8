/*
 * Runs a ten-key numeric lock pad. It draws each key as a bitmap clipped to a circle or mask
 * shape, collects digits and submits them. initInputViews tags each key view with its digit 0 to 9
 * and the delete button with -1, and routes all of them to onClick, which passes the press to
 * handleKey unless a submission is pending. handleKey keeps input, the indicator dots and
 * passcodeMatcher in step. Once input reaches maxPasscodeLength, it locks input and posts this
 * object to a Handler; run then reports and checks the code and unlocks input. The nested
 * drawables scale the key's bitmap and shape to whatever bounds the view gives them.
 */
package idev.lockscreen.control.basic;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.custom.KeyPadView;
import idev.lockscreen.custom.mask.MaskStyles;
import idev.lockscreen.util.AppStoreLauncher;

import java.io.File;

public class KeyPadController extends BaseLockView implements View.OnClickListener, Runnable {
    /**
     * Pause between the last digit and the check in run, during which handleKey is skipped.
     */
    private static final long CLEAR_DELAY_MS = 300;
    /**
     * Digits typed so far, one char per key; reset swaps in a new builder rather than clearing
     * this one.
     */
    protected StringBuilder input = new StringBuilder();
    /**
     * Set by scheduleClear and cleared by run; while true, onClick still reports presses to the
     * listener but skips handleKey.
     */
    private boolean inputLocked = false;
    private PassCodeIndicator indicator;
    /**
     * Created on the first submission; a Handler built with no arguments binds to the creating
     * thread's looper, so that first submission must come from a looper thread such as the one
     * delivering clicks.
     */
    private Handler handler;
    private View deleteButton;
    /**
     * Mask outline shared by all keys; it stays null if loading throws, and styleKeyPad tries to
     * load it again.
     */
    MaskStyles.PadShape padShape = null;
    /**
     * Indexed by key number, so keyPads[7] is the view tagged 7; filled by initInputViews and
     * initKeyRow.
     */
    private KeyPadView keyPads[];

    public KeyPadController(View rootView) {
        super(rootView);
    }

    public KeyPadController(View rootView, boolean shouldInitialize) {
        super(rootView, shouldInitialize);
    }

    @Override
    protected void initIndicator() {
        indicator = new PassCodeIndicator(rootView.findViewById(R.id.idicator));
    }

    @Override
    protected void initInputViews() {
        // The stored mask type indexes MaskStyles.shapes, so an out-of-range value lands in the
        // catch below and leaves padShape null.
        int maskType = LockPrefs.getMaskType(rootView.getContext());

        try {
            padShape = MaskStyles.loadShape(rootView.getResources(), MaskStyles.shapes[maskType]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Key 0 sits outside the three rows, so it is wired on its own; the tag is the digit
        // onClick reads back.
        keyPads = new KeyPadView[10];
        KeyPadView pad0 = (KeyPadView) rootView.findViewById(R.id.keypad0);
        styleKeyPad(pad0, 0);
        pad0.setTag(0);
        pad0.setOnClickListener(this);
        keyPads[0] = pad0;

        for(int i= 0; i < 3; i++) {
            initKeyRow(i);
        }

        // The delete button starts hidden and is tagged -1, which handleKey treats as a backspace.
        // A layout that sets it GONE keeps it GONE, since every visibility change here skips GONE.
        deleteButton = rootView.findViewById(R.id.del_btn);
        if(deleteButton.getVisibility() != View.GONE) {
            deleteButton.setVisibility(View.INVISIBLE);
        }
        deleteButton.setTag(-1);
        deleteButton.setOnClickListener(this);
    }

    protected void initKeyRow(int rowNumber) {
        // Rows are looked up by name, row0 to row2, so the layout must define those ids.
        int resId = rootView.getContext().getResources().getIdentifier("row" + rowNumber, "id", rootView.getContext().getPackageName());
        ViewGroup row = (ViewGroup) rootView.findViewById(resId);

        for(int i= 0; i < row.getChildCount(); i++) {
            View view = row.getChildAt(i);
            if(view instanceof KeyPadView) {
                KeyPadView padButton = (KeyPadView) view;
                // Keys are numbered along the rows from 1, e.g. row 1, child 2 gives 1*3+2+1 = 6.
                // The child index counts every child, so a non-key view in a row uses up a number.
                int funcValue = rowNumber*3 + i + 1;
                styleKeyPad(padButton, funcValue);
                view.setTag(funcValue);
                view.setOnClickListener(this);
                keyPads[funcValue] = padButton;
            }
        }
    }

    /**
     * Builds the key face: loads its image at the key's layout size and masks it with padShape and
     * a white outline of width 4. Subclasses replace this with state drawables.
     */
    protected void styleKeyPad(KeyPadView padButton, int num){
        // use a custom image from the app's files if present, else the bundled asset
        File file = new File(padButton.getContext().getFilesDir(), "p" + num + ".jpg");
        Uri bgUri = file.exists() ? Uri.fromFile(file) : Uri.parse("assets://pad/a" + num + ".png");
        // The layout params' width and height set both the decode size and the size of the gray
        // bitmap below.
        int w = padButton.getLayoutParams().width;
        int h = padButton.getLayoutParams().height;
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(bgUri.toString(), new ImageSize(w, h), AppStoreLauncher.getDisplayOptions());

        // This covers refreshKeyPad calls and a load that failed in initInputViews.
        if(padShape == null) {
            loadPadShape();
        }

        // When no image loads, a plain gray bitmap of the key's size is used, so the drawable
        // always has a bitmap to shade.
        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
        }

        PathPadDrawable padDrawable = new PathPadDrawable(bitmap, Color.WHITE, 4f, padShape.path, padShape.width, padShape.height);
        padButton.setImageDrawable(null);
        padButton.setImageDrawable(padDrawable);

        padButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * index must be 0 to 9 and initInputViews must have run, since keyPads is filled there.
     */
    public void refreshKeyPad(int index) {
        keyPads[index].setImageBitmap(null);
        styleKeyPad(keyPads[index], index);
    }

    // reloads the mask shape and redraws all keys
    public void refreshKeyPads() {
        // Reloading first lets a mask type changed in LockPrefs apply to all ten keys.
        loadPadShape();

        for(int i= 0; i < 10; i++) {
            refreshKeyPad(i);
        }
    }

    private void loadPadShape() {
        int maskType = LockPrefs.getMaskType(rootView.getContext());
        try {
            padShape = MaskStyles.loadShape(rootView.getResources(), MaskStyles.shapes[maskType]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        // Clears the dots and starts an empty builder; inputLocked and the delete button's
        // visibility are left as they are.
        if(indicator != null)
            indicator.resetDots();
        input = new StringBuilder();
    }

    @Override
    public void onResume() {
        // Decodes the stored wallpaper synchronously on the calling thread and shows it in the
        // inherited wallpaper view.
        String currentWallpaper = LockPrefs.getWallpaper(rootView.getContext());
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(currentWallpaper, AppStoreLauncher.getDisplayOptions());
        wallpaper.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        // The tag is the key number 0 to 9, or -1 for delete; the listener hears every press, even
        // while input is locked.
        int value = (Integer) v.getTag();
        if (listener != null) {
            listener.onKeyPressed(value);
        }

        if(inputLocked) {
            return;
        }
        handleKey(value);
    }

    private void hideDeleteButton() {
        if(deleteButton.getVisibility() != View.GONE) {
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showDeleteButton() {
        if(deleteButton.getVisibility() != View.GONE) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    protected void handleKey(int value) {
        // Backspace gives feedback, empties the last dot and drops the last char. With empty
        // input, deleteCharAt(-1) throws, and the catch only hides the delete button.
        if(value < 0){
            try {
                settings.performKeyFeedback();
                indicator.unfillDot();
                input.deleteCharAt(input.length() - 1);
                if(input.length() == 0) {
                    hideDeleteButton();
                }
            }catch(Exception e){
                e.printStackTrace();
                hideDeleteButton();
            }
        } else {
            // The digit goes to passcodeMatcher before the length guard, so the matcher sees
            // presses even when input is full. onPasscodeEntered receives the text without this
            // digit, which is appended further down.
            passcodeMatcher.accept(String.valueOf(value).charAt(0));
            if(passcodeMatcher.isComplete()) {
                if(listener != null) {
                    listener.onPasscodeEntered(input.toString());
                }
            }

            if(input.length() > maxPasscodeLength) {
                // input can only has maximum support char
                return;
            }

            // The first digit turns on the number labels of every key and reveals delete.
            showNumbers();
            showDeleteButton();

            settings.performKeyFeedback();
            indicator.fillDot();
            input.append(value);
        }

        // This check runs after both branches. With maxPasscodeLength 4, the fourth digit brings
        // the length to 4, which locks input and posts run 300 ms later.
        if(input.length() == maxPasscodeLength){
            // input complete, submit it after a short delay
            scheduleClear(input.toString());
        }
    }

    private void showNumbers() {
        // Loops over all ten slots, so every entry of keyPads must hold a view.
        for(KeyPadView v: keyPads) {
            v.setShowNumber(true);
        }
    }

    private void scheduleClear(String input) {
        if(handler == null) {
            handler = new Handler();
        }

        // Locking before posting makes presses during the delay skip handleKey.
        inputLocked = true;
        handler.postDelayed(this, CLEAR_DELAY_MS);
    }

    @Override
    public void run(){
        // Runs on the handler's thread after the delay: reports the full text, passes it to
        // handleInput, then unlocks. input is read at this moment, not when the post was made.
        if(listener != null) {
            listener.onPasscodeChanged(input.toString());
        }

        handleInput(input.toString());

        inputLocked = false;
    }

    /**
     * Draws the bitmap filled into an arbitrary shape path instead of a circle, reusing the
     * parent's shader scaling.
     */
    public static class PathPadDrawable extends CircleBitmapDrawable {
        private Path path;
        private final Path shapePath;
        /**
         * The shape's own coordinate box, from (0,0) to the given width and height, which
         * onBoundsChange maps into the drawable's bounds.
         */
        private RectF pathBounds;

        public PathPadDrawable(Bitmap bitmap, Integer strokeColor, float strokeDp, Path path, float pathWidth, float pathHeight) {
            super(bitmap,strokeColor, strokeDp);
            // The path is copied, so scaling it to the bounds leaves the loaded shape's path
            // untouched. shapePath keeps the unscaled copy that each bounds change scales from.
            this.path = new Path(path);
            this.shapePath = new Path(path);
            this.pathBounds = new RectF(0, 0, pathWidth, pathHeight);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // super runs first because it fills drawBounds and sets the shader matrix that the
            // fill uses.
            super.onBoundsChange(bounds);
            Matrix scaleMatrix = new Matrix();
            // CENTER keeps the aspect ratio: a 100 by 100 shape in 200 by 300 bounds scales by 2
            // and shifts down 50, filling the middle 200 by 200.
            scaleMatrix.setRectToRect(pathBounds, drawBounds, Matrix.ScaleToFit.CENTER);
            shapePath.transform(scaleMatrix, path);
            // Closing makes the outline stroke join the last point back to the first.
            path.close();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Fill and outline share the scaled path; the parent's radius values go unused here.
            canvas.drawPath(path, fillPaint);
            if (strokePaint != null) {
                canvas.drawPath(path, strokePaint);
            }
        }
    }

    /**
     * Paints a bitmap as a filled circle through a shader, with an optional outline just inside
     * the edge.
     */
    public static class CircleBitmapDrawable extends Drawable {
        protected final BitmapShader shader;
        protected final RectF bitmapBounds;
        protected final RectF drawBounds = new RectF();
        protected final Paint fillPaint;
        protected final Paint strokePaint;
        protected final float strokeWidth;
        protected float radius;
        protected float innerRadius;

        public CircleBitmapDrawable(Bitmap bitmap, Integer strokeColor, float strokeDp) {
            // Integer division: a 101 by 80 bitmap gives radius 40; onBoundsChange replaces it
            // once bounds are known.
            radius = (Math.min(bitmap.getWidth(), bitmap.getHeight()))/2;
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapBounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setShader(shader);
            fillPaint.setFilterBitmap(true);
            fillPaint.setDither(true);

            // A null colour means no outline, and draw checks strokePaint for that.
            if (strokeColor == null) {
                strokePaint = null;
            } else {
                strokePaint = new Paint();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeDp);
                strokePaint.setAntiAlias(true);
            }

            strokeWidth = strokeDp;
            // Half the stroke width is taken off so the outline, centred on its circle, ends at
            // the edge: radius 50 and width 4 give an outline from 46 to 50.
            innerRadius = radius - (strokeWidth / 2);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            drawBounds.set(bounds);
            radius = Math.min(bounds.width(), bounds.height()) / 2;
            innerRadius = radius - (strokeWidth / 2);

            Matrix scaleMatrix = new Matrix();
            // A 200 by 100 bitmap in 100 by 100 bounds scales by 0.5 to 100 by 50 and moves down
            // 25. CLAMP repeats the edge pixels into the bands above and below.
            scaleMatrix.setRectToRect(bitmapBounds, drawBounds, Matrix.ScaleToFit.CENTER);
            shader.setLocalMatrix(scaleMatrix);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Centred on the bounds, so the circle's diameter matches the shorter side.
            canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), radius, fillPaint);
            if (strokePaint != null) {
                canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), innerRadius, strokePaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // Only the fill follows alpha and colour filter; the outline keeps its own paint.
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported translucent because pixels outside the circle are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
