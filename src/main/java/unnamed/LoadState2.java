package unnamed;

/**
 * Stages of a load, from never started through loading to a result or an error.
 */
public enum LoadState2 {
    NOT_CREATED,

    LOADING,

    LOADED,

    /**
     * Something went wrong
     */
    ERROR
}
