package unnamed;

public interface BackInterceptor {
    /**
     * Returning true claims the back press for the implementer.
     */
    boolean isBackHandled();
}
