/*
 * Gives each JUnit test a fresh temporary PGM file as the sensor's glass, opens the device before
 * the test, and closes and disposes the engine after it. Tests put a seeded finger on the glass,
 * capture it into FIR handles and compare two handles with VerifyMatch, each engine call asserted
 * to return no error.
 */
package com.mivovex.SDK.BSP;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.mivovex.SDK.BSP.NBioBSPJNI.ERROR;
import com.mivovex.SDK.BSP.NBioBSPJNI.FIR_HANDLE;
import com.mivovex.SDK.BSP.NBioBSPJNI.FIR_PURPOSE;
import com.mivovex.SDK.BSP.NBioBSPJNI.INPUT_FIR;

import fingers.Fingers;

/** An NBioBSPJNI engine with the stand-in reader opened, its sensor on a glass of {@link Fingers}. */
public abstract class ReaderCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected NBioBSPJNI bsp;
	protected Path glass;

	@Before
	public void open() throws IOException {
		glass = folder.getRoot().toPath().resolve("glass.pgm");
		Fingers.place(glass, Fingers.blank());
		// The glass holds a blank image and the sensor variable points at it before the engine is
		// built and the device opened.
		Fingers.sensor(glass);
		bsp = new NBioBSPJNI();
		assertEquals(ERROR.NBioAPIERROR_NONE, bsp.OpenDevice());
	}

	@After
	public void close() {
		bsp.CloseDevice();
		bsp.dispose();
	}

	/** Captures the finger of a seed: its PROCESSED FIR, and its RAW one into audit when given. */
	protected FIR_HANDLE capture(long seed, int noise, FIR_HANDLE audit) throws IOException {
		// The same seed and noise always give the same pixels, replacing the file whole.
		Fingers.place(glass, Fingers.image(seed, noise));
		FIR_HANDLE captured = bsp.new FIR_HANDLE();
		assertEquals(ERROR.NBioAPIERROR_NONE, bsp.Capture(FIR_PURPOSE.VERIFY, captured, 1000, audit, null));
		return captured;
	}

	protected INPUT_FIR input(FIR_HANDLE handle) {
		INPUT_FIR input = bsp.new INPUT_FIR();
		input.SetFIRHandle(handle);
		return input;
	}

	@SuppressWarnings("removal")
	protected boolean match(FIR_HANDLE captured, FIR_HANDLE stored) {
		// VerifyMatch reports its outcome through this object, which is unboxed on return.
		Boolean result = new Boolean(false);
		assertEquals(ERROR.NBioAPIERROR_NONE, bsp.VerifyMatch(input(captured), input(stored), result, null));
		return result;
	}
}
