package idev.lockscreen.custom.mask;

import android.content.res.Resources;
import android.graphics.Path;
import android.support.v4.graphics.PathParser;

import com.idev.app.security.lockscreen.R;

/**
 * Shapes that picture keys are clipped to. The mask type stored in LockPrefs indexes both shapes
 * and icons, so the two arrays keep the same order.
 */
public class MaskStyles {
    public static final int DEFAULT_TYPE = 0;

    /**
     * Every shape is SVG path data drawn in a SIZE by SIZE box.
     */
    private static final float SIZE = 100f;

    public static final String[] shapes = {
            // circle
            "M50,0 A50,50 0 1,1 50,100 A50,50 0 1,1 50,0 Z",
            // square
            "M0,0 L100,0 L100,100 L0,100 Z",
            // rounded square
            "M20,0 L80,0 Q100,0 100,20 L100,80 Q100,100 80,100 L20,100 Q0,100 0,80 L0,20 Q0,0 20,0 Z",
            // heart
            "M50,92 L12,52 C0,36 6,8 28,8 C40,8 47,15 50,24 C53,15 60,8 72,8 C94,8 100,36 88,52 Z",
            // star
            "M50,4.8 L61.2,39.3 L97.6,39.3 L68.2,60.7 L79.4,95.2 L50,73.9 L20.6,95.2 L31.8,60.7 L2.4,39.3 L38.8,39.3 Z",
            // hexagon
            "M50,0 L100,25 L100,75 L50,100 L0,75 L0,25 Z"
    };

    public static final int[] icons = {
            R.drawable.mask_circle,
            R.drawable.mask_square,
            R.drawable.mask_rounded_square,
            R.drawable.mask_heart,
            R.drawable.mask_star,
            R.drawable.mask_hexagon
    };

    /**
     * Parses one of shapes; an invalid path data string throws a RuntimeException.
     */
    public static PadShape loadShape(Resources resources, String shape) {
        Path path = PathParser.createPathFromPathData(shape);
        return new PadShape(path, SIZE, SIZE);
    }

    /**
     * A shape's path with the width and height of the box it is drawn in.
     */
    public static class PadShape {
        public final Path path;
        public final float width;
        public final float height;

        public PadShape(Path path, float width, float height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }
}
