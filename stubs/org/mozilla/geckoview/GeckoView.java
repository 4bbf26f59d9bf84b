// Stands in for GeckoView's GeckoView (GeckoView is not served here): a FrameLayout that shows its
// session's address and title as plain text instead of rendering the page.
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GeckoView extends FrameLayout {
    public static final int BACKEND_SURFACE_VIEW = 1;
    public static final int BACKEND_TEXTURE_VIEW = 2;

    private final TextView label;
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
        label = new TextView(context);
        // Dark text on a white page, whatever the app's theme.
        label.setTextColor(0xFF202124);
        label.setBackgroundColor(0xFFFFFFFF);
        label.setPadding(24, 24, 24, 24);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GeckoSession getSession() { return session; }

    /** Shows [session]; an unopened session stays closed. */
    public void setSession(GeckoSession session) {
        if (this.session == session) return;
        if (this.session != null) releaseSession();
        this.session = session;
        session.view = this;
        showPage(session.currentUri(), session.currentTitle());
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        if (released != null && released.view == this) released.view = null;
        session = null;
        label.setText("");
        return released;
    }

    void showPage(String uri, String title) {
        label.setText(title == null || title.isEmpty() || title.equals(uri) ? uri : title + "\n" + uri);
    }

    /** The texture backend puts a TextureView under the text, as the engine draws into one. */
    public void setViewBackend(int backend) {
        if (backend != BACKEND_TEXTURE_VIEW) return;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextureView) return;
        }
        TextureView texture = new TextureView(getContext());
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {}
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
        addView(texture, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void coverUntilFirstPaint(int color) { setBackgroundColor(color); }

    public GeckoResult<Bitmap> capturePixels() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return GeckoResult.fromException(new IllegalStateException("The view has no size"));
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return GeckoResult.fromValue(bitmap);
    }

    /** The stand-in's pages never scroll: a touch is handled and the page leaves overscroll to the app. */
    public GeckoResult<PanZoomController.InputResultDetail> onTouchEventForDetailResult(MotionEvent event) {
        return GeckoResult.fromValue(session == null
            ? new PanZoomController.InputResultDetail(PanZoomController.INPUT_RESULT_UNHANDLED, PanZoomController.SCROLLABLE_FLAG_NONE, 0)
            : new PanZoomController.InputResultDetail(PanZoomController.INPUT_RESULT_HANDLED, PanZoomController.SCROLLABLE_FLAG_NONE,
                PanZoomController.OVERSCROLL_FLAG_HORIZONTAL | PanZoomController.OVERSCROLL_FLAG_VERTICAL));
    }

    public void requestNewSurface() {}
}
