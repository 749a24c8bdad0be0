// Stand-in for the Firebase entry object (a is its instance).
package p6;

public final class a_2 {
    public static final a_2 a = new a_2();

    private a_2() {}
}
