/*
 * Stand-in for the native library NBioBSPJNI, the NBioBSP fingerprint SDK's JNI library, which can't be had:
 * it implements the static native methods of com.mivovex.SDK.BSP.NBioBSPJNI. The one reader it knows sees the
 * binary PGM file named by the environment variable NBIOBSP_SENSOR (see pgm.h). FIRs live behind handles, each
 * its own allocation; their minutiae are found in the image's cells (the dark centroid and the ridge
 * orientation of each cell with detail), and two FIRs match when enough minutiae pair up for the security
 * level. Images, payloads and the IndexSearch store are kept as they are given. No real fingerprint science.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>
#include "pgm.h"

#define FN(name) JNIEXPORT jint JNICALL Java_com_mivovex_SDK_BSP_NBioBSPJNI_NBioAPI_1Native##name
#define CLASS "com/mivovex/SDK/BSP/NBioBSPJNI$"

/* ERROR */
enum {
	NONE = 0, INVALID_HANDLE = 1, INVALID_POINTER = 2, INVALID_TYPE = 3, FUNCTION_FAIL = 4, ALREADY_PROCESSED = 6,
	MUST_BE_PROCESSED_DATA = 10, UNKNOWN_FORMAT = 13, INIT_MAXFINGER = 16, INIT_SAMPLESPERFINGER = 17,
	INIT_ENROLLQUALITY = 18, INIT_VERIFYQUALITY = 19, INIT_IDENTIFYQUALITY = 20, INIT_SECURITYLEVEL = 21,
	UNKNOWN_INPUTFORMAT = 26, DEVICE_OPEN_FAIL = 0x101, INVALID_DEVICE_ID = 0x102, DEVICE_ALREADY_OPENED = 0x104,
	DEVICE_NOT_OPENED = 0x105, DEVICE_BRIGHTNESS = 0x106, DEVICE_CONTRAST = 0x107, DEVICE_GAIN = 0x108,
	DEVICE_IO_CONTROL_FAIL = 0x10F, CAPTURE_TIMEOUT = 0x203, INIT_PRESEARCHRATE = 0x501,
	INDEXSEARCH_INIT_FAIL = 0x502, INDEXSEARCH_SAVE_DB = 0x503, INDEXSEARCH_LOAD_DB = 0x504,
	INDEXSEARCH_UNKNOWN_VER = 0x505, INDEXSEARCH_IDENTIFY_FAIL = 0x506, INDEXSEARCH_DUPLICATED_ID = 0x507
};

enum { RAW = 0, PROCESSED = 2 };                             /* FIR_DATA_TYPE */
enum { PURPOSE_VERIFY = 1, PURPOSE_ENROLL = 3 };              /* FIR_PURPOSE */
enum { FORM_HANDLE = 2, FORM_FULLFIR = 3, FORM_TEXTENCODE = 4 }; /* FIR_FORM */
enum { PAYLOAD_NONE, PAYLOAD_DATA, PAYLOAD_TEXT };

#define MIN_VAR 100           /* least pixel variance that is a finger */
#define MAXF 10               /* fingers in a FIR */
#define MAXMIN 144            /* minutiae of a sample: at most 12 x 12 cells */
#define RIGHT_INDEX 2         /* FINGER_ID of the finger the stand-in captures */
#define DEVICE_AUTO 0xFF      /* DEVICE_ID.AUTO */
#define STANDIN_DEVICE 0x09   /* DEVICE_NAME.FDU09, instance 0 */
#define MEMORY 64             /* addresses of the device's memory */
#define DB_VERSION 1          /* mark of a saved IndexSearch store */

typedef struct {
	int n;
	jint x[MAXMIN], y[MAXMIN], dir[MAXMIN], type[MAXMIN];
} Mins;

typedef struct {
	int type, purpose, quality, nf, ns, w, h;
	jbyte fid[MAXF];
	Mins *min;              /* nf * ns samples of a PROCESSED FIR */
	unsigned char *img;     /* nf * ns images of w * h pixels of a RAW FIR */
	int payType, payLen;
	unsigned char *pay;
} Fir;

typedef struct {
	jint id;
	int fid, sample;
	Mins min;
} Entry;

typedef struct {
	jint init[7];           /* INIT_INFO_0, in the order of INIT_FIELDS */
	jint quality[4];        /* CAPTURE_QUALITY_INFO, in the order of QUALITY_FIELDS */
	int opened;
	jint device[3];         /* brightness, contrast, gain */
	jint address[MEMORY], data[MEMORY];
	int used;
	jbyte led, value[4];
	int indexOn;
	jint presearchRate;
	Entry *entries;
	int count;
} Engine;

static const char *INIT_FIELDS[7] = { "MaxFingersForEnroll", "SamplesPerFinger", "DefaultTimeout",
	"EnrollImageQuality", "VerifyImageQuality", "IdentifyImageQuality", "SecurityLevel" };
static const jint INIT_DEFAULT[7] = { 10, 2, 10000, 50, 30, 50, 5 };
static const jint INIT_MIN[7] = { 1, 1, -1, 0, 0, 0, 1 }, INIT_MAX[7] = { 10, 2, 0x7fffffff, 100, 100, 100, 9 };
static const int INIT_ERROR[7] = { INIT_MAXFINGER, INIT_SAMPLESPERFINGER, NONE, INIT_ENROLLQUALITY,
	INIT_VERIFYQUALITY, INIT_IDENTIFYQUALITY, INIT_SECURITYLEVEL };
static const char *QUALITY_FIELDS[4] = { "EnrollCoreQuality", "EnrollFeatureQuality", "VerifyCoreQuality",
	"VerifyFeatureQuality" };
static const int QUALITY_ERROR[4] = { INIT_ENROLLQUALITY, INIT_ENROLLQUALITY, INIT_VERIFYQUALITY, INIT_VERIFYQUALITY };
static const jint PERCENT_MIN[4] = { 0, 0, 0, 0 }, PERCENT_MAX[4] = { 100, 100, 100, 100 };
static const char *DEVICE_FIELDS[3] = { "Brightness", "Contrast", "Gain" };
static const int DEVICE_ERROR[3] = { DEVICE_BRIGHTNESS, DEVICE_CONTRAST, DEVICE_GAIN };

/* ---- Java fields and methods ---- */

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return id;
}

static jint get_int(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint v)
{
	(*env)->SetIntField(env, obj, field(env, obj, name, "I"), v);
}

static jbyte get_byte(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetByteField(env, obj, field(env, obj, name, "B"));
}

static jobject get_obj(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return obj ? (*env)->GetObjectField(env, obj, field(env, obj, name, sig)) : NULL;
}

static void set_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject v)
{
	(*env)->SetObjectField(env, obj, field(env, obj, name, sig), v);
}

/* Sets the value of a Boolean or Integer out-parameter. */
static void set_value(JNIEnv *env, jobject obj, const char *sig, jint v)
{
	if (*sig == 'Z')
		(*env)->SetBooleanField(env, obj, field(env, obj, "value", sig), v ? JNI_TRUE : JNI_FALSE);
	else
		(*env)->SetIntField(env, obj, field(env, obj, "value", sig), v);
}

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, obj, id, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, cls);
}

static jbyteArray new_bytes(JNIEnv *env, const void *bytes, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)bytes);
	return a;
}

static jintArray new_ints(JNIEnv *env, const jint *ints, int len)
{
	jintArray a = (*env)->NewIntArray(env, len);
	(*env)->SetIntArrayRegion(env, a, 0, len, ints);
	return a;
}

/* A Java byte[] copied into malloc'd memory, or NULL. */
static unsigned char *java_bytes(JNIEnv *env, jbyteArray a, int *len)
{
	unsigned char *bytes;
	if (!a)
		return NULL;
	*len = (*env)->GetArrayLength(env, a);
	bytes = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)bytes);
	return bytes;
}

/* ---- byte buffers ---- */

typedef struct {
	unsigned char *p;
	int len, cap, bad;
} Buf;

static void put(Buf *b, const void *bytes, int len)
{
	if (b->len + len > b->cap) {
		b->cap = (b->len + len) * 2 + 64;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->len, bytes, len);
	b->len += len;
}

static void put_int(Buf *b, int bytes, uint32_t v)
{
	unsigned char le[4] = { v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >> 24) & 0xff };
	put(b, le, bytes);
}

/* The next len bytes of a buffer that is read, or NULL (and bad) past its end. */
static const unsigned char *take(Buf *b, int len)
{
	const unsigned char *p = b->p + b->len;
	if (b->bad || len < 0 || b->len + len > b->cap) {
		b->bad = 1;
		return NULL;
	}
	b->len += len;
	return p;
}

