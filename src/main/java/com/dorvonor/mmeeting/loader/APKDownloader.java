/*
 * Downloads an APK over HTTP in ranged parts, appending each part to a local file until the file's
 * size matches the total the server reports. start issues the first request from offset 0. The
 * inner parser handles each response: it writes the bytes and reports progress, and if the file is
 * still short it calls startNextPart to request the next range from the current offset. The parser
 * keeps the offset and total across all parts, and pause, resume and cancel act on it from other
 * threads. Once completion is reported, finished is set and start, pause, resume and cancel do
 * nothing.
 */
package com.dorvonor.mmeeting.loader;

import android.content.Context;

import com.dorvonor.mmeeting.Constants;
import com.dorvonor.mmeeting.util.PackageUtil;
import com.dorvonor.mmeeting.util.loader.UrlLoader;
import com.dorvonor.mmeeting.util.loader.UrlLoaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * @ClassName: APKDownloader
 */

public class APKDownloader {
    /**
     * onDownloadStart fires once per part request, not once per file.
     */
    public interface EventListener {
        public void onDownloadStart();

        /**
         * total is -1 until the server has given a length.
         */
        public void onDownloadProgressing(long offset, long total);

        public void onDownloadCompleted(String saveFilePath);

        /**
         * message may be null when it comes from an exception that has none.
         */
        public void onDownloadFailed(String message);
    }

    private String mApkUrl;
    private DownloaderResponseParser mParser;
    private Context mContext;
    /**
     * Set only after a completed download and never cleared.
     */
    private boolean finished = false;

    public APKDownloader(Context context, String apkUrl, EventListener listener) {
        mContext = context;
        mApkUrl = apkUrl;
        String saveFileName = mApkUrl.replaceAll(".*\\/", "");
        mParser = new DownloaderResponseParser(listener, saveFileName, 0, -1);
    }

    /**
     * Each call sends a new request through the same parser, so the offset and total carry over
     * from earlier calls.
     */
    public void start() {
        if (!finished) {
            UrlLoader loader = UrlLoader.getDefault(mContext);
            ApkDownloadMakeHttpHead mkHttpHead = new ApkDownloadMakeHttpHead(0);
            loader.loadUrl(mApkUrl, null, mkHttpHead, mParser);
        }
    }

    /**
     * Does nothing once the offset equals the total. While the total is still -1, the test always
     * passes.
     */
    public void startNextPart() {
        if (mParser.mContentOffset != mParser.mContentLength) {
            UrlLoader loader = UrlLoader.getDefault(mContext);
            ApkDownloadMakeHttpHead mkHttpHead = new ApkDownloadMakeHttpHead(mParser.mContentOffset);
            loader.loadUrl(mApkUrl, null, mkHttpHead, mParser);
        }
    }

    public void pause() {
        if (!finished) {
            mParser.pause();
        }
    }

    public void resume() {
        if (!finished) {
            mParser.resume();
        }
    }

    public void cancel() {
        if (!finished) {
            mParser.cancel();
        }
    }

    private class DownloaderResponseParser extends UrlLoaderParser {
        /**
         * Bytes written so far, which is also where the next Range request starts. It is reset to
         * 0 when a full response replaces a partial one.
         */
        public long mContentOffset = 0;
        public long mContentLength = -1;
        private EventListener listener;
        private String saveFileName;

        private boolean cancelled = false;
        private boolean paused = false;
        /**
         * An empty array used only as the monitor that a paused read loop waits on and that resume
         * notifies.
         */
        private byte[] pauseCond = new byte[0];

        public DownloaderResponseParser(EventListener listener, String saveFileName, long offset,
                long contentLength) {
            this.listener = listener;
            this.saveFileName = saveFileName;
            mContentOffset = offset;
            mContentLength = contentLength;
        }

        /**
         * Uses external storage when it is mounted and has room for the whole file, otherwise
         * internal storage if that has room, otherwise returns null. With filesize -1, any free
         * space passes. isDelete removes an existing file, so a download from offset 0 does not
         * append to old bytes.
         */
        private File getAppropriateLocalSaveFile(String fileName, long filesize, boolean isDelete) {
            boolean sdCardMounted = PackageUtil.isExternalStorageMounted();
            boolean sdcardHasEnoughSpace = sdCardMounted
                    && PackageUtil.getExternalStoragetAvailableSize() >= filesize ? true : false;

            if (sdcardHasEnoughSpace) {
                return createFileAt(Constants.SDCARD_STORE_PATH, fileName, isDelete);
            } else {
                if (PackageUtil.getInternalStorageAvailableSize() < filesize) {
                    return null;
                } else {
                    return createFileAt(Constants.INTERNAL_STORE_PATH, fileName, isDelete);
                }
            }
        }

