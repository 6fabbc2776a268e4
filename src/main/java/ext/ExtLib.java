package ext;

import android.graphics.Bitmap;

public class ExtLib {

    /**
     * Returns a new grayscale copy of the bitmap (luma of each pixel, alpha kept). Computed on the
     * pixels, so that the JPEG made from the copy holds the gray values.
     */
    public static Bitmap toGrayscale(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int y = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
            px[i] = (c & 0xFF000000) | (y << 16) | (y << 8) | y;
        }
        Bitmap gray = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        gray.setPixels(px, 0, w, 0, 0, w, h);
        return gray;
    }
}
