/*
 * native-lib.c - stand-in for libnative-lib.so, the detector maker's native library,
 * which can't be had here.
 *
 * The maker's face and vital-sign algorithm is NOT rebuilt. This file computes simple
 * readings from its input so the app's screens run:
 *   - jniInit reads the engine config file, checks that the model files exist and keeps
 *     the fps and the ref_pnt_* entries of the config. No model is loaded.
 *   - jniDetect looks only at the Y (luma) plane, the first w*h bytes of the frame. The
 *     "face" is the bounding box of the pixels whose luma is more than 40 above the
 *     frame's mean luma, when there are enough of them. The "heart rate" is the dominant
 *     frequency (45..180 bpm) of the face's mean luma over recent frames. All other
 *     readings are left at 0. The rotate argument is ignored.
 *   - stop forgets all state; jinNativeParam returns the kept ref_pnt_* values.
 * State is process-global (one detector) and guarded by a mutex, since frames may
 * arrive from a camera thread.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define HIST_LEN 256      /* face-luma samples kept for the heart rate */
#define FACE_DELTA 40.0   /* a face pixel is brighter than mean luma + FACE_DELTA */
#define FACE_MIN_SIDE 16  /* smallest face box side, in pixels */
#define PI 3.14159265358979323846
#define PATH_BUF 4096     /* longest config path handled */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int initialised, type;
    float fps;
    float ref_x, ref_y, ref_w, ref_h;
    double hist[HIST_LEN]; /* ring buffer of face mean luma */
    int hist_n, hist_head; /* samples held; index of next write */
} st;

static void clear_state(void) { memset(&st, 0, sizeof st); }

/* ---- config file ---------------------------------------------------------------- */

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n') s++;
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t' || s[n - 1] == '\r' || s[n - 1] == '\n'))
        s[--n] = '\0';
    return s;
}

/* Reads "[section]" / "key=value" lines and picks out the ref_pnt_* floats (missing -> 0).
 * Returns 0 on success, -1 if the file can't be opened or read. */
static int read_config(const char *path, float ref[4]) {
    static const char *keys[4] = {"ref_pnt_x", "ref_pnt_y", "ref_pnt_width", "ref_pnt_height"};
    char line[1024];
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    ref[0] = ref[1] = ref[2] = ref[3] = 0.0f;
    while (fgets(line, sizeof line, f)) {
        char *s = trim(line), *eq, *end;
        if (s[0] == '[' || (eq = strchr(s, '=')) == NULL) continue; /* header or other */
        *eq = '\0';
        char *key = trim(s), *val = eq + 1;
        if ((end = strchr(val, '=')) != NULL) *end = '\0'; /* "a=b=c": value is "b" */
        val = trim(val);
        for (int i = 0; i < 4; i++) {
            if (strcmp(key, keys[i]) != 0) continue;
            float v = strtof(val, &end);
            ref[i] = (end != val) ? v : 0.0f;
        }
    }
    int bad = ferror(f);
    fclose(f);
    return bad ? -1 : 0;
}

/* Model folder for a config path: <parent of the config's folder>/model/ ("//" collapsed). */
static void model_dir(const char *cfg, char *out, size_t outlen) {
    char p[PATH_BUF];
    size_t n = 0;
    for (const char *c = cfg; *c && n + 1 < sizeof p; c++)
        if (!(*c == '/' && n > 0 && p[n - 1] == '/')) p[n++] = *c;
    p[n] = '\0';
    char *slash = strrchr(p, '/');          /* cut the file name -> config folder */
    if (!slash) { snprintf(out, outlen, "../model/"); return; }
    if (slash == p) { snprintf(out, outlen, "/model/"); return; }
    *slash = '\0';
    slash = strrchr(p, '/');                /* cut the config folder -> its parent */
    if (!slash) snprintf(out, outlen, "model/");
    else if (slash == p) snprintf(out, outlen, "/model/");
    else { *slash = '\0'; snprintf(out, outlen, "%s/model/", p); }
}

/* ---- heart rate ------------------------------------------------------------------- */

/* Dominant frequency of the history between 45 and 180 bpm, by a plain DFT evaluated every
 * 0.5 bpm. *snr = power within one DFT bin (fps/n) of the peak / power in the whole band. */
