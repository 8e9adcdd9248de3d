package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;

/**
 * Draws a cover for a book that has none: a plain cover with the name of the book's file and the
 * author's name (the engine shows no title page).
 */
public class BitmapProvider {
    private final Context context;

    public BitmapProvider(Context context) {
        this.context = context;
    }

    /** The cover of the book at the path; null without a file there. */
    public Bitmap createBitmap(String source, Bitmap.Config config, String author) {
        // Checked before any drawing; a directory or missing path gives null.
        if (source == null || !new File(source).isFile()) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // 120×160dp: at density 2.0 the bitmap is 240×320px.
        int width = Math.round(120 * density);
        int height = Math.round(160 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
        String name = new File(source).getName();
        // dot > 0 keeps names that start with a dot whole: ".book" stays ".book", "novel.epub"
        // becomes "novel".
        int dot = name.lastIndexOf('.');
        canvas.drawText(dot > 0 ? name.substring(0, dot) : name, width / 2f, height / 3f, paint);
        paint.setTextSize(10 * density);
        // author must not be null; drawText takes it as is.
        canvas.drawText(author, width / 2f, height * 2 / 3f, paint);
        return bitmap;
    }
}
