// Stand-in for the mobile-ads SDK's ad request and its builder: ad services are not rebuilt here.
package c.f.b.b.a;

public class e_2 {
    public e_2(a_2 builder) {
    }

    public static class a_2 {
    }
}
