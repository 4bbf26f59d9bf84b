// Stands in for GeckoView's SessionPdfFileSaver (GeckoView is not served here): the session's
// document as a PDF response.
package org.mozilla.geckoview;

import java.util.Collections;

public class SessionPdfFileSaver {
    private final GeckoSession session;

    SessionPdfFileSaver(GeckoSession session) { this.session = session; }

    public GeckoResult<WebResponse> save() {
        GeckoResult<WebResponse> result = new GeckoResult<>();
        session.saveAsPdf().accept(
            pdf -> result.complete(new WebResponse(session.currentUri(), 200,
                Collections.singletonMap("Content-Type", "application/pdf"), pdf, true)),
            result::completeExceptionally);
        return result;
    }
}
