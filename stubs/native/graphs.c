/*
 * Stand-in for the native library "dsj" (the Windows DirectShow host), which is not here:
 * the natives of the graph classes (movie, capture, DV/HDV, DVD, BDA and time-shift, COM
 * wrappers, renderer controls). It lets the Java code run and no more: unique handles, success
 * codes and the values a caller set given back on the matching get. No decoding, rendering or
 * device: an editable movie keeps its tracks, their times and effects (see DSMovie), one capture camera is listed (plain control limits, one audio input), a DV camera and
 * an HDV tape answer and are listed, a capture to a file puts its writer filters ("Mux", "File
 * Writer") in the graph, a BDA scan finds one service on the first frequency asked for, and no
 * DVD disc is in a drive.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "dsj.h"

#define E_NOT_FOUND ((jint)0x80070002)
#define CAMERA_NAME "Stand-in Camera"
#define CAMERA_PATH "\\\\?\\stand-in#camera#0"
#define VPROC 0
#define CAMCTRL 32
#define MIXER 64
#define SINKMODE 96
#define DVRLENGTH 97
#define PROCAMP 98

static jlong lastHandle = 0x7000;
static jint values[102];
static jfloat floats[2];
static jint mappedPids[16], mappedCount;
static char *sinkFile, *sourceFile;

static jlong newHandle(void) {
	return ++lastHandle;
}

/* graph.c: the graph's filter list and parameters */
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_addFilter(JNIEnv *env, jobject obj, jlong handle, jstring name, jstring CLSID, jstring filterName, jint flags);
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSFiltergraph_findFilterByName(JNIEnv *env, jobject obj, jlong handle, jstring name);
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFiltergraph_nativeGetParameter(JNIEnv *env, jobject obj, jlong handle, jint subType, jint typeFlags);

/* a capture to a file: the mux and the file writer join the graph */
static void addWriters(JNIEnv *env, jlong handle) {
	const char *names[2] = {"Mux", "File Writer"};
	for(int i = 0; i < 2; i++) {
		jstring n = (*env)->NewStringUTF(env, names[i]);
		if(!Java_de_rennotro_dsj_DSFiltergraph_findFilterByName(env, NULL, handle, n)) Java_de_rennotro_dsj_DSFiltergraph_addFilter(env, NULL, handle, n, NULL, NULL, 0);
	}
}

static jintArray intArray(JNIEnv *env, const jint *v, jsize n) {
	jintArray a = (*env)->NewIntArray(env, n);
	if(n > 0) (*env)->SetIntArrayRegion(env, a, 0, n, v);
	return a;
}

static void vectorAdd(JNIEnv *env, jobject vector, jobject item) {
	jclass c = (*env)->GetObjectClass(env, vector);
	(*env)->CallBooleanMethod(env, vector, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), item);
}

static void setString(JNIEnv *env, char **to, jstring s) {
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	free(*to);
	*to = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* a URL opens; a local path opens if the file is there, else "file not found" */
static jint fileResult(JNIEnv *env, jstring path) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	jint res = 0;
	if(strstr(s, "://") == NULL) {
		FILE *f = fopen(s, "rb");
		if(f) fclose(f);
		else res = E_NOT_FOUND;
	}
	(*env)->ReleaseStringUTFChars(env, path, s);
	return res;
}

/* an editable movie's tracks: a video (0) and an audio (1) track for its file and for each clip
 * added or pasted at the movie's time; times: timeline in, out, media in, out; with their effects and
 * the volume envelope's cue points (value in thousandths, time from the track's offset, curve) */
#define TRACKS 16
#define VOLUME_CLSID "{036A9790-C153-11D2-9EF7-006008039E37}"
#define CUES 16
typedef struct { char clsid[40]; jint major, start, end, ncues, cues[CUES][3]; } Effect;
typedef struct { jint id, type, times[4], neffects; char path[256]; Effect effects[4]; } Track;
typedef struct { jlong handle; jint ntracks, lastId; Track tracks[TRACKS]; } Movie;
static Movie movies[8];

/* the editable movie of a handle, NULL if the handle is none */
static Movie *movieOf(jlong handle) {
	return movies[handle % 8].handle == handle ? &movies[handle % 8] : NULL;
}

static Track *trackOf(jlong handle, jint id) {
	Movie *m = movieOf(handle);
	int i;
	for(i = 0; m != NULL && i < m->ntracks; i++) if(m->tracks[i].id == id) return &m->tracks[i];
	return NULL;
}

static void addClip(JNIEnv *env, jlong handle, jstring path, jint in, jint out, jint at) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	Movie *m = movieOf(handle);
	int k;
	for(k = 0; k < 2 && m != NULL && m->ntracks < TRACKS; k++) {
		Track *t = &m->tracks[m->ntracks++];
		memset(t, 0, sizeof(Track));
		t->id = ++m->lastId;
		t->type = k;
		t->times[0] = at; t->times[1] = at + out - in; t->times[2] = in; t->times[3] = out;
		strncpy(t->path, s, 255);
	}
	(*env)->ReleaseStringUTFChars(env, path, s);
}

