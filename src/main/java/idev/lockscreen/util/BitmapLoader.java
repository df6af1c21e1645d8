package idev.lockscreen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a file as a bitmap of a given height, keeping its aspect ratio and applying EXIF rotation.
 */
public class BitmapLoader {
    private Context context;
    private int targetWidth;
    private int targetHeight;
    float rotation = 0;

    public BitmapLoader(Context context){
        this.context = context;
    }

    public Bitmap loadScaledBitmap(String uri, int heightLimit){
        // Rotation must be stored before decoding, because decodeSampledBitmap reads the field
        // rather than a parameter.
        rotation = readExifRotation(uri);
        computeTargetSize(uri, heightLimit);
        return decodeSampledBitmap(uri, targetWidth, targetHeight);
    }

    /**
     * The target height is the given height, and the width follows the aspect ratio. Example:
     * 4000x3000 at 1000 gives 1333x1000.
     */
    private void computeTargetSize(String uri, int height) {
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, dbo);

        int origWidth = dbo.outWidth;
        int origHeight = dbo.outHeight;
        float ratio = (float) origWidth / origHeight;

        targetWidth = (int) (height * ratio);
        targetHeight = height;
    }
    /**
     * Decode and sample down a bitmap from a file, then scale it to the requested width and height
     * and rotate it by the stored EXIF rotation.
     *
     * @param filename        The full path of the file to decode
     * @param requestedWidth  The requested width of the resulting bitmap
     * @param requestedHeight The requested height of the resulting bitmap
     * @return The scaled and rotated bitmap, or null if the file could not be decoded
     */


    private Bitmap decodeSampledBitmap(String filename, int requestedWidth, int requestedHeight)
    {
        // Input stream used for the various decodings
        try {

            InputStream is = null;
            // The actual image size of the bitmap we are decoding
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = new FileInputStream(filename);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            // Halve the size until it is no more than twice the requested width
            int inSampleSize = 1;
            // inSampleSize stays a power of two. Example: width 4000 with requested 1333 stops at
            // 2000 and sample size 2.
            while ((inWidth / 2) > requestedWidth)
            {
                inWidth /= 2;
                inHeight /= 2;
                inSampleSize *= 2;
            }

            // Scale factors from the sampled size to the requested size
            float xScale = (float) requestedWidth / (float) inWidth;
            float yScale = (float) requestedHeight / (float) inHeight;

            // Decode it for real
            options.inJustDecodeBounds = false;

            options.inDither = false;
            options.inSampleSize = inSampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            is = new FileInputStream(filename);
            Bitmap sampledBitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            if (sampledBitmap == null)
                return null;

            Matrix scaler = new Matrix();
            // Scaling happens before rotation. For 90 or 270 degrees, the result's width is the
            // requested height.
            scaler.postScale(xScale, yScale);


            // Apply the EXIF rotation
            scaler.postRotate(rotation);
            return Bitmap.createBitmap(sampledBitmap, 0, 0, sampledBitmap.getWidth(), sampledBitmap.getHeight(),
                    scaler, true);
        } catch (FileNotFoundException e) {
            // A missing file shows a toast and returns null.
            Toast.makeText(context, "xxxxxxxxxxxxxx", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Get the angle the Bitmap is rotated
     *
     * @param uri the Bitmap Uri
     */
    private float readExifRotation(String uri) {
        try {
            ExifInterface ei = new ExifInterface(uri);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only plain rotations are mapped. Flipped, transposed or unreadable orientations give
            // 0, as does an IOException.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else return 0;

        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
