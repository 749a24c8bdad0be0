// Stand-in for the mobile ads SDK's ad listener: P() loaded, D() closed, E(code) / F(error) failed.
package com.google.android.gms.ads;

import m3.m_2;

public abstract class AdListener {
    public void P() {}

    public void D() {}

    public void E(int code) {}

    public void F(m_2 error) {}

    /** A load without a unit id fails through both failure callbacks. */
    public void failed() {
        E(1);
        F(new m_2(1, "No ad unit id", "com.google.android.gms.ads"));
    }
}
