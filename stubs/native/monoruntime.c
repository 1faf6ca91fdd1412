/*
 * Stand-in for the managed runtime's native side, which is not part of this repository.
 * mono.android.Runtime.register hands each class's __md_methods here: every
 * "n_name:JNI signature:handler" line binds the native n_name, through JNI RegisterNatives, to a
 * libffi closure that calls the Java base class's method `name` of the same signature
 * non-virtually on the object, as a managed peer that overrides nothing would answer.
 */
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	jclass base;
	jmethodID method;
	char ret;
	int argc;
	char kinds[32];
	ffi_type *types[34];
	ffi_cif cif;
} Binding;

static ffi_type *ffi_type_of (char kind)
{
	switch (kind) {
	case 'Z': return &ffi_type_uint8;
	case 'B': return &ffi_type_sint8;
	case 'C': return &ffi_type_uint16;
	case 'S': return &ffi_type_sint16;
	case 'I': return &ffi_type_sint32;
	case 'J': return &ffi_type_sint64;
	case 'F': return &ffi_type_float;
	case 'D': return &ffi_type_double;
	case 'V': return &ffi_type_void;
	default: return &ffi_type_pointer;
	}
}

/* Reads one type of a JNI signature, arrays and classes as 'L'; returns the text after it. */
static const char *next_kind (const char *sig, char *kind)
{
	if (*sig == 'L' || *sig == '[') {
		while (*sig == '[')
			sig++;
		if (*sig == 'L')
			sig = strchr (sig, ';');
		*kind = 'L';
		return sig + 1;
	}
	*kind = *sig;
	return sig + 1;
}

static void forward (ffi_cif *cif, void *ret, void **args, void *data)
{
	Binding *b = data;
	JNIEnv *env = *(JNIEnv **) args[0];
	jobject self = *(jobject *) args[1];
	jvalue values[32];
	for (int i = 0; i < b->argc; i++) {
		void *arg = args[i + 2];
		switch (b->kinds[i]) {
		case 'Z': values[i].z = *(jboolean *) arg; break;
		case 'B': values[i].b = *(jbyte *) arg; break;
		case 'C': values[i].c = *(jchar *) arg; break;
		case 'S': values[i].s = *(jshort *) arg; break;
		case 'I': values[i].i = *(jint *) arg; break;
		case 'J': values[i].j = *(jlong *) arg; break;
		case 'F': values[i].f = *(jfloat *) arg; break;
		case 'D': values[i].d = *(jdouble *) arg; break;
		default: values[i].l = *(jobject *) arg; break;
		}
	}
	switch (b->ret) {
	case 'V': (*env)->CallNonvirtualVoidMethodA (env, self, b->base, b->method, values); break;
	case 'Z': *(ffi_arg *) ret = (*env)->CallNonvirtualBooleanMethodA (env, self, b->base, b->method, values); break;
	case 'B': *(ffi_sarg *) ret = (*env)->CallNonvirtualByteMethodA (env, self, b->base, b->method, values); break;
	case 'C': *(ffi_arg *) ret = (*env)->CallNonvirtualCharMethodA (env, self, b->base, b->method, values); break;
	case 'S': *(ffi_sarg *) ret = (*env)->CallNonvirtualShortMethodA (env, self, b->base, b->method, values); break;
	case 'I': *(ffi_sarg *) ret = (*env)->CallNonvirtualIntMethodA (env, self, b->base, b->method, values); break;
	case 'J': *(jlong *) ret = (*env)->CallNonvirtualLongMethodA (env, self, b->base, b->method, values); break;
	case 'F': *(jfloat *) ret = (*env)->CallNonvirtualFloatMethodA (env, self, b->base, b->method, values); break;
	case 'D': *(jdouble *) ret = (*env)->CallNonvirtualDoubleMethodA (env, self, b->base, b->method, values); break;
	default: *(jobject *) ret = (*env)->CallNonvirtualObjectMethodA (env, self, b->base, b->method, values); break;
	}
}

static int bind (JNIEnv *env, jclass type, jclass base, char *name, char *sig)
{
	Binding *b = calloc (1, sizeof (Binding));
	void *code;
	ffi_closure *closure;
	const char *p = sig + 1;
	JNINativeMethod method;

	b->method = (*env)->GetMethodID (env, base, name + 2, sig);
	if (b->method == NULL)
		return -1;
	b->base = (*env)->NewGlobalRef (env, base);
	b->types[0] = &ffi_type_pointer;
	b->types[1] = &ffi_type_pointer;
	while (*p != ')') {
		p = next_kind (p, &b->kinds[b->argc]);
		b->types[b->argc + 2] = ffi_type_of (b->kinds[b->argc]);
		b->argc++;
	}
	next_kind (p + 1, &b->ret);
	closure = ffi_closure_alloc (sizeof (ffi_closure), &code);
	if (ffi_prep_cif (&b->cif, FFI_DEFAULT_ABI, b->argc + 2, ffi_type_of (b->ret), b->types) != FFI_OK
			|| ffi_prep_closure_loc (closure, &b->cif, forward, b, code) != FFI_OK) {
		(*env)->ThrowNew (env, (*env)->FindClass (env, "java/lang/LinkageError"), name);
		return -1;
	}
	method.name = name;
	method.signature = sig;
	method.fnPtr = code;
	return (*env)->RegisterNatives (env, type, &method, 1);
}

JNIEXPORT void JNICALL Java_mono_android_Runtime_registerNatives (JNIEnv *env, jclass runtime, jclass type, jstring methods)
{
	const char *text = (*env)->GetStringUTFChars (env, methods, NULL);
	char *lines = strdup (text);
	char *line, *rest = lines;
	jclass base = (*env)->GetSuperclass (env, type);

	(*env)->ReleaseStringUTFChars (env, methods, text);
	while ((line = strsep (&rest, "\n")) != NULL) {
		char *name = strsep (&line, ":");
		char *sig = strsep (&line, ":");
		if (sig == NULL || strncmp (name, "n_", 2) != 0)
			continue;
		if (bind (env, type, base, name, sig) != 0)
			break;
	}
	free (lines);
}
