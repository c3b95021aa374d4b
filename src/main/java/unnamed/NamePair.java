package unnamed;

/**
 * Two values kept together, such as a locally stored first and last name.
 */
public class NamePair<A, B> {
    public final A first;
    public final B second;

    public NamePair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
