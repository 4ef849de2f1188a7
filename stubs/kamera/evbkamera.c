/*
 * STAND-IN (stubs/kamera): libevbkamera.so, the head unit's native 360-camera driver, is a device
 * driver (it reads /dev/video14..17) and cannot be had here. This small JNI library takes its place
 * for the five native methods of com.bramerio.unite.Kamera: ac(id) opens one of the cameras 14-17
 * and answers "AKIŞ BAŞLADI"; kare/duz/ham deliver 720×480 frames of a plain test pattern that
 * changes every frame (a moving bar and the frame number) and names the camera (its colour and its
 * name written on it); kapat closes it. Frames come at 25 a second: a call waits for the next one
 * up to its timeout. Built with gcc for the machine it runs on by the Maven build
 * (target/libevbkamera.so); it is on the test and start library path only, never in the app.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define W 720
#define H 480
#define ARALIK_MS 40              /* 25 kare/sn */

static int acik = -1;             /* açık kamera (video numarası); yoksa -1 */
static unsigned sira;             /* kare sırası */
static long long sonrakiMs;       /* bir sonraki karenin zamanı */
static uint32_t kaynak[W * H];

static long long simdiMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void uyu(long long ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000 };
    nanosleep(&t, NULL);
}

/* 5×7 harfler: her satır 5 bit, soldan sağa. */
static const char HARF[] = "AGKLNORS0123456789";
static const unsigned char SEKIL[][7] = {
    {14, 17, 17, 31, 17, 17, 17}, {14, 17, 16, 23, 17, 17, 15}, {17, 18, 20, 24, 20, 18, 17},
    {16, 16, 16, 16, 16, 16, 31}, {17, 25, 21, 19, 17, 17, 17}, {14, 17, 17, 17, 17, 17, 14},
    {30, 17, 17, 30, 20, 18, 17}, {15, 16, 16, 14, 1, 1, 30},   {14, 17, 19, 21, 25, 17, 14},
    {4, 12, 4, 4, 4, 4, 14},      {14, 17, 1, 2, 4, 8, 31},     {31, 2, 4, 2, 1, 17, 14},
    {2, 6, 10, 18, 31, 2, 2},     {31, 16, 30, 1, 1, 17, 14},   {6, 8, 16, 30, 17, 17, 14},
    {31, 1, 2, 4, 8, 8, 8},       {14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12},
};

static void yaz(uint32_t *px, int x, int y, int olcek, const char *s, uint32_t renk) {
    for (; *s; s++, x += 6 * olcek) {
        const char *k = strchr(HARF, *s);
        if (*s == ' ' || k == NULL) continue;
        const unsigned char *g = SEKIL[k - HARF];
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 5; c++)
                if (g[r] & (16 >> c))
                    for (int dy = 0; dy < olcek; dy++)
                        for (int dx = 0; dx < olcek; dx++) {
                            int xx = x + c * olcek + dx, yy = y + r * olcek + dy;
                            if (xx >= 0 && xx < W && yy >= 0 && yy < H) px[yy * W + xx] = renk;
                        }
    }
}

static const char *ad(int id) {
    switch (id) {
        case 14: return "SAG";
        case 15: return "ON";
        case 16: return "SOL";
        case 17: return "ARKA";
        default: return "";
    }
}

/* Kameranın rengi, soldan sağa kayan beyaz çubuk, adı ve video numarası, alt köşede kare sırası. */
static void desen(uint32_t *px, int id, unsigned n) {
    static const uint32_t RENK[] = {0xFF2E7D32u, 0xFF1565C0u, 0xFFEF6C00u, 0xFF6A1B9Au};
    uint32_t zemin = RENK[(id - 14) & 3];
    int cubuk = (int) (n * 12 % W);
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++)
            px[y * W + x] = (x >= cubuk && x < cubuk + 24) ? 0xFFFFFFFFu : zemin;
    char s[32];
    snprintf(s, sizeof s, "%s %d", ad(id), id);
    yaz(px, 60, 120, 10, s, 0xFFFFFFFFu);
    snprintf(s, sizeof s, "%u", n);
    yaz(px, 60, H - 130, 6, s, 0xFF000000u);
}

