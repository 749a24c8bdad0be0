// Stand-in for the tour library's target listener: a() started, b() ended.
package j8;

public interface b_2 {
    void a();

    void b();
}
