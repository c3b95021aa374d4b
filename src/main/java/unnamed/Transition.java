/*
 * Pairs a start and end value of any type with the Transformer that moves between them; Layer
 * tells foreground from background.
 */
package unnamed;

public class Transition<T> {
    public T from;
    public T to;
    public Transformer transformer;
    public Transition(T from, T to,Transformer transformer) {
        this.from = from;
        this.to = to;
        this.transformer=transformer;
    }

    public static enum Layer{
        BACKGROUND,
        FOREGROUND;
    }
}
