package unnamed;

/**
 * The calls a pull-to-refresh indicator receives while the list is pulled and refreshing.
 */
public interface RefreshIndicator {
    void setValues(float[] values);

    void setAnimating(boolean should);

    void setArrowEnabled(boolean should);

    void setPosition(int required, float position);

    void setStartAlpha(float alpha);

    void setEndAlpha(float alpha);

    void setRotating(boolean should);
}