        /**
         * path and fileName are joined by plain concatenation, so path must end with a separator
         * for the file to land inside folder. Returns null when the folder or the file cannot be
         * created. An existing file is kept for appending unless isDelete is set.
         */
        private File createFileAt(String path, String fileName, boolean isDelete) {
            File folder = new File(path);
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    return null;
                }
            }
            File outFile = new File(path + fileName);
            if (isDelete && outFile.exists()) {
                outFile.delete();
            }
            try {
                if (!outFile.exists()) {
                    if (!outFile.createNewFile()) {
                        outFile = null;
                    }
                }
            } catch (IOException e) {
                return null;
            }
            return outFile;
        }

        @Override
        public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
            boolean cancelState = false;
            listener.onDownloadStart();

            String errorMessage;
            if (httpresp != null) {
                StatusLine status = httpresp.getStatusLine();
                if (is != null
                        && status != null
                        && (status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)) {

                } else {
                    if (is == null) {
                        errorMessage = "InputStream is null";
                    } else if (status == null) {
                        errorMessage = "Http StatusLine is null";
                    } else {
                        errorMessage = "Http Status = " + status.getReasonPhrase();
                    }

                    synchronized (this) {
                        cancelState = cancelled;
                    }
                    if (!cancelState) {
                        listener.onDownloadFailed(errorMessage);
                        return;
                    }
                }
            } else {
                errorMessage = "HttpResonse is null";
                listener.onDownloadFailed(errorMessage);
                return;
            }

            FileOutputStream fileOut = null;
            try {
                long contentLength = 0;
                // The total after the slash gives the whole file size even for a part: "bytes
                // 0-2048000/5000000" yields 5000000. A total that is not a number throws
                // NumberFormatException, which ends in onDownloadFailed.
                Header header = httpresp.getFirstHeader("Content-Range");
                if (header != null) {
                    // Content-Range: bytes start-end/total
                    String contentRangeValue = header.getValue();
                    if (contentRangeValue != null) {
                        int index = contentRangeValue.indexOf('/');
                        if (index != -1) {
                            String contentLengthValue = contentRangeValue.substring(index + 1);
                            contentLength = Long.parseLong(contentLengthValue);
                        }
                    }
                } else {
                    StatusLine status = httpresp.getStatusLine();
                    if (!cancelState && status.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                        listener.onDownloadFailed("the Content-Range header is null!");
                        return;
                    } else {
                        contentLength = httpresp.getEntity().getContentLength();
                        // Without Content-Range the reply is the whole file, also when a part was
                        // asked for, so the file starts over.
                        mContentOffset = 0;
                    }
                }
                // A zero length never replaces a known total.
                if (mContentLength != contentLength && contentLength != 0) {
                    mContentLength = contentLength;
                }

                // The offset decides truncation: 0 means a fresh file, and anything else appends.
                // A null file makes the FileOutputStream constructor throw, and that is reported
                // as a failure.
                File outFile = getAppropriateLocalSaveFile(saveFileName, mContentLength,
                        mContentOffset == 0);
                fileOut = new FileOutputStream(outFile, true);

                int bufferSize = 1024 * 10;
                byte[] buf = new byte[bufferSize];
                int len = 0;
                synchronized (this) {
                    cancelState = cancelled;
                }

                // Reads 10 KiB at a time. After each write it reports progress, blocks while
                // paused, then re-reads the cancel flag, so a cancel stops the loop at the next
                // chunk.
                while ((!cancelState) && ((len = is.read(buf, 0, bufferSize)) != -1)) {
                    fileOut.write(buf, 0, len);
                    mContentOffset += len;
                    listener.onDownloadProgressing(mContentOffset, mContentLength);

                    synchronized (pauseCond) {
                        while (paused) {
                            // An InterruptedException from wait is caught below and reported as a
                            // failure.
                            pauseCond.wait();
                        }
                    }
                    synchronized (this) {
                        cancelState = cancelled;
                    }
                }
                fileOut.flush();

                if (!cancelState && mContentLength < 0) {
                    // A reply without a length (chunked) ends with the file.
                    mContentLength = mContentOffset;
                }

                if (!cancelState && outFile != null && outFile.length() == mContentLength) {
                    String outFilePath = outFile.getAbsolutePath();
                    listener.onDownloadCompleted(outFilePath);
                    finished = true;
                }

                // A short file triggers the next range. For a 5000000-byte file, the first part
                // covers bytes 0–2048000 and leaves the offset at 2048001. The second part asks
                // for 2048001–4096001, and the third gets the last 903998 bytes, after which the
                // sizes match.
                if (!cancelState && outFile != null && outFile.length() != mContentLength) {
                    startNextPart();
                }

                // Reached when the byte count matches the total but the file on disk has a
                // different size.
                if (mContentOffset == mContentLength) {
                    if (outFile.length() != mContentLength) {
                        listener.onDownloadFailed("download finish but file size is wrong!");
                    }
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                if (!cancelState) {
                    listener.onDownloadFailed(errorMessage);
                }
            } finally {
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Sets the flag that the read loop checks after each chunk; the loop then waits on
         * pauseCond until resume is called.
         */
        public void pause() {
            synchronized (this) {
                paused = true;
            }
        }

        /**
         * Clears the flag and wakes the waiting loop, holding the same monitor the loop waits on.
         */
        public void resume() {
            synchronized (pauseCond) {
                paused = false;
                pauseCond.notifyAll();
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            synchronized (this) {
                cancelled = true;
            }
            resume();
        }
    }
}
