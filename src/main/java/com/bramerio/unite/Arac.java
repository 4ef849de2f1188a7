/*
 * Reads vehicle properties from the Android car library entirely through reflection, so this class
 * loads and runs even where android.car is absent. baglan() creates a Car object once and stores
 * its property manager in cpm and getProperty. Most readers return empty text, null or an error
 * marker while those two are unset. oku() refreshes the fixed DEGERLER table, klimaOku() and
 * klimaTara() follow climate values, and ozellikTara() and ozellikDokumu() walk the manager's full
 * property list. Each read picks its value class with tur() and turns the result into text with
 * metin().
 */
package com.bramerio.unite;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Araç verisi: Android Automotive Car API'sinden (CarPropertyManager) yansıtma ile değer okur.
 */
final class Arac {
    private Arac(){}

// Araç özellikleri: (ad, id, birim).
    static final class Deger { final String ad; final int id; final String birim;
        /**
         * son is the last value read, or null. durum holds the property status, with 0 meaning a
         * value is present. It can also hold a local code: -1 for no connection, -2 for a null
         * property value, -3 for a null status and -4 for an exception. hata holds the matching
         * text.
         */
        Object son; int durum=-1; String hata="";
        Deger(String a,int i,String b){ad=a;id=i;birim=b;}}
    /**
     * Other methods reach into this array by position: indexes 8–11 feed lastikYerTutucu() and
     * index 12 feeds disSicaklik(). Reordering the entries changes what those methods read.
     */
    static final Deger[] DEGERLER = new Deger[]{
            new Deger("Şarj", 560002052, "%"),
            new Deger("Menzil", 557904924, "km"),
            new Deger("Batarya V", 560002054, "V"),
            new Deger("Batarya A", 560002055, "A"),
            new Deger("Şarj A (ist.)", 560002058, "A"),
            new Deger("Hız", 291504647, "km/s"),
            new Deger("Toplam km", 557847910, "km"),
            new Deger("Şarj durumu", 557904905, ""),
            new Deger("Lastik ÖS", 557847891, ""), new Deger("Lastik ÖSğ", 557847892, ""),
            new Deger("Lastik AS", 557847893, ""), new Deger("Lastik ASğ", 557847894, ""),
            new Deger("Dış °C", 291505923, "°C"),
            new Deger("Kontak", 289408009, ""),
            new Deger("Enerji (std)", 291504905, "Wh"),
            new Deger("Menzil (std)", 291504904, "m"),
            new Deger("Bat. °C (std)", 291504910, "°C"),
            new Deger("Direksiyon", 291504649, "°")};
    static final int ALAN = 0; // DEGERLER okunurken kullanılan alan (genel özellik: alan 0)
    static final int DIS_SICAKLIK = 5; // KLIMA içinde dış °C sırası
    /**
     * volatile, because the service callbacks and the delayed retries write this status text while
     * other code reads it.
     */
    static volatile String baglanti = "bağlanmadı";
    /**
     * Set together at the end of baglan() and cleared together on disconnect. The readers test
     * both before using either.
     */
    private static Object cpm; private static Method getProperty;

