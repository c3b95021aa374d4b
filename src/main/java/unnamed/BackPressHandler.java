/*
 * Single-method interface for an object that reacts to a back press and returns a boolean.
 */
package unnamed;

public interface BackPressHandler {
    boolean handleBackPress();
}
