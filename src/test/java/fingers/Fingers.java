package fingers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

/** Finger images for the stand-in readers: binary PGM files of SIZE x SIZE pixels. */
public final class Fingers {
	public static final int SIZE = 256;

	private interface LibC extends Library {
		LibC INSTANCE = Native.load(Platform.C_LIBRARY_NAME, LibC.class);

		int setenv(String name, String value, int overwrite);

		int unsetenv(String name);
	}

	private Fingers() {
	}

	/**
	 * The finger of a seed: ridges 8-10 px apart, as a 500 dpi reader sees them, in rings around a centre on
	 * the glass, with pixel noise of the given amplitude. The centres of seeds lie a golden angle apart on a
	 * circle around the middle, so that near seeds give far centres.
	 */
	public static byte[] image(long seed, int noise) {
		Random ridges = new Random(seed);
		// A separate stream for noise leaves the ridges of a seed the same at every noise level.
		Random grain = new Random(seed * 31 + noise);
		// 2.4 rad is about the golden angle; centres lie 51.2 px from the middle.
		double cx = SIZE * (0.5 + 0.2 * Math.cos(seed * 2.4)), cy = SIZE * (0.5 + 0.2 * Math.sin(seed * 2.4));
		double f = 2 * Math.PI / (8 + ridges.nextDouble() * 2), p = ridges.nextDouble() * 6;
		byte[] pixels = new byte[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				double v = 128 + 80 * Math.sin(f * Math.hypot(x - cx, y - cy) + p);
				if (noise > 0) {
					v += grain.nextInt(2 * noise + 1) - noise;
				}
				// Clamp before the cast; 255 becomes byte -1, read back unsigned.
				pixels[y * SIZE + x] = (byte) Math.max(0, Math.min(255, Math.round(v)));
			}
		}
		return pixels;
	}

	/** An empty glass: one grey level, no finger. */
	public static byte[] blank() {
		byte[] pixels = new byte[SIZE * SIZE];
		Arrays.fill(pixels, (byte) 128);
		return pixels;
	}

	/** Points the NBioBSP stand-in's sensor (NBIOBSP_SENSOR) at the glass, or unsets it with null. */
	public static void sensor(Path glass) {
		if (glass == null) {
			LibC.INSTANCE.unsetenv("NBIOBSP_SENSOR");
		} else {
			// Java cannot change its own environment, so setenv goes through libc, where native
			// code reads it; 1 replaces any earlier value.
			LibC.INSTANCE.setenv("NBIOBSP_SENSOR", glass.toString(), 1);
		}
	}

	/** Puts the pixels on the glass at path. */
	public static void place(Path path, byte[] pixels) throws IOException {
		byte[] header = ("P5\n" + SIZE + " " + SIZE + "\n255\n").getBytes(StandardCharsets.US_ASCII);
		byte[] file = Arrays.copyOf(header, header.length + pixels.length);
		System.arraycopy(pixels, 0, file, header.length, pixels.length);
		Path next = path.resolveSibling(path.getFileName() + ".next");
		Files.write(next, file);
		// Writing to a sibling and renaming means a reader never sees a half-written image; the
		// sibling stays in the same directory so ATOMIC_MOVE can work.
		Files.move(next, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