    /**
     * Returns at once when a manager is already held, so repeated calls from tekrar() and
     * onServiceConnected are harmless.
     */
    static void baglan(Context c){
        if (cpm != null) return;
        try {
            Class<?> car = Class.forName("android.car.Car");
            // car_static outlives failed attempts, so createCar runs only once. Later retries only
            // re-check isConnected and fetch the manager.
            if(car_static == null){
                Context ac = c.getApplicationContext();
                // createCar(Context) yoksa createCar(Context, ServiceConnection) çağrılır.
                try{ car_static = car.getMethod("createCar", Context.class).invoke(null,ac); }
                catch(NoSuchMethodException eski){
                    // onServiceConnected re-enters baglan(), which then finds car_static set and
                    // goes on to fetch the property manager.
                    ServiceConnection conn = new ServiceConnection(){
                        @Override public void onServiceConnected(ComponentName name, IBinder binder){ baglanti="araç hizmeti geldi"; baglan(c); }
                        // Clearing both fields makes the readers report no connection until the
                        // retry loop started by tekrar() reconnects.
                        @Override public void onServiceDisconnected(ComponentName name){ cpm=null; getProperty=null; baglanti="araç hizmeti koptu"; tekrar(c); } };
                    car_static = car.getMethod("createCar", Context.class, ServiceConnection.class).invoke(null,ac,conn); }
                // A missing connect(), or one that throws because createCar(Context) already connected, is tolerated.
                try{ car.getMethod("connect").invoke(car_static); }catch(NoSuchMethodException | java.lang.reflect.InvocationTargetException yok){}
            }
            // If isConnected is missing or throws, bagli stays true and the code tries the manager
            // anyway. Any failure there falls to the general catch below.
            boolean bagli=true; try{ bagli=(boolean)car.getMethod("isConnected").invoke(car_static); }catch(Throwable t){}
            // Polls again in 2 seconds instead of relying only on the connection callback.
            if(!bagli){ baglanti="araç hizmeti bekleniyor"; tekrar(c); return; }
            String PROPERTY_SERVICE = (String)car.getField("PROPERTY_SERVICE").get(null);
            cpm = car.getMethod("getCarManager",String.class).invoke(car_static,PROPERTY_SERVICE);
            // Resolved on the manager's runtime class. The arguments are the value class, the
            // property id and the area id.
            getProperty = cpm.getClass().getMethod("getProperty",Class.class,int.class,int.class);
            baglanti = "bağlı";
        } catch (ClassNotFoundException e){
            // No retry here, since the class is not present on this device.
            baglanti = "android.car YOK (bu cihaz araç ünitesi değil)";
        } catch (Throwable t){
            // The status text carries the root cause plus the available createCar signatures, and
            // another attempt is scheduled.
            baglanti = "hata: "+kok(t)+imzalar();
            tekrar(c);
        }
    }
    /**
     * Example result: " · createCar([Context,][Context,ServiceConnection,])". Any failure yields
     * an empty string, so the caller's message stays usable.
     */
    private static String imzalar(){ // createCar metodlarının imzaları (uyumluluk teşhisi)
        try{ StringBuilder s=new StringBuilder(" · createCar("); Class<?> car=Class.forName("android.car.Car");
            for(Method m:car.getMethods()) if(m.getName().equals("createCar")){ s.append('['); for(Class<?> p:m.getParameterTypes()) s.append(p.getSimpleName()).append(','); s.append(']'); }
            return s.append(')').toString(); }catch(Throwable t){ return ""; }
    }
    private static void tekrar(Context c){
        // Posts to the main looper, so the retry runs on the main thread 2000 ms later, whatever
        // thread scheduled it.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(()->baglan(c),2000);
    }
    /**
     * Each entry is updated on its own, always with area ALAN. A throwing entry is marked -4 and
     * the loop goes on to the rest.
     */
    static void oku(){
        for (Deger d : DEGERLER) {
            try {
                if (cpm == null || getProperty == null) { d.son=null; d.durum=-1; d.hata="bağlantı yok"; continue; }
                Object cpv = getProperty.invoke(cpm, tur(d.id), d.id, ALAN);
                if (cpv == null) { d.son=null; d.durum=-2; d.hata="değer yok"; continue; }
                Integer st = (Integer)cpv.getClass().getMethod("getStatus").invoke(cpv);
                d.durum = st==null ? -3 : st;
                // The value is fetched only for status 0. For example, status 1 gives son=null and
                // hata "yayınlanmıyor", while status 2 gives "hata 2".
                d.son = (d.durum==0) ? cpv.getClass().getMethod("getValue").invoke(cpv) : null;
                d.hata = d.durum==0 ? "" : d.durum==1 ? "yayınlanmıyor" : "hata "+d.durum;
            } catch (Throwable t) { d.son=null; d.durum=-4; d.hata=kok(t); }
        }
    }
    // Klima özellikleri: (ad, id); alan -1 ise KLIMA_ALANLAR içinde aranır, bulunan alan saklanır.
    static final class Klima { final String ad; final int id; Object son; int alan=-1;
        Klima(String a,int i){ad=a;id=i;}}
    static final Klima[] KLIMA = new Klima[]{
            new Klima("iç sirkülasyon", 0x15200508),
            new Klima("klima (A/C)", 0x15200505),
            new Klima("klima güç", 0x15200510),
            new Klima("ayar °C", 0x15600503),
            new Klima("fan", 0x15400500),
            new Klima("dış °C", 0x15602511)};
    /**
     * Tried in this order. The first area that returns status 0 is stored in Klima.alan and used
     * alone from then on.
     */
    private static final int[] KLIMA_ALANLAR = {0,1,4,5,7,0x31,0x75};
    // HVAC değişim izleme: anahtar (id<<32 | alan) → son metin / değişim sayısı.
    private static final HashMap<Long,String> hvacSon = new HashMap<>();
    /**
     * Once a key's count reaches 21, that change is tagged "(gürültülü, sustu)". Later scans skip
     * the key, since n>20.
     */
    private static final HashMap<Long,Integer> hvacSay = new HashMap<>();
    /**
     * car_static is shared with baglan(). carNesnesi() returns the raw Car object, or null before
     * createCar succeeds.
     */
    static Object carNesnesi(){ return car_static; } private static Object car_static;
    private static boolean hvacListesiYazildi=false;
    /**
     * Holds (property id, area id) pairs. It is built on the first klimaTara() call with a manager
     * and not rebuilt. On failure it is set to an empty array so the listing is not tried again.
     */
    private static int[][] hvac;
    // HVAC özelliklerini okur; değişenleri "id@alan eski→yeni" olarak döndürür, 20'den çok değişen susturulur.
    static String klimaTara(){ if(cpm==null||getProperty==null) return "";
        if(hvac==null){ // bir kez: HVAC özellik listesi çıkarılır ve kütüğe yazılır
            try{ List<?> pl=(List<?>)cpm.getClass().getMethod("getPropertyList").invoke(cpm);
                List<int[]> hv=new ArrayList<>(); StringBuilder s=new StringBuilder();
                for(Object pc:pl){ int pid=(int)pc.getClass().getMethod("getPropertyId").invoke(pc);
                    // Masking with 0xF000000 keeps bits 24–27. For example, 0x15200508 &
                    // 0x0F000000 = 0x05000000, so that id is kept.
                    if((pid&0xF000000)!=0x05000000) continue;
                    int[] aids=(int[])pc.getClass().getMethod("getAreaIds").invoke(pc);
                    // A property with an empty area list adds no pairs here. ozellikler()
                    // substitutes area 0 in that case.
                    s.append(String.format("0x%08X[",pid)); for(int a:aids){ hv.add(new int[]{pid,a}); s.append(Integer.toHexString(a)).append(' ');} s.append("] "); }
                hvac=hv.toArray(new int[0][]);
                if(!hvacListesiYazildi){ hvacListesiYazildi=true; Kutuk.yaz("HVAC özellikleri ("+hvac.length+"): "+(s.length()==0?"yok":s.toString().trim()),true); }
            }catch(Throwable t){ hvac=new int[0][]; Kutuk.yaz("HVAC listesi okunamadı: "+kok(t),true); } }
        StringBuilder degisen=new StringBuilder();
        // The id goes in the upper 32 bits and the area is masked to unsigned so it cannot
        // sign-extend over the id. For example, 0x15200508 with area 0x31 gives
        // 0x1520050800000031.
        for(int[] ia:hvac){ long an=((long)ia[0]<<32)|(ia[1]&0xFFFFFFFFL);
            Integer n=hvacSay.get(an); if(n!=null&&n>20) continue;
            String cur; try{ Object cp=getProperty.invoke(cpm,tur(ia[0]),ia[0],ia[1]);
                Integer st=cp==null?null:(Integer)cp.getClass().getMethod("getStatus").invoke(cp);
                cur=metin((st!=null&&st==0)?cp.getClass().getMethod("getValue").invoke(cp):null);
            }catch(Throwable t){ cur="x"; }
            String onc=hvacSon.put(an,cur);
            if(onc==null||onc.equals(cur)) continue;
            int say=(n==null?1:n+1); hvacSay.put(an,say);
            degisen.append(String.format("0x%08X@%x %s→%s",ia[0],ia[1],onc,cur)).append(say>20?" (gürültülü, sustu)":"").append(" · ");
        }
        // Drops the trailing " · ", which is three characters.
        return degisen.length()==0?"":degisen.substring(0,degisen.length()-3); }
    // HVAC özelliklerinin son bilinen değerleri
    static String klimaIlk(){ StringBuilder s=new StringBuilder();
        // The entries come from a HashMap, so their order is unspecified.
        Iterator<Map.Entry<Long,String>> it=hvacSon.entrySet().iterator();
        while(it.hasNext()){ Map.Entry<Long,String> e=it.next(); long an=e.getKey();
            // Splits the key back into its parts: the high half is the id and the low half, cast
            // to int, is the area. For example, "0x15200508@31=true".
            s.append(String.format("0x%08X@%x=%s ",(int)(an>>32),(int)an,e.getValue())); }
        return s.toString().trim(); }
    // KLIMA değerlerini okur; bulunan alanları ve değişen değerleri döndürür.
    static String klimaOku(){ if(cpm==null||getProperty==null) return "";
        StringBuilder s=new StringBuilder();
        // son is cleared before the search. If every area fails, the entry ends as null and is
        // reported as "=null" when it held a value before.
        for(Klima k:KLIMA){ Object onc=k.son; k.son=null;
            int[] alanlar=k.alan>=0?new int[]{k.alan}:KLIMA_ALANLAR;
            for(int a:alanlar){
                try{ Object cp=getProperty.invoke(cpm,tur(k.id),k.id,a);
                    if(cp==null) continue;
                    Integer st=(Integer)cp.getClass().getMethod("getStatus").invoke(cp);
                    if(st!=null&&st==0){ k.son=cp.getClass().getMethod("getValue").invoke(cp);
                        // The area is recorded on the first success. Since later calls try only
                        // that area, this message appears once per property.
                        if(k.alan!=a){ k.alan=a; s.append(k.ad).append(" bulundu alan=0x").append(Integer.toHexString(a)).append(' '); }
                        break; }
                }catch(Throwable t){} }
            // The comparison handles null on both sides. Output is written only when the value
            // differs from the previous call.
            if(k.son==null?onc!=null:!k.son.equals(onc)) s.append(k.ad).append('=').append(k.son).append(' ');
        }
        return s.toString().trim(); }
    // ozellikler() önbelleği
    private static int[][] butun;
    // ozellikTara() listesi: HVAC ve byte[] dışındaki özellikler
    private static int[][] tum;
    private static final HashMap<Long,String> tumSon = new HashMap<>();
    private static final HashMap<Long,Integer> tumSay = new HashMap<>();
    /**
     * elapsedRealtime of the last counter reset. The value 0 means counting has not started yet.
     */
    private static long tumSayEl=0L;
    /**
     * Byte arrays become their length plus hex: {1,(byte)0xAB} gives "2B:01ab" and an empty array
     * gives "0B". Object arrays, including Integer[] and Float[], go through Arrays.toString, and
     * null gives "-".
     */
    static String metin(Object v){ if(v==null) return "-"; if(v instanceof byte[]){ byte[] b=(byte[])v; StringBuilder s=new StringBuilder(8+b.length*2).append(b.length).append('B'); if(b.length>0) s.append(':'); for(byte x:b) s.append(String.format("%02x",x&0xff)); return s.toString(); } if(v instanceof Object[]) return java.util.Arrays.toString((Object[])v); return String.valueOf(v); }

