// Stand-in for the mobile ads SDK's rewarded-ad load callback: c() loaded, b(error) failed.
package c4;

import m3.m_2;

public abstract class d_2 {
    public void c() {}

    public void b(m_2 error) {}
}
