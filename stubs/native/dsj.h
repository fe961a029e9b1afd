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

#endif
