/*
 * RenderableFactory that holds an EventMarker, which is a new WebViewEventMarker by default.
 */
package app.core

class WebViewRenderableFactory(
    val webViewFactory: EventMarker = WebViewEventMarker()
) : RenderableFactory
