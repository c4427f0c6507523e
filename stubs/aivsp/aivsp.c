/*
 * Stand-in for the SDK's native core (libaivsp). The real core is the SDK's own media engine; this
 * file only keeps the graph that the Java side builds (sources, filters, encoders, the RTMP writer
 * and its stream wrappers, the liver that holds them), their settings and states, and moves the
 * frames written into it along that graph, counting them (a camera frame whose size its line sizes
 * don't describe is refused). It does no encoding, filtering or network: an encoder passes its
 * input on unchanged, and the writer counts what it would send and prints one line per writer when
 * its liver stops. VMC sources are served to the Java hardware
 * encoder (VMCSource) on a thread of their own.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { CREATED, OPENED, STARTED, STOPPED, CLOSED };
enum { CAMERA = 1, X264 = 2, FILTERS = 3, VMC = 101, MIC = 202, AAC = 203, WRITER = 401, LIVER = 601,
       FILTER = 1000, STREAM = 1100, BUFFER = 1200 };
#define NKEYS 32
#define NLINKS 16

typedef struct Node Node;
struct Node {
    jlong handle;
    int type, state;
    int ival[NKEYS], num[NKEYS], den[NKEYS], arrlen[NKEYS];
    jint *arr[NKEYS];
    unsigned char iset[NKEYS], rset[NKEYS];
    char *url;
    Node *in[NLINKS];    /* the nodes it reads from */
    int nin;
    Node *items[NLINKS]; /* a filters source's filters, a writer's stream wrappers */
    int nitems;
    Node *owner;         /* the liver that holds it */
    long long fin, bin, fout, bout, drops, silent;
    int width, height, rotation, wraper, automanage, vmcstate;
    jlong qosbuffer;
    jobject ref;
    Node *qnext, *qprev;
    /* a VMC source: the raw frame waiting for the encoder, its buffer and thread */
    jbyte *frame;
    int framelen, framecap, pending, running;
    Node *buffer;
    pthread_t thread;
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static Node **nodes;
static int count, cap;
static int logmask = 0x70;
static JavaVM *jvm;
static jclass qosGleanClass, qosNodeClass, vmcClass;

static Node *create(int type) {
    pthread_mutex_lock(&mu);
    if (count == cap) {
        cap = cap ? cap * 2 : 256;
        nodes = realloc(nodes, cap * sizeof(Node *));
    }
    Node *n = calloc(1, sizeof(Node));
    n->type = type;
    nodes[count++] = n;
    n->handle = count;
    pthread_mutex_unlock(&mu);
    return n;
}

/* the live node behind a handle, or NULL; called with mu held */
static Node *get(jlong h) {
    if (h <= 0 || h > count || nodes[h - 1]->state == CLOSED) return NULL;
    return nodes[h - 1];
}

#define LOCKED(n, h) Node *n; pthread_mutex_lock(&mu); n = get(h)
#define RETURN(v) do { pthread_mutex_unlock(&mu); return v; } while (0)

static jlong createNode(int type) { return create(type)->handle; }

static jlong general(jlong h) {
    LOCKED(n, h);
    RETURN(n ? n->handle : 0);
}

static int setInt(jlong h, int key, int value) {
    LOCKED(n, h);
    if (!n || key < 0 || key >= NKEYS) RETURN(-1);
    n->ival[key] = value;
    n->iset[key] = 1;
    RETURN(0);
}

static int getInt(jlong h, int key, int def) {
    LOCKED(n, h);
    if (!n || key < 0 || key >= NKEYS) RETURN(-1);
    RETURN(n->iset[key] ? n->ival[key] : def);
}

static int hasInput(Node *n, Node *from) {
    for (int i = 0; i < n->nin; i++)
        if (n->in[i] == from) return 1;
    return 0;
}

/* an encoder's output, sent by the liver's writers through their wrapper of that stream */
static void send(Node *liver, int stream, const jbyte *data, int size) {
    int silent = 1;
    for (int i = 0; stream == 0 && silent && i < size; i++) silent = data[i] == 0;
    liver->fin++, liver->bin += size, liver->fout++, liver->bout += size;
    for (int i = 0; i < liver->nin; i++) {
        Node *w = liver->in[i];
        if (w->type != WRITER || w->state != STARTED) continue;
        for (int k = 0; k < w->nitems; k++) {
            Node *s = w->items[k];
            if (s->type != STREAM + stream) continue;
            s->fout++, s->bout += size, s->silent += stream == 0 && silent;
            w->fin++, w->bin += size, w->fout++, w->bout += size;
        }
    }
}

