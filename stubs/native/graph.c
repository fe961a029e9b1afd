/*
 * Stand-in for the native library "dsj" (the Windows DirectShow host), which is not here: the
 * natives of the graph core (DSFiltergraph, DSGraph, DSFilter). It lets the Java code run and no
 * more: unique handles, success codes, the values a caller set given back on the matching get,
 * a plain 320x240 24 bit format at 25 fps, a plain frame in the Java frame buffer. No decoding,
 * rendering or device. A running graph with compressed Java sources asks them for samples (sample
 * requests through DSEnvironment.nativeCallback) and records what nioUpdate hands over: mode,
 * length and flags, time. nativeGetMultiParameter(handle, -1, 0) gives that record back; once every
 * source has sent its end of stream the graph reports completion (event 1). A seek of a graph fed by
 * the async reader is answered as the host's parser does: it asks the source for the byte at the
 * time's share of the length (event 812) and reads on from there. A played graph hands
 * frames to its Java source, overlay, access points (named filters of the graph) and Java frame
 * buffer (see render). Its version is 0_8_7, the jar's.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "dsj.h"

#define GRAPHS 64
#define FILTERS 16
#define RECORDS 4096
#define PARAMS 32

typedef struct {
	jlong handle;
	jint rate, time, volume[2], loop, sources, modes[4], ended[4], left[4], size[4], seek[4], nrec, rec[RECORDS][3];
	jint keys[PARAMS][2], values[PARAMS], nparams;
	volatile int running, rendering;
	int played, overlay, naps, nio;
	jint apId[4], apMode[4];
	jobject apBuf[4], srcBuf;
	int nfilters;
	char names[FILTERS][64];
	jlong pointers[FILTERS];
} Graph;

static Graph graphs[GRAPHS];
static jlong lastHandle = 0x1000;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jlong newHandle(void) {
	jlong h;
	pthread_mutex_lock(&lock);
	h = ++lastHandle;
	pthread_mutex_unlock(&lock);
	return h;
}

static Graph *graphOf(jlong handle) {
	Graph *g;
	if(handle <= 0) return NULL;
	g = &graphs[handle % GRAPHS];
	return g->handle == handle ? g : NULL;
}

static void setParam(Graph *g, jint a, jint b, jint v) {
	int i;
	if(g == NULL) return;
	for(i = 0; i < g->nparams && (g->keys[i][0] != a || g->keys[i][1] != b); i++);
	if(i == PARAMS) return;
	if(i == g->nparams) g->nparams++;
	g->keys[i][0] = a; g->keys[i][1] = b; g->values[i] = v;
}

static jint getParam(Graph *g, jint a, jint b) {
	int i;
	if(g == NULL) return 0;
	for(i = 0; i < g->nparams; i++) if(g->keys[i][0] == a && g->keys[i][1] == b) return g->values[i];
	return 0;
}

static jlong addNamed(JNIEnv *env, jlong handle, jstring name) {
	Graph *g = graphOf(handle);
	const char *s;
	jlong p = newHandle();
	if(g == NULL || name == NULL) return p;
	pthread_mutex_lock(&lock);
	if(g->nfilters < FILTERS) {
		s = (*env)->GetStringUTFChars(env, name, NULL);
		strncpy(g->names[g->nfilters], s, 63);
		(*env)->ReleaseStringUTFChars(env, name, s);
		g->pointers[g->nfilters++] = p;
	}
	pthread_mutex_unlock(&lock);
	return p;
}

static jlong findNamed(JNIEnv *env, jlong handle, jstring name) {
	Graph *g = graphOf(handle);
	const char *s;
	jlong p = 0;
	int i;
	if(g == NULL || name == NULL) return 0;
	s = (*env)->GetStringUTFChars(env, name, NULL);
	for(i = 0; i < g->nfilters; i++) if(strcmp(g->names[i], s) == 0) p = g->pointers[i];
	(*env)->ReleaseStringUTFChars(env, name, s);
	return p;
}

/* Asks each compressed source for a sample (805 video, 806 audio), or the async reader's next bytes
 * (809, up to 4096 of what is left; after a seek first the stream seek, 812, to the byte), until
 * stopped or all ended. */
