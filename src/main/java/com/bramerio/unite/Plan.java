package com.bramerio.unite;

import org.json.JSONObject;

/**
 * Bellekteki plan ve son komutun bilgileri.
 */
final class Plan {
    static volatile JSONObject plan;
    static volatile long komutEl;
    static volatile String komutAd = "";
    static volatile String komutId = "";
    static volatile String imza = "";

    /** Son komutun kimliği planın "aa" alanıyla eşleşiyorsa plan uygulanmış sayılır. */
    static boolean uygulandi() {
        // plan is read once, so the null check and the field read use the same object. An empty
        // komutId never counts as applied.
        JSONObject p = plan;
        return !komutId.isEmpty() && p != null && komutId.equals(p.optString("aa", ""));
    }

    private Plan() {
    }
}