static void flow(Node *from, const jbyte *data, int size);

static void deliver(Node *n, const jbyte *data, int size) {
    n->fin++, n->bin += size;
    if (n->type != X264 && n->type != VMC && n->type != AAC) {
        n->fout++, n->bout += size;
        flow(n, data, size);
    } else if (!n->owner || n->owner->state != STARTED) {
        n->drops++;
    } else if (n->type == VMC) {
        if (n->pending) n->drops++;
        if (n->framecap < size) n->frame = realloc(n->frame, n->framecap = size);
        memcpy(n->frame, data, size);
        n->framelen = size;
        n->pending = 1;
        pthread_cond_broadcast(&cv);
    } else {
        n->fout++, n->bout += size;
        send(n->owner, n->type == AAC ? 0 : 1, data, size);
    }
}

/* hands a frame on to every node that reads from 'from'; called with mu held */
static void flow(Node *from, const jbyte *data, int size) {
    for (int i = 0; i < count; i++) {
        Node *n = nodes[i];
        if (n->state != CLOSED && n->type != LIVER && hasInput(n, from)) deliver(n, data, size);
    }
}

static int writeFrame(JNIEnv *env, jlong h, jbyteArray buffer, int size, int width, int height, int rotation) {
    LOCKED(n, h);
    if (!n || n->state != STARTED || size < 0 || size > (*env)->GetArrayLength(env, buffer)) RETURN(-1);
    /* a camera frame is read plane by plane, by the line sizes it was given (key 17) */
    if (width && n->arrlen[17] >= 3) {
        int chroma = n->arr[17][1] + n->arr[17][2] + (n->arrlen[17] > 3 ? n->arr[17][3] : 0);
        if (n->arr[17][0] * height + chroma * ((height + 1) / 2) != size) RETURN(-1);
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    n->fin++, n->bin += size, n->fout++, n->bout += size;
    if (width) n->width = width, n->height = height, n->rotation = rotation;
    flow(n, data, size);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    RETURN(0);
}

static void *vmcThread(void *arg);

static void setState(Node *n, int state) {
    if (n->type == VMC && state == STARTED && !n->running && n->owner) {
        n->running = 1;
        pthread_create(&n->thread, NULL, vmcThread, n);
    }
    n->state = state;
    if (n->type == LIVER)
        for (int i = 0; i < n->nin; i++)
            if (n->in[i]->owner == n) setState(n->in[i], state);
}

static void println(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, m, (*env)->NewStringUTF(env, line));
}

/* stops a liver: ends its VMC threads, then reports each writer */
static void stopLiver(JNIEnv *env, Node *liver) {
    int wasStarted = liver->state == STARTED;
    setState(liver, STOPPED);
    pthread_cond_broadcast(&cv);
    Node *held[NLINKS];
    int n = liver->nin;
    memcpy(held, liver->in, sizeof(held));
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < n; i++)
        if (held[i]->type == VMC && held[i]->running) {
            pthread_join(held[i]->thread, NULL);
            held[i]->running = 0;
        }
    for (int i = 0; i < n && wasStarted; i++) {
        Node *w = held[i];
        if (w->type != WRITER) continue;
        long long c[2][3] = {{0}};
        for (int k = 0; k < w->nitems; k++) {
            Node *s = w->items[k];
            int v = s->type == STREAM + 1;
            c[v][0] += s->fout, c[v][1] += s->bout, c[v][2] += s->silent;
        }
        char line[1024];
        snprintf(line, sizeof(line), "aivsp stand-in writer %s: video %lld frames %lld bytes, audio %lld frames %lld bytes %lld silent",
                 w->url ? w->url : "(no url)", c[1][0], c[1][1], c[0][0], c[0][1], c[0][2]);
        println(env, line);
    }
    pthread_mutex_lock(&mu);
}

static int addSource(jlong h, jlong source) {
    pthread_mutex_lock(&mu);
    Node *n = get(h), *s = get(source);
    if (!n || !s || n == s || n->nin == NLINKS) RETURN(-1);
    n->in[n->nin++] = s;
    if (n->type == LIVER) s->owner = n;
    RETURN(0);
}

