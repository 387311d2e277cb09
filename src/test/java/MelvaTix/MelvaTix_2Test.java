/*
 * Exercises the MelvaTix_2 reader end to end, with a temporary image file acting as the serial
 * port and sensor glass. Before each test, connect places a blank image on the glass, points the
 * port at it, initialises, clears stored templates and sets a similarity threshold of 60 and a
 * 3000 ms detect timeout; disconnect terminates afterwards. Tests simulate placing a finger by
 * rewriting the glass with Fingers.place. They rely on a noisy image of a seed scoring at least 90
 * against that seed, and on a different seed scoring below 60. SetSerialCommPort, Init and
 * Terminate are static, so the connection is shared by every reader instance.
 */
package MelvaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fingers.Fingers;

/** MelvaTix_2 through the stand-in melvatix library, on the finger images of {@link Fingers}. */
public class MelvaTix_2Test {
	/**
	 * Each test gets a fresh root folder that is deleted afterwards, so glass and firmware files
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final MelvaTix_2 reader = new MelvaTix_2();
	/**
	 * Whatever image bytes this file holds are what the next check or capture sees.
	 */
	private Path glass;

	@Before
	public void connect() throws Exception {
		glass = folder.getRoot().toPath().resolve("glass.pgm");
		// A blank image first, so no finger is detected until a test places one.
		Fingers.place(glass, Fingers.blank());
		// The port must be set before Init, since Init opens the port last set; connecting shows
		// that an empty port makes Init fail.
		assertEquals(RetCode.SUCCESS, MelvaTix_2.SetSerialCommPort(glass.toString()));
		assertEquals(RetCode.SUCCESS, MelvaTix_2.Init());
		// Clearing makes the id assertions, such as enrolling 7 succeeding or the store listing
		// exactly 1 and 2, independent of templates saved by earlier tests.
		reader.DeleteAllTemplates();
		// The tests' "below 60" assertions mirror this threshold.
		reader.SetParameter(ConfigParam.SIMILIARITY_THRESHOLD, "60");
		reader.SetParameter(ConfigParam.DETECT_TIMEOUT, "3000");
	}

	@After
	public void disconnect() {
		// Terminating even after a failed test lets the next connect's Init return SUCCESS instead
		// of WARNING_ALREADY_INIT.
		MelvaTix_2.Terminate();
	}

	/**
	 * Builds a template straight from a generated SIZE by SIZE image without touching the glass;
	 * the seed picks the finger and noise varies the sample.
	 */
	private Template extract(long seed, int noise) {
		return reader.ExtractTemplateFromImage(Fingers.SIZE, Fingers.SIZE, Fingers.image(seed, noise));
	}

	@Test
	public void connecting() throws Exception {
		// A second Init only warns; once terminated, instance calls and a repeated Terminate both
		// report ERROR_NO_DEVICE.
		assertEquals(RetCode.WARNING_ALREADY_INIT, MelvaTix_2.Init());
		assertEquals(RetCode.SUCCESS, MelvaTix_2.Terminate());
		assertEquals(RetCode.ERROR_NO_DEVICE, reader.GetTemplateIDs().getRetCode());
		assertEquals(RetCode.ERROR_NO_DEVICE, MelvaTix_2.Terminate());
		// The setter accepts an empty port, but Init then finds no device.
		assertEquals(RetCode.SUCCESS, MelvaTix_2.SetSerialCommPort(""));
		assertEquals(RetCode.ERROR_NO_DEVICE, MelvaTix_2.Init());

		// A non-ASCII folder name checks that the port path reaches the device intact; the check
		// then returns exactly the placed bytes.
		Path port = folder.newFolder("сканер").toPath().resolve("glass.pgm");
		Fingers.place(port, Fingers.image(1, 0));
		assertEquals(RetCode.SUCCESS, MelvaTix_2.SetSerialCommPort(port.toString()));
		assertEquals(RetCode.SUCCESS, MelvaTix_2.Init());
		assertArrayEquals(Fingers.image(1, 0), reader.CheckFingerprint().getImageBuffer());
	}

