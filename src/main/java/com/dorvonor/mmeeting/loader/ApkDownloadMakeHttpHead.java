/*
 * Sets the Range header for one download part, asking for at most MAX_PARTIAL_LENGTH + 1 bytes
 * from the given offset.
 */
package com.dorvonor.mmeeting.loader;

import com.dorvonor.mmeeting.util.loader.HttpHead;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * @ClassName: ApkDownloadMakeHttpHead
 */

public class ApkDownloadMakeHttpHead extends HttpHead {
    /**
     * Range ends are inclusive, so offset 0 gives "bytes=0-2048000", which is 2048001 bytes.
     */
    private static final long MAX_PARTIAL_LENGTH = 2000L * 1024L;
    private long mStartOffset = 0;

    public ApkDownloadMakeHttpHead(long startOffset) {
        mStartOffset = startOffset;
    }

    @Override
    public void makeHttpHead(HttpRequestBase hr, boolean isgzip) {
        // Clears any earlier Range so the request never carries two. isgzip is not used.
        hr.removeHeaders("Range");
        hr.addHeader("Range", "bytes=" + mStartOffset + "-" + (mStartOffset + MAX_PARTIAL_LENGTH));
    }
}
