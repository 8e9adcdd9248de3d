/*
 * Indexed, sized list of PairItem entries, comparable with another list.
 */
package app.document.view.spread;

public interface PairList {
    int size( );
    int compareWith( final PairList book );
    PairItem getEntry( int index );
}
