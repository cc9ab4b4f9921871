/*
 * Receives a loaded image, as either a Drawable or a Bitmap, with its ImageView and source string.
 */
package braderix.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface IImageCallback {
    public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imghttpstring);
    public void imageLoaded(Bitmap bitmap, ImageView imageView, String imghttpstring);
}