static uint32_t take_int(Buf *b, int bytes)
{
	const unsigned char *p = take(b, bytes);
	uint32_t v = 0;
	while (p && bytes-- > 0)
		v = v << 8 | p[bytes];
	return v;
}

static Buf reader(const unsigned char *bytes, int len)
{
	Buf b = { (unsigned char *)bytes, 0, len, 0 };
	return b;
}

/* Minutiae as bytes: their count, then x and y (2 bytes each), direction and type of each. */
static void put_mins(Buf *b, const Mins *m)
{
	int i;
	put_int(b, 1, m->n);
	for (i = 0; i < m->n; i++) {
		put_int(b, 2, m->x[i]);
		put_int(b, 2, m->y[i]);
		put_int(b, 1, m->dir[i]);
		put_int(b, 1, m->type[i]);
	}
}

static void take_mins(Buf *b, Mins *m)
{
	int i;
	m->n = take_int(b, 1);
	if (m->n > MAXMIN)
		b->bad = 1;
	for (i = 0; i < m->n && !b->bad; i++) {
		m->x[i] = take_int(b, 2);
		m->y[i] = take_int(b, 2);
		m->dir[i] = take_int(b, 1) & 127;
		m->type[i] = take_int(b, 1);
	}
}

/* ---- FIRs ---- */

static Fir *fir_new(int type, int purpose, int nf, int ns, int w, int h)
{
	Fir *f = calloc(1, sizeof(Fir));
	f->type = type;
	f->purpose = purpose;
	f->nf = nf;
	f->ns = ns;
	f->w = w;
	f->h = h;
	if (type == RAW)
		f->img = calloc((size_t)nf * ns * w * h + 1, 1);
	else
		f->min = calloc((size_t)nf * ns + 1, sizeof(Mins));
	return f;
}

static void fir_free(Fir *f)
{
	if (f) {
		free(f->min);
		free(f->img);
		free(f->pay);
		free(f);
	}
}

static void fir_set_payload(Fir *f, int type, const void *bytes, int len)
{
	free(f->pay);
	f->payType = type;
	f->payLen = len;
	f->pay = malloc(len + 1);
	memcpy(f->pay, bytes, len);
	f->pay[len] = 0;
}

/* The Data bytes of a full FIR: a mark, the header, the finger ids, then minutiae or images, then the payload. */
static Buf fir_bytes(const Fir *f)
{
	Buf b = { 0 };
	int k;
	put(&b, "NBF1", 4);
	put_int(&b, 1, f->type);
	put_int(&b, 1, f->purpose);
	put_int(&b, 1, f->quality);
	put_int(&b, 1, f->nf);
	put_int(&b, 1, f->ns);
	put_int(&b, 2, f->w);
	put_int(&b, 2, f->h);
	put(&b, f->fid, f->nf);
	for (k = 0; f->min && k < f->nf * f->ns; k++)
		put_mins(&b, &f->min[k]);
	if (f->img)
		put(&b, f->img, f->nf * f->ns * f->w * f->h);
	put_int(&b, 1, f->payType);
	put_int(&b, 4, f->payLen);
	put(&b, f->pay ? f->pay : (unsigned char *)"", f->payLen);
	return b;
}

/* The FIR of full FIR Data bytes, or NULL when they are no FIR. */
static Fir *fir_parse(const unsigned char *bytes, int len)
{
	Buf b = reader(bytes, len);
	const unsigned char *mark = take(&b, 4), *p;
	int type, purpose, quality, nf, ns, w, h, k, payType, payLen;
	Fir *f;
	if (!mark || memcmp(mark, "NBF1", 4) != 0)
		return NULL;
	type = take_int(&b, 1);
	purpose = take_int(&b, 1);
	quality = take_int(&b, 1);
	nf = take_int(&b, 1);
	ns = take_int(&b, 1);
	w = take_int(&b, 2);
	h = take_int(&b, 2);
	if (b.bad || (type != RAW && type != PROCESSED) || nf < 1 || nf > MAXF || ns < 1 || ns > 2
			|| (type == RAW && (long)nf * ns * w * h > len - b.len))
		return NULL;
	f = fir_new(type, purpose, nf, ns, w, h);
	f->quality = quality;
	if ((p = take(&b, nf)) != NULL)
		memcpy(f->fid, p, nf);
	for (k = 0; f->min && k < nf * ns; k++)
		take_mins(&b, &f->min[k]);
	if (f->img && (p = take(&b, nf * ns * w * h)) != NULL)
		memcpy(f->img, p, (size_t)nf * ns * w * h);
	payType = take_int(&b, 1);
	payLen = take_int(&b, 4);
	p = take(&b, payLen);
	if (b.bad || b.len != len || payType > PAYLOAD_TEXT) {
		fir_free(f);
		return NULL;
	}
	fir_set_payload(f, payType, p, payLen);
	return f;
}

static Fir *fir_copy(const Fir *f)
{
	Buf b = fir_bytes(f);
	Fir *copy = fir_parse(b.p, b.len);
	free(b.p);
	return copy;
}

/* Hands a new FIR to a FIR_HANDLE: the handle is the FIR's own allocation. */
static int put_handle(JNIEnv *env, jobject handle, Fir *f)
{
	if (!handle) {
		fir_free(f);
		return INVALID_POINTER;
	}
	(*env)->SetLongField(env, handle, field(env, handle, "Handle", "J"), (jlong)(intptr_t)f);
	return NONE;
}

static Fir *handle_fir(JNIEnv *env, jobject handle)
{
	return handle ? (Fir *)(intptr_t)(*env)->GetLongField(env, handle, field(env, handle, "Handle", "J")) : NULL;
}

