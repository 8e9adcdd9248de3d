/*
 * A public interface that adds no members of its own to LocatedResource.
 */
package app.document.view.spread;

public interface LocatedResourceEntry extends LocatedResource {

}
