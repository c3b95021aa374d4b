package unnamed;

/**
 * Callbacks through which an implementer receives a fixed state with a value, a progress value
 * between two states, or a swap from one state to another.
 */
public interface Transitionable<T> {
    void applyState(Transition<T> state, float value);

    void applyTransition(T fromState, T toState, float value);

    void applySwap(T fromState, T toState);
}
