/*
 * Receives ScreenEdgeView's size verdicts: pending, partial, full screen or landscape.
 */
package app.screenshot;

public interface OnScreenSizeChangedListener {
    void onSizePending();

    void onPartialSize();
    void onFullScreenSize();
    void onLandscapeSize();
}
