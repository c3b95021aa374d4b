/*
 * Stand-in for the BlurView library (package eightbitlab.com.blurview), which no package registry
 * serves. Only the members this app calls.
 */
package eightbitlab.com.blurview;

/**
 * The chainable settings of a BlurView, as setupWith() returns them.
 */
public interface BlurViewFacade {
    BlurViewFacade setBlurEnabled(boolean enabled);

    BlurViewFacade setBlurAutoUpdate(boolean enabled);

    BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix);

    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);

    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setOverlayColor(int overlayColor);
}
