package app.bookshelf.explorer;

import app.main.core.ui.PageFlip;

/**
 * The scale curve of the shelf's flipping pagers (a {@link PageFlip.FlipState}); a pager may
 * change how its pages shrink as they slide away.
 */
public class FlipCurve extends PageFlip.FlipState {
}
