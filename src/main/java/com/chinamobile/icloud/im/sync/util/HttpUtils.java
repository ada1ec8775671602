/*
 * Wraps DefaultHttpClient for the sync's GET and POST calls. HttpGet and HttpPost turn any
 * IOException into a logged null, while syncContacts lets it propagate. All three end in execute,
 * which sets the proxy, ties the request to the ConnObservable while it runs, and keeps the body
 * only for a 200 answer.
 */
package com.chinamobile.icloud.im.sync.util;

import android.content.Context;
import android.net.Proxy;
import android.util.Log;

import com.chinamobile.icloud.im.sync.platform.SyncContentProducer;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP calls of the sync: each returns the body of the server's answer. They go through the
 * device's proxy setting when there is one, and are aborted when the ConnObservable is notified.
 */
public class HttpUtils {

    private static final String LOG_TAG = "HttpUtils";

    /**
     * Returns the body, or null when the request fails or the answer is not 200.
     */
    public static String HttpGet(Context context, String url, ConnObservable observable) {
        try {
            return execute(new HttpGet(url), observable);
        } catch (IOException e) {
            Log.e(LOG_TAG, "GET " + url, e);
            return null;
        }
    }

    /**
     * Posts what the producer writes. Returns the body, or null when the request fails or the
     * answer is not 200.
     */
    public static String HttpPost(Context context, String url, ConnObservable observable,
            SyncContentProducer producer) {
        try {
            return syncContacts(context, url, observable, producer);
        } catch (IOException e) {
            Log.e(LOG_TAG, "POST " + url, e);
            return null;
        }
    }

    /**
     * Like HttpPost, but a failed or aborted request throws its IOException.
     */
    public static String syncContacts(Context context, String url, ConnObservable observable,
            SyncContentProducer producer) throws IOException {
        HttpPost post = new HttpPost(url);
        // EntityTemplate calls the producer to write the body only when the client sends the
        // request.
        EntityTemplate entity = new EntityTemplate(producer);
        entity.setContentType("text/plain; charset=UTF-8");
        post.setEntity(entity);
        return execute(post, observable);
    }

    private static String execute(final HttpRequestBase request, ConnObservable observable)
            throws IOException {
        // A new client is made for every call and shut down in finally, so no connection outlives
        // the call.
        DefaultHttpClient client = new DefaultHttpClient();
        // The system default proxy, as the app's HttpHead uses it; an unset port means 80.
        String host = Proxy.getDefaultHost();
        if (host != null) {
            int port = Proxy.getDefaultPort();
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(host, port <= 0 ? 80 : port));
        }
        // abort makes the blocked execute or body read fail with an IOException, which ends the
        // call.
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                request.abort();
            }
        };
        // Registered before execute so a cancel during the request is seen; removed in finally so
        // the observable holds no finished request.
        observable.addObserver(observer);
        try {
            HttpResponse response = client.execute(request);
            // The body is read whatever the status, which consumes the entity; a non-200 answer
            // then returns null even when it had a body.
            String body = response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), "UTF-8");
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
        } finally {
            observable.deleteObserver(observer);
            client.getConnectionManager().shutdown();
        }
    }
}
