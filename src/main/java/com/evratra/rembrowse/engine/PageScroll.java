/*
 * An immutable value that holds three scroll amounts: handled, scrollable and overscroll.
 * Equality, hashing and toString all use the three fields, so two instances with the same amounts
 * compare equal and hash alike as map keys.
 */
package com.evratra.rembrowse.engine;

public final class PageScroll {
    private final int handled;
    private final int overscroll;
    private final int scrollable;

    public String toString() {
        return "PageScroll(handled=" + this.handled + ", scrollable=" + this.scrollable + ", overscroll=" + this.overscroll + ')';
    }

    public int hashCode() {
        // Folds the fields in the order handled, scrollable, overscroll with multiplier 31. For
        // (1,2,3) this gives (1*31+2)*31+3 = 1026.
        return (((Integer.hashCode(this.handled) * 31) + Integer.hashCode(this.scrollable)) * 31) + Integer.hashCode(this.overscroll);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PageScroll)) {
            return false;
        }
        PageScroll pageScroll = (PageScroll) obj;
        return this.handled == pageScroll.handled && this.scrollable == pageScroll.scrollable && this.overscroll == pageScroll.overscroll;
    }

    /**
     * Stores the arguments without checks, so negative values are accepted as given.
     */
    public PageScroll(int handled, int scrollable, int overscroll) {
        this.handled = handled;
        this.scrollable = scrollable;
        this.overscroll = overscroll;
    }

    public final int getHandled() {
        return this.handled;
    }

    public final int getScrollable() {
        return this.scrollable;
    }

    public final int getOverscroll() {
        return this.overscroll;
    }
}
