/**
 * Sizes shared by the drawn controls.
 */
final class UiMetrics {
    // the narrowest area a tab arrow takes, wide enough to be hit by a finger
    private static final int ARROW_AREA_WIDTH = 16;

    public static int getArrowAreaWidth() {
        return ARROW_AREA_WIDTH;
    }
}
