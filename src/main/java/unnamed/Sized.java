/*
 * Generic interface that exposes a single int width.
 */
package unnamed;

public interface Sized<T> {
    int getWidth();
}
