/*
 * Stand-in for the native library melvatix, the MelvaTix fingerprint reader's SDK, which can't be had:
 * MelvaTix_2 calls it through JNA. The reader sits at the port that SetSerialCommPort names, and the
 * binary PGM file at that path is the finger on its glass (see pgm.h). A template is a grid of the
 * image's cells, each cell's ridge orientation from the pixel gradients, as text; its quality is the
 * image's contrast, a score 0-100 the mean difference of two templates' orientations; the device's store,
 * id -> template, lives in memory. No real fingerprint science.
 */
#include <stdint.h>
#include <string.h>
#include "pgm.h"

/* RetCode */
enum {
	WARNING_OVERWRITING_TEMPLATE = 3, WARNING_NO_IDS_ON_DEVICE = 2, WARNING_ALREADY_INIT = 1, SUCCESS = 0,
	ERROR_UNKNOWN = -1, ERROR_NO_DEVICE = -2, ERROR_NULL_ARGUMENT = -3, ERROR_INVALID_ARGUMENT = -4,
	ERROR_CAPTURE = -5, ERROR_CAPTURE_TIMEOUT = -6, ERROR_COMM_USB = -7, ERROR_IO_ON_HOST = -8,
	ERROR_TEMPLATE_ALREADY_ENROLLED = -9, ERROR_MERGING = -10, ERROR_MATCHING = -11, ERROR_INVALID_FW_FILE = -12,
	ERROR_NO_SPACE_LEFT_ON_DEVICE = -13, ERROR_NO_TEMPLATE_WITH_ID = -14, ERROR_INVALID_ERRNO = -15,
	ERROR_UNAVAILABLE_FEATURE = -16, ERROR_PREVIOUS_FW_VERSION = -17, ERROR_NOT_IDENTIFIED = -18,
	ERROR_BUSY = -19, ERROR_CAPTURE_CANCELED = -20, ERROR_NO_FINGER_DETECTED = -21
};

/* ConfigParam */
enum { MIN_VAR = 1, SIMILIARITY_THRESHOLD = 2, BUZZER_ON = 4, TEMPLATE_FORMAT = 5, ROTATION = 6, DETECT_TIMEOUT = 7 };

#define GRID 8                       /* a template is GRID x GRID cell orientations */
#define TEMPLATE_LEN (4 + GRID * GRID * 2)

typedef struct {
	int64_t id;
	char *temp;
} Stored;

static char s_port[4096];
static int s_hasPort, s_init;
static volatile int s_cancel;
static long s_params[8] = { 0, 100, 60, 0, 1, 0, 0, 3000 };
static int s_fw[3] = { 1, 0, 0 };
static Stored *s_store;
static int s_count;

static char *copy_string(const char *s)
{
	char *c = malloc(strlen(s) + 1);
	return strcpy(c, s);
}

/* A template from an image: "MTX:" then each cell's ridge orientation (0-255 over half a turn), from the
 * pixel gradients, in hex. */
static char *make_template(int width, int height, const unsigned char *image, int *quality)
{
	char *temp = malloc(TEMPLATE_LEN + 1);
	int gx, gy;
	strcpy(temp, "MTX:");
	for (gy = 0; gy < GRID; gy++) {
		for (gx = 0; gx < GRID; gx++) {
			double theta = pgm_orientation(image, width, height, gx * width / GRID, gy * height / GRID,
					(gx + 1) * width / GRID, (gy + 1) * height / GRID);
			sprintf(temp + 4 + (gy * GRID + gx) * 2, "%02x", (int)lround(theta / M_PI * 256) & 255);
		}
	}
	if (quality)
		*quality = pgm_quality(image, width * height);
	return temp;
}

/* The cells of a template; -1 when it is malformed. */
static int parse_template(const char *temp, int *cells)
{
	int i;
	unsigned v;
	if (!temp || strlen(temp) != TEMPLATE_LEN || strncmp(temp, "MTX:", 4) != 0)
		return -1;
	for (i = 0; i < GRID * GRID; i++) {
		char hex[3] = { temp[4 + i * 2], temp[5 + i * 2], 0 };
		if (!strchr("0123456789abcdef", hex[0]) || !strchr("0123456789abcdef", hex[1]) || sscanf(hex, "%2x", &v) != 1)
			return -1;
		cells[i] = (int)v;
	}
	return 0;
}