static int hex_digit(char c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

/* Reads an INPUT_FIR in any of its forms into a new FIR that the caller frees. */
static int input_fir(JNIEnv *env, jobject input, Fir **out)
{
	jobject obj;
	Fir *f;
	const char *text;
	unsigned char *bytes;
	int len = 0, i;
	*out = NULL;
	if (!input)
		return INVALID_POINTER;
	switch (get_int(env, input, "Form")) {
	case FORM_HANDLE:
		f = (Fir *)(intptr_t)(*env)->GetLongField(env, input, field(env, input, "FIRHandle", "J"));
		if (!f)
			return INVALID_HANDLE;
		*out = fir_copy(f);
		break;
	case FORM_FULLFIR:
		obj = get_obj(env, input, "FullFIR", "L" CLASS "FIR;");
		if (!(bytes = java_bytes(env, get_obj(env, obj, "Data", "[B"), &len)))
			return INVALID_POINTER;
		*out = fir_parse(bytes, len);
		free(bytes);
		break;
	case FORM_TEXTENCODE:
		obj = get_obj(env, get_obj(env, input, "TextFIR", "L" CLASS "FIR_TEXTENCODE;"), "TextFIR", "Ljava/lang/String;");
		if (!obj)
			return INVALID_POINTER;
		text = (*env)->GetStringUTFChars(env, obj, NULL);
		len = strlen(text) / 2;
		bytes = malloc(len + 1);
		for (i = 0; i < len && hex_digit(text[2 * i]) >= 0 && hex_digit(text[2 * i + 1]) >= 0; i++)
			bytes[i] = (unsigned char)(hex_digit(text[2 * i]) << 4 | hex_digit(text[2 * i + 1]));
		if (i == len && strlen(text) % 2 == 0)
			*out = fir_parse(bytes, len);
		(*env)->ReleaseStringUTFChars(env, obj, text);
		free(bytes);
		break;
	default:
		return UNKNOWN_INPUTFORMAT;
	}
	return *out ? NONE : UNKNOWN_FORMAT;
}

/* Reads an INPUT_FIR that must be of a type: PROCESSED (minutiae) or RAW (images). */
static int typed_fir(JNIEnv *env, jobject input, int type, Fir **f)
{
	int rc = input_fir(env, input, f);
	if (rc == NONE && (*f)->type != type) {
		fir_free(*f);
		*f = NULL;
		rc = type == PROCESSED ? MUST_BE_PROCESSED_DATA : ALREADY_PROCESSED;
	}
	return rc;
}

static int processed_fir(JNIEnv *env, jobject input, Fir **f)
{
	return typed_fir(env, input, PROCESSED, f);
}

static int raw_fir(JNIEnv *env, jobject input, Fir **f)
{
	return typed_fir(env, input, RAW, f);
}

static void take_payload(JNIEnv *env, jobject payload, Fir *f)
{
	jobject data = get_obj(env, payload, "Data", "[B"), text = get_obj(env, payload, "Text", "Ljava/lang/String;");
	unsigned char *bytes;
	int len;
	if (text) {
		const char *s = (*env)->GetStringUTFChars(env, text, NULL);
		fir_set_payload(f, PAYLOAD_TEXT, s, strlen(s));
		(*env)->ReleaseStringUTFChars(env, text, s);
	} else if ((bytes = java_bytes(env, data, &len)) != NULL) {
		fir_set_payload(f, PAYLOAD_DATA, bytes, len);
		free(bytes);
	}
}

static void give_payload(JNIEnv *env, jobject payload, const Fir *f)
{
	if (!payload || f->payType == PAYLOAD_NONE)
		return;
	set_obj(env, payload, "Data", "[B", f->payType == PAYLOAD_DATA ? new_bytes(env, f->pay, f->payLen) : NULL);
	set_obj(env, payload, "Text", "Ljava/lang/String;",
			f->payType == PAYLOAD_TEXT ? (*env)->NewStringUTF(env, (const char *)f->pay) : NULL);
}

/* ---- minutiae and matching ---- */

/* Minutiae of an image: in each cell with ridge detail, the centroid of its dark pixels, the ridge
 * orientation (0-127 over half a turn) and a type by the cell's shade. */
static void extract(const unsigned char *img, int w, int h, Mins *m)
{
	double mean, var = pgm_variance(img, w * h, &mean);
	int size = (w > h ? w : h) + 11, cell, cx, cy, x, y;
	cell = size / 12 > 8 ? size / 12 : 8;
	m->n = 0;
	for (cy = 0; cy + cell <= h; cy += cell) {
		for (cx = 0; cx + cell <= w && m->n < MAXMIN; cx += cell) {
			double cm, cvar, sw = 0, sx = 0, sy = 0, theta;
			unsigned char *block = malloc(cell * cell);
			for (y = 0; y < cell; y++)
				memcpy(block + y * cell, img + (cy + y) * w + cx, cell);
			cvar = pgm_variance(block, cell * cell, &cm);
			free(block);
			if (cvar <= var / 8)
				continue;
			for (y = cy; y < cy + cell; y++) {
				for (x = cx; x < cx + cell; x++) {
					double dark = cm - img[y * w + x];
					if (dark > 0) {
						sw += dark;
						sx += dark * x;
						sy += dark * y;
					}
				}
			}
			theta = pgm_orientation(img, w, h, cx, cy, cx + cell, cy + cell);
			m->x[m->n] = (jint)lround(sx / sw);
			m->y[m->n] = (jint)lround(sy / sw);
			m->dir[m->n] = (jint)lround(theta / M_PI * 128) & 127;
			m->type[m->n] = cm < mean ? 1 : 2;
			m->n++;
		}
	}
}

/* Minutiae of two sets that pair up: position within 4 pixels, direction within 8, the same type. */
static int pairs(const Mins *a, const Mins *b)
{
	char used[MAXMIN] = { 0 };
	int i, j, hits = 0;
	for (i = 0; i < a->n; i++) {
		for (j = 0; j < b->n; j++) {
			int d = abs(a->dir[i] - b->dir[j]);
			if (!used[j] && abs(a->x[i] - b->x[j]) <= 4 && abs(a->y[i] - b->y[j]) <= 4
					&& (d < 64 ? d : 128 - d) <= 8 && a->type[i] == b->type[j]) {
				used[j] = 1;
				hits++;
				break;
			}
		}
	}
	return hits;
}

/* Whether the paired minutiae of two sets make a match at a security level 1-9. */
static int matches(const Mins *a, const Mins *b, int hits, int level)
{
	int least = (a->n < b->n ? a->n : b->n) * (30 + 5 * level) / 100;
	return hits >= (least > 3 ? least : 3);
}

/* Matches two PROCESSED FIRs, sample against sample, leaving out fingers with a nonzero skip[id]: whether
 * they match, with the most paired minutiae and the two samples that gave them. */
static int match_firs(const Fir *a, const Fir *b, const jbyte *skip, int level, int *hits, int *ka, int *kb)
{
	int i, j, n, matched = 0;
	*hits = -1;
	*ka = *kb = 0;
	for (i = 0; i < a->nf * a->ns; i++) {
		for (j = 0; j < b->nf * b->ns; j++) {
			if (skip && ((unsigned)a->fid[i / a->ns] < 11 && skip[a->fid[i / a->ns]]))
				continue;
			if (skip && ((unsigned)b->fid[j / b->ns] < 11 && skip[b->fid[j / b->ns]]))
				continue;
			n = pairs(&a->min[i], &b->min[j]);
			if (n > *hits) {
				*hits = n;
				*ka = i;
				*kb = j;
			}
			matched |= matches(&a->min[i], &b->min[j], n, level);
		}
	}
	if (*hits < 0)
		*hits = 0;
	return matched;
}

/* ---- the engine and its device ---- */

static Engine *engine(jlong handle)
{
	return (Engine *)(intptr_t)handle;
}

static const char *sensor(void)
{
	return getenv("NBIOBSP_SENSOR");
}

static int device_id_ok(jshort id)
{
	return id == DEVICE_AUTO || id == STANDIN_DEVICE;
}

/* Hands a captured image to the window option's CaptureCallback, through its CaptureData. */
static void notify(JNIEnv *env, jobject window, const unsigned char *img, int w, int h, int quality)
{
	jobject callback = get_obj(env, window, "CaptureCallback", "L" CLASS "CAPTURE_CALLBACK;");
	jobject data = get_obj(env, window, "CaptureData", "L" CLASS "CAPTURED_DATA;");
	jclass cls;
	if (!callback || !data)
		return;
	call(env, data, "NativeSetData", "(II[BII)V", w, h, new_bytes(env, img, w * h), NONE, quality);
	cls = (*env)->GetObjectClass(env, callback);
	(*env)->CallIntMethod(env, callback, (*env)->GetMethodID(env, cls, "OnCaptured", "(L" CLASS "CAPTURED_DATA;)I"), data);
}

/* Waits for a finger ns times: a PROCESSED FIR of the samples and a RAW FIR of their images. */
static int capture(JNIEnv *env, Engine *e, int purpose, int ns, int timeout, jobject window, Fir **processed, Fir **raw)
{
	unsigned char *img;
	int j, w, h, quality = 0;
	*processed = *raw = NULL;
	if (!e)
		return INVALID_HANDLE;
	if (!e->opened)
		return DEVICE_NOT_OPENED;
	for (j = 0; j < ns; j++) {
		if (pgm_wait(sensor(), MIN_VAR, timeout < 0 ? e->init[2] : timeout, NULL, &img, &w, &h)) {
			fir_free(*processed);
			fir_free(*raw);
			return CAPTURE_TIMEOUT;
		}
		if (j == 0) {
			*processed = fir_new(PROCESSED, purpose, 1, ns, w, h);
			*raw = fir_new(RAW, purpose, 1, ns, w, h);
			(*processed)->fid[0] = (*raw)->fid[0] = RIGHT_INDEX;
		}
		if (w != (*raw)->w || h != (*raw)->h) {      /* another sensor image size between samples */
			free(img);
			fir_free(*processed);
			fir_free(*raw);
			return FUNCTION_FAIL;
		}
		extract(img, w, h, &(*processed)->min[j]);
		memcpy((*raw)->img + (size_t)j * w * h, img, (size_t)w * h);
		quality += pgm_quality(img, w * h);
		if (window)
			notify(env, window, img, w, h, pgm_quality(img, w * h));
		free(img);
	}
	(*processed)->quality = (*raw)->quality = quality / ns;
	return NONE;
}

/* Hands a capture's FIRs to their handles (the audit one only when asked for) and frees what is left. */
static int give_capture(JNIEnv *env, jobject handle, Fir *processed, jobject auditHandle, Fir *raw)
{
	int rc = put_handle(env, handle, processed);
	if (rc == NONE && auditHandle)
		put_handle(env, auditHandle, raw);
	else
		fir_free(raw);
	return rc;
}

/* The samples of a captured FIR joined to a stored one: the stored fingers, then the captured ones. */
static Fir *join(const Fir *stored, const Fir *captured)
{
	int nf = stored->nf + captured->nf > MAXF ? MAXF : stored->nf + captured->nf;
	int ns = stored->ns > captured->ns ? stored->ns : captured->ns, i, j;
	Fir *f = fir_new(PROCESSED, stored->purpose, nf, ns, captured->w, captured->h);
	f->quality = captured->quality;
	for (i = 0; i < nf; i++) {
		const Fir *from = i < stored->nf ? stored : captured;
		int fi = i < stored->nf ? i : i - stored->nf;
		f->fid[i] = from->fid[fi];
		for (j = 0; j < ns; j++)
			f->min[i * ns + j] = from->min[fi * from->ns + (j < from->ns ? j : from->ns - 1)];
	}
	fir_set_payload(f, stored->payType, stored->pay, stored->payLen);
	return f;
}

FN(Init)(JNIEnv *env, jclass cls, jobject obj)
{
	Engine *e = calloc(1, sizeof(Engine));
	memcpy(e->init, INIT_DEFAULT, sizeof(e->init));
	e->device[0] = e->device[1] = e->device[2] = 50;
	e->presearchRate = 12;
	(*env)->SetLongField(env, obj, field(env, obj, "m_hNBioBSP", "J"), (jlong)(intptr_t)e);
	return NONE;
}

FN(Terminate)(JNIEnv *env, jclass cls, jlong handle)
{
	Engine *e = engine(handle);
	if (!e)
		return INVALID_HANDLE;
	free(e->entries);
	free(e);
	return NONE;
}

FN(SetSkinResource)(JNIEnv *env, jclass cls, jstring path)
{
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	FILE *f = p ? fopen(p, "rb") : NULL;
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f)
		return 0;
	fclose(f);
	return 1;
}