	@Test
	public void errorMessages() {
		Set<String> messages = new HashSet<>();
		for (RetCode code : RetCode.values()) {
			// Set.add returns false on a duplicate, so every code must have a distinct message;
			// the code name labels the failure.
			assertTrue(code.name(), messages.add(MelvaTix_2.GetErrorMessage(code)));
		}
		assertFalse(messages.contains(""));
		assertEquals("No template with that id", MelvaTix_2.GetErrorMessage(RetCode.ERROR_NO_TEMPLATE_WITH_ID));
	}

	@Test
	public void captureImageAndCheckFingerprint() throws Exception {
		// A short timeout keeps both blank-glass failures fast; check and capture report different
		// codes for the same empty glass.
		reader.SetParameter(ConfigParam.DETECT_TIMEOUT, "100");
		assertEquals(RetCode.ERROR_NO_FINGER_DETECTED, reader.CheckFingerprint().getRetCode());
		assertEquals(RetCode.ERROR_CAPTURE_TIMEOUT, reader.CaptureImage().getRetCode());

		byte[] finger = Fingers.image(1, 0);
		Fingers.place(glass, finger);
		Image checked = reader.CheckFingerprint();
		assertEquals(RetCode.SUCCESS, checked.getRetCode());
		assertArrayEquals(finger, checked.getImageBuffer());
		Image captured = reader.CaptureImage();
		assertEquals(RetCode.SUCCESS, captured.getRetCode());
		assertEquals(Fingers.SIZE, captured.getWidth());
		assertEquals(Fingers.SIZE, captured.getHeight());
		assertArrayEquals(finger, captured.getImageBuffer());
	}

	@Test
	public void captureImageAndTemplate() throws Exception {
		Fingers.place(glass, Fingers.image(1, 0));
		ImageAndTemplate captured = reader.CaptureImageAndTemplate();
		assertEquals(RetCode.SUCCESS, captured.getRetCode());
		assertArrayEquals(Fingers.image(1, 0), captured.getImageBuffer());
		// The template captured from the glass must equal one extracted from the same image, so
		// extraction is deterministic.
		assertEquals(extract(1, 0).getTemplate(), captured.getTemplateString());
		assertTrue(captured.getQuality() > 0);
	}

	@Test
	public void enrollIdentifyAndMatch() throws Exception {
		Fingers.place(glass, Fingers.image(1, 0));
		assertEquals(RetCode.SUCCESS, reader.CaptureAndEnroll(7));
		// Re-enrolling an id that is already in use is refused even for the same finger.
		assertEquals(RetCode.ERROR_TEMPLATE_ALREADY_ENROLLED, reader.CaptureAndEnroll(7));
		Fingers.place(glass, Fingers.image(2, 0));
		assertEquals(RetCode.SUCCESS, reader.CaptureAndEnroll(8));

		// Seed 1 with noise 6 is a varied sample of the finger enrolled as 7.
		Fingers.place(glass, Fingers.image(1, 6));
		IdentifyResult identified = reader.CaptureAndIdentify();
		assertEquals(RetCode.SUCCESS, identified.getRetCode());
		assertEquals(7, identified.getId());
		assertTrue(identified.getScore() >= 90);
		MatchResult same = reader.CaptureAndMatch(7);
		assertEquals(RetCode.SUCCESS, same.getRetCode());
		assertTrue(same.getScore() >= 90);
		// The same sample against the other finger's id scores under the threshold of 60.
		assertTrue(reader.CaptureAndMatch(8).getScore() < 60);
		assertEquals(RetCode.ERROR_NO_TEMPLATE_WITH_ID, reader.CaptureAndMatch(99).getRetCode());

		Fingers.place(glass, Fingers.image(3, 0));
		// Seed 3 was never enrolled, so identification fails.
		assertEquals(RetCode.ERROR_NOT_IDENTIFIED, reader.CaptureAndIdentify().getRetCode());
	}

