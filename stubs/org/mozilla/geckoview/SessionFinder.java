// Stands in for GeckoView's SessionFinder (GeckoView is not served here): counts the matches of a
// query in the session's fetched page text and steps through them.
package org.mozilla.geckoview;

public class SessionFinder {
    private final GeckoSession session;
    private int displayFlags;
    private String lastQuery;
    private boolean lastMatchCase;
    private int current;

    SessionFinder(GeckoSession session) { this.session = session; }

    public int getDisplayFlags() { return displayFlags; }

    /**
     * Only stored here, so no match is ever highlighted and the page is never dimmed; GeckoView
     * applies these display flags to the page.
     */
    public void setDisplayFlags(int flags) { displayFlags = flags; }

    public GeckoResult<GeckoSession.FinderResult> find(String searchString, int flags) {
        String query = searchString != null ? searchString : lastQuery;
        // Whole-word and links-only flags, which GeckoView honours, are ignored here.
        boolean matchCase = (flags & GeckoSession.FINDER_FIND_MATCH_CASE) != 0;
        boolean backwards = (flags & GeckoSession.FINDER_FIND_BACKWARDS) != 0;
        int total = query == null ? 0 : count(session.currentText(), query, matchCase);
        boolean again = query != null && query.equals(lastQuery) && matchCase == lastMatchCase && current > 0;
        boolean wrapped = false;
        if (total == 0) {
            current = 0;
        } else if (!again) {
            current = backwards ? total : 1;
        } else if (backwards) {
            current = Math.min(current, total) - 1;
            if (current < 1) { current = total; wrapped = true; }
        } else {
            current++;
            if (current > total) { current = 1; wrapped = true; }
        }
        lastQuery = query;
        lastMatchCase = matchCase;
        return GeckoResult.fromValue(new GeckoSession.FinderResult(
            total > 0, wrapped, current, total, query == null ? "" : query, flags));
    }

    public void clear() {
        lastQuery = null;
        current = 0;
    }

    private static int count(String text, String query, boolean matchCase) {
        if (query.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (text.regionMatches(!matchCase, i, query, 0, query.length())) {
                n++;
                i += query.length() - 1;
            }
        }
        return n;
    }
}
