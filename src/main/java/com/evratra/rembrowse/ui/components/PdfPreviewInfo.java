/*
 * Immutable description of a PDF for preview: page count and first page size in points, with value
 * equality over all three fields and an aspect ratio derived from the first page.
 */
package com.evratra.rembrowse.ui.components;

public final class PdfPreviewInfo {
    private final int pageCount;
    private final int firstPageWidthPt;
    private final int firstPageHeightPt;

    public PdfPreviewInfo(int pageCount, int firstPageWidthPt, int firstPageHeightPt) {
        this.pageCount = pageCount;
        this.firstPageWidthPt = firstPageWidthPt;
        this.firstPageHeightPt = firstPageHeightPt;
    }

    public final int getFirstPageHeightPt() {
        return firstPageHeightPt;
    }

    public final int getFirstPageWidthPt() {
        return firstPageWidthPt;
    }

    public final int getPageCount() {
        return pageCount;
    }

    /**
     * Width/height of page 0. If either dimension is not positive, falls back to the
     * US Letter portrait aspect (8.5:11).
     */
    public final float getFirstPageAspect() {
        // Example: 612 by 792 gives about 0.7727; a zero or negative side takes the fallback
        // instead, which also avoids dividing by zero.
        if (firstPageWidthPt > 0 && firstPageHeightPt > 0) {
            return ((float) firstPageWidthPt / firstPageHeightPt);
        }
        return 0.77272725F;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so null is rejected here as well as other types.
        if (!(o instanceof PdfPreviewInfo)) {
            return false;
        }
        PdfPreviewInfo info = (PdfPreviewInfo) o;
        if (pageCount != info.pageCount) {
            return false;
        }
        if (firstPageWidthPt != info.firstPageWidthPt) {
            return false;
        }
        return firstPageHeightPt == info.firstPageHeightPt;
    }

    @Override
    public int hashCode() {
        // Folds the fields with the multiplier 31 so equal values hash alike; for 3, 612, 792 it
        // gives (3*31+612)*31+792 = 22647.
        return (Integer.hashCode(pageCount) * 31 + Integer.hashCode(firstPageWidthPt)) * 31
                + Integer.hashCode(firstPageHeightPt);
    }

    @Override
    public String toString() {
        return "PdfPreviewInfo(pageCount=" + pageCount + ", firstPageWidthPt=" + firstPageWidthPt
                + ", firstPageHeightPt=" + firstPageHeightPt + ")";
    }
}
