/*
 * Maps a layout code to an ad renderer, each built with its own new TaobaoItemAdBinder; codes 1
 * and 2 pick the variants, and 0 or any other value falls back to the single-ad renderer.
 */
package ad.landing;

public class AdViewFactory {
    public static AdRenderer create(int layout) {
        TaobaoItemAdBinder binder = new TaobaoItemAdBinder();
        switch (layout) {
            case 0:
                return new SingleAdViewBinder(binder);
            case 1:
                return new AdViewVariantOne(binder);
            case 2:
                return new AdViewVariantTwo(binder);
            default:
                return new SingleAdViewBinder(binder);
        }
    }
}