JNIEXPORT void JNICALL Java_com_mivovex_SDK_BSP_NBioBSPJNI_NBioAPI_1NativeGetVersion(JNIEnv *env, jclass cls,
		jlong handle, jobject obj)
{
	if (engine(handle))
		set_obj(env, obj, "m_bspVersion", "Ljava/lang/String;", (*env)->NewStringUTF(env, "1.0000"));
}

/* Hands n int fields of an info object the values. */
static int give_fields(JNIEnv *env, jobject info, const char **names, const jint *values, int n)
{
	int i;
	if (!info)
		return INVALID_POINTER;
	for (i = 0; i < n; i++)
		set_int(env, info, names[i], values[i]);
	return NONE;
}

/* Takes n int fields of an info object into values when each is within its range, else that field's error. */
static int take_fields(JNIEnv *env, jobject info, const char **names, const jint *min, const jint *max,
		const int *errors, jint *values, int n)
{
	jint v[7];
	int i;
	if (!info)
		return INVALID_POINTER;
	for (i = 0; i < n; i++)
		if ((v[i] = get_int(env, info, names[i])) < min[i] || v[i] > max[i])
			return errors[i];
	memcpy(values, v, sizeof(jint) * n);
	return NONE;
}

FN(GetInitInfo)(JNIEnv *env, jclass cls, jlong handle, jobject info)
{
	return engine(handle) ? give_fields(env, info, INIT_FIELDS, engine(handle)->init, 7) : INVALID_HANDLE;
}

FN(SetInitInfo)(JNIEnv *env, jclass cls, jlong handle, jobject info)
{
	return engine(handle) ? take_fields(env, info, INIT_FIELDS, INIT_MIN, INIT_MAX, INIT_ERROR, engine(handle)->init, 7)
		: INVALID_HANDLE;
}

FN(GetCaptureQualityInfo)(JNIEnv *env, jclass cls, jlong handle, jobject info)
{
	return engine(handle) ? give_fields(env, info, QUALITY_FIELDS, engine(handle)->quality, 4) : INVALID_HANDLE;
}

FN(SetCaptureQualityInfo)(JNIEnv *env, jclass cls, jlong handle, jobject info)
{
	return engine(handle) ? take_fields(env, info, QUALITY_FIELDS, PERCENT_MIN, PERCENT_MAX, QUALITY_ERROR,
			engine(handle)->quality, 4) : INVALID_HANDLE;
}

FN(EnumerateDevice)(JNIEnv *env, jclass cls, jlong handle, jobject enumInfo)
{
	Engine *e = engine(handle);
	jobject info;
	if (!e)
		return INVALID_HANDLE;
	if (!enumInfo)
		return INVALID_POINTER;
	call(env, enumInfo, "NativeInit", "(I)V", sensor() ? 1 : 0);
	if (!sensor())
		return NONE;
	info = (*env)->GetObjectArrayElement(env, get_obj(env, enumInfo, "DeviceInfo", "[L" CLASS "DEVICE_INFO_EX;"), 0);
	(*env)->SetShortField(env, info, field(env, info, "DeviceID", "S"), STANDIN_DEVICE);
	(*env)->SetShortField(env, info, field(env, info, "NameID", "S"), STANDIN_DEVICE);
	(*env)->SetShortField(env, info, field(env, info, "Instance", "S"), 0);
	set_obj(env, info, "Name", "Ljava/lang/String;", (*env)->NewStringUTF(env, "NBioBSP stand-in reader"));
	set_obj(env, info, "Description", "Ljava/lang/String;", (*env)->NewStringUTF(env, sensor()));
	return give_fields(env, info, DEVICE_FIELDS, e->device, 3);
}

FN(OpenDevice)(JNIEnv *env, jclass cls, jlong handle, jshort id)
{
	Engine *e = engine(handle);
	if (!e)
		return INVALID_HANDLE;
	if (!device_id_ok(id))
		return INVALID_DEVICE_ID;
	if (!sensor())
		return DEVICE_OPEN_FAIL;
	if (e->opened)
		return DEVICE_ALREADY_OPENED;
	e->opened = 1;
	return NONE;
}

FN(CloseDevice)(JNIEnv *env, jclass cls, jlong handle, jshort id)
{
	Engine *e = engine(handle);
	if (!e)
		return INVALID_HANDLE;
	if (!device_id_ok(id))
		return INVALID_DEVICE_ID;
	if (!e->opened)
		return DEVICE_NOT_OPENED;
	e->opened = 0;
	return NONE;
}

/* The engine of a call that needs the opened device, or the error. */
static int opened(jlong handle, jshort id, Engine **e)
{
	*e = engine(handle);
	if (!*e)
		return INVALID_HANDLE;
	if (!device_id_ok(id))
		return INVALID_DEVICE_ID;
	return (*e)->opened ? NONE : DEVICE_NOT_OPENED;
}

FN(GetDeviceInfo)(JNIEnv *env, jclass cls, jlong handle, jshort id, jobject info)
{
	Engine *e;
	unsigned char *img;
	int w = 0, h = 0, rc = opened(handle, id, &e);
	if (rc != NONE)
		return rc;
	if (!info)
		return INVALID_POINTER;
	free(img = pgm_read(sensor(), &w, &h));
	set_int(env, info, "ImageWidth", img ? w : 0);
	set_int(env, info, "ImageHeight", img ? h : 0);
	return give_fields(env, info, DEVICE_FIELDS, e->device, 3);
}

FN(SetDeviceInfo)(JNIEnv *env, jclass cls, jlong handle, jshort id, jobject info)
{
	Engine *e;
	int rc = opened(handle, id, &e);
	return rc != NONE ? rc : take_fields(env, info, DEVICE_FIELDS, PERCENT_MIN, PERCENT_MAX, DEVICE_ERROR, e->device, 3);
}

FN(AdjustDevice)(JNIEnv *env, jclass cls, jlong handle, jobject window)
{
	Engine *e;
	return opened(handle, DEVICE_AUTO, &e);
}

JNIEXPORT jshort JNICALL Java_com_mivovex_SDK_BSP_NBioBSPJNI_NBioAPI_1NativeGetOpenedDeviceID(JNIEnv *env,
		jclass cls, jlong handle)
{
	return engine(handle) && engine(handle)->opened ? STANDIN_DEVICE : 0;
}

FN(WriteDataToDevice)(JNIEnv *env, jclass cls, jlong handle, jint address, jint data)
{
	Engine *e;
	int i, rc = opened(handle, DEVICE_AUTO, &e);
	if (rc != NONE)
		return rc;
	for (i = 0; i < e->used && e->address[i] != address; i++)
		;
	if (i == MEMORY)
		return FUNCTION_FAIL;
	if (i == e->used)
		e->address[e->used++] = address;
	e->data[i] = data;
	return NONE;
}

FN(ReadDataFromDevice)(JNIEnv *env, jclass cls, jlong handle, jint address, jobject peek)
{
	Engine *e;
	int i, rc = opened(handle, DEVICE_AUTO, &e);
	if (rc != NONE)
		return rc;
	if (!peek)
		return INVALID_POINTER;
	for (i = 0; i < e->used && e->address[i] != address; i++)
		;
	set_value(env, peek, "I", i < e->used ? e->data[i] : 0);
	return NONE;
}

static int finger_on_glass(void)
{
	int w, h;
	unsigned char *img = pgm_finger(sensor(), MIN_VAR, &w, &h);
	free(img);
	return img != NULL;
}

