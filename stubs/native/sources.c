/*
 * Stand-in for the native library "dsj" (the Windows DirectShow host), which is not here: the
 * natives of the network sources (src.Source). The demultiplexer setup is accepted and nothing
 * more is done; the samples reach the graph through CompressedJavaSource as everywhere else.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_de_rennotro_dsj_src_Source_nativeConfigureDemux(JNIEnv *env, jobject self, jlong graph, jbyteArray format) {
	return 0;
}
