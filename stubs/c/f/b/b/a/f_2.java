// Stand-in for the mobile-ads SDK's banner size: ad services are not rebuilt here.
package c.f.b.b.a;

public class f_2 {
    public static final f_2 h = new f_2();
}
