// Stand-in for the mobile-ads SDK's initializer: ad services are not rebuilt here. Initializing
// succeeds at once and tells the listener so.
package c.f.b.b.h.a;

import android.content.Context;

import c.f.b.b.a.v.c_2;

public class ot {
    private static final ot INSTANCE = new ot();

    public static ot c() {
        return INSTANCE;
    }

    public void a(Context context, String applicationId, c_2 listener) {
        listener.a(null);
    }
}
