/*
 * Tests the NBioBSPJNI engine: version and error state, init and capture-quality settings with
 * their range checks, device enumeration, opening and closing, registers and IO control, finger
 * detection, capture and roll capture, enroll and verify with payloads, matching and match
 * details, processing audit FIRs, joining templates, and the full and text forms of a FIR. The one
 * device listed is described by the glass path and is already open when a test body starts;
 * Fingers.sensor(null) removes it, after which enumeration finds nothing. Results come back in
 * holder objects made with bsp.new and in wrapper objects passed to the calls.
 */
package com.mivovex.SDK.BSP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import com.mivovex.SDK.BSP.NBioBSPJNI.*;

import fingers.Fingers;

/** NBioBSPJNI through the stand-in NBioBSPJNI library: the engine, its device, capture and matching. */
@SuppressWarnings("removal")
public class NBioBSPJNITest extends ReaderCase {
	private static final int NONE = ERROR.NBioAPIERROR_NONE;

	@Test
	public void engine() throws Exception {
		assertEquals(NONE, bsp.GetErrorCode());
		assertFalse(bsp.IsErrorOccured());
		assertEquals("1.0000", bsp.GetVersion());
		// Returns 0 for an existing file and 1 for a missing one, and the failure leaves the error
		// flag set.
		assertEquals(0, bsp.SetSkinResource(glass.toString()));
		assertEquals(1, bsp.SetSkinResource(glass + ".missing"));
		assertTrue(bsp.IsErrorOccured());
		NBioBSPJNI other = new NBioBSPJNI();
		other.dispose();
		other.dispose();
		// Disposing twice is tolerated; afterwards every call reports an invalid handle.
		assertEquals(ERROR.NBioAPIERROR_INVALID_HANDLE, other.GetInitInfo(other.new INIT_INFO_0()));

		// Where the native library is absent, the class still loads, without native calls
		ClassLoader noLibrary = new URLClassLoader(
				new URL[] { NBioBSPJNI.class.getProtectionDomain().getCodeSource().getLocation() }, null) {
			// Library lookup resolves to a path that does not exist.
			@Override
			protected String findLibrary(String name) {
				return glass + ".missing";
			}
		};
		// A loader with no parent defines its own copy of the class, distinct from the test's
		// NBioBSPJNI, so it is built and called through reflection.
		Object offline = noLibrary.loadClass(NBioBSPJNI.class.getName()).getConstructor().newInstance();
		assertEquals(ERROR.NBioAPIERROR_INVALID_HANDLE, offline.getClass().getMethod("OpenDevice").invoke(offline));
	}

	@Test
	public void initAndCaptureQualityInfo() {
		INIT_INFO_0 init = bsp.new INIT_INFO_0();
		// Zeroed first so reading 2 proves GetInitInfo filled it.
		init.SamplesPerFinger = 0;
		assertEquals(NONE, bsp.GetInitInfo(init));
		assertEquals(2, init.SamplesPerFinger);
		init.SecurityLevel = FIR_SECURITY_LEVEL.HIGHEST;
		init.DefaultTimeout = 500;
		assertEquals(NONE, bsp.SetInitInfo(init));
		INIT_INFO_0 read = bsp.new INIT_INFO_0();
		bsp.GetInitInfo(read);
		assertEquals(FIR_SECURITY_LEVEL.HIGHEST, read.SecurityLevel);
		assertEquals(500, read.DefaultTimeout);
		read.SecurityLevel = 10;
		// Security level 10 is rejected.
		assertEquals(ERROR.NBioAPIERROR_INIT_SECURITYLEVEL, bsp.SetInitInfo(read));
		// Resetting to a valid level means the next failure comes from MaxFingersForEnroll 11
		// alone.
		read.SecurityLevel = 5;
		read.MaxFingersForEnroll = 11;
		assertEquals(ERROR.NBioAPIERROR_INIT_MAXFINGER, bsp.SetInitInfo(read));

		CAPTURE_QUALITY_INFO quality = bsp.new CAPTURE_QUALITY_INFO();
		quality.VerifyFeatureQuality = 40;
		assertEquals(NONE, bsp.SetCaptureQualityInfo(quality));
		CAPTURE_QUALITY_INFO readQuality = bsp.new CAPTURE_QUALITY_INFO();
		assertEquals(NONE, bsp.GetCaptureQualityInfo(readQuality));
		assertEquals(40, readQuality.VerifyFeatureQuality);
		readQuality.EnrollCoreQuality = 101;
		// An enroll core quality of 101 is rejected.
		assertEquals(ERROR.NBioAPIERROR_INIT_ENROLLQUALITY, bsp.SetCaptureQualityInfo(readQuality));
	}

