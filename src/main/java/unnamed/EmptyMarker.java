/*
 * Empty class implementing EmptyContract, adding no state or behavior.
 */
package unnamed;

public final class EmptyMarker implements EmptyContract {
}
