/*
 * Defines three HTTP client configurations, for JSON, plain text and protobuf bodies, each cached
 * in its own lazy field so it is built once on first use. Every config is a Content-Type header
 * map plus two encoder lists, passed as the second and third constructor arguments. The formats
 * differ only in the header value and in which encoders appear in those two lists.
 */
package com.appodeal.ads.network.httpclients;

import kotlin.LazyKt;
import kotlin.TuplesKt;

import com.appodeal.ads.network.encoders.ContentEncoder;
import com.appodeal.ads.network.encoders.TextEncoder;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class HttpClientFactory {

    /**
     * Each lazy is independent, so resolving one config never builds the others.
     */
    public static final Lazy<HttpClientConfig> jsonHttpClientLazy = LazyKt.lazy(HttpClientFactory::createJsonClient);
    public static final Lazy<HttpClientConfig> textHttpClientLazy = LazyKt.lazy(HttpClientFactory::createTextClient);
    public static final Lazy<HttpClientConfig> protobufHttpClientLazy = LazyKt.lazy(HttpClientFactory::createProtobufClient);

    public static HttpClientConfig createJsonClient() {
        // The header map takes a name to a list of values; here Content-Type has the single JSON
        // value, and both encoder lists are empty.
        return new HttpClientConfig(
                MapsKt.mapOf(
                        TuplesKt.to(
                                "Content-Type",
                                CollectionsKt.listOf("application/json; charset=UTF-8")
                        )
                ),
                CollectionsKt.emptyList(),
                CollectionsKt.emptyList()
        );
    }

    public static HttpClientConfig createProtobufClient() {
        // The protobuf header carries no charset, unlike the JSON and text ones.
        return new HttpClientConfig(
                MapsKt.mapOf(
                        TuplesKt.to(
                                "Content-Type",
                                CollectionsKt.listOf("application/x-protobuf")
                        )
                ),
                CollectionsKt.listOf(ContentEncoder.INSTANCE),
                CollectionsKt.listOf(ContentEncoder.INSTANCE)
        );
    }

    public static HttpClientConfig createTextClient() {
        // Plain text with a UTF-8 charset is the Content-Type value.
        return new HttpClientConfig(
                MapsKt.mapOf(
                        TuplesKt.to(
                                "Content-Type",
                                CollectionsKt.listOf("text/plain; charset=UTF-8")
                        )
                ),
                CollectionsKt.listOf(ContentEncoder.INSTANCE, TextEncoder.INSTANCE),
                CollectionsKt.listOf(ContentEncoder.INSTANCE)
        );
    }
}