FN(DeviceIoControl)(JNIEnv *env, jclass cls, jlong handle, jint code, jbyteArray buffer)
{
	Engine *e;
	jbyte id[2] = { STANDIN_DEVICE, 0 }, on = (jbyte)finger_on_glass();
	int len, rc = opened(handle, DEVICE_AUTO, &e);
	if (rc != NONE)
		return rc;
	if (code != 0x0101 && code != 0x0202 && code != 0x0103 && code != 0x0203 && code != 0x0301)
		return DEVICE_IO_CONTROL_FAIL;
	len = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
	if (len < (code == 0x0202 ? 2 : code == 0x0103 || code == 0x0203 ? 4 : 1))
		return INVALID_POINTER;
	if (code == 0x0101)         /* SET_SCLED */
		(*env)->GetByteArrayRegion(env, buffer, 0, 1, &e->led);
	else if (code == 0x0202)    /* GET_DEVID */
		(*env)->SetByteArrayRegion(env, buffer, 0, 2, id);
	else if (code == 0x0103)    /* SET_VALUE */
		(*env)->GetByteArrayRegion(env, buffer, 0, 4, e->value);
	else if (code == 0x0203)    /* GET_VALUE */
		(*env)->SetByteArrayRegion(env, buffer, 0, 4, e->value);
	else                        /* CHECK_AUTO_ON_STATUS */
		(*env)->SetByteArrayRegion(env, buffer, 0, 1, &on);
	return NONE;
}

FN(CheckFinger)(JNIEnv *env, jclass cls, jlong handle, jobject up)
{
	Engine *e;
	int rc = opened(handle, DEVICE_AUTO, &e);
	if (rc != NONE)
		return rc;
	if (!up)
		return INVALID_POINTER;
	set_value(env, up, "Z", finger_on_glass());
	return NONE;
}

/* ---- FIR handles ---- */

FN(GetFIRFromHandle)(JNIEnv *env, jclass cls, jlong handle, jobject firHandle, jobject fir, jint format)
{
	Fir *f = handle_fir(env, firHandle);
	jobject header;
	Buf b;
	if (!engine(handle) || !f)
		return INVALID_HANDLE;
	if (format < 1 || format > 6)
		return INVALID_TYPE;
	if (!fir || !(header = get_obj(env, fir, "Header", "L" CLASS "FIR_HEADER;")))
		return INVALID_POINTER;
	b = fir_bytes(f);
	set_int(env, fir, "Format", format);
	(*env)->SetShortField(env, header, field(env, header, "Version", "S"), 1);
	(*env)->SetShortField(env, header, field(env, header, "DataType", "S"), (jshort)f->type);
	(*env)->SetShortField(env, header, field(env, header, "Purpose", "S"), (jshort)f->purpose);
	(*env)->SetShortField(env, header, field(env, header, "Quality", "S"), (jshort)f->quality);
	set_obj(env, fir, "Data", "[B", new_bytes(env, b.p, b.len));
	free(b.p);
	return NONE;
}

FN(GetTextFIRFromHandle)(JNIEnv *env, jclass cls, jlong handle, jobject firHandle, jobject textFir, jint format)
{
	Fir *f = handle_fir(env, firHandle);
	char *text;
	Buf b;
	int i;
	if (!engine(handle) || !f)
		return INVALID_HANDLE;
	if (format < 1 || format > 6)
		return INVALID_TYPE;
	if (!textFir)
		return INVALID_POINTER;
	b = fir_bytes(f);
	text = malloc(b.len * 2 + 1);
	for (i = 0; i < b.len; i++)
		sprintf(text + 2 * i, "%02x", b.p[i]);
	text[2 * b.len] = 0;
	set_obj(env, textFir, "TextFIR", "Ljava/lang/String;", (*env)->NewStringUTF(env, text));
	free(text);
	free(b.p);
	return NONE;
}

FN(FreeFIRHandle)(JNIEnv *env, jclass cls, jlong firHandle)
{
	fir_free((Fir *)(intptr_t)firHandle);
	return NONE;
}

/* ---- capture, enroll, verify ---- */

FN(Capture)(JNIEnv *env, jclass cls, jlong handle, jint purpose, jobject captured, jint timeout, jobject audit,
		jobject window)
{
	Fir *processed, *raw;
	int rc = capture(env, engine(handle), purpose, 1, timeout, window, &processed, &raw);
	return rc != NONE ? rc : give_capture(env, captured, processed, audit, raw);
}

FN(RollCapture)(JNIEnv *env, jclass cls, jlong handle, jint purpose, jobject captured, jint timeout, jobject audit,
		jobject window)
{
	return Java_com_mivovex_SDK_BSP_NBioBSPJNI_NBioAPI_1NativeCapture(env, cls, handle, purpose, captured, timeout,
			audit, window);
}

FN(Enroll)(JNIEnv *env, jclass cls, jlong handle, jobject input, jobject enrolled, jobject payload, jint timeout,
		jobject audit, jobject window)
{
	Fir *processed, *raw, *stored = NULL, *joined;
	int rc = input ? processed_fir(env, input, &stored) : NONE;
	if (rc == NONE)
		rc = capture(env, engine(handle), PURPOSE_ENROLL, engine(handle) ? engine(handle)->init[1] : 1, timeout,
				window, &processed, &raw);
	if (rc != NONE) {
		fir_free(stored);
		return rc;
	}
	if (stored) {
		joined = join(stored, processed);
		fir_free(processed);
		fir_free(stored);
		processed = joined;
	}
	take_payload(env, payload, processed);
	return give_capture(env, enrolled, processed, audit, raw);
}

FN(Process)(JNIEnv *env, jclass cls, jlong handle, jobject input, jobject processedHandle)
{
	Fir *f, *p;
	int k, rc = engine(handle) ? input_fir(env, input, &f) : INVALID_HANDLE;
	if (rc != NONE)
		return rc;
	if (f->type == PROCESSED) {
		fir_free(f);
		return ALREADY_PROCESSED;
	}
	p = fir_new(PROCESSED, f->purpose, f->nf, f->ns, f->w, f->h);
	p->quality = f->quality;
	memcpy(p->fid, f->fid, sizeof(p->fid));
	for (k = 0; k < f->nf * f->ns; k++)
		extract(f->img + (size_t)k * f->w * f->h, f->w, f->h, &p->min[k]);
	fir_set_payload(p, f->payType, f->pay, f->payLen);
	fir_free(f);
	return put_handle(env, processedHandle, p);
}

FN(CreateTemplate)(JNIEnv *env, jclass cls, jlong handle, jobject capturedInput, jobject storedInput, jobject newTemplate,
		jobject payload)
{
	Fir *captured, *stored = NULL, *f;
	int rc = engine(handle) ? processed_fir(env, capturedInput, &captured) : INVALID_HANDLE;
	if (rc == NONE && storedInput && (rc = processed_fir(env, storedInput, &stored)) != NONE)
		fir_free(captured);
	if (rc != NONE)
		return rc;
	f = stored ? join(stored, captured) : fir_copy(captured);
	take_payload(env, payload, f);
	fir_free(captured);
	fir_free(stored);
	return put_handle(env, newTemplate, f);
}

/* Matches a FIR against the stored one: the result into bResult and, on a match, the stored payload. */
static int verify(JNIEnv *env, Engine *e, Fir *a, Fir *stored, jobject bResult, jobject payload, jobject option)
{
	jbyte skip[11] = { 0 };
	jobject noMatch = get_obj(env, option, "NoMatchFinger", "[B");
	int hits, ka, kb, matched;
	if (!bResult)
		return INVALID_POINTER;
	if (noMatch)
		(*env)->GetByteArrayRegion(env, noMatch, 0, 11, skip);
	matched = match_firs(a, stored, skip, e->init[6], &hits, &ka, &kb);
	set_value(env, bResult, "Z", matched);
	if (matched)
		give_payload(env, payload, stored);
	return NONE;
}

FN(Verify)(JNIEnv *env, jclass cls, jlong handle, jobject storedInput, jobject bResult, jobject payload, jint timeout,
		jobject audit, jobject window)
{
	Fir *stored, *processed, *raw;
	int rc = engine(handle) ? processed_fir(env, storedInput, &stored) : INVALID_HANDLE;
	if (rc != NONE)
		return rc;
	rc = capture(env, engine(handle), PURPOSE_VERIFY, 1, timeout, window, &processed, &raw);
	if (rc == NONE) {
		rc = verify(env, engine(handle), processed, stored, bResult, payload, NULL);
		fir_free(processed);
		if (rc == NONE && audit)
			put_handle(env, audit, raw);
		else
			fir_free(raw);
	}
	fir_free(stored);
	return rc;
}

FN(VerifyMatchEx)(JNIEnv *env, jclass cls, jlong handle, jobject input1, jobject input2, jobject bResult,
		jobject payload, jobject option)
{
	Fir *a = NULL, *b = NULL;
	int rc = engine(handle) ? processed_fir(env, input1, &a) : INVALID_HANDLE;
	if (rc == NONE && (rc = processed_fir(env, input2, &b)) == NONE)
		rc = verify(env, engine(handle), a, b, bResult, payload, option);
	fir_free(a);
	fir_free(b);
	return rc;
}

