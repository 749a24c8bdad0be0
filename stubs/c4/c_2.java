// Stand-in for the mobile ads SDK's rewarded-ad show callback: a() closed, e(reward) reward earned.
package c4;

public abstract class c_2 {
    public void a() {}

    public abstract void e(a_2 reward);
}
