/*
 * Decodes Base64 image data into files in an "icons" folder under the app's private files
 * directory, and checks whether such a file exists. Both the check and the save resolve the
 * filename against that folder and reject any path whose canonical form falls outside it, so a
 * name such as "../x" is refused. Names containing ".gif" are written as the raw decoded bytes,
 * and other images are decoded to a bitmap and re-encoded as PNG.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * BitmapFactory returns null when the decoded bytes are not an image it can read.
     */
    public static Bitmap base64StringToBitmap(final String encodedData) {
        byte[] decodedStringBytes = Base64.decode(encodedData, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedStringBytes, 0, decodedStringBytes.length);
    }

    /**
     * Returns false both for a missing file and for a name that resolves outside the folder.
     */
    public static boolean isImageAvailableOnDisc(Context context, String filename) {
        File folder = new File(context.getFilesDir().getAbsolutePath() + "/icons");
        File file = new File(context.getFilesDir().getAbsolutePath() + "/icons/" + filename);
        return isInsideFolder(folder, file) && file.exists();
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator makes only real children match: a folder ".../icons" must not
            // accept ".../icons2/a.png".
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveImage(Context context, String base64, String filename) {
        File folder = new File(context.getFilesDir().getAbsolutePath() + "/icons");
        // The folder is created before the containment check, so its canonical path can be
        // resolved.
        folder.mkdirs();
        File imagePath = new File(context.getFilesDir().getAbsolutePath() + "/icons/" + filename);

        if (!isInsideFolder(folder, imagePath))
            return false;

        // Any earlier file is removed so that the new write replaces it.
        if (imagePath.exists())
            imagePath.delete();

        // This is a substring test, so a name like "a.gif.png" also takes the raw-bytes path,
        // which writes the data without decoding it.
        if (filename.contains(".gif")) {
            byte[] bytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            FileOutputStream fos = null;
            try {
                if (!imagePath.exists()) {
                    imagePath.createNewFile();
                }
                fos = new FileOutputStream(imagePath);
                fos.write(bytes);
            } catch (Exception e) {
                Log.e("TP", "saveImage: " + e.getLocalizedMessage());
                return false;
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException ex) {
                    return false;
                }
            }
            return true;
        } else {
            // Undecodable data returns false and writes nothing.
            Bitmap b = base64StringToBitmap(base64);
            if (b == null)
                return false;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(imagePath);
                // PNG is lossless, so the quality argument of 100 does not change the output.
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                Log.e("SIMCI", "saveImage: " + e.getMessage());
                return false;
            } finally {
                try {
                    b.recycle();
                    if (out != null)
                        out.close();
                } catch (IOException ex) {
                    return false;
                }
            }
            b.recycle();
            return true;
        }
    }
}
