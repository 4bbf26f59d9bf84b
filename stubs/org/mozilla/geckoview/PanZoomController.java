// Stands in for GeckoView's PanZoomController (GeckoView is not served here): how the page handled
// a touch; the stand-in's pages never scroll, so they leave overscroll to the app.
package org.mozilla.geckoview;

public class PanZoomController {
    public static final int INPUT_RESULT_UNHANDLED = 0;
    public static final int INPUT_RESULT_HANDLED = 1;
    public static final int SCROLLABLE_FLAG_NONE = 0;
    public static final int OVERSCROLL_FLAG_HORIZONTAL = 1;
    public static final int OVERSCROLL_FLAG_VERTICAL = 2;

    public static class InputResultDetail {
        private final int handledResult;
        private final int scrollableDirections;
        private final int overscrollDirections;

        public InputResultDetail(int handledResult, int scrollableDirections, int overscrollDirections) {
            this.handledResult = handledResult;
            this.scrollableDirections = scrollableDirections;
            this.overscrollDirections = overscrollDirections;
        }

        public int handledResult() { return handledResult; }
        public int scrollableDirections() { return scrollableDirections; }
        public int overscrollDirections() { return overscrollDirections; }
    }
}
