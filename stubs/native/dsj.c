/*
 * Stand-in for the native library "dsj" (the Windows DirectShow host), which is not here.
 * It lets the Java code run and no more: handles, result codes and the values it was given;
 * no decoding, rendering or device. Each .c file in stubs/native holds the natives of one area.
 */
#include <jni.h>