/* Score 0-100 of two templates from the mean difference of their cells' orientations: 0 at 45 degrees. */
static int score_cells(const int *a, const int *b)
{
	int i, d, diff = 0, score;
	for (i = 0; i < GRID * GRID; i++) {
		d = abs(a[i] - b[i]);
		diff += d < 128 ? d : 256 - d;
	}
	score = 100 - diff * 100 / (GRID * GRID * 64);
	return score < 0 ? 0 : score;
}

static int score_templates(const char *t1, const char *t2, int *score)
{
	int a[GRID * GRID], b[GRID * GRID];
	if (!t1 || !t2 || !score)
		return ERROR_NULL_ARGUMENT;
	if (parse_template(t1, a) || parse_template(t2, b))
		return ERROR_INVALID_ARGUMENT;
	*score = score_cells(a, b);
	return SUCCESS;
}

static Stored *find(int64_t id)
{
	int i;
	for (i = 0; i < s_count; i++)
		if (s_store[i].id == id)
			return &s_store[i];
	return NULL;
}

static void store(int64_t id, char *temp)
{
	Stored *s = find(id);
	if (s) {
		free(s->temp);
	} else {
		s_store = realloc(s_store, sizeof(Stored) * (s_count + 1));
		s = &s_store[s_count++];
		s->id = id;
	}
	s->temp = temp;
}

/* Waits for a finger on the glass: its image and template (either may be NULL when not wanted). */
static int capture(unsigned char **image, int *width, int *height, char **temp, int *quality)
{
	unsigned char *pixels;
	int w, h, rc;
	if (!s_init)
		return ERROR_NO_DEVICE;
	s_cancel = 0;
	rc = pgm_wait(s_port, (double)s_params[MIN_VAR], (int)s_params[DETECT_TIMEOUT], &s_cancel, &pixels, &w, &h);
	if (rc)
		return rc == 1 ? ERROR_CAPTURE_TIMEOUT : ERROR_CAPTURE_CANCELED;
	if (temp)
		*temp = make_template(w, h, pixels, quality);
	if (width)
		*width = w;
	if (height)
		*height = h;
	if (image)
		*image = pixels;
	else
		free(pixels);
	return SUCCESS;
}

int MELVATIX_SetSerialCommPort(const char *commPort)
{
	if (!commPort)
		return ERROR_NULL_ARGUMENT;
	snprintf(s_port, sizeof(s_port), "%s", commPort);
	s_hasPort = commPort[0] != '\0';
	return SUCCESS;
}

int MELVATIX_Init(void)
{
	if (!s_hasPort)
		return ERROR_NO_DEVICE;
	if (s_init)
		return WARNING_ALREADY_INIT;
	s_init = 1;
	return SUCCESS;
}

int MELVATIX_Terminate(void)
{
	if (!s_init)
		return ERROR_NO_DEVICE;
	s_init = 0;
	return SUCCESS;
}

int MELVATIX_CaptureImage(unsigned char **image, int *width, int *height)
{
	return capture(image, width, height, NULL, NULL);
}

int MELVATIX_CaptureImageAndTemplate(char **temp, unsigned char **image, int *width, int *height, int *quality)
{
	return capture(image, width, height, temp, quality);
}

int MELVATIX_CaptureAndEnroll(int64_t id)
{
	char *temp;
	int rc;
	if (s_init && find(id))
		return ERROR_TEMPLATE_ALREADY_ENROLLED;
	if ((rc = capture(NULL, NULL, NULL, &temp, NULL)) == SUCCESS)
		store(id, temp);
	return rc;
}

int MELVATIX_CaptureAndIdentify(int64_t *id, int *score, int *quality)
{
	char *temp;
	int i, s, best = -1, rc = capture(NULL, NULL, NULL, &temp, quality);
	if (rc != SUCCESS)
		return rc;
	for (i = 0; i < s_count; i++) {
		if (score_templates(temp, s_store[i].temp, &s) == SUCCESS && s >= s_params[SIMILIARITY_THRESHOLD]
				&& (best < 0 || s > *score)) {
			best = i;
			*score = s;
		}
	}
	free(temp);
	if (best < 0)
		return ERROR_NOT_IDENTIFIED;
	*id = s_store[best].id;
	return SUCCESS;
}