static float heart_rate(float *snr) {
    int n = st.hist_n;
    double x[HIST_LEN], mt = (n - 1) / 2.0, mx = 0, sxy = 0, sxx = 0, var = 0;
    for (int i = 0; i < n; i++) /* oldest first */
        x[i] = st.hist[(st.hist_head - n + i + HIST_LEN) % HIST_LEN];
    for (int i = 0; i < n; i++) mx += x[i] / n;
    for (int i = 0; i < n; i++) { sxy += (i - mt) * (x[i] - mx); sxx += (i - mt) * (i - mt); }
    for (int i = 0; i < n; i++) { x[i] -= mx + (sxy / sxx) * (i - mt); var += x[i] * x[i] / n; }
    *snr = 0.0f;
    if (var < 1e-6) return 0.0f; /* flat signal: no pulse to find */

    enum { NB = (180 - 45) * 2 + 1 };
    double pw[NB], total = 0, band = 0;
    int best = 0;
    for (int b = 0; b < NB; b++) {
        double w = 2.0 * PI * ((45.0 + 0.5 * b) / 60.0) / st.fps, re = 0, im = 0;
        for (int i = 0; i < n; i++) { re += x[i] * cos(w * i); im -= x[i] * sin(w * i); }
        pw[b] = re * re + im * im;
        total += pw[b];
        if (pw[b] > pw[best]) best = b;
    }
    double peak_bpm = 45.0 + 0.5 * best, bin_bpm = 60.0 * st.fps / n;
    for (int b = 0; b < NB; b++)
        if (fabs(45.0 + 0.5 * b - peak_bpm) <= bin_bpm) band += pw[b];
    *snr = (float)(total > 0 ? band / total : 0);
    return (float)peak_bpm;
}

/* ---- JNI helpers ------------------------------------------------------------------ */

static int set_f(JNIEnv *env, jobject o, jclass c, const char *name, float v) {
    jfieldID id = (*env)->GetFieldID(env, c, name, "F");
    if (!id) return -1; /* NoSuchFieldError stays pending for Java */
    (*env)->SetFloatField(env, o, id, v);
    return 0;
}

static jobject new_object(JNIEnv *env, const char *name, jclass *cls) {
    *cls = (*env)->FindClass(env, name);
    if (!*cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, *cls, "<init>", "()V");
    return ctor ? (*env)->NewObject(env, *cls, ctor) : NULL;
}

/* ---- native methods ---------------------------------------------------------------- */

JNIEXPORT jint JNICALL
Java_com_app_cmcr_aidetect_SdmDetector_jniInit(JNIEnv *env, jobject self, jstring jpath,
                                               jint type, jint fps) {
    static const struct { const char *file; int code; } models[] = {
        {"edgecnn.bin", 5002}, {"edgecnn.param", 5003}, {"face_detector.csta", 5006},
        {"face_landmarker_pts5.csta", 5007}, {"gender_predictor.csta", 5008}, {"sdm.bin", 5009}};
    (void)self;
    float ref[4] = {0, 0, 0, 0};
    int code = 0;
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    if (!path || read_config(path, ref) != 0) {
        code = 4; /* 配置文件错误 */
    } else {
        char dir[PATH_BUF + 16], file[PATH_BUF + 64];
        struct stat sb;
        model_dir(path, dir, sizeof dir);
        for (size_t i = 0; i < sizeof models / sizeof models[0]; i++) {
            snprintf(file, sizeof file, "%s%s", dir, models[i].file);
            if (stat(file, &sb) != 0) { code = models[i].code; break; }
        }
    }
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);

    pthread_mutex_lock(&lock);
    st.initialised = 0; /* a failed init leaves the detector uninitialised */
    st.hist_n = st.hist_head = 0;
    if (code == 0) {
        st.initialised = 1;
        st.type = type;
        st.fps = fps > 0 ? (float)fps : 15.0f;
        st.ref_x = ref[0]; st.ref_y = ref[1]; st.ref_w = ref[2]; st.ref_h = ref[3];
    }
    pthread_mutex_unlock(&lock);
    return code;
}