	@Test
	public void device() throws Exception {
		DEVICE_ENUM_INFO devices = bsp.new DEVICE_ENUM_INFO();
		assertEquals(NONE, bsp.EnumerateDevice(devices));
		assertEquals(1, devices.DeviceCount);
		DEVICE_INFO_EX found = devices.DeviceInfo[0];
		assertEquals(glass.toString(), found.Description);
		// The enumerated device is the one already open, so opening again fails.
		assertEquals(found.DeviceID, bsp.GetOpenedDeviceID());
		assertEquals(ERROR.NBioAPIERROR_DEVICE_ALREADY_OPENED, bsp.OpenDevice());

		DEVICE_INFO info = bsp.new DEVICE_INFO();
		assertEquals(NONE, bsp.GetDeviceInfo(info));
		assertEquals(Fingers.SIZE, info.ImageWidth);
		info.Brightness = 70;
		// Settings written through the name and instance overload read back the same way.
		assertEquals(NONE, bsp.SetDeviceInfo(found.NameID, found.Instance, info));
		DEVICE_INFO read = bsp.new DEVICE_INFO();
		assertEquals(NONE, bsp.GetDeviceInfo(found.NameID, found.Instance, read));
		assertEquals(70, read.Brightness);
		read.Gain = 101;
		// A gain of 101 is rejected.
		assertEquals(ERROR.NBioAPIERROR_DEVICE_GAIN, bsp.SetDeviceInfo(read));
		assertEquals(NONE, bsp.AdjustDevice());

		// A value written to register 0x10 reads back unchanged.
		assertEquals(NONE, bsp.WriteDataToDevice(0x10, 1234));
		Integer peek = new Integer(0);
		assertEquals(NONE, bsp.ReadDataFromDevice(0x10, peek));
		assertEquals(1234, peek.intValue());
		byte[] value = { 1, 2, 3, 4 };
		// SET_VALUE then GET_VALUE round-trips the bytes; an unknown control code fails.
		assertEquals(NONE, bsp.DeviceIoControl(DEVICE_IO_CONTROL_CODE.SET_VALUE, value));
		byte[] back = new byte[4];
		assertEquals(NONE, bsp.DeviceIoControl(DEVICE_IO_CONTROL_CODE.GET_VALUE, back));
		assertArrayEquals(value, back);
		assertEquals(ERROR.NBioAPIERROR_DEVICE_IO_CONTROL_FAIL, bsp.DeviceIoControl(0x7777, back));

		// Starting from true proves that the call wrote false for the blank glass.
		Boolean up = new Boolean(true);
		assertEquals(NONE, bsp.CheckFinger(up));
		assertFalse(up);
		Fingers.place(glass, Fingers.image(1, 0));
		assertEquals(NONE, bsp.CheckFinger(up));
		assertTrue(up);

		assertEquals(NONE, bsp.CloseDevice());
		// After closing, closing by id and finger checks report the device not opened.
		assertEquals(ERROR.NBioAPIERROR_DEVICE_NOT_OPENED, bsp.CloseDevice(found.DeviceID));
		assertEquals(ERROR.NBioAPIERROR_DEVICE_NOT_OPENED, bsp.CheckFinger(up));
		assertEquals(NONE, bsp.OpenDevice(found.NameID, found.Instance));
		assertEquals(NONE, bsp.CloseDevice(found.NameID, found.Instance));
		assertEquals(0, bsp.GetOpenedDeviceID());

		// Removing the sensor leaves nothing to enumerate or open.
		Fingers.sensor(null);
		assertEquals(NONE, bsp.EnumerateDevice(devices));
		assertEquals(0, devices.DeviceCount);
		assertEquals(ERROR.NBioAPIERROR_DEVICE_OPEN_FAIL, bsp.OpenDevice());
		assertEquals(ERROR.NBioAPIERROR_DEVICE_NOT_OPENED, bsp.CheckFinger(up));
	}

