/*
 * Stand-in for the native library "dsj" (the Windows DirectShow host), which is not here: the
 * natives of the Java sinks (sink.JSink) and what a graph hands to them. No encoding: a sink
 * connected to a graph gets the filter ids, the stream count and the media types of the graph's
 * compressed sources as they were inserted, and, while its state is 1, each sample a source hands
 * to the graph (nioUpdate) as a DSSampleBuffer read from the source's own buffer.
 */
#include <jni.h>
#include <string.h>
#include "dsj.h"

#define SLOTS 64
#define STREAMS 4

typedef struct {
	jlong graph;
	jobject sink;
	int n;
	jint decoder[STREAMS][12];
	jbyteArray format[STREAMS];
	jobject nio[STREAMS], buffer[STREAMS];
	jlong id[STREAMS];
} Slot;

static Slot slots[SLOTS];
static jlong lastId = 0x7000;

static Slot *slotOf(jlong graph) {
	Slot *s;
	if(graph <= 0) return NULL;
	s = &slots[graph % SLOTS];
	return s->graph == graph ? s : NULL;
}

static int streamOf(Slot *s, jint major) {
	int i;
	for(i = 0; i < s->n; i++) if(s->decoder[i][0] == major) return i;
	return -1;
}

/* DSGraph.nativeInsertCompressedSource: the source's media type as inserted */
void dsj_sink_source(JNIEnv *env, jlong graph, jintArray decoder, jbyteArray format) {
	Slot *s = &slots[(graph & 0x7fffffff) % SLOTS];
	if(s->graph != graph) {
		memset(s, 0, sizeof(Slot));
		s->graph = graph;
	}
	if(s->n == STREAMS) return;
	(*env)->GetIntArrayRegion(env, decoder, 0, 12, s->decoder[s->n]);
	s->format[s->n] = format == NULL ? NULL : (*env)->NewGlobalRef(env, format);
	s->id[s->n++] = ++lastId;
}

/* DSGraph.setCompressedSourceBuffer: the buffer the source puts its samples in */
void dsj_sink_buffer(JNIEnv *env, jlong graph, jint major, jobject nio) {
	Slot *s = slotOf(graph);
	int i;
	if(s == NULL) return;
	for(i = s->n - 1; i >= 0; i--) if(s->decoder[i][0] == major && s->nio[i] == NULL) break;
	if(i >= 0) s->nio[i] = (*env)->NewGlobalRef(env, nio);
}

static jobject mediaType(JNIEnv *env, Slot *s, int i) {
	jclass c = (*env)->FindClass(env, "de/rennotro/dsj/DSMediaType");
	jint *d = s->decoder[i];
	jobject mt = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(III)V"), d[0], d[1], d[2]);
#define SET(name, v) (*env)->CallVoidMethod(env, mt, (*env)->GetMethodID(env, c, name, "(I)V"), v)
	if(d[0] == 1) {
		SET("setSampleRate", d[3]);
		SET("setNumChannels", d[4]);
	} else {
		SET("setWidth", d[3]);
		SET("setHeight", d[4]);
		(*env)->CallVoidMethod(env, mt, (*env)->GetMethodID(env, c, "setFrameRate", "(F)V"), d[9] / 100.0f);
	}
	SET("setBitDepth", d[5]);
	if(d[6] > 0) SET("setFrameTime", d[6]);
	SET("setDataSize", d[7]);
	SET("setBitRate", d[8]);
	SET("setFlags", d[11]);
#undef SET
	if(s->format[i] != NULL)
		(*env)->CallVoidMethod(env, mt, (*env)->GetMethodID(env, c, "setFormatBlock", "([B)V"), s->format[i]);
	return mt;
}

/* DSFiltergraph.nativeConnectSink */
jint dsj_sink_connect(JNIEnv *env, jlong graph, jobject sink) {
	Slot *s = slotOf(graph);
	jclass c, bc = (*env)->FindClass(env, "de/rennotro/dsj/DSSampleBuffer");
	jmethodID init = (*env)->GetMethodID(env, bc, "<init>", "(JLjava/nio/ByteBuffer;JJII)V");
	jobject b;
	int i, count = 0;
	if(s == NULL || s->sink != NULL) return 0;
	c = (*env)->FindClass(env, "de/rennotro/dsj/sink/JSink");
	if(!(*env)->IsInstanceOf(env, sink, c)) return 0;
	s->sink = (*env)->NewGlobalRef(env, sink);
	for(i = 0; i < s->n; i++) {
		if(s->nio[i] == NULL) continue;
		count++;
		(*env)->SetLongField(env, sink, (*env)->GetFieldID(env, c, s->decoder[i][0] == 1 ? "audioFilterId" : "videoFilterId", "J"), s->id[i]);
		b = (*env)->NewObject(env, bc, init, graph, s->nio[i], s->id[i], s->id[i], (jint)(*env)->GetDirectBufferCapacity(env, s->nio[i]), 0);
		if((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); continue; }
		(*env)->SetObjectField(env, b, (*env)->GetFieldID(env, bc, "mediaType", "Lde/rennotro/dsj/DSMediaType;"), mediaType(env, s, i));
		s->buffer[i] = (*env)->NewGlobalRef(env, b);
	}
	(*env)->SetIntField(env, sink, (*env)->GetFieldID(env, c, "streamCount", "I"), count);
	return 0;
}

/* DSFiltergraph.nativeRemoveSink */
void dsj_sink_remove(JNIEnv *env, jlong graph) {
	Slot *s = slotOf(graph);
	int i;
	if(s == NULL || s->sink == NULL) return;
	(*env)->DeleteGlobalRef(env, s->sink);
	s->sink = NULL;
	for(i = 0; i < s->n; i++) if(s->buffer[i] != NULL) {
		(*env)->DeleteGlobalRef(env, s->buffer[i]);
		s->buffer[i] = NULL;
	}
}

/* DSGraph.nioUpdate: a source's sample (length | flags << 24, time) goes on to the sink */
void dsj_sink_sample(JNIEnv *env, jlong graph, jint major, jint sizeFlags, jint time) {
	Slot *s = slotOf(graph);
	jclass c;
	int i;
	if(s == NULL || s->sink == NULL || (i = streamOf(s, major)) < 0 || s->buffer[i] == NULL) return;
	c = (*env)->GetObjectClass(env, s->sink);
	if((*env)->GetIntField(env, s->sink, (*env)->GetFieldID(env, (*env)->FindClass(env, "de/rennotro/dsj/sink/JSink"), "state", "I")) != 1) return;
	if((*env)->CallBooleanMethod(env, s->buffer[i], (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->buffer[i]), "read", "(II)Z"), time, sizeFlags))
		(*env)->CallVoidMethod(env, s->sink, (*env)->GetMethodID(env, c, "sampleReceived", "(Lde/rennotro/dsj/SampleBuffer;)V"), s->buffer[i]);
	if((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* JSink */

JNIEXPORT jobject JNICALL Java_de_rennotro_dsj_sink_JSink_getOutputMediaType(JNIEnv *env, jobject self, jint major) {
	int g, i;
	for(g = 0; g < SLOTS; g++)
		if(slots[g].sink != NULL && (*env)->IsSameObject(env, slots[g].sink, self) && (i = streamOf(&slots[g], major)) >= 0)
			return mediaType(env, &slots[g], i);
	return NULL;
}

/* samples are handed to the sink as they come: nothing is held back */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_sink_JSink_getOutputBufferSize(JNIEnv *env, jobject self, jint major) {
	return 0;
}
