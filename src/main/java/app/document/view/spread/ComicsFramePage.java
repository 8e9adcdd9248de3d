/*
 * Presents one comic frame as a bitmap tile. The constructor looks up the frame's chapter, source
 * image path and boundary rectangle in the book once. renderTile then asks the book to draw that
 * boundary region of the image into a freshly allocated bitmap. The tile's size is the boundary's
 * size, and its position is the start of the frame's chapter.
 */
package app.document.view.spread;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.epublib.DkeBook;
import com.duokan.kernel.epublib.DkeComicsFrame;

import app.graphics.bitmap.BitmapUtils;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BitmapTile;

/**
 * 漫画单格对应的页面
 */
public class ComicsFramePage extends BitmapTile {

    private final DkeBook book;

    //对应的是book中ComicsFrame的index
    private final int frameIndex;

    //对应的是book中章节的index
    private final long chapterIndex;

    private final String imagePath;

    private final Rect boundary;


    protected ComicsFramePage(DkeBook book, int frameIndex) {

        this.book = book;
        this.frameIndex = frameIndex;
        this.chapterIndex = this.book.getChapterIndexOfFrame(frameIndex);

        DkeComicsFrame comicsFrame = this.book.getComicsFrame(this.frameIndex);
        assert comicsFrame != null;
        this.imagePath = comicsFrame.getComicsImagePath();

        this.boundary = comicsFrame.getFrameBoundaryOnImage().toRect();
    }

    @Override
    public Bitmap renderTile(int width, int height) {
        // RGB_565 has no alpha channel, so the bitmap is cleared to white first, and any area the
        // image render leaves untouched shows as white.
        Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);

        DkFlowRenderOption option = new DkFlowRenderOption();
        option.mBitmap = bitmap;

        // The source box crops the image to the frame's boundary, while the target box spans the
        // whole requested bitmap from 0,0 to width,height.
        DkBox container = new DkBox(boundary.left, boundary.top, boundary.right, boundary.bottom);

        DkBox outerFrame = new DkBox(0, 0, width, height);

        this.book.renderImage(this.imagePath, option, container, outerFrame, 0, 0);

        return bitmap;
    }

    @Override
    public Anchor getPosition() {
        return startPosition();
    }

    @Override
    public int getWidth() {
        return boundary.width();
    }

    @Override
    public int getHeight() {
        return boundary.height();
    }

    /**
     * Paragraph and atom are both zero, so every frame in the same chapter reports the same
     * position.
     */
    public FlowPosition startPosition() {
        return new FlowPosition(chapterIndex, 0, 0);
    }
}
