/*
 * Checks how Rota tracks progress along a two-leg route and how it drops the route after repeated
 * off-route fixes. Coordinates go in as integers at 100,000 per degree, as konum(41.005, 29.0)
 * landing on the first leg shows.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;

import org.junit.Test;

public class RotaTest {

    /** Kuzeye ~1,1 km, sonra doğuya ~0,84 km; sağa dönüş ve varış. */
    private static Rota rota() {
        return new Rota(7, "Ev", new int[] {4100000, 4101000, 4101000}, new int[] {2900000, 2900000, 2901000},
                new int[] {1, 2}, new String[] {"turn", "arrive"}, new String[] {"right", ""},
                new String[] {"", ""}, new int[] {0, 0});
    }

    @Test
    public void rotaBoyuncaIlerlemeVeManevra() {
        Rota r = rota();
        // 0.005° of latitude is about 556 m, half the first leg, so konumM and the first card's
        // distance both come out near 553 m.
        assertTrue(r.konum(41.005, 29.0, 1000));
        assertEquals(553, r.konumM, 5);
        float[] kart = r.kart(0);
        assertEquals(0, (int) kart[0]);
        assertEquals(553, kart[1], 5);
        assertEquals("Sağa dönün", r.metin(0));
        assertEquals(1, r.ok(0));
        // Remaining distance for card 0 equals the route total minus the distance already covered,
        // within 1 m.
        assertEquals(r.toplamM() - r.konumM, r.kalanM(0), 1);

        // This is the midpoint of the second leg, past the turn, so the first card now points at
        // the arrival.
        assertTrue(r.konum(41.01, 29.005, 2000));   // dönüşten sonra
        assertEquals("Varış", r.metin((int) r.kart(0)[0]));
        assertEquals(3, r.ok(1));
    }

    @Test
    public void ucSapmadaRotaBirakilir() {
        Rota r = rota();
        r.konum(41.005, 29.0, 1000);
        // (41.2, 29.2) is more than 20 km from every point of the route.
        assertTrue(r.konum(41.2, 29.2, 2000));    // ilk sapmalarda son konum geçerli
        assertTrue(r.konum(41.2, 29.2, 3000));
        assertFalse(r.konum(41.2, 29.2, 4000));
        assertEquals(-1, r.kalanM(0), 0);
        assertNull(r.kart(0));
    }
}