static void *pull(void *arg) {
	Graph *g = (Graph *)arg;
	jlong handle = g->handle;
	jint par[4] = {0, 0, 0, 0};
	int i, open;
	JNIEnv *env = dsj_env();
	while(g->running && g->handle == handle) {
		for(i = 0, open = 0; i < g->sources; i++) {
			if(g->seek[i] >= 0) {
				par[1] = 812;
				par[2] = g->seek[i];
				g->seek[i] = -1;
				dsj_callback(handle, par, 4);
				if((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
				g->left[i] = g->size[i] - par[2];
				g->ended[i] = 0;
			}
			if(g->ended[i]) continue;
			open++;
			par[1] = g->left[i] >= 0 ? 809 : g->modes[i] == 1 ? 806 : 805;
			par[2] = g->left[i] < 0 ? 0 : g->left[i] > 4096 ? 4096 : g->left[i];
			dsj_callback(handle, par, 4);
			if((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
		}
		if(open == 0) {
			g->running = 0;
			par[1] = 1;
			dsj_callback(handle, par, 4);
			if((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
			return NULL;
		}
		usleep(5000);
	}
	g->running = 0;
	return NULL;
}

/* one audio effect and a TOC generator, which reports its TOC ready once its graph has played */
static const DsjDmo dmos[2] = {
	{26, 1, "Stand-in Audio Effect DMO", "{EF114C90-CD1D-484E-96E5-09CFAF912A21}", NULL},
	{29, 0, "Stand-in TOC Generator DMO", "{4DDA1941-77A0-4FB1-A518-E2185041D70C}", "MFPKEY_TOCGENERATOR_TOCREADY"}
};

const DsjDmo *dsj_dmo(JNIEnv *env, jint category, jstring name) {
	const DsjDmo *d = NULL;
	const char *s = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
	int i;
	for(i = 0; i < 2 && d == NULL; i++) if(s == NULL ? dmos[i].category == category : strcmp(dmos[i].name, s) == 0) d = &dmos[i];
	if(s != NULL) (*env)->ReleaseStringUTFChars(env, name, s);
	return d;
}

static void listAdd(JNIEnv *env, jobject list, jobject item) {
	(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z"), item);
}

/* in0 (input, with a plain 320x240 24 bit video or 44.1 kHz 16 bit stereo format) and out0 */
void dsj_dmo_pins(JNIEnv *env, const DsjDmo *dmo, jobject res) {
	const char *entries[] = {"pin", "0", "in0", "in0", "1", "formats", NULL, "pin", "0", "out0", "out0", "0"};
	unsigned char f[88] = {0};
	jbyteArray a;
	int i, n = dmo->major == 1 ? 18 : 88;
	if(dmo->major == 1) {
		f[2] = 2; f[4] = 0x44; f[5] = 0xac; f[8] = 0x10; f[9] = 0xb1; f[10] = 2; f[12] = 4; f[14] = 16;
	} else {
		f[53] = 1; f[52] = 0x40; f[56] = 240; f[62] = 24;
	}
	for(i = 0; i < 12; i++) {
		if(entries[i] != NULL) {
			listAdd(env, res, (*env)->NewStringUTF(env, entries[i]));
			continue;
		}
		listAdd(env, res, (*env)->NewStringUTF(env, dmo->major == 1 ? "1,0,0" : "0,0,0"));
		a = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)f);
		listAdd(env, res, a);
	}
}

int dsj_graph_played(jlong graph) {
	Graph *g = graphOf(graph);
	return g != NULL && g->played;
}

jint dsj_graph_time(jlong graph) {
	Graph *g = graphOf(graph);
	return g == NULL ? 0 : g->time;
}

static void call(JNIEnv *env, jlong handle, const jint *par, jsize n) {
	dsj_callback(handle, par, n);
	if((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void record(Graph *g, jint a, const unsigned char *p, jint time) {
	pthread_mutex_lock(&lock);
	if(g->nrec < RECORDS) {
		g->rec[g->nrec][0] = a;
		g->rec[g->nrec][1] = p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
		g->rec[g->nrec++][2] = time;
	}
	pthread_mutex_unlock(&lock);
}

/* Once played, hands three frames (time 0, 40, 80) to what Java put in the graph: overlay requests
 * (801); video buffer requests to the Java source (800, answered at once: recorded as 800, the
 * buffer's first four bytes, time); to each access point a sample of 16 bytes holding the frame
 * number (804, or 820 to transform in place: recorded as 820, the first four bytes after, time);
 * the plain frame in the Java frame buffer as new (45, with its length). Then the graph reports
 * completion. */
static void *render(void *arg) {
	Graph *g = (Graph *)arg;
	jlong handle = g->handle;
	JNIEnv *env = dsj_env();
	jint ev[4], smp[5] = {0, 0, 16, 0, 0};
	unsigned char *p;
	int k, i;
	for(k = 0; k < 3 && g->handle == handle; k++) {
		ev[0] = 0; ev[2] = k * 40; ev[3] = 4;
		if(g->overlay) {
			ev[1] = 801;
			call(env, handle, ev, 4);
		}
		if(g->srcBuf != NULL) {
			ev[1] = 800;
			call(env, handle, ev, 4);
			record(g, 800, (*env)->GetDirectBufferAddress(env, g->srcBuf), k * 40);
		}
		for(i = 0; i < g->naps; i++) {
			if(g->apBuf[i] == NULL || (p = (*env)->GetDirectBufferAddress(env, g->apBuf[i])) == NULL) continue;
			memset(p, k + 1, 16);
			smp[1] = g->apMode[i] == 2 ? 820 : 804;
			smp[3] = k * 40;
			smp[4] = g->apId[i];
			call(env, handle, smp, 5);
			if(g->apMode[i] == 2) record(g, 820, p, k * 40);
		}
		if(g->nio > 0) {
			ev[1] = 45; ev[3] = g->nio;
			call(env, handle, ev, 4);
		}
		usleep(5000);
	}
	ev[1] = 1;
	if(g->handle == handle) call(env, handle, ev, 3);
	g->rendering = 0;
	return NULL;
}

/* DSFiltergraph */

JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_DSFiltergraph_getDLLVersion(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "0_8_7");
}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFiltergraph_initMethodIDs(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_initInstance(JNIEnv *env, jobject obj, jint mode) {
	jlong h = newHandle();
	Graph *g = &graphs[h % GRAPHS];
	memset(g, 0, sizeof(Graph));
	g->handle = h;
	g->rate = 1000;
	g->volume[0] = g->volume[1] = 0;
	return h;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFiltergraph_initializeGraph(JNIEnv *env, jobject obj, jlong handle, jint mode) {
	return graphOf(handle) != NULL;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFiltergraph_releaseGraph(JNIEnv *env, jobject obj, jlong handle, jboolean onexit, jint envMode) {
	Graph *g = graphOf(handle);
	if(g == NULL) return JNI_FALSE;
	g->running = 0;
	g->handle = 0;
	return JNI_TRUE;
}

/* a plain frame: each byte of row r (of 240) holds r; a played graph signals it as each new frame (see render) */
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_setNIOBuffer(JNIEnv *env, jobject obj, jlong handle, jobject nioBuffer, jint bufferLen) {
	unsigned char *p = nioBuffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, nioBuffer);
	jlong i, n = p == NULL ? 0 : (*env)->GetDirectBufferCapacity(env, nioBuffer);
	Graph *g = graphOf(handle);
	if(g != NULL) g->nio = (int)n;
	for(i = 0; i < n; i++) p[i] = (unsigned char)(i / (n / 240));
	return newHandle();
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_getBufferSize(JNIEnv *env, jobject obj, jlong handle) {
	return 320 * 240 * 3;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_getFormatInfo(JNIEnv *env, jobject obj, jlong handle, jintArray formatInfo) {
	jint f[3] = {320, 240, 24};
	(*env)->SetIntArrayRegion(env, formatInfo, 0, 3, f);
	return 0;
}

/* a plain duration of 10 s in movieInfo[0] */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_getMovieInfo(JNIEnv *env, jobject obj, jlong handle, jlongArray movieInfo) {
	jlong duration = 10000;
	(*env)->SetLongArrayRegion(env, movieInfo, 0, 1, &duration);
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_fillBuffer(JNIEnv *env, jobject obj, jlong handle, jbyteArray pixelData, jint offset, jint length) {
	return 0;
}

/* the running graph reports its clock (graph event 13), which the event dispatch waits for */
JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFiltergraph_startDS(JNIEnv *env, jobject obj, jlong handle) {
	pthread_t t;
	Graph *g = graphOf(handle);
	jint clock[4] = {11, 13, 0, 0};
	if(g != NULL) call(env, handle, clock, 4);
	if(g == NULL || g->running || g->sources == 0) return;
	g->running = 1;
	if(pthread_create(&t, NULL, pull, g) == 0) pthread_detach(t);
	else g->running = 0;
}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFiltergraph_stopDS(JNIEnv *env, jobject obj, jlong handle) {
	Graph *g = graphOf(handle);
	if(g != NULL) g->running = 0;
}

/* flags 1: rate in thousandths in command[0]; 64: stop */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_handleMovieTransport(JNIEnv *env, jobject obj, jlong handle, jintArray commandArray, jint flags) {
	Graph *g = graphOf(handle);
	jint c;
	pthread_t t;
	if(g == NULL) return -1;
	if(flags & 1) {
		(*env)->GetIntArrayRegion(env, commandArray, 0, 1, &c);
		g->rate = c;
		if(c > 0) g->played = 1;
		if(c > 0 && !g->rendering && (g->overlay || g->srcBuf != NULL || g->naps > 0 || g->nio > 0)) {
			g->rendering = 1;
			if(pthread_create(&t, NULL, render, g) == 0) pthread_detach(t);
			else g->rendering = 0;
		}
	}
	/* 64 with command 8 (record) switches the record state that DSCapture.getRecordState reads */
	if(flags & 64) {
		(*env)->GetIntArrayRegion(env, commandArray, 4, 1, &c);
		if(c == 8) setParam(g, -64, 8, !getParam(g, -64, 8));
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetTime(JNIEnv *env, jobject obj, jlong handle) {
	Graph *g = graphOf(handle);
	return g == NULL ? 0 : g->time;
}

/* an async reader's source is sought to the time's share of its length in the 10 s (see getMovieInfo);
 * a graph whose sources had all ended reads on */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetTime(JNIEnv *env, jobject obj, jlong handle, jint time) {
	Graph *g = graphOf(handle);
	pthread_t t;
	int i, open = 0, seeks = 0;
	if(g == NULL) return -1;
	g->time = time;
	for(i = 0; i < g->sources; i++) {
		open += !g->ended[i];
		if(g->size[i] < 0) continue;
		g->seek[i] = (jint)((jlong)g->size[i] * time / 10000);
		seeks++;
	}
	if(seeks > 0 && open == 0 && !g->running) {
		g->running = 1;
		if(pthread_create(&t, NULL, pull, g) == 0) pthread_detach(t);
		else g->running = 0;
	}
	return 0;
}

JNIEXPORT jfloat JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetRate(JNIEnv *env, jobject obj, jlong handle) {
	Graph *g = graphOf(handle);
	return g == NULL ? 0 : g->rate / 1000.0f;
}

JNIEXPORT jfloat JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetFrameRate(JNIEnv *env, jobject obj, jlong handle) {
	return 25.0f;
}

JNIEXPORT jfloat JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetEffectiveFrameRate(JNIEnv *env, jobject obj, jlong handle) {
	return 25.0f;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetVolume(JNIEnv *env, jobject obj, jlong handle, jint balanceFlag, jint value) {
	Graph *g = graphOf(handle);
	if(g == NULL) return -1;
	g->volume[balanceFlag ? 1 : 0] = value;
	return 0;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetVolume(JNIEnv *env, jobject obj, jlong handle, jint balanceFlag) {
	Graph *g = graphOf(handle);
	return g == NULL ? 0 : g->volume[balanceFlag ? 1 : 0];
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetLooping(JNIEnv *env, jobject obj, jlong handle, jboolean loop) {
	Graph *g = graphOf(handle);
	if(g == NULL) return -1;
	g->loop = loop;
	return 0;
}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGoFullScreen(JNIEnv *env, jobject obj, jlong handle, jobject comp) {}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeLeaveFullScreen(JNIEnv *env, jobject obj, jlong handle, jobject comp) {}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFiltergraph_update(JNIEnv *env, jobject obj, jlong handle) {}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_setDestRect(JNIEnv *env, jobject obj, jlong handle, jint x, jint y, jint width, jint height, jint ofx, jint ofy, jint flags) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_initJAWT(JNIEnv *env, jobject obj, jstring library) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_setupVMR(JNIEnv *env, jobject obj, jlong handle, jstring windowTitle, jint width, jint height) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_doPaint(JNIEnv *env, jobject obj, jobject g, jint color, jint flags) {
	return 0;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFiltergraph_refreshVMR(JNIEnv *env, jobject obj, jlong handle) {
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFiltergraph_getAudioFormat(JNIEnv *env, jobject obj, jlong handle, jintArray formatInfo) {}

JNIEXPORT jintArray JNICALL Java_de_rennotro_dsj_DSFiltergraph_getAudioFormatInt(JNIEnv *env, jobject obj, jlong handle) {
	return (*env)->NewIntArray(env, 8);
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_readAudio(JNIEnv *env, jobject obj, jlong handle, jbyteArray dataBuffer, jint bufferLength) {
	return 0;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFiltergraph_hasAudio(JNIEnv *env, jobject obj, jlong handle) {
	return JNI_FALSE;
}

/* name, pointer, pin name for each filter added */
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFiltergraph_getFilters(JNIEnv *env, jobject obj, jlong handle, jobject filterList) {
	Graph *g = graphOf(handle);
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, filterList), "add", "(Ljava/lang/Object;)Z");
	char p[32];
	int i;
	if(g == NULL) return JNI_FALSE;
	for(i = 0; i < g->nfilters; i++) {
		snprintf(p, sizeof(p), "%lld", (long long)g->pointers[i]);
		(*env)->CallBooleanMethod(env, filterList, add, (*env)->NewStringUTF(env, g->names[i]));
		(*env)->CallBooleanMethod(env, filterList, add, (*env)->NewStringUTF(env, p));
		(*env)->CallBooleanMethod(env, filterList, add, (*env)->NewStringUTF(env, ""));
	}
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_addFilter(JNIEnv *env, jobject obj, jlong handle, jstring name, jstring CLSID, jstring filterName, jint flags) {
	return addNamed(env, handle, name);
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_addFilterForInfo(JNIEnv *env, jobject obj, jlong handle, jobject fi) {
	return newHandle();
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_findFilterByName(JNIEnv *env, jobject obj, jlong handle, jstring name) {
	return findNamed(env, handle, name);
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeFindRenderer(JNIEnv *env, jobject obj, jlong handle, jint isAudio) {
	return 0;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFiltergraph_reloadFilter(JNIEnv *env, jobject obj, jlong handle, jstring name) {
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeRemoveFilter(JNIEnv *env, jobject obj, jlong handle, jstring filterName, jlong pointer, jint mode, jboolean reconnect) {
	Graph *g = graphOf(handle);
	int i;
	if(g == NULL) return -1;
	for(i = 0; i < g->nfilters; i++) {
		if(g->pointers[i] != pointer) continue;
		g->nfilters--;
		memmove(g->names[i], g->names[i + 1], (g->nfilters - i) * sizeof(g->names[0]));
		memmove(&g->pointers[i], &g->pointers[i + 1], (g->nfilters - i) * sizeof(jlong));
		return 0;
	}
	return -1;
}

/* both filters must have been added */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_connect(JNIEnv *env, jobject obj, jlong handle, jstring from_name, jstring from_pin, jstring to_name, jstring to_pin, jboolean direct) {
	return findNamed(env, handle, from_name) && findNamed(env, handle, to_name) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_setFilterParameter(JNIEnv *env, jclass cls, jlong handle, jstring filterName, jlong pointer, jstring parameterName, jstring sourceFilterName, jbyteArray value) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_getNativeDevicePointer(JNIEnv *env, jobject obj, jlong handle, jint pt) {
	return newHandle();
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeConnectSink(JNIEnv *env, jobject obj, jlong handle, jobject sink) {
	return dsj_sink_connect(env, handle, sink);
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeRemoveSink(JNIEnv *env, jobject obj, jlong handle) {
	dsj_sink_remove(env, handle);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetAviOptions(JNIEnv *env, jobject obj, jlong handle, jint flags, jint index, jint keyFrameRate, jboolean leaveTmpSave, jint tmpBuffer) {
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeInsertOverlay(JNIEnv *env, jobject obj, jlong handle, jint flags) {
	Graph *g = graphOf(handle);
	if(g != NULL) g->overlay = 1;
	return (jint)addNamed(env, handle, (*env)->NewStringUTF(env, "dsj_JavaOverlayFilter"));
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeInsertFilter(JNIEnv *env, jobject obj, jlong handle, jobject prevFilterInfo, jlong ptr, jobject nextFilterInfo, jlong ptr2, jobject inserted) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeConnectDump(JNIEnv *env, jobject obj, jlong handle, jstring name, jlong filterPointer, jint pinIndex, jstring mediaType) {
	return addNamed(env, handle, (*env)->NewStringUTF(env, "dsj_Dump"));
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeAddCSC(JNIEnv *env, jobject obj, jlong handle, jint outFlags, jint flags) {
	return addNamed(env, handle, (*env)->NewStringUTF(env, "dsj_ColorSpaceConverter"));
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetClockSource(JNIEnv *env, jobject obj, jlong handle, jstring clockFilterName, jlong pointer) {
	return 0;
}

/* results[0]: the new filter's pointer in the high 32 bits; the filter is named as DSFiltergraph names
 * it (results[1] -2: transform in place; no output filter: a dump) */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeInsertAccessPoint(JNIEnv *env, jobject obj, jlong handle, jstring inputFilterName, jlong inputFilterID, jstring inputPinName, jstring outputFilterName, jlong outputFilterID, jlongArray results) {
	Graph *g = graphOf(handle);
	jlong id = newHandle(), r, kind;
	const char *s = (*env)->GetStringUTFChars(env, outputFilterName, NULL);
	char name[64];
	(*env)->GetLongArrayRegion(env, results, 1, 1, &kind);
	snprintf(name, sizeof(name), kind == -2 ? "dsj_TransInPlace_%d" : strcmp(s, "none") == 0 ? "dsj_Dump" : "dsj_SampleAccessFilter_%d", (int)id);
	(*env)->ReleaseStringUTFChars(env, outputFilterName, s);
	r = addNamed(env, handle, (*env)->NewStringUTF(env, name)) << 32 | id;
	if(g != NULL && g->naps < 4) {
		g->apBuf[g->naps] = NULL;
		g->apId[g->naps++] = (jint)id;
	}
	(*env)->SetLongArrayRegion(env, results, 0, 1, &r);
	return 0;
}

/* an access point's buffer: cbPointer its id, length its io mode (2: transform in place) */
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_setCompressedBuffer(JNIEnv *env, jobject obj, jlong handle, jlong cbPointer, jobject send, jint type, jint length) {
	Graph *g = graphOf(handle);
	int i;
	for(i = 0; g != NULL && i < g->naps; i++) if(g->apId[i] == cbPointer && g->apBuf[i] == NULL) {
		g->apBuf[i] = (*env)->NewGlobalRef(env, send);
		g->apMode[i] = length;
	}
	return newHandle();
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetAudioRenderer(JNIEnv *env, jobject obj, jlong handle, jstring audioFilterName) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetStringParam(JNIEnv *env, jobject obj, jlong handle, jint type, jint subType, jstring param) {
	return 0;
}

/* type 0 (a DVD's stream selection) is kept under (subType, 0), where nativeGetParameter reads it;
 * the subpicture state (0, 10) as bit 0x100 (off) of the subpicture stream (1, 0) */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetParameter(JNIEnv *env, jobject obj, jlong handle, jint type, jint subType, jint param) {
	Graph *g = graphOf(handle);
	if(type == 0 && subType == 10) setParam(g, 1, 0, (getParam(g, 1, 0) & 0xff) | (param ? 0 : 0x100));
	else if(type == 0) setParam(g, subType, 0, param | (subType == 1 ? getParam(g, 1, 0) & 0x100 : 0));
	else setParam(g, type, subType, param);
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetControlParameter(JNIEnv *env, jobject obj, jlong handle, jint mod, jint index, jint param) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetParameter(JNIEnv *env, jobject obj, jlong handle, jint subType, jint typeFlags) {
	return getParam(graphOf(handle), subType, typeFlags);
}

/* type 16: a DVD's chapter counts, two titles of one chapter each; no streams */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetObjectParameters(JNIEnv *env, jobject obj, jlong handle, jint type, jint subType, jobject strings) {
	jint counts[2] = {1, 1};
	jintArray a;
	if(type != 16) return 0;
	a = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, a, 0, 2, counts);
	listAdd(env, strings, a);
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSetMultiParameter(JNIEnv *env, jobject obj, jlong handle, jintArray typeAndSubType, jstring strings) {
	return dsj_movie_effect(env, handle, typeAndSubType, strings);
}

/* type -1: the samples pulled so far, three ints each (mode, length | flags << 24, time) */
JNIEXPORT jintArray JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetMultiParameter(JNIEnv *env, jobject obj, jlong handle, jint type, jint subType) {
	Graph *g = graphOf(handle);
	jintArray a;
	if(type != -1 || g == NULL) return (*env)->NewIntArray(env, 8);
	pthread_mutex_lock(&lock);
	a = (*env)->NewIntArray(env, g->nrec * 3);
	(*env)->SetIntArrayRegion(env, a, 0, g->nrec * 3, &g->rec[0][0]);
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeSendRawCommand(JNIEnv *env, jobject obj, jlong handle, jint type, jint subType, jbyteArray command) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_callbackDone(JNIEnv *env, jobject obj, jlong handle, jint type, jint id, jint time) {
	return 0;
}

/* DSGraph */

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_setupDSGraph(JNIEnv *env, jobject obj, jlong instance, jstring filename, jint mask) {
	return graphOf(instance) != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_initGraphBuilder(JNIEnv *env, jobject obj, jlong instance, jint mask) {
	return graphOf(instance) != NULL ? 0 : -1;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSGraph_nativeAddFileSourceFilter(JNIEnv *env, jobject obj, jlong instance, jstring file) {
	return addNamed(env, instance, file);
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSGraph_initXMLGraph(JNIEnv *env, jobject obj, jlong instance) {
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_addJavaSourceFilter(JNIEnv *env, jobject obj, jlong instance, jint width, jint height, jfloat framerate, jint format) {
	return (jint)addNamed(env, instance, (*env)->NewStringUTF(env, "dsj_JavaSourceFilter"));
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_addJavaAudioSourceFilter(JNIEnv *env, jobject obj, jlong instance, jint bits, jint channels, jfloat samplerate, jint buffer, jint renderType, jobject dsfi, jstring mediaFile) {
	return (jint)addNamed(env, instance, (*env)->NewStringUTF(env, "dsj_JavaAudioSource"));
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_setSourceGraphRenderFile(JNIEnv *env, jobject obj, jlong instance, jstring file, jobject dsfi, jboolean audio) {
	return 0;
}

/* decoder[0] is the major type: 1 audio, else video or stream; a stream without a format type
 * (decoder[2] -1) is read by the async reader, its length (big-endian) at 8 in the format block */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_nativeInsertCompressedSource(JNIEnv *env, jobject obj, jlong instance, jintArray decoder, jbyteArray format, jint maxch) {
	Graph *g = graphOf(instance);
	jint major[3];
	jbyte f[4];
	if(g == NULL) return -1;
	if(g->sources == 4) return -2;
	(*env)->GetIntArrayRegion(env, decoder, 0, 3, major);
	g->left[g->sources] = g->seek[g->sources] = -1;
	if(major[0] == 2 && major[2] == -1 && format != NULL && (*env)->GetArrayLength(env, format) >= 12) {
		(*env)->GetByteArrayRegion(env, format, 8, 4, f);
		g->left[g->sources] = (f[0] & 0xff) << 24 | (f[1] & 0xff) << 16 | (f[2] & 0xff) << 8 | (f[3] & 0xff);
	}
	g->size[g->sources] = g->left[g->sources];
	g->modes[g->sources++] = major[0];
	dsj_sink_source(env, instance, decoder, format);
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_nativeRenderSource(JNIEnv *env, jobject obj, jlong instance, jint majorType, jint subType) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSGraph_setSourceNIOBuffer(JNIEnv *env, jobject obj, jlong instance, jint video, jlong address, jobject nioBuffer) {
	Graph *g = graphOf(instance);
	if(g != NULL && video == 0 && g->srcBuf == NULL) g->srcBuf = (*env)->NewGlobalRef(env, nioBuffer);
	return newHandle();
}

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSGraph_setCompressedSourceBuffer(JNIEnv *env, jobject obj, jlong instance, jint type, jlong address, jobject nioBuffer) {
	dsj_sink_buffer(env, instance, type, nioBuffer);
	return newHandle();
}

/* a sample handed over: len carries the time; off the length and flags, Integer.MIN_VALUE for end of stream;
 * the async reader's bytes (len: what is still available) end its source when all or none came */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSGraph_nioUpdate(JNIEnv *env, jobject obj, jlong gStruct, jint update, jlong address, jint off, jint len) {
	Graph *g = graphOf(gStruct);
	int i;
	if(g == NULL) return -1;
	if(update < 0) return 0;
	pthread_mutex_lock(&lock);
	if(off == (jint)0x80000000) {
		for(i = 0; i < g->sources; i++) if(g->modes[i] == update) g->ended[i] = 1;
	} else if(g->nrec < RECORDS) {
		g->rec[g->nrec][0] = update;
		g->rec[g->nrec][1] = off;
		g->rec[g->nrec++][2] = len;
	}
	for(i = 0; i < g->sources && off != (jint)0x80000000; i++)
		if(g->modes[i] == update && g->left[i] >= 0 && ((g->left[i] -= off) <= 0 || off <= 0)) g->ended[i] = 1;
	pthread_mutex_unlock(&lock);
	if(off != (jint)0x80000000) dsj_sink_sample(env, gStruct, update, off, len);
	return 0;
}

/* DSFilter */

JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFilter_nativeGetFilterPointer(JNIEnv *env, jobject obj, jlong filterGraphPointer, jstring filterName) {
	return findNamed(env, filterGraphPointer, filterName);
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_connectDownstreamPin(JNIEnv *env, jobject obj, jlong graphPointer, jstring fromFilter, jlong filterPointer, jstring outputPin, jint preferredMT, jstring downstreamFilter, jlong downstreamPointer, jstring downstreamPin, jboolean verify) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_disconnectPin(JNIEnv *env, jobject obj, jlong graphPointer, jstring name, jlong filterPointer, jstring pinName) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_nativeRenderPin(JNIEnv *env, jobject obj, jlong graphPointer, jstring filter, jlong filterPointer, jstring pin, jboolean useVideo) {
	return 0;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSFilter_showFilterPropertyPage(JNIEnv *env, jobject obj, jlong graphPointer, jstring name, jlong filterPointer) {
	return JNI_FALSE;
}

/* no property pages */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_embedFilterPropertyPage(JNIEnv *env, jobject obj, jlong graphPointer, jlong filterPointer, jobject c, jobject v, jint command, jint index) {
	return 0;
}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSFilter_dumpFilterInGraph(JNIEnv *env, jobject obj, jlong graphPointer, jstring name, jlong filterPointer) {}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_nativeSetOutputFormat(JNIEnv *env, jobject obj, jlong graphPointer, jstring name, jstring pinName, jint formatType, jintArray format) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_nativeGetCapabilities(JNIEnv *env, jobject obj, jlong graphPointer, jstring fPointerOrName, jstring pName, jintArray cap) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_nativePersistState(JNIEnv *env, jobject obj, jlong graphPointer, jlong filterPointer, jstring filterName, jstring filePath, jint direction) {
	return 0;
}

/* nothing is connected */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_getConnectedTo(JNIEnv *env, jobject obj, jlong graphPointer, jstring filterName, jstring pinName, jint direction, jint index, jobject list) {
	return -1;
}

/* the filters the graph put in itself (dsj_...) are connected with the graph's plain format: RGB24
 * video, 320x240 at 25 fps (VIDEOINFOHEADER); others are not connected */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_nativeGetConnectionMediaType(JNIEnv *env, jobject obj, jlong graphPointer, jstring filterName, jlong filterPointer, jstring pinName, jint direction, jobject mediaType) {
	unsigned char f[88] = {0};
	const char *s = (*env)->GetStringUTFChars(env, filterName, NULL);
	int own = strncmp(s, "dsj_", 4) == 0;
	jbyteArray a;
	(*env)->ReleaseStringUTFChars(env, filterName, s);
	if(!own) return -1;
	a = (*env)->NewByteArray(env, 88);
	f[40] = 0x80; f[41] = 0x1a; f[42] = 6; f[48] = 40; f[52] = 0x40; f[53] = 1; f[56] = 240; f[60] = 1; f[62] = 24; f[69] = 0x84; f[70] = 3;
	(*env)->SetByteArrayRegion(env, a, 0, 88, (jbyte *)f);
	listAdd(env, mediaType, (*env)->NewStringUTF(env, "0,4,0"));
	listAdd(env, mediaType, a);
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilter_nativeGetAvailableOutputTypes(JNIEnv *env, jobject obj, jlong graphPointer, jstring filterName, jlong filterPointer, jstring pinName, jobject mediaTypes) {
	return 0;
}

JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_DSFilter_nativeGetCLSIDforFilterInGraph(JNIEnv *env, jobject obj, jlong graphPointer, jlong filterPointer, jstring filterName) {
	return (*env)->NewStringUTF(env, "");
}
