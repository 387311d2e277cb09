/*
 * Tests the Export helpers of NBioBSPJNI: exporting FIRs to minutiae data and importing them back,
 * audit images, opaque FIR bytes, feature and quality reports, and conversions of raw 8-bit images
 * to and from BMP and WSQ, plus resizing. The engine bsp and the helpers capture, input and match
 * come from ReaderCase; capture takes a Fingers seed and noise and optionally fills an audit
 * handle. Round trips are checked by matching a noisy sample of the same seed, which must succeed,
 * and another seed, which must fail. Each test makes its own Export, and the result holders are
 * inner instances of it that the calls fill in.
 */
package com.mivovex.SDK.BSP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.mivovex.SDK.BSP.NBioBSPJNI.*;

import fingers.Fingers;

/** NBioBSPJNI.Export through the stand-in NBioBSPJNI library. */
public class ExportTest extends ReaderCase {
	private static final int NONE = ERROR.NBioAPIERROR_NONE;

	/**
	 * ImageIO.read returns null when no registered reader recognises the bytes.
	 */
	private static BufferedImage read(byte[] file) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(file));
	}

	@Test
	public void exportAndImportFIR() throws Exception {
		NBioBSPJNI.Export export = bsp.new Export();
		FIR_HANDLE captured = capture(1, 0, null);
		NBioBSPJNI.Export.DATA data = export.new DATA();
		// One captured finger exports as a single right-index entry, whose first template holds
		// the minutiae bytes.
		assertEquals(NONE, export.ExportFIR(input(captured), data, EXPORT_MINCONV_TYPE.FDA));
		assertEquals(1, data.FingerNum);
		assertEquals(FINGER_ID.RIGHT_INDEX, data.FingerData[0].FingerID);
		byte[] minutiae = data.FingerData[0].Template[0].Data;

		FIR_HANDLE fromBytes = bsp.new FIR_HANDLE(), fromIso = bsp.new FIR_HANDLE(), fromData = bsp.new FIR_HANDLE();
		// Three import routes are used: raw bytes, bytes tagged as ISO, and the exported
		// structure; each must still match a fresh sample of seed 1.
		assertEquals(NONE, export.ImportFIR(minutiae, 0, minutiae.length, fromBytes));
		assertEquals(NONE, export.ImportFIR(minutiae, 0, minutiae.length, EXPORT_MINCONV_TYPE.ISO, fromIso));
		assertEquals(NONE, export.ImportFIR(data, fromData));
		FIR_HANDLE again = capture(1, 6, null), other = capture(2, 0, null);
		assertTrue(match(again, fromBytes));
		assertTrue(match(again, fromIso));
		assertTrue(match(again, fromData));
		assertFalse(match(other, fromData));

		// 99 is not an export type.
		assertEquals(ERROR.NBioAPIERROR_INVALID_TYPE, export.ExportFIR(input(captured), data, 99));
		// Dropping one trailing byte makes the minutiae unreadable.
		assertEquals(ERROR.NBioAPIERROR_UNKNOWN_FORMAT, export.ImportFIR(minutiae, 0, minutiae.length - 1, fromBytes));
	}

	@Test
	public void auditAndOpaqueFIR() throws Exception {
		NBioBSPJNI.Export export = bsp.new Export();
		FIR_HANDLE audit = bsp.new FIR_HANDLE();
		// Passing an audit handle makes the capture keep the raw image alongside the processed
		// FIR.
		FIR_HANDLE captured = capture(1, 0, audit);
		NBioBSPJNI.Export.AUDIT images = export.new AUDIT();
		assertEquals(NONE, export.ExportAudit(input(audit), images));
		assertEquals(Fingers.SIZE, images.ImageWidth);
		// The audit holds exactly the bytes placed on the glass.
		assertArrayEquals(Fingers.image(1, 0), images.FingerData[0].Template[0].Data);
		// A processed FIR has no image left to export.
		assertEquals(ERROR.NBioAPIERROR_ALREADY_PROCESSED, export.ExportAudit(input(captured), images));

		FIR_HANDLE imported = bsp.new FIR_HANDLE(), processed = bsp.new FIR_HANDLE();
		assertEquals(NONE, export.ImportAudit(images, imported));
		// Importing the audit images and processing them yields a FIR that matches the original
		// capture.
		assertEquals(NONE, bsp.Process(input(imported), processed));
		assertTrue(match(processed, captured));

		FIR full = bsp.new FIR();
		bsp.GetFIRFromHandle(captured, full);
		FIR_HANDLE opaque = bsp.new FIR_HANDLE();
		// The full FIR bytes are accepted as opaque data; a single byte is not.
		assertEquals(NONE, export.ImportBioAPIOpaqueToFIR(full.Data, opaque));
		assertTrue(match(opaque, captured));
		assertEquals(ERROR.NBioAPIERROR_UNKNOWN_FORMAT, export.ImportBioAPIOpaqueToFIR(new byte[] { 1 }, opaque));
	}

	@Test
	public void featAuditAndImageQuality() throws Exception {
		NBioBSPJNI.Export export = bsp.new Export();
		FIR_HANDLE audit = bsp.new FIR_HANDLE();
		FIR_HANDLE captured = capture(1, 0, audit);
		NBioBSPJNI.Export.AUDIT drawn = export.new AUDIT();
		// The feature report needs both the processed FIR and its audit, and its first template
		// decodes as an image of the finger's size.
		assertEquals(NONE, export.ExportFeatAudit(input(captured), input(audit), drawn));
		BufferedImage jpeg = read(drawn.FingerData[0].Template[0].Data);
		assertEquals(Fingers.SIZE, jpeg.getWidth());
		assertEquals(Fingers.SIZE, jpeg.getHeight());

		NBioBSPJNI.Export.IMAGE_QUALITY_INFO quality = export.new IMAGE_QUALITY_INFO();
		assertEquals(NONE, export.GetImageQualityInfo(input(audit), quality));
		// Quality is indexed by finger id, then by sample; only the right index was captured, so
		// the left index stays 0.
		assertTrue(quality.Quality[FINGER_ID.RIGHT_INDEX][0] > 0);
		assertEquals(0, quality.Quality[FINGER_ID.LEFT_INDEX][0]);
	}

	@Test
	public void imageConversions() throws Exception {
		NBioBSPJNI.Export export = bsp.new Export();
		// A 5 by 3 image with byte values i * 17, from 0 up to 238.
		byte[] raw = new byte[5 * 3];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = (byte) (i * 17);
		}
		NBioBSPJNI.Export.TEMPLATE_DATA bmp = export.new TEMPLATE_DATA();
		assertEquals(NONE, export.ConvertRawToBmp(raw, 5, 3, bmp));
		BufferedImage image = read(bmp.Data);
		assertEquals(5, image.getWidth());
		assertEquals(3, image.getHeight());
		// Pixel (1, 1) is index 1 * 5 + 1 = 6, so its sample is 102.
		assertEquals(6 * 17, image.getRaster().getSample(1, 1, 0));
		NBioBSPJNI.Export.AUDIT back = export.new AUDIT();
		assertEquals(NONE, export.ConvertBmpToRaw(bmp.Data, bmp.Data.length, back));
		assertArrayEquals(raw, back.FingerData[0].Template[0].Data);
		// Raw pixels are not a BMP file.
		assertEquals(ERROR.NBioAPIERROR_UNKNOWN_FORMAT, export.ConvertBmpToRaw(raw, raw.length, back));

		NBioBSPJNI.Export.TEMPLATE_DATA wsq = export.new TEMPLATE_DATA();
		// At quality 0.75 this image still comes back byte for byte.
		assertEquals(NONE, export.ConvertRawToWsq(raw, 5, 3, wsq, 0.75f));
		NBioBSPJNI.Export.AUDIT fromWsq = export.new AUDIT();
		assertEquals(NONE, export.ConvertWsqToRaw(wsq.Data, wsq.Data.length, fromWsq));
		assertEquals(5, fromWsq.ImageWidth);
		assertArrayEquals(raw, fromWsq.FingerData[0].Template[0].Data);

		NBioBSPJNI.Export.AUDIT resized = export.new AUDIT();
		// Doubling 5 by 3 to 10 by 6 gives 60 bytes.
		assertEquals(NONE, export.ResizeRaw(raw, resized, 5, 3, 10, 6));
		assertEquals(10, resized.ImageWidth);
		byte[] larger = resized.FingerData[0].Template[0].Data;
		assertEquals(60, larger.length);
		// Output (4, 2) halves to source (2, 1), index 1 * 5 + 2 = 7.
		assertEquals(raw[1 * 5 + 2], larger[2 * 10 + 4]);
	}
}
