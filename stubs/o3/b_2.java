// Stand-in for the mobile ads SDK's native ad options and their builder (b_2.a_2().f(video).a()).
package o3;

import m3.u_2;

public class b_2 {
    public static class a_2 {
        public a_2 f(u_2 videoOptions) { return this; }

        public b_2 a() { return new b_2(); }
    }
}
