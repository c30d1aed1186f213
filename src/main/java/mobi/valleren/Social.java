/*
 * Renders one of the activity's views into a JPEG in the cache's "screenshots" directory, scaled
 * down to at most 720 pixels wide. It returns a FileProvider content URI for the file, so that
 * other apps can be given access to it.
 */
package mobi.valleren;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Social {

  // TODO: Lower?
  private static final int SCREENSHOT_JPG_QUALITY = 80;
  private static final int SCREENSHOT_MAX_WIDTH = 720;

  static Uri renderViewToContent(MainActivity activity, String filename, int viewId) throws IOException {
    File imageDirectory = new File(activity.getCacheDir(), "screenshots");
    // The result is ignored, so a directory that already exists is fine.
    imageDirectory.mkdirs();

    View view = activity.findViewById(viewId);
    Bitmap bitmap = renderViewBitmap(view);
    // Saving under an existing file name overwrites the earlier screenshot.
    File image = saveBitmap(imageDirectory, bitmap, filename);

    return FileProvider.getUriForFile(
        activity, "mobi.valleren.fileprovider", image);
  }

  private static Bitmap renderViewBitmap(View view) {
    view.setDrawingCacheEnabled(true);

    Bitmap bitmap = view.getDrawingCache();
    int height = bitmap.getHeight();
    int width = bitmap.getWidth();

    // Limit the width of the generated image
    float widthScale = SCREENSHOT_MAX_WIDTH / (float) width;
    // A 1440 × 2560 view gives scale 0.5 and a 720 × 1280 image; a 600-pixel-wide view is capped
    // at scale 1 and keeps its size.
    float scale = Math.min(widthScale, 1);

    int targetHeight = (int) (height * scale);
    int targetWidth = (int) (width * scale);

    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
        bitmap, targetWidth, targetHeight, false);
    view.setDrawingCacheEnabled(false);
    return scaledBitmap;
  }

  private static File saveBitmap(File root, Bitmap bitmap, String filename) throws IOException {
    File imageFile = new File(root, filename);

    FileOutputStream fout = new FileOutputStream(imageFile);

    bitmap.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_JPG_QUALITY, fout);

    // The stream is closed only after compress returns, so an exception thrown while writing skips
    // the close.
    fout.close();
    return imageFile;
  }
}
