/*
 * Lets a fragment narrow its content to a text filter, possibly null.
 */
package unnamed;

public interface Filterable {
    void applyFilter(String filter);
}
