/*
 * Supplies the event-based provider base class with this provider's authority, the http_retry
 * table name and the name of its oid column.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(final String oid) {
        // Passes the oid to the base class's URI builder, together with this provider's fixed
        // authority and the httpRetry path name.
        return getUri("com.pelnenix.app0RZslOWS86.httpretry.provider", oid, "httpRetry");
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }
}
