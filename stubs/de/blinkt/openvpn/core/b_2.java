// Stand-in for the OpenVPN library's config parser: reads the remote lines of an OpenVPN config.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import m8.a_2;

public class b_2 {
    private final List<String[]> remotes = new ArrayList<>();

    /**
     * Only remote lines count and nothing is rejected, unlike the real parser's full option
     * checks.
     */
    public void k(Reader reader) throws IOException {
        BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("remote")) {
                remotes.add(new String[] {words[1], words.length > 2 ? words[2] : "1194"});
            }
        }
    }

    public a_2 d() {
        a_2 profile = new a_2();
        profile.remotes.addAll(remotes);
        return profile;
    }
}