/* nativeSetMultiParameter (graph.c) on an editable movie: an effect (2) or transition (3), negative for
 * its further parameters, of sub type p[1] on track p[2] from p[3] to p[4] (-1, -1 removes it); "none"
 * of sub type 5 is the volume */
jint dsj_movie_effect(JNIEnv *env, jlong graph, jintArray params, jstring clsid) {
	jint p[8], n = (*env)->GetArrayLength(env, params);
	Track *t;
	Effect *e;
	const char *c, *s;
	int i;
	if(n < 8) return 0;
	(*env)->GetIntArrayRegion(env, params, 0, 8, p);
	if(abs(p[0]) != 2 && abs(p[0]) != 3) return 0;
	if((t = trackOf(graph, p[2])) == NULL) return 0;
	c = (*env)->GetStringUTFChars(env, clsid, NULL);
	s = strcmp(c, "none") == 0 && p[1] == 5 ? VOLUME_CLSID : c;
	for(i = 0; i < t->neffects && strcasecmp(t->effects[i].clsid, s) != 0; i++);
	if(p[3] == -1 && p[4] == -1) {
		if(i < t->neffects) memmove(&t->effects[i], &t->effects[i + 1], (--t->neffects - i) * sizeof(Effect));
	} else if(i < 4) {
		if(i == t->neffects) strncpy(t->effects[t->neffects++].clsid, s, 39);
		e = &t->effects[i];
		e->major = abs(p[0]) - 2; e->start = p[3]; e->end = p[4];
		/* a call gives the volume envelope all its cues */
		if(strcmp(s, VOLUME_CLSID) == 0) {
			e->ncues = p[7] < CUES && p[7] <= (n - 8) / 3 ? p[7] : 0;
			if(e->ncues > 0) (*env)->GetIntArrayRegion(env, params, 8, e->ncues * 3, &e->cues[0][0]);
		}
	}
	(*env)->ReleaseStringUTFChars(env, clsid, c);
	return 0;
}

