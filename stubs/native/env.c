/*
 * Stand-in for the native library "dsj" (the Windows DirectShow host), which is not here: the
 * natives of the environment (DSEnvironment, DSFilterInfo, COMObject, ext.Registry). It answers
 * as a Windows machine with nothing installed: one plain filter (the async file source), one
 * BDA tuner, the DV camera's device filter (video input devices) with DirectShow's DV muxer and encoder, two DMO effects (see graph.c), no other devices or encoders, an empty registry that keeps only what a caller
 * writes, no registration (registerDll always returns 0). Its temp directory is java.io.tmpdir.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <signal.h>
#include <unistd.h>
#include "dsj.h"

#define ERROR_FILE_NOT_FOUND 2

static JavaVM *jvm;
static jclass envClass;
static jmethodID callbackId;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jvm = vm;
	if((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	jclass c = (*env)->FindClass(env, "de/rennotro/dsj/DSEnvironment");
	if(c == NULL) {
		(*env)->ExceptionClear(env);
	} else {
		envClass = (*env)->NewGlobalRef(env, c);
		callbackId = (*env)->GetStaticMethodID(env, envClass, "nativeCallback", "(J[I)V");
	}
	return JNI_VERSION_1_6;
}

JNIEnv *dsj_env(void) {
	JNIEnv *env;
	if((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED)
		(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	return env;
}

void dsj_callback(jlong graphID, const jint *par, jsize n) {
	JNIEnv *env = dsj_env();
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, par);
	(*env)->CallStaticVoidMethod(env, envClass, callbackId, graphID, a);
	(*env)->DeleteLocalRef(env, a);
}

static void vectorAdd(JNIEnv *env, jobject vector, jobject item) {
	jclass c = (*env)->GetObjectClass(env, vector);
	(*env)->CallBooleanMethod(env, vector, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), item);
}

/* DSEnvironment */

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSEnvironment_nativeGetFilters(JNIEnv *env, jclass cls, jint type, jobject res) {
	const DsjDmo *dmo = dsj_dmo(env, type, NULL);
	if(type != 4 && type != 7 && type != 23 && dmo == NULL) return 0;
	jclass fi = (*env)->FindClass(env, "de/rennotro/dsj/DSFilterInfo");
	jobject f = (*env)->NewObject(env, fi, (*env)->GetMethodID(env, fi, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V"),
		(*env)->NewStringUTF(env, dmo != NULL ? dmo->name : type == 23 ? "Stand-in BDA Tuner" : type == 7 ? DSJ_DV_CAMERA : "File Source (Async.)"),
		(*env)->NewStringUTF(env, dmo != NULL ? dmo->clsid : type == 23 ? "\\\\?\\stand-in#bda#0" : type == 7 ? DSJ_DV_CAMERA_CLSID : "{E436EBB5-524F-11CE-9F53-0020AF0BA770}"));
	(*env)->CallVoidMethod(env, f, (*env)->GetMethodID(env, fi, "setCategory", "(I)V"), type);
	vectorAdd(env, res, f);
	/* DirectShow's own DV muxer and encoder, which DV playout takes with the DV camera */
	const char *dv[2][2] = {{"DV Muxer", "{129D7E40-C10D-11D0-AFB9-00AA00B67A42}"}, {"DV Video Encoder", "{13AA3650-BB6F-11D0-AFB9-00AA00B67A42}"}};
	for(int i = 0; type == 4 && i < 2; i++) {
		f = (*env)->NewObject(env, fi, (*env)->GetMethodID(env, fi, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V"), (*env)->NewStringUTF(env, dv[i][0]), (*env)->NewStringUTF(env, dv[i][1]));
		(*env)->CallVoidMethod(env, f, (*env)->GetMethodID(env, fi, "setCategory", "(I)V"), type);
		vectorAdd(env, res, f);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSEnvironment_nativeGetAudioEncoderCaps(JNIEnv *env, jclass cls, jstring name, jintArray props, jobject caps) {
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSEnvironment_nativeSetProperty(JNIEnv *env, jclass cls, jint property, jint intValue, jstring value) {
	return 0;
}

/* 0: the process id; 1: 1 if process intValue is running */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSEnvironment_nativeGetProperty(JNIEnv *env, jclass cls, jint property, jint intValue, jstring value) {
	if(property == 0) return (jint)getpid();
	if(property == 1) return intValue > 0 && kill((pid_t)intValue, 0) == 0 ? 1 : 0;
	return 0;
}

/* 0: the temp directory, ending in a separator */
JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_DSEnvironment_nativeGetStringProperty(JNIEnv *env, jclass cls, jint property, jint intValue, jstring value) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jstring tmp = (jstring)(*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
		(*env)->NewStringUTF(env, "java.io.tmpdir"));
	const char *s = (*env)->GetStringUTFChars(env, tmp, NULL);
	size_t n = strlen(s);
	char *buf = malloc(n + 2);
	strcpy(buf, s);
	if(n == 0 || buf[n - 1] != '/') strcat(buf, "/");
	(*env)->ReleaseStringUTFChars(env, tmp, s);
	jstring res = (*env)->NewStringUTF(env, buf);
	free(buf);
	return res;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSEnvironment_registerDll(JNIEnv *env, jclass cls, jstring key, jlong hires, jlong time, jlong current) {
	return 0;
}

JNIEXPORT jboolean JNICALL Java_de_rennotro_dsj_DSEnvironment_nativeSetDebugLevel(JNIEnv *env, jclass cls, jint level) {
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_rennotro_dsj_DSEnvironment_handleException(JNIEnv *env, jclass cls) {
}

/* structured storage files, kept in memory: path -> data */
typedef struct Storage { char *path; jbyteArray data; struct Storage *next; } Storage;
static Storage *storages;

JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_DSEnvironment_createStructuredStorage(JNIEnv *env, jclass cls, jboolean create, jstring path, jstring name, jbyteArray data) {
	Storage *st = calloc(1, sizeof(Storage));
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	st->path = strdup(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if(data != NULL) st->data = (*env)->NewGlobalRef(env, data);
	st->next = storages;
	storages = st;
	return path;
}

JNIEXPORT jbyteArray JNICALL Java_de_rennotro_dsj_DSEnvironment_readStorageStream(JNIEnv *env, jclass cls, jstring path, jstring name) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	Storage *st = storages;
	while(st != NULL && strcmp(st->path, p) != 0) st = st->next;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return st == NULL ? NULL : (*env)->NewLocalRef(env, st->data);
}

/* a plain duration of 10 s for a URL or a file that is there, else "file not found" */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSEnvironment_nativeGetFileCharacteristics(JNIEnv *env, jclass cls, jlong gInfo, jstring path, jintArray totalTimeMS, jbyteArray mediaTypes) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	int found = strstr(s, "://") != NULL || access(s, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, path, s);
	if(!found) return (jint)0x80070002;
	jint duration = 10000;
	(*env)->SetIntArrayRegion(env, totalTimeMS, 0, 1, &duration);
	return 0;
}

/* DSFilterInfo: the filter has one output pin and reports no formats (a DMO: see graph.c); an access
 * point of a graph (dsj_SampleAccessFilter_n, dsj_Dump) has an input pin, the first also the output pin */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_DSFilterInfo_resolveFilter(JNIEnv *env, jobject obj, jlong graph, jlong filter, jstring name, jstring clsid, jobject res) {
	const DsjDmo *dmo = name == NULL ? NULL : dsj_dmo(env, 0, name);
	if(dmo != NULL) {
		dsj_dmo_pins(env, dmo, res);
		return 0;
	}
	const char *entries[] = { "pin", "0", "Output", "Output", "0", "pin", "0", "Input", "Input", "1" };
	const char *s = name == NULL ? "" : (*env)->GetStringUTFChars(env, name, NULL);
	int first = strcmp(s, "dsj_Dump") == 0 ? 5 : 0, n = first > 0 || strncmp(s, "dsj_SampleAccessFilter_", 23) == 0 ? 10 : 5;
	if(name != NULL) (*env)->ReleaseStringUTFChars(env, name, s);
	for(int i = first; i < n; i++) vectorAdd(env, res, (*env)->NewStringUTF(env, entries[i]));
	return 0;
}

/* COMObject */
JNIEXPORT jint JNICALL Java_de_rennotro_dsj_com_COMObject_nativeRelease(JNIEnv *env, jobject obj, jlong ptr) {
	return 0;
}

/* ext.Registry: empty; an int a caller wrote is read back */
typedef struct RegValue { jint root; char *key; jint data; struct RegValue *next; } RegValue;
static RegValue *registry;

static RegValue *regFind(JNIEnv *env, jint root, jstring key, jstring value, int add) {
	const char *k = (*env)->GetStringUTFChars(env, key, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
	char *full = malloc(strlen(k) + strlen(v) + 2);
	strcpy(full, k); strcat(full, "\\"); strcat(full, v);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
	RegValue *r = registry;
	while(r != NULL && !(r->root == root && strcasecmp(r->key, full) == 0)) r = r->next;
	if(r == NULL && add) {
		r = calloc(1, sizeof(RegValue));
		r->root = root; r->key = full; r->next = registry;
		registry = r;
	} else free(full);
	return r;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_ext_Registry_nativeQuery(JNIEnv *env, jclass cls, jint level, jint root, jstring key, jstring value) {
	return regFind(env, root, key, value, 0) != NULL ? 0 : ERROR_FILE_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_ext_Registry_nativeGetInt(JNIEnv *env, jclass cls, jint level, jint root, jstring key, jstring value, jintArray res) {
	RegValue *r = regFind(env, root, key, value, 0);
	if(r == NULL) return ERROR_FILE_NOT_FOUND;
	(*env)->SetIntArrayRegion(env, res, 0, 1, &r->data);
	return 0;
}

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_ext_Registry_nativeSetInt(JNIEnv *env, jclass cls, jint level, jint root, jstring key, jstring value, jint data) {
	regFind(env, root, key, value, 1)->data = data;
	return 0;
}

JNIEXPORT jstring JNICALL Java_de_rennotro_dsj_ext_Registry_nativeGetString(JNIEnv *env, jclass cls, jint level, jint root, jstring key, jstring value) {
	return NULL;
}