static int closeNode(JNIEnv *env, jlong h) {
    LOCKED(n, h);
    if (!n) RETURN(-1);
    if (n->type == LIVER && n->state == STARTED) stopLiver(env, n);
    setState(n, CLOSED);
    RETURN(0);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    qosGleanClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ss/aivsp/QosGlean"));
    qosNodeClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ss/aivsp/QosNode"));
    vmcClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ss/aivsp/VMCSource"));
    return JNI_VERSION_1_6;
}

/* AVLogger */
JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVLogger__1getStatus(JNIEnv *env, jclass c) { return logmask; }

JNIEXPORT void JNICALL Java_com_ss_aivsp_AVLogger__1turnOn(JNIEnv *env, jclass c, jint log, jint on) {
    logmask = on ? logmask | 1 << log : logmask & ~(1 << log);
}

/* creating and finding nodes */
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_AVLiver__1createSafe(JNIEnv *env, jclass c) { return createNode(LIVER); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_CameraSource__1createSafe(JNIEnv *env, jclass c) { return createNode(CAMERA); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_MICSource__1createSafe(JNIEnv *env, jclass c) { return createNode(MIC); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_VFiltersSource__1createSafe(JNIEnv *env, jclass c) { return createNode(FILTERS); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_AVSourceUtils_createSource(JNIEnv *env, jclass c, jint type) { return createNode(type); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_AVFilterUtils__1create(JNIEnv *env, jclass c, jint type) { return createNode(FILTER + type); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_AVWriters_createWriter(JNIEnv *env, jclass c, jint stream) { return createNode(STREAM + stream); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_AVLiver__1getGeneral(JNIEnv *env, jclass c, jlong h) { return general(h); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_CameraSource__1getGeneral(JNIEnv *env, jclass c, jlong h) { return general(h); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_MICSource__1getGeneral(JNIEnv *env, jclass c, jlong h) { return general(h); }
JNIEXPORT jlong JNICALL Java_com_ss_aivsp_VFiltersSource__1getGeneral(JNIEnv *env, jclass c, jlong h) { return general(h); }

/* the graph */
JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSource__1addSource(JNIEnv *env, jobject o, jlong h, jlong s) { return addSource(h, s); }
JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_addSource(JNIEnv *env, jclass c, jlong h, jlong s) { return addSource(h, s); }

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVWriters_addWriter(JNIEnv *env, jclass c, jint type, jlong writer, jint stream, jlong wrapper) {
    pthread_mutex_lock(&mu);
    Node *w = get(writer), *s = get(wrapper);
    if (!w || !s || w->type != type || s->type != STREAM + stream || w->nitems == NLINKS) RETURN(-1);
    w->items[w->nitems++] = s;
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VFiltersSource__1addFilter(JNIEnv *env, jclass c, jlong h, jlong filter) {
    pthread_mutex_lock(&mu);
    Node *n = get(h), *f = get(filter);
    if (!n || !f || f->type < FILTER || f->type >= STREAM || n->nitems == NLINKS) RETURN(-1);
    n->items[n->nitems++] = f;
    RETURN(0);
}

JNIEXPORT jlong JNICALL Java_com_ss_aivsp_VFiltersSource__1getFilter(JNIEnv *env, jclass c, jlong h, jint type) {
    LOCKED(n, h);
    for (int i = 0; n && i < n->nitems; i++)
        if (n->items[i]->type == FILTER + type) RETURN(n->items[i]->handle);
    RETURN(0);
}

/* states */
JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSource__1open(JNIEnv *env, jobject o, jlong h) {
    LOCKED(n, h);
    if (!n) RETURN(-1);
    setState(n, OPENED);
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSource__1start(JNIEnv *env, jobject o, jlong h) {
    LOCKED(n, h);
    if (!n) RETURN(-1);
    setState(n, STARTED);
    RETURN(0);
}

JNIEXPORT void JNICALL Java_com_ss_aivsp_AVSource__1stop(JNIEnv *env, jobject o, jlong h) {
    LOCKED(n, h);
    if (n && n->type == LIVER) stopLiver(env, n);
    else if (n) setState(n, STOPPED);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_ss_aivsp_AVSource__1close(JNIEnv *env, jobject o, jlong h) { closeNode(env, h); }
JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_closeSource(JNIEnv *env, jclass c, jlong h) { return closeNode(env, h); }

/* settings */
JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_setValue__JII(JNIEnv *env, jclass c, jlong h, jint key, jint value) {
    return setInt(h, key, value);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_setValue__JILjava_lang_String_2(JNIEnv *env, jclass c, jlong h, jint key, jstring value) {
    LOCKED(n, h);
    if (!n || key != 12 || !value) RETURN(-1);
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    free(n->url);
    n->url = strdup(s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_setValue__JI_3I(JNIEnv *env, jclass c, jlong h, jint key, jintArray value) {
    LOCKED(n, h);
    if (!n || key < 0 || key >= NKEYS || !value) RETURN(-1);
    n->arrlen[key] = (*env)->GetArrayLength(env, value);
    n->arr[key] = realloc(n->arr[key], n->arrlen[key] * sizeof(jint) + 1);
    (*env)->GetIntArrayRegion(env, value, 0, n->arrlen[key], n->arr[key]);
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_setValueOfRate(JNIEnv *env, jclass c, jlong h, jint key, jint num, jint den) {
    LOCKED(n, h);
    if (!n || key < 0 || key >= NKEYS || den == 0) RETURN(-1);
    n->num[key] = num, n->den[key] = den, n->rset[key] = 1;
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_getValue(JNIEnv *env, jclass c, jlong h, jint key, jobject value) {
    LOCKED(n, h);
    if (!n || key < 0 || key >= NKEYS || !n->iset[key] || !value) RETURN(-1);
    char text[16];
    snprintf(text, sizeof(text), "%d", n->ival[key]);
    jmethodID append = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "append",
            "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    (*env)->CallObjectMethod(env, value, append, (*env)->NewStringUTF(env, text));
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_getValueOfRate(JNIEnv *env, jclass c, jlong h, jint key, jobject value) {
    LOCKED(n, h);
    if (!n || key < 0 || key >= NKEYS || !n->rset[key] || !value) RETURN(-1);
    jclass k = (*env)->GetObjectClass(env, value);
    (*env)->SetIntField(env, value, (*env)->GetFieldID(env, k, "num", "I"), n->num[key]);
    (*env)->SetIntField(env, value, (*env)->GetFieldID(env, k, "den", "I"), n->den[key]);
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVSourceUtils_setAutoManage(JNIEnv *env, jclass c, jlong h, jint value) {
    LOCKED(n, h);
    if (!n) RETURN(-1);
    n->automanage = value;
    RETURN(0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVFilterUtils__1setValue__JI_3B(JNIEnv *env, jclass c, jlong h, jint key, jbyteArray buffer) {
    return setInt(h, key, buffer ? (*env)->GetArrayLength(env, buffer) : 0);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVFilterUtils__1setValue__JII(JNIEnv *env, jclass c, jlong h, jint key, jint value) {
    return setInt(h, key, value);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVFilterUtils__1getValue(JNIEnv *env, jclass c, jlong h, jint key, jint def) {
    return getInt(h, key, def);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVBuffer__1getValue(JNIEnv *env, jclass c, jlong h, jint key, jint def) {
    return getInt(h, key, def);
}

/* the liver; its keys are AVLiver's: 4 video bitrate, 5 audio bitrate, 6 resolution, 7 rate */
JNIEXPORT jint JNICALL Java_com_ss_aivsp_AVLiver__1setValue(JNIEnv *env, jclass c, jlong h, jint key, jint value) {
    return setInt(h, key, value);
}

JNIEXPORT void JNICALL Java_com_ss_aivsp_AVLiver__1setBitrate(JNIEnv *env, jclass c, jlong h, jint audioType, jint bitrate) {
    setInt(h, audioType ? 5 : 4, bitrate);
}

JNIEXPORT void JNICALL Java_com_ss_aivsp_AVLiver__1setVideoResolution(JNIEnv *env, jclass c, jlong h, jint resolution) { setInt(h, 6, resolution); }
JNIEXPORT void JNICALL Java_com_ss_aivsp_AVLiver__1setVideoRate(JNIEnv *env, jclass c, jlong h, jint fps) { setInt(h, 7, fps); }

JNIEXPORT void JNICALL Java_com_ss_aivsp_AIVSPer__1register(JNIEnv *env, jobject o, jlong h) {
    LOCKED(n, h);
    if (n && !n->ref) n->ref = (*env)->NewGlobalRef(env, o);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_ss_aivsp_AIVSPer__1sendWraperStatue(JNIEnv *env, jobject o, jlong h, jint code) {
    LOCKED(n, h);
    if (n) n->wraper = code;
    pthread_mutex_unlock(&mu);
}

/* captured frames */
JNIEXPORT jint JNICALL Java_com_ss_aivsp_CameraSource__1writeBuffer(JNIEnv *env, jclass c, jlong h, jbyteArray buffer, jint size,
        jlong frames, jint width, jint height, jint rotation) {
    return writeFrame(env, h, buffer, size, width, height, rotation);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_MICSource__1writeBuffer(JNIEnv *env, jobject o, jlong h, jbyteArray buffer, jint size, jlong frames) {
    return writeFrame(env, h, buffer, size, 0, 0, 0);
}

/* QoS: the liver first, then what it holds and what feeds them, breadth first */
static const char *name(int type) {
    switch (type) {
    case LIVER: return "liver";
    case CAMERA: return "camera";
    case MIC: return "mic";
    case FILTERS: return "filters";
    case X264: return "x264";
    case VMC: return "vmc";
    case AAC: return "aac";
    case WRITER: return "rtmp";
    default: return "node";
    }
}

static jobject qosNode(JNIEnv *env, Node *n) {
    if (!n) return NULL;
    jobject o = (*env)->NewObject(env, qosNodeClass, (*env)->GetMethodID(env, qosNodeClass, "<init>", "()V"));
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, qosNodeClass, "mHandle", "J"), n->handle);
    return o;
}

JNIEXPORT jobject JNICALL Java_com_ss_aivsp_AIVSPer__1getQosGlean(JNIEnv *env, jclass c, jlong h, jint type) {
    LOCKED(n, h);
    pthread_mutex_unlock(&mu);
    if (!n) return NULL;
    return (*env)->NewObject(env, qosGleanClass, (*env)->GetMethodID(env, qosGleanClass, "<init>", "(J)V"), h);
}

JNIEXPORT jobject JNICALL Java_com_ss_aivsp_QosGlean__1getHead(JNIEnv *env, jclass c, jlong h) {
    LOCKED(liver, h);
    if (!liver) RETURN(NULL);
    Node **list = malloc((count + 1) * sizeof(Node *));
    int len = 0;
    list[len++] = liver;
    for (int i = 0; i < len; i++)
        for (int k = 0; k < list[i]->nin; k++) {
            int seen = 0;
            for (int j = 0; j < len; j++) seen |= list[j] == list[i]->in[k];
            if (!seen && list[i]->in[k]->state != CLOSED) list[len++] = list[i]->in[k];
        }
    for (int i = 0; i < len; i++) {
        list[i]->qprev = i ? list[i - 1] : NULL;
        list[i]->qnext = i + 1 < len ? list[i + 1] : NULL;
    }
    free(list);
    RETURN(qosNode(env, liver));
}

JNIEXPORT jobject JNICALL Java_com_ss_aivsp_QosNode__1getNext(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    RETURN(qosNode(env, n ? n->qnext : NULL));
}

JNIEXPORT jobject JNICALL Java_com_ss_aivsp_QosNode__1getPrev(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    RETURN(qosNode(env, n ? n->qprev : NULL));
}

JNIEXPORT jstring JNICALL Java_com_ss_aivsp_QosNode__1getName(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    RETURN(n ? (*env)->NewStringUTF(env, name(n->type)) : NULL);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_QosNode__1getType(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    RETURN(n ? n->type : -1);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_QosNode__1getStatus(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    RETURN(n ? n->state : -1);
}

static int bitrateKey(int type) {
    switch (type) {
    case LIVER: return 4;
    case X264: return 8;
    case AAC: return 11;
    case VMC: return 15;
    default: return -1;
    }
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_QosNode__1getValue(JNIEnv *env, jclass c, jlong h, jint index) {
    LOCKED(n, h);
    if (!n) RETURN(-1);
    int key = bitrateKey(n->type);
    switch (index) {
    case 2: RETURN(key >= 0 ? n->ival[key] : 0);
    case 3: RETURN(n->type == LIVER ? n->ival[7] : n->rset[4] ? n->num[4] / n->den[4] : 0);
    case 4: RETURN((jint) n->fin);
    case 5: RETURN((jint) n->fout);
    case 6: RETURN((jint) n->drops);
    case 7: RETURN(n->fout ? (jint) (n->bout / n->fout) : 0);
    case 9: RETURN(n->type == WRITER && n->state == STARTED && n->url);
    case 10: RETURN((jint) n->bout);
    default: RETURN(0);
    }
}

/* VMC sources: a thread runs the Java hardware encoder on the frames that reach the source */
static void *vmcThread(void *arg) {
    Node *n = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    jobject source = (*env)->NewObject(env, vmcClass, (*env)->GetMethodID(env, vmcClass, "<init>", "()V"));
    jint opened = (*env)->CallIntMethod(env, source, (*env)->GetMethodID(env, vmcClass, "open", "(J)I"), n->handle);
    if (!(*env)->ExceptionCheck(env) && opened == 0) {
        (*env)->CallIntMethod(env, source, (*env)->GetMethodID(env, vmcClass, "start", "()I"));
        if (!(*env)->ExceptionCheck(env)) (*env)->CallIntMethod(env, source, (*env)->GetMethodID(env, vmcClass, "process", "()I"));
        if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, source, (*env)->GetMethodID(env, vmcClass, "stop", "()V"));
        if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, source, (*env)->GetMethodID(env, vmcClass, "close", "()V"));
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static Node *input(Node *n) { return n && n->nin ? n->in[0] : NULL; }

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1getWidth(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    RETURN(input(n) ? input(n)->ival[0] : -1);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1getHeight(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    RETURN(input(n) ? input(n)->ival[1] : -1);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1getRate(JNIEnv *env, jclass c, jlong h) {
    LOCKED(n, h);
    Node *in = input(n);
    RETURN(in && in->rset[4] ? in->num[4] / in->den[4] : -1);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1getBitrate(JNIEnv *env, jclass c, jlong h) { return getInt(h, 15, -1); }
JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1getIFrameInterval(JNIEnv *env, jclass c, jlong h) { return getInt(h, 16, -1); }

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1readFillBuffer(JNIEnv *env, jclass c, jlong h, jobject buffer) {
    LOCKED(n, h);
    if (!n) RETURN(-1);
    while (!n->pending && n->state == STARTED) pthread_cond_wait(&cv, &mu);
    jclass k = (*env)->GetObjectClass(env, buffer);
    if (!n->pending) {
        (*env)->SetIntField(env, buffer, (*env)->GetFieldID(env, k, "mType", "I"), 800);
        (*env)->SetLongField(env, buffer, (*env)->GetFieldID(env, k, "mHandle", "J"), 0);
        RETURN(0);
    }
    jfieldID field = (*env)->GetFieldID(env, k, "mBuffer", "[B");
    jbyteArray data = (*env)->GetObjectField(env, buffer, field);
    if (!data || (*env)->GetArrayLength(env, data) < n->framelen) {
        data = (*env)->NewByteArray(env, n->framelen);
        (*env)->SetObjectField(env, buffer, field, data);
        (*env)->SetIntField(env, buffer, (*env)->GetFieldID(env, k, "mSize", "I"), n->framelen);
    }
    (*env)->SetByteArrayRegion(env, data, 0, n->framelen, n->frame);
    (*env)->SetIntField(env, buffer, (*env)->GetFieldID(env, k, "mLength", "I"), n->framelen);
    (*env)->SetLongField(env, buffer, (*env)->GetFieldID(env, k, "mTimeStamp", "J"), n->fout++);
    (*env)->SetIntField(env, buffer, (*env)->GetFieldID(env, k, "mType", "I"), 0);
    n->bout += n->framelen;
    n->pending = 0;
    pthread_mutex_unlock(&mu);
    if (!n->buffer) n->buffer = create(BUFFER);
    (*env)->SetLongField(env, buffer, (*env)->GetFieldID(env, k, "mHandle", "J"), n->buffer->handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1writeEmptyBuffer(JNIEnv *env, jclass c, jlong h, jlong buffer) { return 0; }

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1writeBuffer(JNIEnv *env, jclass c, jlong h, jbyteArray buffer, jint length, jlong pts) {
    LOCKED(n, h);
    if (!n || !n->owner || n->owner->state != STARTED || length < 0 || length > (*env)->GetArrayLength(env, buffer)) RETURN(-1);
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    send(n->owner, 1, data, length);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    RETURN(0);
}

JNIEXPORT void JNICALL Java_com_ss_aivsp_VMCSource__1writeQosBuffer(JNIEnv *env, jclass c, jlong h, jlong buffer) {
    LOCKED(n, h);
    if (n) n->qosbuffer = buffer;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_ss_aivsp_VMCSource__1sendState(JNIEnv *env, jclass c, jlong h, jint state) {
    LOCKED(n, h);
    if (n) n->vmcstate = state;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_VMCSource__1readQosInfo(JNIEnv *env, jclass c, jlong h, jlong buffer) {
    LOCKED(n, h);
    if (!n) RETURN(-1);
    n->qosbuffer = buffer;
    RETURN(0);
}
