/*
 * STAND-IN (stubs/araba): the car, a device. Robolectric's android-all carries the android.car
 * library (Car, CarPropertyManager, CarPropertyValue, CarPropertyConfig), but not the car service
 * behind it. These Robolectric shadows answer in that service's place for what Arac reaches by
 * reflection: Car.createCar(Context), connect(), isConnected(), getCarManager(PROPERTY_SERVICE),
 * CarPropertyManager.getProperty(Class, id, area) and getPropertyList(). The values are the ones the
 * run or the test sets with koy(). Test and start class path only; a test or the start turns it on
 * with @Config(shadows = {Araba.Baglanti.class, Araba.Ozellikler.class}).
 */
package araba;

import android.car.Car;
import android.car.ICar;
import android.car.hardware.CarPropertyConfig;
import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyManager;
import android.car.hardware.property.ICarProperty;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.android.car.internal.ICarBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class Araba {
    private Araba() {}

    /** (özellik << 32 | alan) → değer. */
    private static final Map<Long, Object> DEGER = new TreeMap<>();

    private static long anahtar(int ozellik, int alan) { return ((long) ozellik << 32) | (alan & 0xFFFFFFFFL); }

    /** Bir özelliğin değeri (çalıştırma ya da test); null koyulan özellik kalkar. */
    public static synchronized void koy(int ozellik, int alan, Object deger) {
        if (deger == null) DEGER.remove(anahtar(ozellik, alan));
        else DEGER.put(anahtar(ozellik, alan), deger);
    }

    /** Genel (alansız) özellik: alan 0. */
    public static void koy(int ozellik, Object deger) { koy(ozellik, 0, deger); }

    /** Bütün değerleri siler. */
    public static synchronized void temizle() { DEGER.clear(); }

    /** android.car.Car: createCar bağlı bir araç verir; gerçeği gibi connect() o zaman hata atar. */
    @Implements(value = Car.class, isInAndroidSdk = false)
    public static class Baglanti {
        private static CarPropertyManager ozellik;

        @Implementation
        protected void __constructor__(Context c, ICar servis, Handler h) {}

        @Implementation
        protected static Car createCar(Context c) { return new Car(c, null, null); }

        @Implementation
        protected void connect() { throw new IllegalStateException("already connected or connecting"); }

        @Implementation
        protected boolean isConnected() { return true; }

        @Implementation
        protected Object getCarManager(String hizmet) {
            if (!Car.PROPERTY_SERVICE.equals(hizmet)) return null;
            if (ozellik == null) ozellik = new CarPropertyManager(null, null);
            return ozellik;
        }
    }

    /** android.car CarPropertyManager: koy() ile verilen değerler. Genel özellik (0x01000000) yalnız alan 0'da
     *  cevap verir; başka alan ve bilinmeyen özellik, araç hizmetindeki gibi IllegalArgumentException. */
    @Implements(value = CarPropertyManager.class, isInAndroidSdk = false)
    public static class Ozellikler {
        @Implementation
        protected void __constructor__(ICarBase araba, ICarProperty servis) {}

        @Implementation
        protected <E> CarPropertyValue<E> getProperty(Class<E> sinif, int ozellik, int alan) {
            synchronized (Araba.class) {
                long k = anahtar(ozellik, alan);
                if ((ozellik & 0x0F000000) == 0x01000000 && alan != 0)
                    throw new IllegalArgumentException("Unsupported area 0x" + Integer.toHexString(alan)
                            + " for global property: 0x" + Integer.toHexString(ozellik));
                if (!DEGER.containsKey(k))
                    throw new IllegalArgumentException("Unsupported property: 0x" + Integer.toHexString(ozellik));
                @SuppressWarnings("unchecked") E v = (E) DEGER.get(k);
                return new CarPropertyValue<>(ozellik, alan, CarPropertyValue.STATUS_AVAILABLE,
                        SystemClock.elapsedRealtimeNanos(), v);
            }
        }

        @Implementation
        protected List<CarPropertyConfig> getPropertyList() {
            Map<Integer, List<Integer>> alanlar = new TreeMap<>();
            synchronized (Araba.class) {
                for (long k : DEGER.keySet())
                    alanlar.computeIfAbsent((int) (k >> 32), x -> new ArrayList<>()).add((int) k);
            }
            List<CarPropertyConfig> l = new ArrayList<>();
            for (Map.Entry<Integer, List<Integer>> e : alanlar.entrySet()) {
                CarPropertyConfig.Builder<Object> b =
                        CarPropertyConfig.newBuilder(Object.class, e.getKey(), (e.getKey() >> 24) & 0xF);
                for (int a : e.getValue()) b.addArea(a);
                l.add(b.build());
            }
            return l;
        }
    }
}