	@Test
	public void capture() throws Exception {
		WINDOW_OPTION window = bsp.new WINDOW_OPTION();
		CAPTURED_DATA[] seen = new CAPTURED_DATA[1];
		// The callback records the captured data for the checks below.
		window.CaptureCallback = data -> {
			seen[0] = data;
			return 0;
		};
		Fingers.place(glass, Fingers.image(1, 0));
		FIR_HANDLE captured = bsp.new FIR_HANDLE(), audit = bsp.new FIR_HANDLE();
		assertEquals(NONE, bsp.Capture(FIR_PURPOSE.VERIFY, captured, 1000, audit, window));
		BufferedImage image = (BufferedImage) seen[0].RawImage;
		assertEquals(Fingers.SIZE, image.getWidth());
		// Byte 5 of the image is pixel (5, 0) of the first row, compared as unsigned.
		assertEquals(Fingers.image(1, 0)[5] & 0xff, image.getRaster().getSample(5, 0, 0));
		assertTrue(seen[0].ImageQuality > 0);
		FIR fir = bsp.new FIR();
		assertEquals(NONE, bsp.GetFIRFromHandle(captured, fir));
		// The capture handle holds a processed FIR, the audit handle a raw one.
		assertEquals(FIR_DATA_TYPE.PROCESSED, fir.Header.DataType);
		assertEquals(NONE, bsp.GetFIRFromHandle(audit, fir));
		assertEquals(FIR_DATA_TYPE.RAW, fir.Header.DataType);

		FIR_HANDLE rolled = bsp.new FIR_HANDLE(), rolledAudit = bsp.new FIR_HANDLE();
		// Roll capture works without window options and matches the plain capture.
		assertEquals(NONE, bsp.RollCapture(FIR_PURPOSE.VERIFY, rolled, 1000, rolledAudit, null));
		assertTrue(match(rolled, captured));
		assertEquals(NONE, bsp.GetFIRFromHandle(rolledAudit, fir));
		assertEquals(FIR_DATA_TYPE.RAW, fir.Header.DataType);

		Fingers.place(glass, Fingers.blank());
		// With blank glass, capture times out after 100 ms.
		assertEquals(ERROR.NBioAPIERROR_CAPTURE_TIMEOUT, bsp.Capture(FIR_PURPOSE.VERIFY, captured, 100, null, null));
	}

	@Test
	public void enrollAndVerify() throws Exception {
		Fingers.place(glass, Fingers.image(1, 0));
		FIR_HANDLE enrolled = bsp.new FIR_HANDLE();
		FIR_PAYLOAD payload = bsp.new FIR_PAYLOAD();
		payload.SetText("alice");
		assertEquals(NONE, bsp.Enroll(enrolled, payload));
		FIR fir = bsp.new FIR();
		bsp.GetFIRFromHandle(enrolled, fir);
		assertEquals(FIR_PURPOSE.ENROLL, fir.Header.Purpose);

		Fingers.place(glass, Fingers.image(1, 6));
		Boolean result = new Boolean(false);
		FIR_PAYLOAD back = bsp.new FIR_PAYLOAD();
		// A noisy sample verifies and returns the enrolled payload text.
		assertEquals(NONE, bsp.Verify(input(enrolled), result, back));
		assertTrue(result);
		assertEquals("alice", back.GetText());

		Fingers.place(glass, Fingers.image(2, 0));
		FIR_PAYLOAD none = bsp.new FIR_PAYLOAD();
		assertEquals(NONE, bsp.Verify(input(enrolled), result, none));
		assertFalse(result);
		// A failed verify returns no payload, so the text is null.
		assertNull(none.GetText());
	}

	@Test
	public void verifyMatchAndMatchInfo() throws Exception {
		FIR_HANDLE first = capture(1, 0, null), again = capture(1, 6, null), other = capture(2, 0, null);
		assertTrue(match(again, first));
		assertFalse(match(other, first));
		Boolean result = new Boolean(false);
		assertEquals(NONE, bsp.VerifyFakeMatch(input(again), input(first), result, null));
		assertTrue(result);
		MATCH_OPTION option = bsp.new MATCH_OPTION();
		// Excluding the right index from matching makes an otherwise matching pair fail.
		option.NoMatchFinger[FINGER_ID.RIGHT_INDEX] = 1;
		assertEquals(NONE, bsp.VerifyMatch(input(again), input(first), result, null, option));
		assertFalse(result);

		MATCHINFO same = bsp.new MATCHINFO(), different = bsp.new MATCHINFO();
		assertEquals(NONE, bsp.GetMatchInfo(input(again), input(first), same));
		assertEquals(NONE, bsp.GetMatchInfo(input(other), input(first), different));
		assertTrue(same.Min1.Count > 0);
		// The same finger hits more than half of the second minutiae set; another finger gets
		// under half the same-finger hits.
		assertTrue(same.HitNum > same.Min2.Count / 2);
		assertTrue(different.HitNum < same.HitNum / 2);
	}

