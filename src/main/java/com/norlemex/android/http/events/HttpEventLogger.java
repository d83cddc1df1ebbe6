/*
 * Turns each OkHttp call-lifecycle callback into an EventType constant and fans it out to the
 * registered EventListener2 subscribers, and can also write the call's URL and the current
 * wall-clock millis to logcat. Every override runs in the same order: the superclass hook first,
 * then dispatchEvent, then the log line if logEnabled is set. Subscribers therefore hear of an
 * event synchronously, on the thread that invoked the callback, before it is logged. Only the
 * event type reaches subscribers; the callback's other arguments are dropped.
 */
package com.norlemex.android.http.events;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class HttpEventLogger extends EventListener {
    /**
     * The logcat tag is the class's simple name.
     */
    private static String tag = HttpEventLogger.class.getSimpleName();
    /**
     * Copy-on-write list; dispatchEvent iterates a snapshot, so a listener may be added or removed
     * from any thread while events are dispatched.
     */
    private List<EventListener2> listeners = new CopyOnWriteArrayList<EventListener2>();
    /**
     * Gates the Log.e line in every callback. It is false by default, so by default the callbacks
     * only dispatch.
     */
    private boolean logEnabled = false;
    /**
     * The logged URL comes from call.request(), the call's original request, in this and every
     * other callback.
     */
    @Override
    public void callStart(final Call call) {
        super.callStart(call);
        // A subscriber that throws stops this method here: the exception escapes into OkHttp's
        // call, and the log line is skipped.
        dispatchEvent(EventType.callStart);
        if(logEnabled)
            Log.e(tag, "callStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void dnsStart(final Call call, final String domainName) {
        super.dnsStart(call, domainName);
        dispatchEvent(EventType.dnsStart);
        if(logEnabled)
            Log.e(tag, "dnsStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * The resolved addresses in inetAddressList are not forwarded. Subscribers only learn that
     * resolution finished.
     */
    @Override
    public void dnsEnd(final Call call, final String domainName, final List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        dispatchEvent(EventType.dnsEnd);
        if(logEnabled)
            Log.e(tag, "dnsEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void connectStart(final Call call, final InetSocketAddress inetSocketAddress, final Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        dispatchEvent(EventType.connectStart);
        if(logEnabled)
            Log.e(tag, "connectStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void secureConnectStart(final Call call) {
        super.secureConnectStart(call);
        dispatchEvent(EventType.secureConnectStart);
        if(logEnabled)
            Log.e(tag, "secureConnectStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * The handshake may be null and is only passed on to the superclass.
     */
    @Override
    public void secureConnectEnd(final Call call, @Nullable final Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        dispatchEvent(EventType.secureConnectEnd);
        if(logEnabled)
            Log.e(tag, "secureConnectEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * The protocol may be null. Like the address and proxy, it is only passed to the superclass.
     */
    @Override
    public void connectEnd(final Call call, final InetSocketAddress inetSocketAddress, final Proxy proxy,
                           @Nullable final Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        dispatchEvent(EventType.connectEnd);
        if(logEnabled)
            Log.e(tag, "connectEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * The IOException is not forwarded. A subscriber sees connectFailed with no cause.
     */
    @Override
    public void connectFailed(final Call call, final InetSocketAddress inetSocketAddress, final Proxy proxy,
                              @Nullable final Protocol protocol, final IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        dispatchEvent(EventType.connectFailed);
        if(logEnabled)
            Log.e(tag, "connectFailed ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void connectionAcquired(final Call call, final Connection connection) {
        super.connectionAcquired(call, connection);
        dispatchEvent(EventType.connectionAcquired);
        if(logEnabled)
            Log.e(tag, "connectionAcquired ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void connectionReleased(final Call call, final Connection connection) {
        super.connectionReleased(call, connection);
        dispatchEvent(EventType.connectionReleased);
        if(logEnabled)
            Log.e(tag, "connectionReleased ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void requestHeadersStart(final Call call) {
        super.requestHeadersStart(call);
        dispatchEvent(EventType.requestHeadersStart);
        if(logEnabled)
            Log.e(tag, "requestHeadersStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * The request parameter may differ from call.request(), for example after interceptors rewrite
     * it, but the log still shows the original URL.
     */
    @Override
    public void requestHeadersEnd(final Call call, final Request request) {
        super.requestHeadersEnd(call, request);
        dispatchEvent(EventType.requestHeadersEnd);
        if(logEnabled)
            Log.e(tag, "requestHeadersEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void requestBodyStart(final Call call) {
        super.requestBodyStart(call);
        dispatchEvent(EventType.requestBodyStart);
        if(logEnabled)
            Log.e(tag, "requestBodyStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * The byteCount of the sent body is dropped and never dispatched.
     */
    @Override
    public void requestBodyEnd(final Call call, final long byteCount) {
        super.requestBodyEnd(call, byteCount);
        dispatchEvent(EventType.requestBodyEnd);
        if(logEnabled)
            Log.e(tag, "requestBodyEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void responseHeadersStart(final Call call) {
        super.responseHeadersStart(call);
        dispatchEvent(EventType.responseHeadersStart);
        if(logEnabled)
            Log.e(tag, "responseHeadersStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void responseHeadersEnd(final Call call, final Response response) {
        super.responseHeadersEnd(call, response);
        dispatchEvent(EventType.responseHeadersEnd);
        if(logEnabled)
            Log.e(tag, "responseHeadersEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void responseBodyStart(final Call call) {
        super.responseBodyStart(call);
        dispatchEvent(EventType.responseBodyStart);
        if(logEnabled)
            Log.e(tag, "responseBodyStart ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void responseBodyEnd(final Call call, final long byteCount) {
        super.responseBodyEnd(call, byteCount);
        dispatchEvent(EventType.responseBodyEnd);
        if(logEnabled)
            Log.e(tag, "responseBodyEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    @Override
    public void callEnd(final Call call) {
        super.callEnd(call);
        dispatchEvent(EventType.callEnd);
        if(logEnabled)
            Log.e(tag, "callEnd ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * The failure's IOException is not passed to subscribers.
     */
    @Override
    public void callFailed(final Call call, final IOException ioe) {
        super.callFailed(call, ioe);
        dispatchEvent(EventType.callFailed);
        if(logEnabled)
            Log.e(tag, "callFailed ! " + call.request().url().toString() + "   " + System.currentTimeMillis());
    }

    /**
     * CopyOnWriteArrayList accepts duplicates, so a listener added twice receives every event
     * twice.
     */
    public void addListener(EventListener2 listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching occurrence, compared with equals, so a listener added twice
     * must be removed twice.
     */
    public void removeListener(EventListener2 listener) {
        listeners.remove(listener);
    }

    /**
     * Walks a snapshot of the list, so a listener added during a dispatch does not get the event
     * in progress. The method is public, so code outside the callbacks can raise events too.
     */
    public void dispatchEvent(EventType event) {
        for (EventListener2 listener : listeners) {
            listener.onEvent(event);
        }
    }

    /**
     * The single callback receives only the event type, with no Call, timing or payload.
     */
    public interface EventListener2 {
        void onEvent(HttpEventLogger.EventType event);
    }

    /**
     * Ids run from 1 to 20 in declaration order, so each id equals ordinal() + 1. For example,
     * connectEnd is 7 and callFailed is 20.
     */
    public enum EventType {
        callStart(1),
        dnsStart(2),
        dnsEnd(3),
        connectStart(4),
        secureConnectStart(5),
        secureConnectEnd(6),
        connectEnd(7),
        connectFailed(8),
        connectionAcquired(9),
        connectionReleased(10),
        requestHeadersStart(11),
        requestHeadersEnd(12),
        requestBodyStart(13),
        requestBodyEnd(14),
        responseHeadersStart(15),
        responseHeadersEnd(16),
        responseBodyStart(17),
        responseBodyEnd(18),
        callEnd(19),
        callFailed(20);

        /**
         * The field is public and not final, so callers read it directly.
         */
        public int id;

        EventType(int id) {
            this.id = id;
        }
    }
}
