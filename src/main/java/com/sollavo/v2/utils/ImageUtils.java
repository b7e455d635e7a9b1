package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.sollavo.core.utils.SollavoApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Addresses of images, local resources included; blurred backgrounds of hero images.
 */
public class ImageUtils {

    /** The hero image views, whose backgrounds show the current station's images. */
    private static final List<WeakReference<ImageView>> heroImages = new ArrayList<>();

    public ImageUtils(Context context) {
    }

    /** The address of one of the app's drawables. */
    public static String generateLocalPath(int drawableRes) {
        return "android.resource://" + SollavoApplication.getAppContext().getPackageName() + "/" + drawableRes;
    }

    /** The URI of an image address, remote or local. */
    public static Uri generateLocalUri(String urlOrPath) {
        return Uri.parse(urlOrPath);
    }

    /**
     * A blurred copy of the image, width x height pixels: shown stretched behind the image, the
     * few pixels make a soft backdrop of its colours. Null for no image.
     */
    public Bitmap getBlurredBackground(Bitmap source, int width, int height) {
        if (source == null || source.isRecycled() || width < 1 || height < 1) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int radius = Math.max(1, Math.min(width, height) / 10);
        int[] blurred = new int[pixels.length];
        boxBlur(pixels, blurred, width, height, radius, true);
        boxBlur(blurred, pixels, width, height, radius, false);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** One pass of a box blur, along the rows or along the columns. */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean rows) {
        int lines = rows ? height : width;
        int length = rows ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[rows ? line * width + k : k * width + line];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                out[rows ? line * width + i : i * width + line] =
                        (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }

    /** Puts the (blurred) bitmap behind the view's image. */
    public static void setBackground(ImageView view, Bitmap background) {
        if (view != null) {
            view.setBackground(background != null ? new BitmapDrawable(view.getResources(), background) : null);
        }
    }

    /** Registers a hero image view, whose background clearLists drops. */
    public static synchronized void addImg(ImageView view) {
        heroImages.add(new WeakReference<>(view));
    }

    /** On a station switch: the registered views lose the old station's backgrounds and are forgotten. */
    public static synchronized void clearLists() {
        for (WeakReference<ImageView> reference : heroImages) {
            ImageView view = reference.get();
            if (view != null) {
                view.setBackground(null);
            }
        }
        heroImages.clear();
    }
}