    /**
     * Returns null alike for no connection, a null value, a non-zero status and an exception.
     */
    static Object oku(int pid, int area){
        if(cpm==null||getProperty==null) return null;
        try{ Object cp=getProperty.invoke(cpm,tur(pid),pid,area); if(cp==null) return null;
          Integer st=(Integer)cp.getClass().getMethod("getStatus").invoke(cp);
          return (st!=null&&st==0)?cp.getClass().getMethod("getValue").invoke(cp):null; }
        catch(Throwable t){ return null; } }
    static int[][] ozellikler(){
        if(butun!=null) return butun;
        if(cpm==null||getProperty==null) return null;
        try{ @SuppressWarnings("unchecked")
            List<?> pl=(List<?>)cpm.getClass().getMethod("getPropertyList").invoke(cpm);
            List<int[]> d=new ArrayList<>();
            for(Object pc:pl){ int pid=(int)pc.getClass().getMethod("getPropertyId").invoke(pc);
                int[] aids=(int[])pc.getClass().getMethod("getAreaIds").invoke(pc);
                // A property with no area ids is read once at area 0.
                if(aids==null||aids.length==0) aids=new int[]{0};
                for(int a:aids) d.add(new int[]{pid,a}); }
            return butun=d.toArray(new int[0][]); }
        catch(Throwable t){ return null; } }
    /**
     * say must have at least two slots. Both counts are added to, never reset here.
     */
    static String ozellikDokumu(int[] say){ // tüm özelliklerin dökümü; say[0]=okunan, say[1]=değeri olan
        StringBuilder s=new StringBuilder();
        if(cpm==null||getProperty==null){ s.append("araç servisine bağlanılamadı (").append(baglanti).append(")\n"); return s.toString(); }
        try{ @SuppressWarnings("unchecked")
            List<?> pl=(List<?>)cpm.getClass().getMethod("getPropertyList").invoke(cpm);
            for(Object pc:pl){ int pid=(int)pc.getClass().getMethod("getPropertyId").invoke(pc);
                int[] aids=(int[])pc.getClass().getMethod("getAreaIds").invoke(pc);
                if(aids==null||aids.length==0) aids=new int[]{0};
                for(int a:aids){
                    String val; try{ Object cp=getProperty.invoke(cpm,tur(pid),pid,a);
                        Integer st=cp==null?null:(Integer)cp.getClass().getMethod("getStatus").invoke(cp);
                        Object v=(st!=null&&st==0)?cp.getClass().getMethod("getValue").invoke(cp):null; val=metin(v);
                        // The 120-character cap is applied first, so the check below looks at the
                        // shortened text.
                        if(val.length()>120) val=val.substring(0,120)+"…";
                        // Replaces the value for id 0x11100100, or any value holding a whole
                        // 17-character word of A–Z and digits without I, O or Q.
                        if(v!=null&&(pid==0x11100100||val.matches(".*\\b[A-HJ-NPR-Z0-9]{17}\\b.*"))) val="(şasi no — gizlendi)";
                        // The count includes masked values, but not null ones.
                        if(v!=null) say[1]++;
                    }catch(Throwable t){ val="x "+kok(t); }
                    // Counts every pair tried, including reads that threw.
                    say[0]++;
                    s.append(String.format("0x%08X@%x\t%s\t%s\n",pid,a,((pid&0xF000000)==0x05000000?"hvac":""),val)); }
            }
        }catch(Throwable t){ s.append("liste okunamadı: ").append(kok(t)).append('\n'); }
        return s.toString(); }
    // değişim hakkı: küçük tamsayı değerlere 60, diğerlerine 20
    private static int hak(String v){ if(v==null) return 20;
        try{ if(Math.abs(Integer.parseInt(v))<1000) return 60; }catch(NumberFormatException e){}
        return 20; }
    // HVAC ve byte[] dışı özellikleri tarar: ilk çağrıda tüm listeyi, sonra yalnız değişenleri döndürür.
    // Değişim sayısı hak()'ı aşan özellik susturulur; sayaçlar 10 dakikada bir sıfırlanır.
    static String ozellikTara(){ if(cpm==null||getProperty==null) return "";
        boolean ilk=tum==null;
        if(ilk){
            try{ List<?> pl=(List<?>)cpm.getClass().getMethod("getPropertyList").invoke(cpm);
                List<int[]> d=new ArrayList<>();
                for(Object pc:pl){ int pid=(int)pc.getClass().getMethod("getPropertyId").invoke(pc);
                    // Leaves out the ids kept by klimaTara() and the ids that tur() maps to
                    // byte[].
                    if((pid&0xF000000)==0x05000000||(pid&0xFF0000)==0x700000) continue;
                    int[] aids=(int[])pc.getClass().getMethod("getAreaIds").invoke(pc);
                    if(aids==null||aids.length==0) aids=new int[]{0};
                    for(int a:aids) d.add(new int[]{pid,a}); }
                tum=d.toArray(new int[0][]);
            }catch(Throwable t){ tum=new int[0][]; return "liste okunamadı: "+kok(t); } }
        StringBuilder s=new StringBuilder();
        long simdi=SystemClock.elapsedRealtime();
        // Every 600000 ms (10 minutes) the counters are cleared. The first pass only stamps the
        // time, since tumSayEl is 0.
        if(simdi-tumSayEl>600000L){ if(tumSayEl!=0L) tumSay.clear(); tumSayEl=simdi; }
        for(int[] ia:tum){ long an=((long)ia[0]<<32)|(ia[1]&0xFFFFFFFFL);
            // The limit comes from the stored text, so a property that keeps flipping between
            // small integers may change 60 times before it is silenced.
            Integer n=tumSay.get(an); if(n!=null&&n>hak(tumSon.get(an))) continue;
            String cur; try{ Object cp=getProperty.invoke(cpm,tur(ia[0]),ia[0],ia[1]);
                Integer st=cp==null?null:(Integer)cp.getClass().getMethod("getStatus").invoke(cp);
                cur=metin((st!=null&&st==0)?cp.getClass().getMethod("getValue").invoke(cp):null);
                // Values are compared after cutting them to 40 characters, so a change beyond that
                // point is not seen.
                if(cur.length()>40) cur=cur.substring(0,40)+"…";
            }catch(Throwable t){ cur="x"; }
            String onc=tumSon.put(an,cur);
            if(ilk){ s.append(String.format("0x%08X@%x=%s ",ia[0],ia[1],cur)); continue; }
            if(onc==null||onc.equals(cur)) continue;
            int say=(n==null?1:n+1); tumSay.put(an,say);
            s.append(String.format("0x%08X@%x %s→%s",ia[0],ia[1],onc,cur)).append(say>hak(cur)?" (gürültülü, 10 dk sustu)":"").append(" · ");
        }
        if(ilk) return "ÖZELLİK LİSTESİ ("+tum.length+"): "+s.toString().trim();
        return s.length()==0?"":s.substring(0,s.length()-3); }

