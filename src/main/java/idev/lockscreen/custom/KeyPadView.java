package idev.lockscreen.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Key of a key pad: shows its image and, while numbers are shown and its function is enabled,
 * draws its digit (the Integer tag set by the controller) centred over it. A missing or negative
 * tag draws no digit.
 */
public class KeyPadView extends AppCompatImageView {
    /**
     * Digit height as a share of the key's smaller side.
     */
    private static final float TEXT_SCALE = 0.4f;
    private boolean showNumber = false;
    // On unless the key's art already holds the digit.
    private boolean enableFunction = true;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KeyPadView(Context context) {
        super(context);
        init();
    }

    public KeyPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // a dark shadow keeps the white digit readable over light pictures
        textPaint.setShadowLayer(3f, 0f, 1f, Color.BLACK);
    }

    public void setShowNumber(boolean showNumber) {
        if (this.showNumber != showNumber) {
            this.showNumber = showNumber;
            invalidate();
        }
    }

    public void setEnableFunction(boolean enableFunction) {
        if (this.enableFunction != enableFunction) {
            this.enableFunction = enableFunction;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showNumber || !enableFunction) {
            return;
        }
        Object tag = getTag();
        if (!(tag instanceof Integer) || (Integer) tag < 0) {
            return;
        }
        textPaint.setTextSize(Math.min(getWidth(), getHeight()) * TEXT_SCALE);
        // the baseline is moved so the glyph box is centred vertically
        float y = getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(String.valueOf(tag), getWidth() / 2f, y, textPaint);
    }
}