static int parlaklik(const uint32_t *px, int y0, int y1, int w) {
    long long t = 0;
    for (int y = y0; y < y1; y++)
        for (int x = 0; x < w; x++) {
            uint32_t c = px[y * w + x];
            t += (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000;
        }
    return (int) (t / ((long long) (y1 - y0) * w));
}

/* Sıradaki karenin zamanını bekler: 0 kare hazır, 1 zaman aşımı, 2 kamera açık değil. */
static int bekle(int zamanAsimiMs) {
    if (acik < 0) return 2;
    long long kalan = sonrakiMs - simdiMs();
    if (kalan > zamanAsimiMs) { uyu(zamanAsimiMs); return 1; }
    if (kalan > 0) uyu(kalan);
    sonrakiMs = simdiMs() + ARALIK_MS;
    desen(kaynak, acik, ++sira);
    return 0;
}

static void metaYaz(JNIEnv *env, jintArray meta, const uint32_t *px, int w, int h) {
    if (meta == NULL || (*env)->GetArrayLength(env, meta) < 4) return;
    jint m[4] = {(jint) sira, 0, parlaklik(px, 0, h / 2, w), parlaklik(px, h / 2, h, w)};
    (*env)->SetIntArrayRegion(env, meta, 0, 4, m);
}

JNIEXPORT jstring JNICALL Java_com_bramerio_unite_Kamera_ac(JNIEnv *env, jclass k, jint id) {
    char s[160];
    if (id < 14 || id > 17) {
        snprintf(s, sizeof s, "✗ video%d yok (yerine geçen: 14-17)", (int) id);
        return (*env)->NewStringUTF(env, s);
    }
    acik = id;
    sira = 0;
    sonrakiMs = simdiMs() + ARALIK_MS;
    snprintf(s, sizeof s, "video%d açıldı · %d×%d · AKIŞ BAŞLADI (yerine geçen)", (int) id, W, H);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNICALL Java_com_bramerio_unite_Kamera_kapat(JNIEnv *env, jclass k) {
    acik = -1;
}

/* kip (TEK YARI, BİRLEŞİK, BİRLEŞİK-TERS) deseni değiştirmez. */
JNIEXPORT jint JNICALL Java_com_bramerio_unite_Kamera_kare(JNIEnv *env, jclass k, jintArray dst,
        jintArray outWH, jintArray meta, jint kip, jint zamanAsimiMs) {
    if (dst == NULL || (*env)->GetArrayLength(env, dst) < W * H) return 3;
    int d = bekle(zamanAsimiMs);
    if (d != 0) return d;
    (*env)->SetIntArrayRegion(env, dst, 0, W * H, (const jint *) kaynak);
    jint wh[2] = {W, H};
    if (outWH != NULL && (*env)->GetArrayLength(env, outWH) >= 2) (*env)->SetIntArrayRegion(env, outWH, 0, 2, wh);
    metaYaz(env, meta, kaynak, W, H);
    return 0;
}

/* Kareyi tablodan geçirir: her çıkış pikseli (sx·16)<<16 | (sy·16) kaynağından, -1 görüş dışı (siyah). */
JNIEXPORT jint JNICALL Java_com_bramerio_unite_Kamera_duz(JNIEnv *env, jclass k, jintArray dst,
        jintArray harita, jint w, jint h, jintArray meta, jint zamanAsimiMs) {
    if (dst == NULL || harita == NULL || w <= 0 || h <= 0 || w * h > W * H
            || (*env)->GetArrayLength(env, dst) < w * h || (*env)->GetArrayLength(env, harita) < w * h)
        return 3;
    int d = bekle(zamanAsimiMs);
    if (d != 0) return d;
    static uint32_t cikti[W * H];
    jint *t = (*env)->GetIntArrayElements(env, harita, NULL);
    if (t == NULL) return 3;
    for (int i = 0; i < w * h; i++) {
        if (t[i] == -1) { cikti[i] = 0xFF000000u; continue; }
        int sx = ((t[i] >> 16) & 0xFFFF) / 16, sy = (t[i] & 0xFFFF) / 16;
        cikti[i] = (sx < W && sy < H) ? kaynak[sy * W + sx] : 0xFF000000u;
    }
    (*env)->ReleaseIntArrayElements(env, harita, t, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, dst, 0, w * h, (const jint *) cikti);
    metaYaz(env, meta, cikti, w, h);
    return 0;
}

/* Ham kare YUYV (4:2:2) olarak; info = {w, h, satır baytı, sıra}; uzunluk döner, hata ≤ 0. */
JNIEXPORT jint JNICALL Java_com_bramerio_unite_Kamera_ham(JNIEnv *env, jclass k, jbyteArray dst,
        jintArray info, jint zamanAsimiMs) {
    int n = W * H * 2;
    if (dst == NULL || (*env)->GetArrayLength(env, dst) < n) return -3;
    int d = bekle(zamanAsimiMs);
    if (d != 0) return -d;
    static unsigned char yuyv[W * H * 2];
    for (int i = 0; i < W * H; i += 2) {
        int yy[2], u = 0, v = 0;
        for (int j = 0; j < 2; j++) {
            uint32_t c = kaynak[i + j];
            int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            yy[j] = (66 * r + 129 * g + 25 * b + 128) / 256 + 16;
            u += (-38 * r - 74 * g + 112 * b + 128) / 256 + 128;
            v += (112 * r - 94 * g - 18 * b + 128) / 256 + 128;
        }
        unsigned char *p = yuyv + i * 2;
        p[0] = (unsigned char) yy[0]; p[1] = (unsigned char) (u / 2);
        p[2] = (unsigned char) yy[1]; p[3] = (unsigned char) (v / 2);
    }
    (*env)->SetByteArrayRegion(env, dst, 0, n, (const jbyte *) yuyv);
    jint m[4] = {W, H, W * 2, (jint) sira};
    if (info != NULL && (*env)->GetArrayLength(env, info) >= 4) (*env)->SetIntArrayRegion(env, info, 0, 4, m);
    return n;
}
