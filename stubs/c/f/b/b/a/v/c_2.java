// Stand-in for the mobile-ads SDK's initialization-complete listener: ad services are not rebuilt
// here.
package c.f.b.b.a.v;

public interface c_2 {
    void a(Object initializationStatus);
}