static void give_mins(JNIEnv *env, jobject matchinfo, int which, const Mins *m)
{
	call(env, matchinfo, "NativeSetData", "(I[I[I[I[I)V", which, new_ints(env, m->x, m->n), new_ints(env, m->y, m->n),
			new_ints(env, m->dir, m->n), new_ints(env, m->type, m->n));
}

FN(GetMatchAlignInfo)(JNIEnv *env, jclass cls, jlong handle, jobject input1, jobject input2, jobject matchinfo)
{
	Fir *a = NULL, *b = NULL;
	int hits, ka, kb, rc = engine(handle) ? processed_fir(env, input1, &a) : INVALID_HANDLE;
	if (rc == NONE && (rc = processed_fir(env, input2, &b)) == NONE) {
		if (!matchinfo) {
			rc = INVALID_POINTER;
		} else {
			match_firs(a, b, NULL, engine(handle)->init[6], &hits, &ka, &kb);
			call(env, matchinfo, "NativeInit", "(III)V", hits, a->min[ka].n, b->min[kb].n);
			give_mins(env, matchinfo, 0, &a->min[ka]);
			give_mins(env, matchinfo, 1, &b->min[kb]);
		}
	}
	fir_free(a);
	fir_free(b);
	return rc;
}

/* ---- Export: minutiae, audit images and image formats ---- */

static int conv_type_ok(jint type)
{
	return type >= 0 && type <= 36;     /* EXPORT_MINCONV_TYPE.FDP to ISO */
}

/* The bytes of one Export.DATA or AUDIT sample (malloc'd), with its finger's id, or NULL. */
static unsigned char *sample_data(JNIEnv *env, jobject obj, int i, int j, jbyte *fid, int *len)
{
	jobjectArray fingers = get_obj(env, obj, "FingerData", "[L" CLASS "Export$FINGER_DATA;"), templates;
	jobject finger, temp;
	if (!fingers || i >= (*env)->GetArrayLength(env, fingers) || !(finger = (*env)->GetObjectArrayElement(env, fingers, i)))
		return NULL;
	*fid = get_byte(env, finger, "FingerID");
	templates = get_obj(env, finger, "Template", "[L" CLASS "Export$TEMPLATE_DATA;");
	if (!templates || j >= (*env)->GetArrayLength(env, templates)
			|| !(temp = (*env)->GetObjectArrayElement(env, templates, j)))
		return NULL;
	return java_bytes(env, get_obj(env, temp, "Data", "[B"), len);
}

/* A PROCESSED FIR of one sample from its exported minutiae bytes, or NULL. */
static Fir *import_mins(const unsigned char *bytes, int len)
{
	Buf b = reader(bytes, len);
	Fir *f = fir_new(PROCESSED, PURPOSE_VERIFY, 1, 1, 0, 0);
	take_mins(&b, &f->min[0]);
	if (b.bad || b.len != len) {
		fir_free(f);
		return NULL;
	}
	return f;
}

FN(NBioBSPToFDx)(JNIEnv *env, jclass cls, jlong handle, jobject nbfir, jobject data, jint convType)
{
	Fir *f;
	int i, j, rc = !engine(handle) ? INVALID_HANDLE : !conv_type_ok(convType) ? INVALID_TYPE : !data ? INVALID_POINTER
		: processed_fir(env, nbfir, &f);
	if (rc != NONE)
		return rc;
	call(env, data, "NativeInit", "(BBBB)V", 0, f->nf, f->fid[0], f->ns);
	for (i = 0; i < f->nf; i++) {
		for (j = 0; j < f->ns; j++) {
			Buf b = { 0 };
			put_mins(&b, &f->min[i * f->ns + j]);
			call(env, data, "NativeSetData", "(IIB[B)V", i, j, f->fid[i], new_bytes(env, b.p, b.len));
			free(b.p);
		}
	}
	fir_free(f);
	return NONE;
}

FN(FDxToNBioBSP)(JNIEnv *env, jclass cls, jlong handle, jbyteArray bytes, jint start, jint size, jint convType,
		jobject firHandle)
{
	unsigned char *all;
	Fir *f;
	int len;
	if (!engine(handle))
		return INVALID_HANDLE;
	if (!conv_type_ok(convType))
		return INVALID_TYPE;
	if (!(all = java_bytes(env, bytes, &len)) || start < 0 || size < 0 || start + size > len) {
		free(all);
		return INVALID_POINTER;
	}
	f = import_mins(all + start, size);
	free(all);
	return f ? put_handle(env, firHandle, f) : UNKNOWN_FORMAT;
}

FN(ImportDataToNBioBSP)(JNIEnv *env, jclass cls, jlong handle, jobject data, jint dataType, jint formatType,
		jobject firHandle)
{
	unsigned char *bytes;
	Fir *f, *sample;
	int nf, ns, i, j, len;
	if (!engine(handle))
		return INVALID_HANDLE;
	if (!conv_type_ok(formatType))
		return INVALID_TYPE;
	if (!data)
		return INVALID_POINTER;
	nf = get_byte(env, data, "FingerNum");
	ns = get_byte(env, data, "SamplesPerFinger");
	if (nf < 1 || nf > MAXF || ns < 1 || ns > 2)
		return UNKNOWN_FORMAT;
	f = fir_new(PROCESSED, PURPOSE_VERIFY, nf, ns, 0, 0);
	for (i = 0; i < nf; i++) {
		for (j = 0; j < ns; j++) {
			bytes = sample_data(env, data, i, j, &f->fid[i], &len);
			sample = bytes ? import_mins(bytes, len) : NULL;
			free(bytes);
			if (!sample) {
				fir_free(f);
				return UNKNOWN_FORMAT;
			}
			f->min[i * ns + j] = sample->min[0];
			fir_free(sample);
		}
	}
	return put_handle(env, firHandle, f);
}

FN(NBioBSPToImage)(JNIEnv *env, jclass cls, jlong handle, jobject nbfir, jobject audit)
{
	Fir *f;
	int k, rc = !engine(handle) ? INVALID_HANDLE : !audit ? INVALID_POINTER : raw_fir(env, nbfir, &f);
	if (rc != NONE)
		return rc;
	call(env, audit, "NativeInit", "(BBII)V", f->nf, f->ns, f->w, f->h);
	for (k = 0; k < f->nf * f->ns; k++)
		call(env, audit, "NativeSetData", "(IIB[B)V", k / f->ns, k % f->ns, f->fid[k / f->ns],
				new_bytes(env, f->img + (size_t)k * f->w * f->h, f->w * f->h));
	fir_free(f);
	return NONE;
}

FN(NBioBSPToFeatData)(JNIEnv *env, jclass cls, jlong handle, jobject nbfir, jobject minDatas)
{
	Fir *f;
	int k, rc = !engine(handle) ? INVALID_HANDLE : !minDatas ? INVALID_POINTER : processed_fir(env, nbfir, &f);
	if (rc != NONE)
		return rc;
	call(env, minDatas, "NativeInit", "(BB)V", f->nf, f->ns);
	for (k = 0; k < f->nf * f->ns; k++) {
		const Mins *m = &f->min[k];
		jbyte dir[MAXMIN];
		int i;
		for (i = 0; i < m->n; i++)
			dir[i] = (jbyte)m->dir[i];
		call(env, minDatas, "NativeSetData", "(IIBI[I[I[B)V", k / f->ns, k % f->ns, f->fid[k / f->ns], m->n,
				new_ints(env, m->x, m->n), new_ints(env, m->y, m->n), new_bytes(env, dir, m->n));
	}
	fir_free(f);
	return NONE;
}

FN(ImageToNBioBSP)(JNIEnv *env, jclass cls, jlong handle, jobject audit, jobject firHandle)
{
	unsigned char *img;
	Fir *f;
	int nf, ns, w, h, k, len, quality = 0;
	if (!engine(handle))
		return INVALID_HANDLE;
	if (!audit)
		return INVALID_POINTER;
	nf = get_byte(env, audit, "FingerNum");
	ns = get_byte(env, audit, "SamplesPerFinger");
	w = get_int(env, audit, "ImageWidth");
	h = get_int(env, audit, "ImageHeight");
	if (nf < 1 || nf > MAXF || ns < 1 || ns > 2 || w < 1 || h < 1 || w > 0xffff || h > 0xffff)
		return UNKNOWN_FORMAT;
	f = fir_new(RAW, 6, nf, ns, w, h);      /* FIR_PURPOSE.AUDIT */
	for (k = 0; k < nf * ns; k++) {
		img = sample_data(env, audit, k / ns, k % ns, &f->fid[k / ns], &len);
		if (!img || len != w * h) {
			free(img);
			fir_free(f);
			return UNKNOWN_FORMAT;
		}
		memcpy(f->img + (size_t)k * w * h, img, (size_t)w * h);
		quality += pgm_quality(img, w * h);
		free(img);
	}
	f->quality = quality / (nf * ns);
	return put_handle(env, firHandle, f);
}

