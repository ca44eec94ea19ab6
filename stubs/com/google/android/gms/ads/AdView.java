// Stand-in for the mobile-ads SDK's banner view: ad services are not rebuilt here. It is a plain
// empty view that takes the unit id and size and "loads" a request without showing an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }
}
