// Stand-in for the Appodeal SDK's native media content type (com.appodeal.ads.NativeMediaViewContentType);
// only the value AdManager names.
package com.appodeal.ads

enum class NativeMediaViewContentType {
    NoVideo
}
