/*
 * Static helpers: one flags titles with too little readable text to show, the other reads the host
 * out of a URL string, giving "?" when none can be read.
 */
package com.bramerio.unite;

import java.net.URL;

final class TvAd {
    // True for blank titles, titles with fewer than two letters or digits, or decorative separator runs.
    static boolean ayirac(String title) {
        if (title == null) return true;
        String s = title.trim();
        if (s.isEmpty()) return true;
        int alnum = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) alnum++;
        }
        // A title like "-1-" has one digit, so it is rejected.
        if (alnum < 2) return true;
        // These are substring matches, so a real title containing "---" is flagged too.
        return s.contains("###") || s.contains("===") || s.contains("---")
                || s.contains("***") || s.contains("|||") || s.contains("★★");
    }

    static String host(String u) {
        try {
            String h = new URL(u).getHost();
            return (h != null && !h.isEmpty()) ? h : "?";
        } catch (Throwable t) {
            return "?";
        }
    }
}
