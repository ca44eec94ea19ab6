// Stand-in for the mobile-ads SDK's banner base class: ad services are not rebuilt here. It is a
// plain empty view that takes the unit id and size and "loads" a request without showing an ad.
package c.f.b.b.a;

import android.content.Context;
import android.widget.FrameLayout;

public class j extends FrameLayout {
    public j(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(f_2 adSize) {
    }

    public void a(e_2 request) {
    }
}