	@Test
	public void extractAndMatchTemplates() {
		Template finger = extract(1, 0);
		Template again = reader.ExtractTemplateFromImage(new Image(Fingers.image(1, 6), Fingers.SIZE, Fingers.SIZE));
		Template other = extract(2, 0);
		assertEquals(RetCode.SUCCESS, again.getRetCode());
		assertTrue(again.getQuality() > 0);
		assertTrue(reader.MatchTemplates(finger, again).getScore() >= 90);
		assertTrue(reader.MatchTemplates(finger, other).getScore() < 60);
		// The string overload rejects text that is not a template.
		assertEquals(RetCode.ERROR_INVALID_ARGUMENT, reader.MatchTemplates("no template", finger.getTemplate()).getRetCode());

		// Stores the clean template under id 1 so the by-id matches below have something to
		// compare against.
		reader.SaveTemplate(1, finger);
		MatchResult byId = reader.MatchTemplateByID(1, again);
		assertEquals(RetCode.SUCCESS, byId.getRetCode());
		assertTrue(byId.getScore() >= 90);
		assertTrue(reader.MatchTemplateByID(1, other).getScore() < 60);
		assertEquals(RetCode.ERROR_NO_TEMPLATE_WITH_ID, reader.MatchTemplateByID(2, again).getRetCode());
	}

	@Test
	public void mergeTemplates() {
		// Three noisy samples of seed 1 merge into one template that still matches the clean
		// image; slipping in seed 2 makes merging fail.
		Template merged = reader.MergeTemplates(extract(1, 4), extract(1, 6), extract(1, 8));
		assertEquals(RetCode.SUCCESS, merged.getRetCode());
		assertTrue(reader.MatchTemplates(merged, extract(1, 0)).getScore() >= 90);
		assertEquals(RetCode.ERROR_MERGING, reader.MergeTemplates(extract(1, 4), extract(1, 6), extract(2, 0)).getRetCode());
	}

	@Test
	public void deviceStore() {
		Template finger = extract(1, 0);
		Template other = extract(2, 0);
		assertEquals(RetCode.SUCCESS, reader.SaveTemplate(1, finger));
		// Overwriting only warns; the next line shows the template was replaced.
		assertEquals(RetCode.WARNING_OVERWRITING_TEMPLATE, reader.SaveTemplate(1, other));
		assertEquals(other.getTemplate(), reader.GetTemplate(1).getTemplate());
		// The rejected save stores nothing: saving id 2 next returns plain SUCCESS, not the
		// overwrite warning.
		assertEquals(RetCode.ERROR_INVALID_ARGUMENT, reader.SaveTemplate(2, "no template"));
		assertEquals(RetCode.SUCCESS, reader.SaveTemplate(2, finger));
		long[] ids = reader.GetTemplateIDs().getIDs();
		// Sorted because the order in which ids come back is not asserted.
		Arrays.sort(ids);
		assertArrayEquals(new long[] { 1, 2 }, ids);

		assertEquals(RetCode.SUCCESS, reader.DeleteTemplate(1));
		assertEquals(RetCode.ERROR_NO_TEMPLATE_WITH_ID, reader.DeleteTemplate(1));
		assertEquals(RetCode.ERROR_NO_TEMPLATE_WITH_ID, reader.GetTemplate(1).getRetCode());
		assertEquals(RetCode.SUCCESS, reader.DeleteAllTemplates());
		TemplateIDs none = reader.GetTemplateIDs();
		// An empty store is a warning with a zero-length array, not an error or null.
		assertEquals(RetCode.WARNING_NO_IDS_ON_DEVICE, none.getRetCode());
		assertEquals(0, none.getIDs().length);
	}

