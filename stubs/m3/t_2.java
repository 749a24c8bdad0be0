// Stand-in for the mobile ads SDK's video controller; stand-in ads carry no video.
package m3;

public class t_2 {
    /** Whether the ad has video content. */
    public boolean a() { return false; }

    public void b(a_2 callbacks) {}

    public abstract static class a_2 {
        public void a() {}
    }
}
