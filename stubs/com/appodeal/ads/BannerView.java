// Stand-in for the Appodeal SDK's banner view (com.appodeal.ads.BannerView): a plain FrameLayout that
// can be added to a container or inflated from a layout, and stays empty because no banner loads.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