JNIEXPORT jobject JNICALL
Java_com_app_cmcr_aidetect_SdmDetector_jniDetect(JNIEnv *env, jobject self, jbyteArray img,
                                                 jint w, jint h, jint rotate) {
    (void)self; (void)rotate; /* rotate is ignored: the box is in the frame's own coordinates */
    jclass cls;
    jobject res = new_object(env, "com/app/cmcr/aidetect/DetectorResult", &cls);
    if (!res) return NULL;

    long long npix = (long long)w * h;
    int bad = !img || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, img) < npix;
    unsigned char *y = bad ? NULL : malloc((size_t)npix);
    if (!bad && !y) return NULL;
    if (y) (*env)->GetByteArrayRegion(env, img, 0, (jsize)npix, (jbyte *)y);

    int code = 0, face = 0;
    float fx = 0, fy = 0, fw = 0, fh = 0, fps = 0, hr = 0, snr = 0;
    pthread_mutex_lock(&lock);
    if (!st.initialised) {
        code = 1;
    } else if (bad) {
        code = 2;
    } else {
        double sum = 0;
        for (long long i = 0; i < npix; i++) sum += y[i];
        double thr = sum / npix + FACE_DELTA;
        long long count = 0;
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int r = 0; r < h; r++) {
            const unsigned char *row = y + (long long)r * w;
            for (int c = 0; c < w; c++) {
                if (row[c] <= thr) continue;
                count++;
                if (c < x0) x0 = c;
                if (c > x1) x1 = c;
                if (r < y0) y0 = r;
                if (r > y1) y1 = r;
            }
        }
        /* a face: at least 1% of the frame is bright, in a box of at least 16x16 */
        face = count * 100 >= npix && x1 - x0 + 1 >= FACE_MIN_SIDE && y1 - y0 + 1 >= FACE_MIN_SIDE;
        if (face) {
            fx = (float)x0; fy = (float)y0; fw = (float)(x1 - x0 + 1); fh = (float)(y1 - y0 + 1);
            double fsum = 0;
            for (int r = y0; r <= y1; r++)
                for (int c = x0; c <= x1; c++) fsum += y[(long long)r * w + c];
            st.hist[st.hist_head] = fsum / ((double)fw * fh);
            st.hist_head = (st.hist_head + 1) % HIST_LEN;
            if (st.hist_n < HIST_LEN) st.hist_n++;
            int need = (int)(4.0f * st.fps);
            need = need < 32 ? 32 : need > HIST_LEN ? HIST_LEN : need;
            if (st.hist_n >= need) hr = heart_rate(&snr);
        } else {
            st.hist_n = st.hist_head = 0; /* the face was lost: start over */
        }
        fps = st.fps;
    }
    pthread_mutex_unlock(&lock);
    free(y);

    jfieldID id = (*env)->GetFieldID(env, cls, "code", "I");
    if (!id) return NULL;
    (*env)->SetIntField(env, res, id, code);
    if (code != 0) return res;
    if (!(id = (*env)->GetFieldID(env, cls, "have_face", "Z"))) return NULL;
    (*env)->SetBooleanField(env, res, id, face ? JNI_TRUE : JNI_FALSE);
    if (set_f(env, res, cls, "face_x", fx) || set_f(env, res, cls, "face_y", fy) ||
        set_f(env, res, cls, "face_w", fw) || set_f(env, res, cls, "face_h", fh) ||
        set_f(env, res, cls, "fps_", fps) || set_f(env, res, cls, "hr", hr) ||
        set_f(env, res, cls, "hr_snr", snr))
        return NULL;
    return res;
}

JNIEXPORT jboolean JNICALL
Java_com_app_cmcr_aidetect_SdmDetector_stop(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    clear_state(); /* uninitialised, history and reference values forgotten */
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL
Java_com_app_cmcr_aidetect_SdmDetector_jinNativeParam(JNIEnv *env, jobject self) {
    (void)self;
    jclass cls;
    jobject p = new_object(env, "com/app/cmcr/aidetect/NativeParam", &cls);
    if (!p) return NULL;
    pthread_mutex_lock(&lock);
    float r[4] = {st.ref_x, st.ref_y, st.ref_w, st.ref_h};
    pthread_mutex_unlock(&lock);
    if (set_f(env, p, cls, "ref_pnt_x", r[0]) || set_f(env, p, cls, "ref_pnt_y", r[1]) ||
        set_f(env, p, cls, "ref_pnt_width", r[2]) || set_f(env, p, cls, "ref_pnt_height", r[3]))
        return NULL;
    return p;
}
