// Stand-in for the mobile-ads SDK's initialization-complete listener: ad services are not rebuilt
// here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(Object initializationStatus);
}