int MELVATIX_CaptureAndMatch(int64_t id, int *score, int *quality)
{
	char *temp;
	int rc;
	if (s_init && !find(id))
		return ERROR_NO_TEMPLATE_WITH_ID;
	if ((rc = capture(NULL, NULL, NULL, &temp, quality)) != SUCCESS)
		return rc;
	rc = score_templates(temp, find(id)->temp, score);
	free(temp);
	return rc;
}

int MELVATIX_CheckFingerprint(unsigned char **image, int *width, int *height)
{
	if (!s_init)
		return ERROR_NO_DEVICE;
	*image = pgm_finger(s_port, (double)s_params[MIN_VAR], width, height);
	return *image ? SUCCESS : ERROR_NO_FINGER_DETECTED;
}

int MELVATIX_CancelCapture(void)
{
	if (!s_init)
		return ERROR_NO_DEVICE;
	s_cancel = 1;
	return SUCCESS;
}

int MELVATIX_ExtractTemplateFromImage(int width, int height, const unsigned char *image, char **temp, int *quality)
{
	if (!image || !temp)
		return ERROR_NULL_ARGUMENT;
	if (width < GRID || height < GRID)
		return ERROR_INVALID_ARGUMENT;
	*temp = make_template(width, height, image, quality);
	return SUCCESS;
}

int MELVATIX_MergeTemplates(const char *t1, const char *t2, const char *t3, char **temp)
{
	int a[GRID * GRID], b[GRID * GRID], c[GRID * GRID], i;
	if (!t1 || !t2 || !t3 || !temp)
		return ERROR_NULL_ARGUMENT;
	if (parse_template(t1, a) || parse_template(t2, b) || parse_template(t3, c))
		return ERROR_INVALID_ARGUMENT;
	if (score_cells(a, b) < s_params[SIMILIARITY_THRESHOLD] || score_cells(a, c) < s_params[SIMILIARITY_THRESHOLD]
			|| score_cells(b, c) < s_params[SIMILIARITY_THRESHOLD])
		return ERROR_MERGING;
	*temp = malloc(TEMPLATE_LEN + 1);
	strcpy(*temp, "MTX:");
	for (i = 0; i < GRID * GRID; i++) {
		double k = M_PI / 128, sx = cos(a[i] * k) + cos(b[i] * k) + cos(c[i] * k);
		double sy = sin(a[i] * k) + sin(b[i] * k) + sin(c[i] * k);
		sprintf(*temp + 4 + i * 2, "%02x", (int)lround(atan2(sy, sx) / k) & 255);
	}
	return SUCCESS;
}

int MELVATIX_MatchTemplates(const char *t1, const char *t2, int *score)
{
	return score_templates(t1, t2, score);
}

int MELVATIX_MatchTemplateByID(int64_t id, const char *temp, int *score)
{
	if (!s_init)
		return ERROR_NO_DEVICE;
	if (!find(id))
		return ERROR_NO_TEMPLATE_WITH_ID;
	return score_templates(temp, find(id)->temp, score);
}

int MELVATIX_GetTemplateIDs(int64_t **ids, int *len)
{
	int i;
	if (!s_init)
		return ERROR_NO_DEVICE;
	*len = s_count;
	if (s_count == 0) {
		*ids = NULL;
		return WARNING_NO_IDS_ON_DEVICE;
	}
	*ids = malloc(sizeof(int64_t) * s_count);
	for (i = 0; i < s_count; i++)
		(*ids)[i] = s_store[i].id;
	return SUCCESS;
}

int MELVATIX_GetTemplate(int64_t id, char **temp)
{
	if (!s_init)
		return ERROR_NO_DEVICE;
	if (!find(id))
		return ERROR_NO_TEMPLATE_WITH_ID;
	*temp = copy_string(find(id)->temp);
	return SUCCESS;
}

int MELVATIX_SaveTemplate(int64_t id, const char *temp)
{
	int cells[GRID * GRID], existed;
	if (!s_init)
		return ERROR_NO_DEVICE;
	if (!temp)
		return ERROR_NULL_ARGUMENT;
	if (parse_template(temp, cells))
		return ERROR_INVALID_ARGUMENT;
	existed = find(id) != NULL;
	store(id, copy_string(temp));
	return existed ? WARNING_OVERWRITING_TEMPLATE : SUCCESS;
}

