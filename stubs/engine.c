/*
 * Stand-in for the native engine "infinite-world" that MainActivity loads. It draws and plays
 * nothing: each call prints one line with what it received on Java's System.out.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jclass ps = (*env)->FindClass(env, "java/io/PrintStream");
	jobject out = (*env)->GetStaticObjectField(env, sys,
			(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, line));
}

#define F(name) JNIEXPORT void JNICALL Java_io_github_jalmelor_infiniteworld_MainActivity_##name

F(start)(JNIEnv *env, jclass c, jstring saves, jint fd, jstring pad) {
	char line[4096];
	const char *s = (*env)->GetStringUTFChars(env, saves, NULL);
	const char *p = pad ? (*env)->GetStringUTFChars(env, pad, NULL) : "null";
	snprintf(line, sizeof line, "start %s %d %s", s, fd, p);
	(*env)->ReleaseStringUTFChars(env, saves, s);
	if (pad)
		(*env)->ReleaseStringUTFChars(env, pad, p);
	say(env, line);
}

F(top)(JNIEnv *env, jclass c, jobject surface) {
	say(env, surface ? "top surface" : "top null");
}

F(bottom)(JNIEnv *env, jclass c, jobject surface) {
	say(env, surface ? "bottom surface" : "bottom null");
}

F(touch)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
	char line[64];
	snprintf(line, sizeof line, "touch %.3f %.3f", x, y);
	say(env, line);
}

F(pause)(JNIEnv *env, jclass c, jboolean pause) {
	say(env, pause ? "pause true" : "pause false");
}

F(pad)(JNIEnv *env, jclass c, jint buttons, jint sticks) {
	char line[64];
	snprintf(line, sizeof line, "pad %d %08x", buttons, (unsigned) sticks);
	say(env, line);
}