FN(ImportBioAPIOpaqueToFIRHandle)(JNIEnv *env, jclass cls, jlong handle, jbyteArray bytes, jobject firHandle)
{
	unsigned char *data;
	Fir *f;
	int len;
	if (!engine(handle))
		return INVALID_HANDLE;
	if (!(data = java_bytes(env, bytes, &len)))
		return INVALID_POINTER;
	f = fir_parse(data, len);
	free(data);
	return f ? put_handle(env, firHandle, f) : UNKNOWN_FORMAT;
}

FN(GetQualityInfo)(JNIEnv *env, jclass cls, jlong handle, jobject nbfir, jobject qualityInfo)
{
	jint quality[2][11] = { { 0 } };
	Fir *f;
	int k, rc = !engine(handle) ? INVALID_HANDLE : !qualityInfo ? INVALID_POINTER : raw_fir(env, nbfir, &f);
	if (rc != NONE)
		return rc;
	for (k = 0; k < f->nf * f->ns; k++)
		if ((unsigned)f->fid[k / f->ns] < 11)
			quality[k % f->ns][f->fid[k / f->ns]] = pgm_quality(f->img + (size_t)k * f->w * f->h, f->w * f->h);
	call(env, qualityInfo, "NativeSetData2", "([I[I)V", new_ints(env, quality[0], 11), new_ints(env, quality[1], 11));
	fir_free(f);
	return NONE;
}

/* A Java image of w * h pixels, malloc'd, or NULL when the array is short. */
static unsigned char *image_bytes(JNIEnv *env, jbyteArray image, int w, int h)
{
	int len = 0;
	unsigned char *bytes = java_bytes(env, image, &len);
	if (w < 1 || h < 1 || len < w * h) {
		free(bytes);
		return NULL;
	}
	return bytes;
}

/* Hands one image to an Export.AUDIT. */
static int give_image(JNIEnv *env, jobject audit, const unsigned char *img, int w, int h)
{
	if (!audit)
		return INVALID_POINTER;
	call(env, audit, "NativeInit", "(BBII)V", 1, 1, w, h);
	call(env, audit, "NativeSetData", "(IIB[B)V", 0, 0, 0, new_bytes(env, img, w * h));
	return NONE;
}

static int give_template(JNIEnv *env, jobject templateData, Buf *b)
{
	if (templateData)
		call(env, templateData, "NativeSetData", "([B)V", new_bytes(env, b->p, b->len));
	free(b->p);
	return templateData ? NONE : INVALID_POINTER;
}

/* The stand-in's WSQ: no WSQ codec, a container of the size and the pixels. */
FN(RawToWSQ)(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jobject wsqData, jfloat bitRate)
{
	unsigned char *img = image_bytes(env, image, w, h);
	Buf b = { 0 };
	if (!img)
		return INVALID_POINTER;
	put(&b, "WSQ0", 4);
	put_int(&b, 4, w);
	put_int(&b, 4, h);
	put(&b, img, w * h);
	free(img);
	return give_template(env, wsqData, &b);
}

FN(WSQToRaw)(JNIEnv *env, jclass cls, jbyteArray wsq, jint size, jobject rawData)
{
	int len = 0, w, h, rc = UNKNOWN_FORMAT;
	unsigned char *bytes = java_bytes(env, wsq, &len);
	Buf b = reader(bytes, size < len ? size : len);
	const unsigned char *mark = take(&b, 4), *img;
	w = take_int(&b, 4);
	h = take_int(&b, 4);
	if (mark && memcmp(mark, "WSQ0", 4) == 0 && w > 0 && h > 0 && (img = take(&b, w * h)) != NULL)
		rc = give_image(env, rawData, img, w, h);
	free(bytes);
	return rc;
}

/* An 8-bit grey BMP: file and info headers, a grey palette, rows bottom-up padded to 4 bytes. */
FN(RawToBMP)(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jobject bmpData)
{
	unsigned char *img = image_bytes(env, image, w, h), zero[3] = { 0 };
	int row = (w + 3) & ~3, i;
	Buf b = { 0 };
	if (!img)
		return INVALID_POINTER;
	put(&b, "BM", 2);
	put_int(&b, 4, 1078 + row * h);
	put_int(&b, 4, 0);
	put_int(&b, 4, 1078);
	put_int(&b, 4, 40);
	put_int(&b, 4, w);
	put_int(&b, 4, h);
	put_int(&b, 2, 1);
	put_int(&b, 2, 8);
	put_int(&b, 4, 0);
	put_int(&b, 4, row * h);
	put_int(&b, 4, 2835);
	put_int(&b, 4, 2835);
	put_int(&b, 4, 256);
	put_int(&b, 4, 0);
	for (i = 0; i < 256; i++)
		put_int(&b, 4, (uint32_t)i * 0x010101);
	for (i = h - 1; i >= 0; i--) {
		put(&b, img + (size_t)i * w, w);
		put(&b, zero, row - w);
	}
	free(img);
	return give_template(env, bmpData, &b);
}

FN(BMPToRaw)(JNIEnv *env, jclass cls, jbyteArray bmp, jint size, jobject rawData)
{
	int len = 0, w, h, row, offset, palette, x, y, rc = UNKNOWN_FORMAT;
	unsigned char *bytes = java_bytes(env, bmp, &len), *img;
	Buf b = reader(bytes, size < len ? size : len);
	const unsigned char *mark = take(&b, 2), *pal, *pixels;
	take(&b, 8);
	offset = take_int(&b, 4);
	palette = 14 + take_int(&b, 4);
	w = take_int(&b, 4);
	h = (int32_t)take_int(&b, 4);
	take(&b, 2);
	if (mark && memcmp(mark, "BM", 2) == 0 && take_int(&b, 2) == 8 && take_int(&b, 4) == 0 && w > 0 && h != 0) {
		row = (w + 3) & ~3;
		b.len = palette;
		pal = take(&b, 1024);
		b.len = offset;
		pixels = take(&b, row * abs(h));
		if (pal && pixels) {
			img = malloc((size_t)w * abs(h));
			for (y = 0; y < abs(h); y++)
				for (x = 0; x < w; x++) {
					const unsigned char *c = pal + 4 * pixels[(h > 0 ? h - 1 - y : y) * row + x];
					img[y * w + x] = (unsigned char)((c[0] + c[1] + c[2]) / 3);
				}
			rc = give_image(env, rawData, img, w, abs(h));
			free(img);
		}
	}
	free(bytes);
	return rc;
}

FN(ResizeRaw)(JNIEnv *env, jclass cls, jbyteArray image, jobject newImage, jint w, jint h, jint newW, jint newH)
{
	unsigned char *img = image_bytes(env, image, w, h), *scaled;
	int x, y, rc;
	if (!img || newW < 1 || newH < 1) {
		free(img);
		return INVALID_POINTER;
	}
	scaled = malloc((size_t)newW * newH);
	for (y = 0; y < newH; y++)
		for (x = 0; x < newW; x++)
			scaled[y * newW + x] = img[(int)((long)y * h / newH) * w + (int)((long)x * w / newW)];
	rc = give_image(env, newImage, scaled, newW, newH);
	free(img);
	free(scaled);
	return rc;
}

/* ---- IndexSearch: a store of (ID, FingerID, SampleNumber, minutiae) per engine ---- */

static int index_engine(jlong handle, Engine **e)
{
	*e = engine(handle);
	return !*e ? INVALID_HANDLE : (*e)->indexOn ? NONE : INDEXSEARCH_INIT_FAIL;
}

FN(InitIndexSearchEngine)(JNIEnv *env, jclass cls, jlong handle)
{
	if (!engine(handle))
		return INVALID_HANDLE;
	engine(handle)->indexOn = 1;
	return NONE;
}

FN(TerminateIndexSearchEngine)(JNIEnv *env, jclass cls, jlong handle)
{
	Engine *e = engine(handle);
	if (!e)
		return INVALID_HANDLE;
	free(e->entries);
	e->entries = NULL;
	e->count = e->indexOn = 0;
	return NONE;
}

FN(GetIndexSearchInitInfo)(JNIEnv *env, jclass cls, jlong handle, jobject info)
{
	Engine *e;
	int rc = index_engine(handle, &e);
	if (rc == NONE && !info)
		rc = INVALID_POINTER;
	if (rc == NONE)
		set_int(env, info, "PresearchRate", e->presearchRate);
	return rc;
}

