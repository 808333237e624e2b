// Stand-in for the Appodeal SDK's native ad icon view (com.appodeal.ads.nativead.NativeIconView): a plain
// FrameLayout that layouts can inflate; it stays empty because no native ad is ever registered.
package com.appodeal.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeIconView extends FrameLayout {
    public NativeIconView(Context context) {
        super(context);
    }

    public NativeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
