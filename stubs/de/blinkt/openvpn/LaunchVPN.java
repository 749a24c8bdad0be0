// Stand-in for the OpenVPN library's launch activity: finds the shortcut's profile, starts the service with it, finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import m8.a_2;
import o8.f_2;

public class LaunchVPN extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_2 profile = f_2.g(this).j(getIntent().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        // No VPN permission prompt precedes the start, unlike the library.
        if (profile != null) {
            startService(new Intent(this, OpenVPNService.class).putExtra("de.blinkt.openvpn.profileUUID", profile.h));
        }
        finish();
    }
}
