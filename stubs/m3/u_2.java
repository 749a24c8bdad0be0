// Stand-in for the mobile ads SDK's video options and their builder (u_2.a_2().a()).
package m3;

public class u_2 {
    public static class a_2 {
        public u_2 a() { return new u_2(); }
    }
}
