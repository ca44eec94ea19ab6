// Stand-in for the mobile-ads SDK's banner view: ad services are not rebuilt here (see j).
package c.f.b.b.a;

import android.content.Context;

public class h extends j {
    public h(Context context) {
        super(context);
    }
}
