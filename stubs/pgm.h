/*
 * Stand-in reader glass, shared by the two stand-in native libraries (libmelvatix, libNBioBSPJNI).
 * The finger on the glass is a binary PGM file (P5, maxval 255); no file, or an image whose pixel
 * variance is under the minimum, means no finger.
 */
#ifndef STANDIN_PGM_H
#define STANDIN_PGM_H

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

/* Reads the next header number of a PGM file, passing over white space and comments. */
static int pgm_number(FILE *f)
{
	int c = fgetc(f), n = 0;
	while (c == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
		if (c == '#')
			while (c != '\n' && c != EOF)
				c = fgetc(f);
		c = fgetc(f);
	}
	if (c < '0' || c > '9')
		return -1;
	while (c >= '0' && c <= '9') {
		n = n * 10 + (c - '0');
		c = fgetc(f);
	}
	return n;
}

/* The pixels of a binary PGM file, malloc'd, or NULL when it can't be read. */
static unsigned char *pgm_read(const char *path, int *width, int *height)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	unsigned char *pixels = NULL;
	int w, h, maxval;
	if (!f)
		return NULL;
	if (fgetc(f) == 'P' && fgetc(f) == '5') {
		w = pgm_number(f);
		h = pgm_number(f);
		maxval = pgm_number(f);
		if (w > 0 && h > 0 && maxval == 255 && (pixels = malloc((size_t)w * h)) != NULL
				&& fread(pixels, 1, (size_t)w * h, f) != (size_t)w * h) {
			free(pixels);
			pixels = NULL;
		}
	}
	fclose(f);
	if (pixels) {
		*width = w;
		*height = h;
	}
	return pixels;
}

/* Mean and variance of n pixels. */
static double pgm_variance(const unsigned char *pixels, int n, double *mean)
{
	double sum = 0, sum2 = 0;
	int i;
	for (i = 0; i < n; i++) {
		sum += pixels[i];
		sum2 += (double)pixels[i] * pixels[i];
	}
	*mean = n > 0 ? sum / n : 0;
	return n > 0 ? sum2 / n - *mean * *mean : 0;
}

/* Image quality 0-100 from its contrast (the pixels' standard deviation). */
static int pgm_quality(const unsigned char *pixels, int n)
{
	double mean, sd = sqrt(pgm_variance(pixels, n, &mean));
	return sd >= 64 ? 100 : (int)(sd * 100 / 64);
}

/* The finger on the glass: its pixels when the file holds one with at least minVar variance, else NULL. */
static unsigned char *pgm_finger(const char *path, double minVar, int *width, int *height)
{
	double mean;
	unsigned char *pixels = pgm_read(path, width, height);
	if (pixels && pgm_variance(pixels, *width * *height, &mean) < minVar) {
		free(pixels);
		pixels = NULL;
	}
	return pixels;
}

/* Ridge orientation, 0 to pi, of the pixels x0 <= x < x1, y0 <= y < y1 of an image, from the pixel gradients. */
static double pgm_orientation(const unsigned char *img, int w, int h, int x0, int y0, int x1, int y1)
{
	double gx, gy, gxx = 0, gyy = 0, gxy = 0;
	int x, y;
	for (y = y0; y < y1; y++) {
		for (x = x0; x < x1; x++) {
			if (x > 0 && y > 0 && x < w - 1 && y < h - 1) {
				gx = img[y * w + x + 1] - img[y * w + x - 1];
				gy = img[(y + 1) * w + x] - img[(y - 1) * w + x];
				gxx += gx * gx;
				gyy += gy * gy;
				gxy += gx * gy;
			}
		}
	}
	return 0.5 * atan2(2 * gxy, gxx - gyy) + M_PI / 2;
}

static void pgm_sleep_ms(int ms)
{
	struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
	nanosleep(&t, NULL);
}

/* Waits up to timeoutMs for a finger, polling the glass; 0 with the pixels, 1 on time-out, 2 when *cancel is set. */
static int pgm_wait(const char *path, double minVar, int timeoutMs, volatile int *cancel,
		unsigned char **pixels, int *width, int *height)
{
	int waited = 0;
	for (;;) {
		if (cancel && *cancel)
			return 2;
		if ((*pixels = pgm_finger(path, minVar, width, height)) != NULL)
			return 0;
		if (waited >= timeoutMs)
			return 1;
		pgm_sleep_ms(10);
		waited += 10;
	}
}

#endif