int MELVATIX_DeleteTemplate(int64_t id)
{
	Stored *s;
	if (!s_init)
		return ERROR_NO_DEVICE;
	if (!(s = find(id)))
		return ERROR_NO_TEMPLATE_WITH_ID;
	free(s->temp);
	*s = s_store[--s_count];
	return SUCCESS;
}

int MELVATIX_DeleteAllTemplates(void)
{
	if (!s_init)
		return ERROR_NO_DEVICE;
	while (s_count > 0)
		free(s_store[--s_count].temp);
	return SUCCESS;
}

static int known_parameter(int parameter)
{
	return parameter == MIN_VAR || parameter == SIMILIARITY_THRESHOLD || parameter == BUZZER_ON
		|| parameter == TEMPLATE_FORMAT || parameter == ROTATION || parameter == DETECT_TIMEOUT;
}

int MELVATIX_SetParameter(int parameter, const char *value)
{
	char *end;
	long v;
	if (!s_init)
		return ERROR_NO_DEVICE;
	if (!value)
		return ERROR_NULL_ARGUMENT;
	v = strtol(value, &end, 10);
	if (!known_parameter(parameter) || *value == '\0' || *end != '\0')
		return ERROR_INVALID_ARGUMENT;
	s_params[parameter] = v;
	return SUCCESS;
}

int MELVATIX_GetParameter(int parameter, char **value)
{
	char text[32];
	if (!s_init)
		return ERROR_NO_DEVICE;
	if (!known_parameter(parameter))
		return ERROR_INVALID_ARGUMENT;
	snprintf(text, sizeof(text), "%ld", s_params[parameter]);
	*value = copy_string(text);
	return SUCCESS;
}

int MELVATIX_GetDeviceInfo(char **version, char **serialNumber, char **model)
{
	char text[48];
	if (!s_init)
		return ERROR_NO_DEVICE;
	snprintf(text, sizeof(text), "%d.%d.%d", s_fw[0], s_fw[1], s_fw[2]);
	*version = copy_string(text);
	*serialNumber = copy_string("MTX-STANDIN-0001");
	*model = copy_string("MelvaTix stand-in reader");
	return SUCCESS;
}

int MELVATIX_UpdateFirmware(const char *filePath)
{
	FILE *f;
	int v[3], n, i;
	if (!s_init)
		return ERROR_NO_DEVICE;
	if (!filePath)
		return ERROR_NULL_ARGUMENT;
	if (!(f = fopen(filePath, "r")))
		return ERROR_IO_ON_HOST;
	n = fscanf(f, "%d.%d.%d", &v[0], &v[1], &v[2]);
	fclose(f);
	if (n != 3)
		return ERROR_INVALID_FW_FILE;
	for (i = 0; i < 3 && v[i] == s_fw[i]; i++)
		;
	if (i == 3 || v[i] < s_fw[i])
		return ERROR_PREVIOUS_FW_VERSION;
	memcpy(s_fw, v, sizeof(v));
	return SUCCESS;
}

int MELVATIX_GetErrorMessage(int code, char **message)
{
	static const char *messages[] = {
		"Template with that id overwritten", "There are no IDs on the device", "SDK is already initialized",
		"Success", "Unknown error", "No device", "Null argument", "Invalid argument", "Capture error",
		"Capture timed out", "USB communication error", "I/O error on the host", "Template already enrolled",
		"Templates could not be merged", "Matching error", "Invalid firmware file", "No space left on device",
		"No template with that id", "Invalid error number", "Feature unavailable",
		"Firmware version is not newer", "Finger not identified", "Device busy", "Capture canceled",
		"No finger detected"
	};
	if (!message)
		return ERROR_NULL_ARGUMENT;
	if (code > WARNING_OVERWRITING_TEMPLATE || code < ERROR_NO_FINGER_DETECTED)
		return ERROR_INVALID_ERRNO;
	*message = copy_string(messages[WARNING_OVERWRITING_TEMPLATE - code]);
	return SUCCESS;
}

int MELVATIX_FreeByteArray(void *ptr)
{
	free(ptr);
	return SUCCESS;
}

int MELVATIX_FreeString(void *ptr)
{
	free(ptr);
	return SUCCESS;
}

int MELVATIX_FreeIDArray(void *ptr)
{
	free(ptr);
	return SUCCESS;
}
