// Stand-in for the mobile ads SDK's banner size (g: 320 x 50 dp).
package m3;

public final class f_2 {
    public static final f_2 g = new f_2(320, 50);

    final int width;
    final int height;

    public f_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
