/*
 * Mixin whose isEnabled reports true unless an implementer overrides it.
 */
package unnamed;

public interface Enableable {
    default boolean isEnabled() {
        return true;
    }
}
