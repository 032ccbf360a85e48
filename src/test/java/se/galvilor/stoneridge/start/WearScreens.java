/*
 * Renders a View into a bitmap, or takes a ready Bitmap, and writes it as a PNG named after the
 * given name, returning that same bitmap to the caller.
 */
package se.galvilor.stoneridge.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves what a start command shows under target/screens/. */
final class WearScreens {
    static Bitmap save(View view, String name) throws IOException {
        // The view must already be laid out, since createBitmap throws IllegalArgumentException
        // when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return save(bitmap, name);
    }

    static Bitmap save(Bitmap bitmap, String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
