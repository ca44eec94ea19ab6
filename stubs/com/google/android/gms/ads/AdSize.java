// Stand-in for the mobile-ads SDK's banner size: ad services are not rebuilt here.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
