// Stand-in for the tour library's spotlight listener: a() started, b() ended.
package j8;

public interface a_2 {
    void a();

    void b();
}
