package unnamed;

public interface BackInterceptor {
    /**
     * Returning true hides the dock and the mini player while the implementer is shown.
     */
    boolean hidesDock();
}
