/*
 * Shared by the stand-in's .c files: calling back into Java as the DirectShow host does.
 */
#ifndef DSJ_H
#define DSJ_H
#include <jni.h>

/* JNIEnv of the calling thread, which is attached to the VM if it is a native one */
JNIEnv *dsj_env(void);

/* DSEnvironment.nativeCallback(graphID, par): par[0..n-1] as the graph's nativeCallback reads them */
void dsj_callback(jlong graphID, const jint *par, jsize n);

/* sinks.c: what a graph's compressed sources and its connected sink pass on (see there) */
void dsj_sink_source(JNIEnv *env, jlong graph, jintArray decoder, jbyteArray format);
void dsj_sink_buffer(JNIEnv *env, jlong graph, jint major, jobject nio);
jint dsj_sink_connect(JNIEnv *env, jlong graph, jobject sink);
void dsj_sink_remove(JNIEnv *env, jlong graph);
void dsj_sink_sample(JNIEnv *env, jlong graph, jint major, jint sizeFlags, jint time);

/* graph.c: the DMOs listed, one audio (category 26) and one video effect (29), found by category or, with a name, by name */
typedef struct { jint category, major; const char *name, *clsid, *param; } DsjDmo;
const DsjDmo *dsj_dmo(JNIEnv *env, jint category, jstring name);
/* graph.c: a DMO's pins for DSFilterInfo.resolveFilter; whether a graph has been played */
void dsj_dmo_pins(JNIEnv *env, const DsjDmo *dmo, jobject res);
int dsj_graph_played(jlong graph);
/* graph.c: a graph's time; graphs.c: an effect set on an editable movie's track (see there) */
jint dsj_graph_time(jlong graph);
jint dsj_movie_effect(JNIEnv *env, jlong graph, jintArray params, jstring clsid);
/* the DV camera's device filter, listed by env.c and graphs.c */
#define DSJ_DV_CAMERA "Microsoft DV Camera and VCR"
#define DSJ_DV_CAMERA_CLSID "{17CCA71B-ECD7-11D0-B908-00A0C9223196}"

#endif