FN(SetIndexSearchInitInfo)(JNIEnv *env, jclass cls, jlong handle, jobject info)
{
	Engine *e;
	jint rate;
	int rc = index_engine(handle, &e);
	if (rc != NONE || !info)
		return rc != NONE ? rc : INVALID_POINTER;
	if ((rate = get_int(env, info, "PresearchRate")) < 1 || rate > 100)
		return INIT_PRESEARCHRATE;
	e->presearchRate = rate;
	return NONE;
}

static Entry *add_entry(Engine *e)
{
	e->entries = realloc(e->entries, sizeof(Entry) * (e->count + 1));
	return &e->entries[e->count++];
}

FN(AddFIRToIndexSearchDB)(JNIEnv *env, jclass cls, jlong handle, jobject input, jint id, jobject sampleInfo)
{
	Engine *e;
	Fir *f;
	jbyte counts[11] = { 0 };
	jobject countArray;
	int k, rc = index_engine(handle, &e);
	for (k = 0; rc == NONE && k < e->count; k++)
		if (e->entries[k].id == id)
			rc = INDEXSEARCH_DUPLICATED_ID;
	if (rc != NONE || (rc = processed_fir(env, input, &f)) != NONE)
		return rc;
	for (k = 0; k < f->nf * f->ns; k++) {
		Entry *entry = add_entry(e);
		entry->id = id;
		entry->fid = f->fid[k / f->ns];
		entry->sample = k % f->ns;
		entry->min = f->min[k];
		if ((unsigned)entry->fid < 11)
			counts[entry->fid]++;
	}
	fir_free(f);
	if (sampleInfo) {
		set_int(env, sampleInfo, "ID", id);
		if ((countArray = get_obj(env, sampleInfo, "SampleCount", "[B")) != NULL)
			(*env)->SetByteArrayRegion(env, countArray, 0, 11, counts);
	}
	return NONE;
}

static void set_fp_info(JNIEnv *env, jobject fpInfo, const Entry *entry)
{
	set_int(env, fpInfo, "ID", entry->id);
	(*env)->SetByteField(env, fpInfo, field(env, fpInfo, "FingerID", "B"), (jbyte)entry->fid);
	(*env)->SetByteField(env, fpInfo, field(env, fpInfo, "SampleNumber", "B"), (jbyte)entry->sample);
}

FN(IdentifyDataFromIndexSearchDB)(JNIEnv *env, jclass cls, jlong handle, jobject input, jint level, jobject fpInfo,
		jint timeout)
{
	Engine *e;
	Fir *f;
	int k, i, hits, best = -1, bestHits = -1, rc = index_engine(handle, &e);
	if (rc == NONE && (level < 1 || level > 9))
		rc = INIT_SECURITYLEVEL;
	if (rc == NONE && !fpInfo)
		rc = INVALID_POINTER;
	if (rc != NONE || (rc = processed_fir(env, input, &f)) != NONE)
		return rc;
	for (k = 0; k < f->nf * f->ns; k++) {
		for (i = 0; i < e->count; i++) {
			hits = pairs(&f->min[k], &e->entries[i].min);
			if (matches(&f->min[k], &e->entries[i].min, hits, level) && hits > bestHits) {
				best = i;
				bestHits = hits;
			}
		}
	}
	fir_free(f);
	if (best < 0)
		return INDEXSEARCH_IDENTIFY_FAIL;
	set_fp_info(env, fpInfo, &e->entries[best]);
	return NONE;
}

/* Removes the entries of an ID, and of a finger and sample when fpInfo is given (with keep, only looks for
 * them); FUNCTION_FAIL when none is there. */
static int remove_entries(JNIEnv *env, Engine *e, jint id, jobject fpInfo, int keep)
{
	int i, n = 0, found = 0;
	for (i = 0; i < e->count; i++) {
		Entry *entry = &e->entries[i];
		int match = entry->id == id && (!fpInfo || (entry->fid == get_byte(env, fpInfo, "FingerID")
				&& entry->sample == get_byte(env, fpInfo, "SampleNumber")));
		found += match;
		if (!match || keep)
			e->entries[n++] = *entry;
	}
	e->count = n;
	return found ? NONE : FUNCTION_FAIL;
}

FN(RemoveDataFromIndexSearchDB)(JNIEnv *env, jclass cls, jlong handle, jobject fpInfo)
{
	Engine *e;
	int rc = index_engine(handle, &e);
	if (rc == NONE && !fpInfo)
		rc = INVALID_POINTER;
	return rc != NONE ? rc : remove_entries(env, e, get_int(env, fpInfo, "ID"), fpInfo, 0);
}

FN(RemoveUserFromIndexSearchDB)(JNIEnv *env, jclass cls, jlong handle, jint id)
{
	Engine *e;
	int rc = index_engine(handle, &e);
	return rc != NONE ? rc : remove_entries(env, e, id, NULL, 0);
}

FN(ClearIndexSearchDB)(JNIEnv *env, jclass cls, jlong handle)
{
	Engine *e;
	int rc = index_engine(handle, &e);
	if (rc == NONE)
		e->count = 0;
	return rc;
}

/* A store file: the mark "NBIS" and DB_VERSION, the count, then each entry's ID, finger, sample and minutiae. */
FN(SaveIndexSearchDBToFile)(JNIEnv *env, jclass cls, jlong handle, jstring path)
{
	Engine *e;
	Buf b = { 0 };
	FILE *file = NULL;
	const char *p;
	int i, rc = index_engine(handle, &e);
	if (rc != NONE || !path)
		return rc != NONE ? rc : INVALID_POINTER;
	put(&b, "NBIS", 4);
	put_int(&b, 4, DB_VERSION);
	put_int(&b, 4, e->count);
	for (i = 0; i < e->count; i++) {
		put_int(&b, 4, e->entries[i].id);
		put_int(&b, 1, e->entries[i].fid);
		put_int(&b, 1, e->entries[i].sample);
		put_mins(&b, &e->entries[i].min);
	}
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (!(file = fopen(p, "wb")) || fwrite(b.p, 1, b.len, file) != (size_t)b.len)
		rc = INDEXSEARCH_SAVE_DB;
	if (file && fclose(file) != 0)
		rc = INDEXSEARCH_SAVE_DB;
	(*env)->ReleaseStringUTFChars(env, path, p);
	free(b.p);
	return rc;
}

FN(LoadIndexSearchDBFromFile)(JNIEnv *env, jclass cls, jlong handle, jstring path)
{
	Engine *e, loaded = { 0 };
	Buf file = { 0 }, b;
	FILE *f;
	unsigned char chunk[4096];
	const unsigned char *mark;
	const char *p;
	size_t n;
	int i, count, rc = index_engine(handle, &e);
	if (rc != NONE || !path)
		return rc != NONE ? rc : INVALID_POINTER;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f)
		return INDEXSEARCH_LOAD_DB;
	while ((n = fread(chunk, 1, sizeof(chunk), f)) > 0)
		put(&file, chunk, (int)n);
	fclose(f);
	b = reader(file.p, file.len);
	mark = take(&b, 4);
	if (!mark || memcmp(mark, "NBIS", 4) != 0 || take_int(&b, 4) != DB_VERSION) {
		free(file.p);
		return INDEXSEARCH_UNKNOWN_VER;
	}
	count = take_int(&b, 4);
	loaded.count = 0;
	for (i = 0; i < count && !b.bad; i++) {
		Entry *entry = add_entry(&loaded);
		entry->id = (jint)take_int(&b, 4);
		entry->fid = take_int(&b, 1);
		entry->sample = take_int(&b, 1);
		take_mins(&b, &entry->min);
	}
	free(file.p);
	if (b.bad) {
		free(loaded.entries);
		return INDEXSEARCH_LOAD_DB;
	}
	free(e->entries);
	e->entries = loaded.entries;
	e->count = loaded.count;
	return NONE;
}

FN(GetDataCountFromIndexSearchDB)(JNIEnv *env, jclass cls, jlong handle, jobject dataCount)
{
	Engine *e;
	int rc = index_engine(handle, &e);
	if (rc == NONE && !dataCount)
		rc = INVALID_POINTER;
	if (rc == NONE)
		set_value(env, dataCount, "I", e->count);
	return rc;
}

FN(CheckDataExistFromIndexSearchDB)(JNIEnv *env, jclass cls, jlong handle, jobject fpInfo, jobject bResult)
{
	Engine *e;
	int rc = index_engine(handle, &e);
	if (rc == NONE && (!fpInfo || !bResult))
		rc = INVALID_POINTER;
	if (rc == NONE)
		set_value(env, bResult, "Z", remove_entries(env, e, get_int(env, fpInfo, "ID"), fpInfo, 1) == NONE);
	return rc;
}