	@Test
	public void parameters() throws Exception {
		assertEquals("60", reader.GetParameter(ConfigParam.SIMILIARITY_THRESHOLD).getValue());
		assertEquals(RetCode.SUCCESS, reader.SetParameter(ConfigParam.ROTATION, "90"));
		assertEquals("90", reader.GetParameter(ConfigParam.ROTATION).getValue());
		// A non-numeric value is rejected.
		assertEquals(RetCode.ERROR_INVALID_ARGUMENT, reader.SetParameter(ConfigParam.MIN_VAR, "many"));

		Fingers.place(glass, Fingers.image(1, 0));
		reader.CaptureAndEnroll(7);
		// With a threshold of 101, even the enrolled image itself is not identified.
		reader.SetParameter(ConfigParam.SIMILIARITY_THRESHOLD, "101");
		assertEquals(RetCode.ERROR_NOT_IDENTIFIED, reader.CaptureAndIdentify().getRetCode());
		// A MIN_VAR this high stops the placed finger counting as detected, so capture runs out
		// its 50 ms timeout; the one-second bound checks the timeout is honoured.
		reader.SetParameter(ConfigParam.MIN_VAR, "100000");
		reader.SetParameter(ConfigParam.DETECT_TIMEOUT, "50");
		long start = System.nanoTime();
		assertEquals(RetCode.ERROR_CAPTURE_TIMEOUT, reader.CaptureImage().getRetCode());
		assertTrue(System.nanoTime() - start < 1_000_000_000L);
		reader.SetParameter(ConfigParam.MIN_VAR, "100");
	}

	@Test
	public void deviceInfoAndFirmware() throws Exception {
		DeviceInfo info = reader.GetDeviceInfo();
		assertEquals(RetCode.SUCCESS, info.getRetCode());
		assertFalse(info.getSerialNumber().isEmpty());
		assertFalse(info.getModel().isEmpty());
		// Major version is the part before the first dot, e.g. "1" from "1.2.3".
		int major = Integer.parseInt(info.getVersion().split("\\.")[0]);

		Path firmware = folder.newFile("firmware.txt").toPath();
		// The first line of the file is the version; with major 1 it is "2.2.3", newer than the
		// device's.
		Files.writeString(firmware, (major + 1) + ".2.3\nimage\n");
		assertEquals(RetCode.SUCCESS, reader.UpdateFirmware(firmware.toString()));
		assertEquals((major + 1) + ".2.3", reader.GetDeviceInfo().getVersion());
		// Loading the same file again is refused because its version is no longer newer.
		assertEquals(RetCode.ERROR_PREVIOUS_FW_VERSION, reader.UpdateFirmware(firmware.toString()));
		Files.writeString(firmware, "no version\n");
		assertEquals(RetCode.ERROR_INVALID_FW_FILE, reader.UpdateFirmware(firmware.toString()));
		// A path that does not exist fails on the host side.
		assertEquals(RetCode.ERROR_IO_ON_HOST, reader.UpdateFirmware(firmware + ".missing"));

		// A non-ASCII folder name checks that the firmware path reaches the device intact.
		Path named = folder.newFolder("прошивка").toPath().resolve("firmware.txt");
		Files.writeString(named, (major + 2) + ".0.0\n");
		assertEquals(RetCode.SUCCESS, reader.UpdateFirmware(named.toString()));
	}

	@Test
	public void cancelCapture() throws Exception {
		// A 20 s timeout means that only CancelCapture can end the capture within the 5 s bound.
		reader.SetParameter(ConfigParam.DETECT_TIMEOUT, "20000");
		// A one-element array lets the lambda hand back its result.
		RetCode[] result = new RetCode[1];
		Thread capture = new Thread(() -> result[0] = reader.CaptureImage().getRetCode());
		long start = System.nanoTime();
		capture.start();
		// The pause gives the capture time to start waiting before it is cancelled.
		Thread.sleep(300);
		assertEquals(RetCode.SUCCESS, reader.CancelCapture());
		// A bounded join means a hung capture leaves result[0] null and fails the test instead of
		// blocking it.
		capture.join(5000);
		assertEquals(RetCode.ERROR_CAPTURE_CANCELED, result[0]);
		assertTrue(System.nanoTime() - start < 5_000_000_000L);
	}
}
