package app.reader.core.ui.reading;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

import app.pdf.layout.page.BitmapPageItem;

/**
 * The frames of the animated pictures on the pages (AutoPageTurnView), a few slots per picture: a
 * slot is drawn with a frame (preload), shown, then handed over (DIRTY) to a later frame.
 */
public class PageBitmapCache {
    /** The slots kept for one picture. */
    static final int SLOTS_PER_ITEM = 3;

    public enum SlotStatus {
        DIRTY, READY, SHOW
    }

    /**
     * One shared cache for all pictures; only getInstance is synchronized, and the other methods
     * lock nothing.
     */
    private static PageBitmapCache instance = null;
    private final LinkedList<BitmapSlot> slots = new LinkedList<BitmapSlot>();

    public static synchronized PageBitmapCache getInstance() {
        if (instance == null) {
            instance = new PageBitmapCache();
        }
        return instance;
    }

    /** Draws the frame into a slot of the picture, unless one holds it already or none is free. */
    public void preload(BitmapPageItem item, int frame, int width, int height) {
        BitmapSlot target = null;
        int count = 0;
        // This pass counts the picture's slots and looks for one that already has this frame.
        for (BitmapSlot slot : slots) {
            if (slot.request != item) {
                continue;
            }
            count++;
            if (slot.slotIndex == frame) {
                // A READY or SHOW slot already holds this frame, so it is not drawn again.
                if (slot.status != SlotStatus.DIRTY) {
                    return;
                }
                target = slot;
            }
        }
        // Below SLOTS_PER_ITEM the picture gets a new slot. At the cap, a DIRTY slot of the same
        // picture is reused.
        if (target == null && count < SLOTS_PER_ITEM) {
            target = new BitmapSlot(this);
            target.request = item;
            slots.add(target);
        }
        if (target == null) {
            for (BitmapSlot slot : slots) {
                if (slot.request == item && slot.status == SlotStatus.DIRTY) {
                    target = slot;
                    break;
                }
            }
        }
        // All three slots are READY or SHOW, so this frame is skipped; nothing shown is taken
        // away.
        if (target == null) {
            return;
        }
        // A new bitmap is made only when the size changes. Otherwise the old one is cleared to
        // transparent so the last frame cannot show through. Bitmap.createBitmap throws on a width
        // or height of 0, so 0 becomes 1.
        if (target.bitmap == null || target.bitmap.getWidth() != width || target.bitmap.getHeight() != height) {
            target.bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        } else {
            target.bitmap.eraseColor(0);
        }
        target.slotIndex = frame;
        item.putBitmap(frame, target.bitmap);
        // The slot becomes READY only after the item has the bitmap, so getSlot never returns a
        // slot that is still being filled.
        target.status = SlotStatus.READY;
    }

    /** The slot that holds the frame drawn at that size, or null while none does. */
    public BitmapSlot getSlot(BitmapPageItem item, int frame, int width, int height) {
        for (BitmapSlot slot : slots) {
            if (slot.request == item && slot.slotIndex == frame && slot.status != SlotStatus.DIRTY
                    && slot.bitmap != null && slot.bitmap.getWidth() == width && slot.bitmap.getHeight() == height) {
                return slot;
            }
        }
        return null;
    }

    /** Lets the picture's slots go. */
    public void release(BitmapPageItem item) {
        for (Iterator<BitmapSlot> it = slots.iterator(); it.hasNext(); ) {
            BitmapSlot slot = it.next();
            if (slot.request == item) {
                it.remove();
                // The request is cleared so the slot keeps no reference to the released picture.
                slot.request = null;
                slot.status = SlotStatus.DIRTY;
            }
        }
    }
}