    // özellik kimliğinin tür bitlerinden getProperty'ye verilecek sınıf
    static Class<?> tur(int pid){
        // The value class is chosen from bits 16–23 of the id. For example, 0x15600503 & 0xFF0000
        // = 0x600000 gives Float, and any other pattern gives Object.
        switch(pid & 0xFF0000){
            case 0x100000: return String.class;
            case 0x200000: return Boolean.class;
            case 0x400000: return Integer.class;
            case 0x410000: return Integer[].class;
            case 0x500000: return Long.class;
            case 0x510000: return Long[].class;
            case 0x600000: return Float.class;
            case 0x610000: return Float[].class;
            case 0x700000: return byte[].class;
            default:       return Object.class;
        }
    }

    /**
     * DEGERLER[8..11] must all be numbers within 0.01 of 220. A missing or non-numeric value
     * returns false.
     */
    static boolean lastikYerTutucu(){ for(int i=8;i<=11;i++){ Float lv=sayi(i); if(lv==null || Math.abs(lv-220f)>0.01f) return false; } return true; }// dört lastik değeri de 220 ise yer tutucu
    /**
     * Both limits are exclusive. A climate value of 70 is rejected, and DEGERLER[12] is tried
     * next.
     */
    static Float disSicaklik(){ Object v=KLIMA[DIS_SICAKLIK].son; if(v instanceof Number){ float f=((Number)v).floatValue(); if(f>-50&&f<70) return f; }
        Float y=sayi(12); if(y!=null&&y>-50&&y<70) return y; return null; } // makul aralıktaki dış °C: önce klimadan, sonra DEGERLER[12]'den
    /**
     * Returns null when the entry has no value or the value is not numeric.
     */
    static Float sayi(int i){ Object v=DEGERLER[i].son; return (v instanceof Number)?((Number)v).floatValue():null; }

    // kök nedenin kısa açıklaması (en çok 60 karakter)
    static String kok(Throwable e){ while(e.getCause()!=null) e=e.getCause();
        String s=e.getClass().getSimpleName()+(e.getMessage()!=null?": "+e.getMessage():"");
        return s.length()>60?s.substring(0,60):s; }
}