	@Test
	public void processAndCreateTemplate() throws Exception {
		FIR_HANDLE audit = bsp.new FIR_HANDLE();
		FIR_HANDLE captured = capture(1, 0, audit);
		FIR_HANDLE processed = bsp.new FIR_HANDLE();
		assertEquals(NONE, bsp.Process(input(audit), processed));
		assertTrue(match(processed, captured));
		// An already processed FIR cannot be processed again.
		assertEquals(ERROR.NBioAPIERROR_ALREADY_PROCESSED, bsp.Process(input(captured), processed));

		FIR_HANDLE other = capture(2, 0, null), joined = bsp.new FIR_HANDLE();
		FIR_PAYLOAD payload = bsp.new FIR_PAYLOAD();
		payload.SetData(new byte[] { 7, 8 });
		// The joined template matches both fingers and carries the payload, which VerifyMatch
		// returns on a match.
		assertEquals(NONE, bsp.CreateTemplate(input(other), input(captured), joined, payload));
		assertTrue(match(captured, joined));
		assertTrue(match(other, joined));
		FIR_PAYLOAD back = bsp.new FIR_PAYLOAD();
		Boolean result = new Boolean(false);
		bsp.VerifyMatch(input(other), input(joined), result, back);
		assertArrayEquals(new byte[] { 7, 8 }, back.GetData());
	}

	@Test
	public void firForms() throws Exception {
		FIR_HANDLE stored = capture(1, 0, null), again = capture(1, 6, null);
		FIR full = bsp.new FIR(), fullStandard = bsp.new FIR();
		// The AES form reports its format but carries the same bytes as the default form; the text
		// forms are likewise equal.
		assertEquals(NONE, bsp.GetFIRFromHandle(stored, full, FIR_FORMAT.STANDARD_AES));
		assertEquals(FIR_FORMAT.STANDARD_AES, full.Format);
		assertEquals(NONE, bsp.GetFIRFromHandle(stored, fullStandard));
		assertArrayEquals(fullStandard.Data, full.Data);
		FIR_TEXTENCODE text = bsp.new FIR_TEXTENCODE(), textStandard = bsp.new FIR_TEXTENCODE();
		assertEquals(NONE, bsp.GetTextFIRFromHandle(stored, text, FIR_FORMAT.STANDARD));
		assertEquals(NONE, bsp.GetTextFIRFromHandle(stored, textStandard));
		assertEquals(textStandard.TextFIR, text.TextFIR);

		INPUT_FIR fromFull = bsp.new INPUT_FIR(), fromText = bsp.new INPUT_FIR();
		fromFull.SetFullFIR(full);
		fromText.SetTextFIR(text);
		Boolean result = new Boolean(false);
		assertEquals(NONE, bsp.VerifyMatch(input(again), fromFull, result, null));
		assertTrue(result);
		// A fresh false object, so that a true result proves this call set it.
		result = new Boolean(false);
		assertEquals(NONE, bsp.VerifyMatch(fromText, input(again), result, null));
		assertTrue(result);

		// Replacing the bytes of the full FIR and the text of the text FIR, both already set on
		// the inputs, must make matching report an unknown format.
		full.Data = new byte[] { 1, 2, 3 };
		assertEquals(ERROR.NBioAPIERROR_UNKNOWN_FORMAT, bsp.VerifyMatch(input(again), fromFull, result, null));
		text.TextFIR = "no fir";
		assertEquals(ERROR.NBioAPIERROR_UNKNOWN_FORMAT, bsp.VerifyMatch(fromText, input(again), result, null));
		// An empty handle cannot yield a FIR.
		assertNotEquals(NONE, bsp.GetFIRFromHandle(bsp.new FIR_HANDLE(), full));
	}
}