/* DSMovie */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeGetMovieIcon(JNIEnv *env, jobject self, jlong handle, jintArray cmd, jbyteArray imgData) {
	return -1;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_doExport(JNIEnv *env, jobject self, jlong handle, jstring renderTo, jobject video_export_filter, jobject audio_export_filter) {
	return 0;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSMovie_nativeCancelExport(JNIEnv *env, jobject self, jlong handle) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_setupDSMovie(JNIEnv *env, jobject self, jlong handle, jstring m, jint flags, jobject src_in, jobject splitter_in) {
	return fileResult(env, m);
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_setMovieFile(JNIEnv *env, jobject self, jlong handle, jstring m, jint pre_render) {
	return 0;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSMovie_nativeGetMetaData(JNIEnv *env, jobject self, jlong handle, jobject v) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSMovie_nativeGetChapters(JNIEnv *env, jobject self, jlong handle, jobject v) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSMovie_nativeSetPlaySelection(JNIEnv *env, jobject self, jlong handle, jboolean b, jint editable) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSMovie_nativeSetSelection(JNIEnv *env, jobject self, jlong handle, jint in, jint out, jint editable) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSMovie_nativeSetRecue(JNIEnv *env, jobject self, jlong handle, jboolean b, jint editable) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeMux(JNIEnv *env, jclass cls, jstring video, jstring audio, jstring target) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeDSC(JNIEnv *env, jclass cls, jstring iFile, jstring oFile, jobject source_info, jobject dest_info, jint in, jint out, jint rewind) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_setupEditable(JNIEnv *env, jobject self, jlong handle, jstring m, jint flags) {
	jint res = fileResult(env, m);
	if(res < 0) return res;
	movies[handle % 8].handle = handle;
	movies[handle % 8].ntracks = 0;
	addClip(env, handle, m, 0, 10000, 0);
	return res;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSMovie_nativeRewriteASFIndex(JNIEnv *env, jobject self, jlong handle, jstring path) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeRemoveTrack(JNIEnv *env, jobject self, jlong handle, jint trackType, jint movieID) {
	Movie *m = movieOf(handle);
	Track *t = trackOf(handle, movieID);
	if(t == NULL) return -1;
	memmove(t, t + 1, (&m->tracks[--m->ntracks] - t) * sizeof(Track));
	return 0;
}
/* a track the movie knows gets its times; a new one is added as a MovieTrack */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeGetTracks(JNIEnv *env, jobject self, jlong handle, jobject v) {
	jclass c = (*env)->GetObjectClass(env, self), mc = (*env)->FindClass(env, "de/rennotro/dsj/MovieTrack");
	jmethodID init = (*env)->GetMethodID(env, mc, "<init>", "(JIIII)V"), has = (*env)->GetMethodID(env, c, "hasTrack", "(I)Z"),
		update = (*env)->GetMethodID(env, c, "updateTrackParams", "(IIII)V");
	Movie *m = movieOf(handle);
	jobject mt;
	Track *t;
	int i;
	for(i = 0; m != NULL && i < m->ntracks; i++) {
		t = &m->tracks[i];
		if((*env)->CallBooleanMethod(env, self, has, t->id)) {
			(*env)->CallVoidMethod(env, self, update, t->id, 0, t->times[0], t->times[1]);
			(*env)->CallVoidMethod(env, self, update, t->id, 1, t->times[2], t->times[3]);
			continue;
		}
		mt = (*env)->NewObject(env, mc, init, handle, t->times[0], t->times[1], t->times[2], t->times[3]);
		(*env)->CallVoidMethod(env, mt, (*env)->GetMethodID(env, mc, "setAppID", "(I)V"), t->id);
		(*env)->CallVoidMethod(env, mt, (*env)->GetMethodID(env, mc, "setMediaType", "(I)V"), t->type);
		(*env)->CallVoidMethod(env, mt, (*env)->GetMethodID(env, mc, "setMediaPath", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, t->path));
		vectorAdd(env, v, mt);
	}
	return i;
}
/* a clip at the movie's time ("none": a background, which adds no track) */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeAdd(JNIEnv *env, jobject self, jlong handle, jstring path, jint in, jint out, jstring mt, jlong movieId, jint position, jint trackId) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	int none = strcmp(s, "none") == 0;
	(*env)->ReleaseStringUTFChars(env, path, s);
	if(!none) addClip(env, handle, path, in, out, dsj_graph_time(handle));
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativePaste(JNIEnv *env, jobject self, jlong handle, jstring path, jint in, jint out, jstring mt, jboolean sre, jlong movieId) {
	addClip(env, handle, path, in, out, dsj_graph_time(handle));
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeTrim(JNIEnv *env, jobject self, jlong handle, jint in, jint out) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeCut(JNIEnv *env, jobject self, jlong handle, jint in, jint out, jboolean relocate) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSMovie_nativeSave(JNIEnv *env, jobject self, jlong handle, jstring path) {
	return 0;
}
/* the tracks as plain XML */
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_DSMovie_nativeGetAsXML(JNIEnv *env, jobject self, jlong handle) {
	char *xml = calloc(TRACKS + 1, 400);
	Movie *m = movieOf(handle);
	Track *t;
	jstring res;
	int i;
	strcpy(xml, "<timeline>");
	for(i = 0; m != NULL && i < m->ntracks; i++) {
		t = &m->tracks[i];
		sprintf(xml + strlen(xml), "<track id=\"%d\" type=\"%s\" start=\"%d\" stop=\"%d\" mstart=\"%d\" mstop=\"%d\" src=\"%s\"/>",
			t->id, t->type == 0 ? "video" : "audio", t->times[0], t->times[1], t->times[2], t->times[3], t->path);
	}
	strcat(xml, "</timeline>");
	res = (*env)->NewStringUTF(env, xml);
	free(xml);
	return res;
}

/* MovieTrack */
/* params: type, track, which (0, 1: timeline in and out; 2, 3: media in and out), in, out */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_MovieTrack_nativeSetTime(JNIEnv *env, jobject self, jlong movieID, jintArray params) {
	jint p[5];
	Track *t;
	(*env)->GetIntArrayRegion(env, params, 0, 5, p);
	if((t = trackOf(movieID, p[1])) == NULL) return -1;
	t->times[p[2] < 2 ? 0 : 2] = p[3];
	t->times[p[2] < 2 ? 1 : 3] = p[4];
	return 0;
}
/* iparams: track, 0 (cut: start to end leaves the track) or 1 (trim: the track keeps start to end), start, end */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_MovieTrack_nativeEditTrack(JNIEnv *env, jobject self, jlong movieID, jintArray iparams, jstring clsid) {
	jint p[4];
	Track *t;
	(*env)->GetIntArrayRegion(env, iparams, 0, 4, p);
	if((t = trackOf(movieID, p[0])) == NULL) return -1;
	if(p[1] == 0) {
		t->times[1] -= p[3] - p[2];
		t->times[3] -= p[3] - p[2];
	} else {
		t->times[2] += p[2] - t->times[0];
		t->times[3] = t->times[2] + p[3] - p[2];
		t->times[0] = p[2];
		t->times[1] = p[3];
	}
	return 0;
}
/* an effect in the list gets its times; a new one is added as a TrackEffect; the volume envelope's cues
 * go to its effect through addCuePoint, as "Vol" at their timeline time */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_MovieTrack_nativeGetEffects(JNIEnv *env, jobject self, jlong movieID, jint trackID, jobject list) {
	jclass lc = (*env)->GetObjectClass(env, list), ec = (*env)->FindClass(env, "de/rennotro/dsj/edit/TrackEffect");
	jclass cc = (*env)->FindClass(env, "de/rennotro/dsj/edit/CuePoint");
	jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;"), clsid = (*env)->GetMethodID(env, ec, "getCLSID", "()Ljava/lang/String;");
	jmethodID cue = (*env)->GetMethodID(env, cc, "<init>", "(Ljava/lang/String;III)V"), addCue = (*env)->GetMethodID(env, ec, "addCuePoint", "(Lde/rennotro/dsj/edit/CuePoint;)V");
	jobject fx, id;
	Track *t = trackOf(movieID, trackID);
	const char *s;
	int i, k, n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, lc, "size", "()I"));
	for(i = 0; t != NULL && i < t->neffects; i++) {
		for(k = 0, fx = NULL; k < n && fx == NULL; k++) {
			fx = (*env)->CallObjectMethod(env, list, get, k);
			id = (*env)->CallObjectMethod(env, fx, clsid);
			s = (*env)->GetStringUTFChars(env, id, NULL);
			if(strcasecmp(s, t->effects[i].clsid) != 0) fx = NULL;
			(*env)->ReleaseStringUTFChars(env, id, s);
		}
		if(fx != NULL) (*env)->CallVoidMethod(env, fx, (*env)->GetMethodID(env, ec, "updateParameters", "(III)V"), 0, t->effects[i].start, t->effects[i].end);
		else vectorAdd(env, list, fx = (*env)->NewObject(env, ec, (*env)->GetMethodID(env, ec, "<init>", "(Lde/rennotro/dsj/MovieTrack;Ljava/lang/String;IIII)V"),
			self, (*env)->NewStringUTF(env, t->effects[i].clsid), i, t->effects[i].major, t->effects[i].start, t->effects[i].end));
		for(k = 0; k < t->effects[i].ncues; k++)
			(*env)->CallVoidMethod(env, fx, addCue, (*env)->NewObject(env, cc, cue, (*env)->NewStringUTF(env, "Vol"),
				t->effects[i].cues[k][1] + t->times[0], t->effects[i].cues[k][0], t->effects[i].cues[k][2]));
	}
	return 0;
}

/* DSCapture */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_setupDSCapture(JNIEnv *env, jobject self, jlong handle, jint flags) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_getDevicesEx(JNIEnv *env, jclass cls, jobject dfa, jint mode, jint debug) {
	jclass c = (*env)->FindClass(env, "de/rennotro/dsj/DSFilterInfo");
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;I)V");
	jobject info = (*env)->NewObject(env, c, init, (*env)->NewStringUTF(env, CAMERA_NAME), (*env)->NewStringUTF(env, CAMERA_PATH), 7);
	vectorAdd(env, dfa, info);
	return 1;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_addDeviceToGraph(JNIEnv *env, jobject self, jlong handle, jobject dfi, jstring vcName, jstring acName) {
	jclass c = (*env)->GetObjectClass(env, dfi);
	jstring p = (jstring)(*env)->CallObjectMethod(env, dfi, (*env)->GetMethodID(env, c, "getPath", "()Ljava/lang/String;"));
	const char *s = p ? (*env)->GetStringUTFChars(env, p, NULL) : NULL;
	jint res = s && strcmp(s, CAMERA_PATH) == 0 ? 0 : E_NOT_FOUND;
	if(s) (*env)->ReleaseStringUTFChars(env, p, s);
	return res;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSCapture_nativeSetPreview(JNIEnv *env, jobject self, jlong handle) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_getDialogCaps(JNIEnv *env, jobject self, jlong handle, jint c) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_getPinIndexForCategory(JNIEnv *env, jobject self, jlong graphHandle, jlong filterHandle, jint category) {
	return 0;
}
JNIEXPORT jfloat JNICALL Java_de_rennotro_dsj_DSCapture_nativeGetPinFrameRate(JNIEnv *env, jobject self, jlong graphHandle, jlong filterHandle, jint index) {
	return 25.0f;
}
/* the state the record command (handleMovieTransport, 64, command 8) last set */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_getRecordState(JNIEnv *env, jobject self, jlong handle) {
	return Java_de_rennotro_dsj_DSFiltergraph_nativeGetParameter(env, self, handle, -64, 8);
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_nativeShowDialog(JNIEnv *env, jobject self, jlong handle, jint c, jint type, jstring title) {
	return 0;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSCapture_crossBarConnect(JNIEnv *env, jobject self, jlong handle, jint in, jint out, jboolean rebuild) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_nativeGetCrossBarConnection(JNIEnv *env, jobject self, jlong handle, jint pin) {
	return 0;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSCapture_nativeSetTVParameters(JNIEnv *env, jobject self, jlong handle, jintArray params) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_nativeSetTVChannel(JNIEnv *env, jobject self, jlong handle, jint channel, jboolean tune) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_setCapFile(JNIEnv *env, jobject self, jlong handle, jint vExtFlag, jstring fileName, jobject vfi, jobject afi, jboolean append) {
	addWriters(env, handle);
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSCapture_nativeCaptureMPEG(JNIEnv *env, jobject self, jlong handle, jstring fileName, jint useCodecs, jboolean append) {
	return 0;
}
/* no frames dropped */
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_DSCapture_getDroppedFrames(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}
JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSCapture_nativeLockVolume(JNIEnv *env, jobject self, jlong handle, jfloat volume) {
	
}

/* CaptureDeviceControls */
/* plain limits of a parameter from first to last: min 0, max 100, step 1, default 50 */
static void plainLimits(JNIEnv *env, jintArray limits, int first, int last) {
	jint l[5] = {0, 100, 1, 50, 0};
	for(int p = first; p <= last; p++) (*env)->SetIntArrayRegion(env, limits, p * 5, 5, l);
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_getVProcControls(JNIEnv *env, jclass cls, jlong graphHandle, jintArray limits) {
	plainLimits(env, limits, 1, 17);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_setVProcValue(JNIEnv *env, jobject self, jlong graphHandle, jint param, jint value) {
	values[VPROC + (param & 31)] = value; return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_getVProcValue(JNIEnv *env, jobject self, jlong graphHandle, jint param) {
	return values[VPROC + (param & 31)];
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_setCamCtrlValue(JNIEnv *env, jobject self, jlong graphHandle, jint param, jint value) {
	values[CAMCTRL + (param & 31)] = value; return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_setAutoControl(JNIEnv *env, jobject self, jlong graphHandle, jint param, jboolean auto_) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_getCamCtrlValue(JNIEnv *env, jobject self, jlong graphHandle, jint param) {
	return values[CAMCTRL + (param & 31)];
}
/* one input, its mixer at index 0 */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_getAudioInputs(JNIEnv *env, jclass cls, jlong graphHandle, jintArray maxs, jobject names) {
	vectorAdd(env, names, (*env)->NewStringUTF(env, "Line"));
	return 0;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_getAudioInputMixer(JNIEnv *env, jclass cls, jlong graphHandle, jint inIdx, jintArray limits) {
	plainLimits(env, limits, 18, 24);
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_setAudioMixerValue(JNIEnv *env, jobject self, jlong graphHandle, jint param, jint value) {
	values[MIXER + (param & 31)] = value; return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_getAudioMixerValue(JNIEnv *env, jobject self, jlong graphHandle, jint param) {
	return values[MIXER + (param & 31)];
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_CaptureDeviceControls_activateAudioInput(JNIEnv *env, jobject self, jlong graphHandle, jint param) {
	return JNI_TRUE;
}

/* DSDVCam */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDVCam_nativeSetResolution(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDVCam_setupDSDVCam(JNIEnv *env, jobject self, jlong handle, jint mode, jobject mt) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDVCam_writeToTape(JNIEnv *env, jobject self, jlong handle, jstring file, jint count) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDVCam_tapeToFile(JNIEnv *env, jobject self, jlong handle, jstring file, jobject encoder, jboolean primaryFlag, jboolean secondaryFlag, jint format) {
	addWriters(env, handle);
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDVCam_camToFile(JNIEnv *env, jobject self, jlong handle, jstring file, jobject encoder, jboolean primaryFlag, jboolean secondaryFlag) {
	addWriters(env, handle);
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDVCam_nativeSetPreview(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

/* DSHDVTape */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSHDVTape_setupDSHDVTape(JNIEnv *env, jobject self, jlong instance, jint renderFlags, jobject srcFilter, jobject mpgDecoder, jobject ostCodec) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSHDVTape_nativeCaptureTS(JNIEnv *env, jobject self, jlong instance, jstring path, jint flags) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSHDVTape_nativeSetPreview(JNIEnv *env, jobject self, jlong instance) {
	return 0;
}
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_DSHDVTape_nativeGetDeviceDesc(JNIEnv *env, jobject self, jlong handle) {
	return (*env)->NewStringUTF(env, "HDV stand-in");
}
/* type 0: the HDV tape (the HDV source filter); other types: the DV camera */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSHDVTape_nativeGetHDVDevices(JNIEnv *env, jclass cls, jobject devList, jint type, jint debugCap) {
	jclass c = (*env)->FindClass(env, "de/rennotro/dsj/DSFilterInfo");
	vectorAdd(env, devList, (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V"),
		(*env)->NewStringUTF(env, type == 0 ? "Stand-in HDV Tape" : DSJ_DV_CAMERA),
		(*env)->NewStringUTF(env, type == 0 ? "{8C0F6AF2-0EDB-44C1-8AEB-59040BD830ED}" : DSJ_DV_CAMERA_CLSID)));
	return 1;
}
JNIEXPORT jintArray JNICALL Java_de_rennotro_dsj_DSHDVTape_nativeGetPIDs(JNIEnv *env, jobject self, jlong instance) {
	jint pids[16] = {0x100, 0, 0x810, 2, 0x814, 3};
	return intArray(env, pids, 16);
}

/* DSDvd */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDvd_dvdFormatChange(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDvd_setupDSDvd(JNIEnv *env, jobject self, jlong handle, jstring path, jint renderFlags, jint subPictureRenderFlags, jobject audioFilterF, jobject spFilterF) {
	return path == NULL || (*env)->GetStringUTFLength(env, path) < 4 || fileResult(env, path) < 0 ? -150 : 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDvd_initDvd(JNIEnv *env, jobject self, jlong handle, jboolean useDDsurface) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSDvd_navigate(JNIEnv *env, jobject self, jlong handle, jint param, jint x, jint y) {
	return 0;
}

/* DSBDAGraph */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSBDAGraph_getChannels(JNIEnv *env, jobject self, jlong devicePointer, jint mode, jobject results, jintArray gotParams, jint paramCount) {
	jclass c = (*env)->FindClass(env, "de/rennotro/dsj/BDAChannelInfo");
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;[I)V");
	jint p[8] = {0};
	(*env)->GetIntArrayRegion(env, gotParams, 0, 8 < (*env)->GetArrayLength(env, gotParams) ? 8 : (*env)->GetArrayLength(env, gotParams), p);
	/* one service on the first frequency asked for: ChID, freq, SID, TSID, FEC, bandwidth, polarization, QAM, network */
	jint ch[9] = {1, p[0], 28106, 1025, 34, 8, 0, 0, 0};
	vectorAdd(env, results, (*env)->NewObject(env, c, init, (*env)->NewStringUTF(env, "Stand-in One"), (*env)->NewStringUTF(env, "stand-in"), intArray(env, ch, 9)));
	return 1;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSBDAGraph_tuneToChannel(JNIEnv *env, jobject self, jlong devicePointer, jobject chInfo) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSBDAGraph_setupBDAGraph(JNIEnv *env, jobject self, jlong graph, jint mode, jstring networkName, jint networkType, jobject mpegDecoder, jobject audioDecoder, jintArray tuneParams) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSBDAGraph_nativeInsertDump(JNIEnv *env, jobject self, jlong graph, jstring path, jboolean noPBDA) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSBDAGraph_setTSBuffer(JNIEnv *env, jobject self, jlong graph, jobject buf, jint size) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSBDAGraph_nativeGetEPG(JNIEnv *env, jobject self, jlong devicePointer, jobject epgVector) {
	jclass c = (*env)->FindClass(env, "de/rennotro/dsj/EPGData");
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;J)V");
	vectorAdd(env, epgVector, (*env)->NewObject(env, c, init, (*env)->NewStringUTF(env, "1:1025:28106"), (*env)->NewStringUTF(env, "1:1025:28106:1"), (jlong)1000));
	return 0;
}

/* DSStreamBufferGraph */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSStreamBufferGraph_setupStreamBufferGraph(JNIEnv *env, jobject self, jlong nativeGraph, jint flags, jobject source, jint srcDescript, jobject videoRenderer, jobject audioRenderer, jintArray params) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSStreamBufferGraph_setupRecorder(JNIEnv *env, jobject self, jlong nativeGraph, jstring captureFile) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSStreamBufferGraph_lockProfile(JNIEnv *env, jobject self, jlong nativeGraph, jstring profile) {
	return 0;
}
JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSStreamBufferGraph_nativeSetupEnvironment(JNIEnv *env, jclass cls, jstring path, jint debugLevel, jint bufferLengthMilliSecs) {
	
}

/* DVREditingSession */
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_sbe_DVREditingSession_createSession(JNIEnv *env, jobject self, jstring targetFile, jstring tmpDir) {
	values[DVRLENGTH] = 0; return newHandle();
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_sbe_DVREditingSession_nativeAppend(JNIEnv *env, jobject self, jlong pointer, jstring templateFile, jint start, jint end) {
	values[DVRLENGTH] += end - start; return 0;
}
JNIEXPORT void JNICALL Java_de_rennotro_dsj_sbe_DVREditingSession_close(JNIEnv *env, jobject self, jlong pointer) {
	
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_sbe_DVREditingSession_nativeGetCurrentLength(JNIEnv *env, jobject self, jlong pointer) {
	return values[DVRLENGTH];
}

/* StreamBufferBDASource */
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_sbe_StreamBufferBDASource_tuneToChannel(JNIEnv *env, jobject self, jlong devicePointer, jobject bdaChannel) {
	return JNI_TRUE;
}

/* DirectDrawControls */
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_rc_DirectDrawControls_nativeSetOverlay(JNIEnv *env, jobject self, jlong graphId, jobject source, jbyteArray bitmap, jintArray rect, jlong colorKey, jfloat alpha, jint backgroundColor, jboolean fullScreen) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_rc_DirectDrawControls_controlRenderer(JNIEnv *env, jobject self, jlong graphId, jint task, jintArray params) {
	return JNI_TRUE;
}

/* VMRControls */
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_rc_VMRControls_setupVMRControls(JNIEnv *env, jobject self, jlong graphId, jfloatArray procAmps) {
	/* min, max, default, step of contrast, brightness, hue, saturation */
	jfloat r[16] = {0, 10, 1, 0.01f, -100, 100, 0, 1, -180, 180, 0, 1, 0, 10, 1, 0.01f};
	(*env)->SetFloatArrayRegion(env, procAmps, 0, 16, r);
	return newHandle();
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_rc_VMRControls_controlRenderer(JNIEnv *env, jobject self, jlong graphId, jint task, jintArray params) {
	/* task 8: a proc amp value in thousandths, written (property 0..3) or read back (-4, -1, -2, -3) */
	jint p[3];
	if(task != 8) return 0;
	(*env)->GetIntArrayRegion(env, params, 0, 3, p);
	if(p[1] >= 0) values[PROCAMP + (p[1] & 3)] = p[2];
	else {
		p[2] = values[PROCAMP + (p[1] == -4 ? 0 : -p[1])];
		(*env)->SetIntArrayRegion(env, params, 0, 3, p);
	}
	return 0;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_rc_VMRControls_addVMRFileSource(JNIEnv *env, jobject self, jlong graphId, jstring file, jint input, jint mode) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_rc_VMRControls_addVMRFilterSource(JNIEnv *env, jobject self, jlong graphId, jobject source, jint input, jint mode) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_rc_VMRControls_addVMRGraphSource(JNIEnv *env, jobject self, jlong graphId, jlong source, jint input, jint mode) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_rc_VMRControls_renderAlphaBitmap(JNIEnv *env, jobject self, jlong graphId, jbyteArray bmBuffer, jintArray coordInfo, jint colorKey, jfloat alpha) {
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_rc_VMRControls_grabBMP(JNIEnv *env, jobject self, jlong graphId, jbyteArray buffer, jint pos, jint maxLen) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_rc_VMRControls_VMRDeinterlace(JNIEnv *env, jobject self, jlong graphID, jint pref, jstring dname, jobject l) {
	return 0;
}

/* IAMStreamSelect */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IAMStreamSelect_nativeGetStreamCount(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IAMStreamSelect_nativeEnableStream(JNIEnv *env, jobject self, jlong handle, jint index, jint flags) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IAMStreamSelect_nativeGetStreamMediaType(JNIEnv *env, jobject self, jlong handle, jint index, jobject pmt) {
	return 0;
}
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_com_IAMStreamSelect_nativeGetStreamName(JNIEnv *env, jobject self, jlong handle, jint index) {
	return (*env)->NewStringUTF(env, "stream");
}
JNIEXPORT jintArray JNICALL Java_de_rennotro_dsj_com_IAMStreamSelect_nativeGetStreamInfo(JNIEnv *env, jobject self, jlong handle, jint index) {
	jint v[2] = {0, 0}; return intArray(env, v, 2);
}

/* IFileSinkFilter */
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_com_IFileSinkFilter_nativeGetCurrentFile(JNIEnv *env, jobject self, jlong handle) {
	return (*env)->NewStringUTF(env, sinkFile ? sinkFile : "");
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IFileSinkFilter_nativeSetFile(JNIEnv *env, jobject self, jlong handle, jstring sFileName) {
	setString(env, &sinkFile, sFileName); return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IFileSinkFilter_nativeGetMode(JNIEnv *env, jobject self, jlong handle) {
	return values[SINKMODE];
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IFileSinkFilter_nativeSetMode(JNIEnv *env, jobject self, jlong handle, jint flags) {
	values[SINKMODE] = flags; return 0;
}

/* IFileSourceFilter */
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_com_IFileSourceFilter_nativeGetCurrentFile(JNIEnv *env, jobject self, jlong handle) {
	return (*env)->NewStringUTF(env, sourceFile ? sourceFile : "");
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IFileSourceFilter_nativeLoad(JNIEnv *env, jobject self, jlong handle, jstring name) {
	setString(env, &sourceFile, name); return 0;
}

/* IMpeg2Demultiplexer */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IMpeg2Demultiplexer_nativeCreateOutputPin(JNIEnv *env, jobject self, jlong handle, jstring mediaType, jobject mt) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IMpeg2Demultiplexer_nativeDeleteOutputPin(JNIEnv *env, jobject self, jlong handle, jstring pinName) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IMpeg2Demultiplexer_nativeSetOutputPinMediaType(JNIEnv *env, jobject self, jlong handle, jstring pinName, jobject mt) {
	return 0;
}

/* IMpeg2PIDMap */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IMpeg2PIDMap_nativeMapPIDs(JNIEnv *env, jobject self, jlong handle, jintArray pids, jint type) {
	jsize n = (*env)->GetArrayLength(env, pids);
	if(n > 16) n = 16;
	(*env)->GetIntArrayRegion(env, pids, 0, n, mappedPids);
	mappedCount = n;
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IMpeg2PIDMap_nativeUnmapPIDs(JNIEnv *env, jobject self, jlong handle, jintArray pids) {
	mappedCount = 0; return 0;
}
JNIEXPORT jintArray JNICALL Java_de_rennotro_dsj_com_IMpeg2PIDMap_nativeGetPIDs(JNIEnv *env, jobject self, jlong handle) {
	return intArray(env, mappedPids, mappedCount);
}

/* COMFactory */
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_com_COMFactory_queryInterface(JNIEnv *env, jclass cls, jlong fg, jlong filter, jstring name, jint index, jint direction, jstring IID) {
	return newHandle();
}
/* a DMO (listed in graph.c) keeps its graph and its entry */
static struct { jlong handle, graph; const DsjDmo *dmo; } dmos[16];
JNIEXPORT jlong JNICALL Java_de_rennotro_dsj_com_COMFactory_queryIMediaObject(JNIEnv *env, jclass cls, jlong fg, jlong filter, jstring name) {
	jlong h = newHandle();
	dmos[h % 16].handle = h;
	dmos[h % 16].graph = fg;
	dmos[h % 16].dmo = dsj_dmo(env, 0, name);
	return h;
}

/* DMO: the TOC generator's one parameter is TOCREADY (read only); its TOC is one entry over the stand-in's 10 s */
static const DsjDmo *dmoOf(jlong ptr) {
	return dmos[ptr % 16].handle == ptr ? dmos[ptr % 16].dmo : NULL;
}
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_com_DMO_getCLSIDforDMO(JNIEnv *env, jclass cls, jstring name) {
	const DsjDmo *d = dsj_dmo(env, 0, name);
	return d == NULL ? NULL : (*env)->NewStringUTF(env, d->clsid);
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_DMO_nativeGetParameterInfo(JNIEnv *env, jobject self, jlong ptr, jobject v) {
	const DsjDmo *d = dmoOf(ptr);
	jclass c = (*env)->FindClass(env, "de/rennotro/dsj/com/DMO$DMOParameterInfo");
	jobject p;
	if(d == NULL || d->param == NULL) return 0;
	p = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Lde/rennotro/dsj/com/DMO;Ljava/lang/String;IIIFFF)V"),
		self, (*env)->NewStringUTF(env, d->param), 0, 2, 0, 0.0f, 1.0f, 0.0f);
	(*env)->CallBooleanMethod(env, v, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "add", "(Ljava/lang/Object;)Z"), p);
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_DMO_nativeGetTOC(JNIEnv *env, jobject self, jlong ptr) {
	const DsjDmo *d = dmoOf(ptr);
	jclass c = (*env)->GetObjectClass(env, self);
	if(d == NULL || d->param == NULL) return -1;
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "addEntry", "(Ljava/lang/String;III)V"), (*env)->NewStringUTF(env, ""), 0, 10000, 0);
	return 0;
}
JNIEXPORT jfloat JNICALL Java_de_rennotro_dsj_com_DMO_nativeHandleDMOParameter(JNIEnv *env, jobject self, jlong ptr, jint mode, jint index, jstring name, jfloat value) {
	const DsjDmo *d = dmoOf(ptr);
	return mode == 1 && d != NULL && d->param != NULL && dsj_graph_played(dmos[ptr % 16].graph) ? 1.0f : 0.0f;
}

/* IAMStreamConfig */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IAMStreamConfig_nativeGetStreamCaps(JNIEnv *env, jobject self, jlong fp, jint index, jintArray out) {
	return 0;
}
JNIEXPORT jobject JNICALL Java_de_rennotro_dsj_com_IAMStreamConfig_nativeGetFormat(JNIEnv *env, jobject self, jlong fp, jint index) {
	return NULL;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IAMStreamConfig_nativeSetFormat(JNIEnv *env, jobject self, jlong fp, jobject mt) {
	return 0;
}

/* IAMVideoCompression */
JNIEXPORT jfloat JNICALL Java_de_rennotro_dsj_com_IAMVideoCompression_nativeHandleIVCParameter(JNIEnv *env, jobject self, jlong fp, jint paramID, jfloat parameter) {
	return 0;
}

/* IBasicAudio */
JNIEXPORT jfloat JNICALL Java_de_rennotro_dsj_com_IBasicAudio_nativeHandleIBAParameter(JNIEnv *env, jobject self, jlong ptr, jint fn, jfloat val) {
	if(fn >= 2) { floats[fn - 2] = val; return 0; }
	return floats[fn & 1];
}

/* ICodecAPI */
JNIEXPORT jdouble JNICALL Java_de_rennotro_dsj_com_ICodecAPI_nativeGetICDANumValue(JNIEnv *env, jobject self, jlong ptr, jstring prefix, jint gmode) {
	return 0;
}
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_com_ICodecAPI_nativeGetICDAStrValue(JNIEnv *env, jobject self, jlong ptr, jstring prefix, jint gmode) {
	return (*env)->NewStringUTF(env, "");
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_ICodecAPI_nativeSetICDANumValue(JNIEnv *env, jobject self, jlong ptr, jstring prefix, jint varType, jdouble val) {
	return 0;
}
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_ICodecAPI_nativeSetICDAStrValue(JNIEnv *env, jobject self, jlong ptr, jstring prefix, jint varType, jstring val) {
	return 0;
}
JNIEXPORT jdoubleArray JNICALL Java_de_rennotro_dsj_com_ICodecAPI_nativeGetICDARange(JNIEnv *env, jobject self, jlong ptr, jstring prefix, jint gmode) {
	jdoubleArray a = (*env)->NewDoubleArray(env, 3);
	return a;
}
JNIEXPORT jobjectArray JNICALL Java_de_rennotro_dsj_com_ICodecAPI_nativeGetICDAValues(JNIEnv *env, jobject self, jlong ptr, jstring prefix, jint gmode) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

/* IConfigAsfWriter */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IConfigAsfWriter_nativeHandleIASFParameter(JNIEnv *env, jobject self, jlong ptr, jint fn, jint var, jstring str) {
	return 0;
}

/* IConfigAviMux */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IConfigAviMux_nativeHandleICAMParameter(JNIEnv *env, jobject self, jlong ptr, jint fn, jint val) {
	return 0;
}

/* IConfigInterleaving */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IConfigInterleaving_nativeHandleICIParameter(JNIEnv *env, jobject self, jlong ptr, jint fn, jint val) {
	return 0;
}

/* IDVEnc */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_IDVEnc_nativeHandleIDVParameter(JNIEnv *env, jobject self, jlong ptr, jint fn, jint vFmt, jint dvFmt, jint res, jboolean hasRatios, jintArray aRatio) {
	return 0;
}
JNIEXPORT jintArray JNICALL Java_de_rennotro_dsj_com_IDVEnc_nativeGetDVInfo(JNIEnv *env, jobject self, jlong nativePointer) {
	jint v[8] = {0}; return intArray(env, v, 8);
}
