// Stand-in for the mobile ads SDK's ad request and its builder (e_2.a_2().d()).
package m3;

public class e_2 {
    public static class a_2 {
        public e_2 d() { return new e_2(); }
    }
}
