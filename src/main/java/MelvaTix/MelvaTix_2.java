/*
 * Binds to the native melvatix library through JNA and exposes its fingerprint operations as Java
 * methods that return this package's result classes. Each method allocates native out-parameters
 * and calls the matching native function. It then converts the integer status with
 * RetCode.GetValue, copies any strings, byte buffers or id arrays the library allocated into Java
 * objects, and frees them through the library's free functions. Serial port setup, Init, Terminate
 * and error messages are static. Capture, template, parameter and device methods are instance
 * methods, though the class keeps no instance state. Results are built even when a call fails, so
 * callers must check the return code before trusting the data.
 */
package MelvaTix;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public class MelvaTix_2 {

	// Native interface to the melvatix library
	private interface CLibrary extends Library {
		/**
		 * Loaded when CLibrary is first used; Native resolves melvatix with the platform's library
		 * naming, and if the library cannot be found the first call fails with a linkage error.
		 */
		CLibrary INSTANCE = Native.loadLibrary("melvatix", // Choose dll or so file according to the OS 
				CLibrary.class);

		int MELVATIX_SetSerialCommPort(Pointer commPort);

		int MELVATIX_Init();

		int MELVATIX_Terminate();

		/**
		 * The library stores a pointer to an image buffer it allocated, plus the dimensions, in
		 * these out-parameters; the caller copies the buffer and releases it with
		 * MELVATIX_FreeByteArray.
		 */
		int MELVATIX_CaptureImage(PointerByReference pImage_ptr_ptr, IntByReference width_ptr,IntByReference height_ptr);

		int MELVATIX_CaptureImageAndTemplate(PointerByReference temp_ptr_ptr, PointerByReference image_ptr_ptr,
										   IntByReference width_ptr,IntByReference height_ptr,IntByReference quality_ptr);

		int MELVATIX_CaptureAndEnroll(long id);

		int MELVATIX_CaptureAndIdentify(LongByReference id_ptr, IntByReference score_ptr, IntByReference quality_ptr);

		int MELVATIX_CaptureAndMatch(long id, IntByReference score_ptr, IntByReference quality_ptr);

		int MELVATIX_CheckFingerprint(PointerByReference pImage_ptr_ptr, IntByReference width_ptr,
									IntByReference height_ptr);

		int MELVATIX_CancelCapture();

		int MELVATIX_ExtractTemplateFromImage(int width, int height, Pointer image_ptr, PointerByReference temp_ptr_ptr,
											IntByReference quality_ptr);

		int MELVATIX_MergeTemplates(Pointer t1_ptr, Pointer t2_ptr, Pointer t3_ptr, PointerByReference temp_ptr_ptr);

		int MELVATIX_MatchTemplates(Pointer t1_ptr, Pointer t2_ptr, IntByReference score_ptr);

		int MELVATIX_MatchTemplateByID(long id, Pointer temp_ptr, IntByReference score_ptr);

		int MELVATIX_GetTemplateIDs(PointerByReference ids_ptr_ptr, IntByReference len_ptr);

		int MELVATIX_GetTemplate(long id, PointerByReference temp_ptr_ptr);

		int MELVATIX_SaveTemplate(long id, Pointer temp_ptr);

		int MELVATIX_DeleteTemplate(long id);

		int MELVATIX_DeleteAllTemplates();

		int MELVATIX_SetParameter(int parameter, Pointer value_ptr);

		int MELVATIX_GetParameter(int parameter, PointerByReference value_ptr_ptr);

		int MELVATIX_GetDeviceInfo(PointerByReference version_ptr_ptr, PointerByReference serial_num_ptr_ptr,
								 PointerByReference model_ptr_ptr);

		int MELVATIX_UpdateFirmware(Pointer filePath_ptr);

		int MELVATIX_GetErrorMessage(int code, PointerByReference message_ptr_ptr);

		/**
		 * Each free function pairs with one kind of native allocation: byte arrays for images,
		 * strings for templates and text, and id arrays for template lists; the Copy helpers below
		 * call the matching one.
		 */
		int MELVATIX_FreeByteArray(Pointer ptr);
		int MELVATIX_FreeString(Pointer ptr);
		int MELVATIX_FreeIDArray(Pointer ptr);
	}

	public static RetCode SetSerialCommPort(String commPort) {
		// Native.toByteArray encodes in the platform default charset and adds the terminating
		// zero, so the buffer fits the bytes setString writes, multi-byte characters included.
		Pointer commPort_ptr = new Memory(Native.toByteArray(commPort).length);
		commPort_ptr.setString(0, commPort);
		return RetCode.GetValue(CLibrary.INSTANCE.MELVATIX_SetSerialCommPort(commPort_ptr));
	}

	public static RetCode Init() {
		return RetCode.GetValue(CLibrary.INSTANCE.MELVATIX_Init());
	}

	public static RetCode Terminate() {
		return RetCode.GetValue(CLibrary.INSTANCE.MELVATIX_Terminate());
	}

	/**
	 * Asks the library for the text of a status code; the result is handed over as a native string
	 * that must be freed.
	 */
	public static String GetErrorMessage(RetCode error) {
		PointerByReference message_ptr_ptr = new PointerByReference();
		int retCode = CLibrary.INSTANCE.MELVATIX_GetErrorMessage(error.code, message_ptr_ptr);
		// Only negative statuses are treated as failure and give an empty string; SUCCESS and the
		// positive warnings fall through to copying the message.
		if (retCode < RetCode.SUCCESS.code) { //Error
			return "";
		}
		return CopyStringAndDelete(message_ptr_ptr.getValue());
	}

	/**
	 * The dimensions are read even when the capture fails; an untouched IntByReference stays 0,
	 * and a null image pointer gives a null buffer.
	 */
	public Image CaptureImage() {
		PointerByReference pImage_ptr_ptr = new PointerByReference();
		IntByReference width_ptr = new IntByReference();
		IntByReference height_ptr = new IntByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_CaptureImage(pImage_ptr_ptr, width_ptr, height_ptr);

		int width = width_ptr.getValue();
		int height = height_ptr.getValue();
		// One byte per pixel is copied, so a 256 by 360 image copies 92160 bytes; the product must
		// not exceed what the library allocated.
		byte[] vec = CopyBytesAndDelete(pImage_ptr_ptr.getValue(),width*height);
		return new Image(RetCode.GetValue(retCode), vec, height, width);
	}

	/**
	 * Captures once and returns both the raw image and the template extracted from it, freeing
	 * each native allocation after copying.
	 */
	public ImageAndTemplate CaptureImageAndTemplate() {

		PointerByReference temp_ptr_ptr = new PointerByReference();
		PointerByReference image_ptr_ptr = new PointerByReference();
		IntByReference width_ptr = new IntByReference();
		IntByReference height_ptr = new IntByReference();
		IntByReference quality_ptr = new IntByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_CaptureImageAndTemplate(temp_ptr_ptr, image_ptr_ptr, width_ptr,
				height_ptr, quality_ptr);

		int width = width_ptr.getValue();
		int height = height_ptr.getValue();
		byte[] vec = CopyBytesAndDelete(image_ptr_ptr.getValue(),width*height);
		// The template arrives as a zero-terminated native string; a null pointer becomes an empty
		// string.
		String temp = CopyStringAndDelete(temp_ptr_ptr.getValue());
		int quality = quality_ptr.getValue();

		return new ImageAndTemplate(RetCode.GetValue(retCode), vec, height, width, temp, quality);
	}

	/**
	 * Capture and enrollment both happen on the native side under the given id; only the status
	 * comes back.
	 */
	public RetCode CaptureAndEnroll(long id) {
		return RetCode.GetValue(CLibrary.INSTANCE.MELVATIX_CaptureAndEnroll(id));
	}

	/**
	 * The id, score and quality are read whatever the status, so on a failed identification they
	 * hold what the library wrote, or 0 if it wrote nothing.
	 */
	public IdentifyResult CaptureAndIdentify() {

		LongByReference id_ptr = new LongByReference();
		IntByReference score_ptr = new IntByReference();
		IntByReference quality_ptr = new IntByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_CaptureAndIdentify(id_ptr, score_ptr, quality_ptr);

		long id = id_ptr.getValue();
		int score = score_ptr.getValue();
		int quality = quality_ptr.getValue();

		return new IdentifyResult(RetCode.GetValue(retCode), id, score, quality);
	}

	/**
	 * Captures and compares against the template stored under id; score and quality are read
	 * regardless of the status.
	 */
	public MatchResult CaptureAndMatch(long id) {

		IntByReference score_ptr = new IntByReference();
		IntByReference quality_ptr = new IntByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_CaptureAndMatch(id, score_ptr, quality_ptr);

		int score = score_ptr.getValue();

		int quality = quality_ptr.getValue();

		return new MatchResult(RetCode.GetValue(retCode), score, quality);
	}

	/**
	 * Builds a template from a host-side image; the caller must keep width times height consistent
	 * with the array, because only image.length sizes the native copy.
	 */
	public Template ExtractTemplateFromImage(int width, int height, byte[] image) {

		PointerByReference temp_ptr_ptr = new PointerByReference();
		IntByReference quality_ptr = new IntByReference();

		// The image is copied into a fresh native block of exactly image.length bytes, so the
		// library reads from that block rather than from the Java array.
		Pointer image_ptr = new Memory(image.length);
		image_ptr.write(0, image, 0, image.length);

		int retCode = CLibrary.INSTANCE.MELVATIX_ExtractTemplateFromImage(width, height, image_ptr, temp_ptr_ptr,
				quality_ptr);

		String temp = CopyStringAndDelete(temp_ptr_ptr.getValue());

		int quality = quality_ptr.getValue();

		return new Template(RetCode.GetValue(retCode), temp, quality);
	}

	/**
	 * Passes an Image's own dimensions and buffer; a null buffer from a failed capture throws
	 * NullPointerException when the length is read.
	 */
	public Template ExtractTemplateFromImage(Image image) {
		return ExtractTemplateFromImage(image.getWidth(), image.getHeight(), image.getImageBuffer());
	}

	/**
	 * Sends three template strings to the library and returns the single merged template it
	 * produces; no quality is reported, so the result's quality is 0.
	 */
	public Template MergeTemplates(String t1, String t2, String t3) {

		PointerByReference temp_ptr_ptr = new PointerByReference();

		// Sized at one byte per character plus the terminator, so template strings are expected to
		// be single-byte text; the same sizing is used by every template and value buffer below.
		Pointer t1_ptr = new Memory(t1.length() + 1);
		t1_ptr.setString(0, t1);

		Pointer t2_ptr = new Memory(t2.length() + 1);
		t2_ptr.setString(0, t2);

		Pointer t3_ptr = new Memory(t3.length() + 1);
		t3_ptr.setString(0, t3);

		int retCode = CLibrary.INSTANCE.MELVATIX_MergeTemplates(t1_ptr, t2_ptr, t3_ptr, temp_ptr_ptr);

		String temp = CopyStringAndDelete(temp_ptr_ptr.getValue());

		return new Template(RetCode.GetValue(retCode), temp);
	}

	public Template MergeTemplates(Template t1, Template t2, Template t3) {
		return MergeTemplates(t1.getTemplate(), t2.getTemplate(), t3.getTemplate());
	}

	/**
	 * Compares two host-side templates without touching the device store; the result carries only
	 * a score, with quality 0.
	 */
	public MatchResult MatchTemplates(String t1, String t2) {
		IntByReference score_ptr = new IntByReference();

		Pointer t1_ptr = new Memory(t1.length() + 1);
		t1_ptr.setString(0, t1);

		Pointer t2_ptr = new Memory(t2.length() + 1);
		t2_ptr.setString(0, t2);

		int retCode = CLibrary.INSTANCE.MELVATIX_MatchTemplates(t1_ptr, t2_ptr, score_ptr);

		int score = score_ptr.getValue();

		return new MatchResult(RetCode.GetValue(retCode), score);
	}

	public MatchResult MatchTemplates(Template t1, Template t2) {
		return MatchTemplates(t1.getTemplate(), t2.getTemplate());
	}

	/**
	 * Compares a host-side template against the one stored under id and reports the score with the
	 * native status.
	 */
	public MatchResult MatchTemplateByID(long id, String temp) {

		IntByReference score_ptr = new IntByReference();

		Pointer temp_ptr = new Memory(temp.length() + 1);
		temp_ptr.setString(0, temp);

		int retCode = CLibrary.INSTANCE.MELVATIX_MatchTemplateByID(id, temp_ptr, score_ptr);

		int score = score_ptr.getValue();

		return new MatchResult(RetCode.GetValue(retCode), score);
	}

	public MatchResult MatchTemplateByID(long id, Template temp) {
		return MatchTemplateByID(id, temp.getTemplate());
	}

	/**
	 * The library returns a native array of len ids, which is copied and freed; a null array gives
	 * an empty Java array, so callers can iterate without a null check.
	 */
	public TemplateIDs GetTemplateIDs() {
		PointerByReference ids_ptr_ptr = new PointerByReference();
		IntByReference len_ptr = new IntByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_GetTemplateIDs(ids_ptr_ptr, len_ptr);

		int len = len_ptr.getValue();
		// Each id is read as an 8-byte long, so a length of 3 copies 24 bytes.
		long[] ids = CopyIDsAndDelete(ids_ptr_ptr.getValue(),len);

		return new TemplateIDs(RetCode.GetValue(retCode), ids);
	}

	/**
	 * Reads the stored template for id as a native string; a null result becomes an empty template
	 * string, so check the return code to tell "not found" from an empty value.
	 */
	public Template GetTemplate(long id) {
		PointerByReference temp_ptr_ptr = new PointerByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_GetTemplate(id, temp_ptr_ptr);

		String temp = CopyStringAndDelete(temp_ptr_ptr.getValue());
		return new Template(RetCode.GetValue(retCode), temp);
	}

	/**
	 * Writes the template string to the device store under id and returns only the status.
	 */
	public RetCode SaveTemplate(long id, String temp) {
		Pointer temp_ptr = new Memory(temp.length() + 1);
		temp_ptr.setString(0, temp);

		int retCode = CLibrary.INSTANCE.MELVATIX_SaveTemplate(id, temp_ptr);

		return RetCode.GetValue(retCode);
	}

	public RetCode SaveTemplate(long id, Template temp) {
		return SaveTemplate(id, temp.getTemplate());
	}

	public RetCode DeleteTemplate(long id) {

		int retCode = CLibrary.INSTANCE.MELVATIX_DeleteTemplate(id);

		return RetCode.GetValue(retCode);
	}

	public RetCode DeleteAllTemplates() {

		int retCode = CLibrary.INSTANCE.MELVATIX_DeleteAllTemplates();

		return RetCode.GetValue(retCode);
	}

	/**
	 * Parameter values travel as strings in both directions; the enum's integer selects the
	 * setting, and a null value pointer gives an empty string.
	 */
	public ParameterResult GetParameter(ConfigParam param) {

		PointerByReference value_ptr_ptr = new PointerByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_GetParameter(param.parameter, value_ptr_ptr);

		String value = CopyStringAndDelete(value_ptr_ptr.getValue());

		return new ParameterResult(RetCode.GetValue(retCode), value);
	}

	/**
	 * The new value is passed as a zero-terminated string; interpreting it is left to the library.
	 */
	public RetCode SetParameter(ConfigParam param, String value) {

		Pointer value_ptr = new Memory(value.length() + 1);
		value_ptr.setString(0, value);

		int retCode = CLibrary.INSTANCE.MELVATIX_SetParameter(param.parameter, value_ptr);

		return RetCode.GetValue(retCode);
	}

	/**
	 * Three separate native strings come back, each copied and freed on its own; any one left null
	 * becomes an empty string.
	 */
	public DeviceInfo GetDeviceInfo() {

		PointerByReference version_ptr_ptr = new PointerByReference();
		PointerByReference serial_num_ptr_ptr = new PointerByReference();
		PointerByReference model_ptr_ptr = new PointerByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_GetDeviceInfo(version_ptr_ptr, serial_num_ptr_ptr, model_ptr_ptr);

		String version = CopyStringAndDelete(version_ptr_ptr.getValue());

		String serial_num = CopyStringAndDelete(serial_num_ptr_ptr.getValue());

		String model = CopyStringAndDelete(model_ptr_ptr.getValue());

		return new DeviceInfo(RetCode.GetValue(retCode), version, serial_num, model);
	}

	public RetCode UpdateFirmware(String filePath) {

		// Sized by encoded byte length plus terminator, as in SetSerialCommPort, so paths with
		// non-ASCII characters fit.
		Pointer filePath_ptr = new Memory(Native.toByteArray(filePath).length);
		filePath_ptr.setString(0, filePath);

		int retCode = CLibrary.INSTANCE.MELVATIX_UpdateFirmware(filePath_ptr);

		return RetCode.GetValue(retCode);
	}

	/**
	 * Passes through to the library's cancel call and returns its status.
	 */
	public RetCode CancelCapture() {
		return RetCode.GetValue(CLibrary.INSTANCE.MELVATIX_CancelCapture());
	}

	/**
	 * Has the same out-parameter shape and copy-then-free handling as CaptureImage.
	 */
	public Image CheckFingerprint() {

		PointerByReference pImage_ptr_ptr = new PointerByReference();
		IntByReference width_ptr = new IntByReference();
		IntByReference height_ptr = new IntByReference();

		int retCode = CLibrary.INSTANCE.MELVATIX_CheckFingerprint(pImage_ptr_ptr, width_ptr, height_ptr);

		int width = width_ptr.getValue();
		int height = height_ptr.getValue();
		byte[] vec = CopyBytesAndDelete(pImage_ptr_ptr.getValue(),width*height);
		return new Image(RetCode.GetValue(retCode), vec, height, width);
	}



	/**
	 * The string must be copied before it is freed, since the pointer is not valid afterwards; a
	 * null pointer gives an empty string, so an empty value cannot be told apart from a missing
	 * one.
	 */
	private static String CopyStringAndDelete(Pointer ptr) {
		if (ptr == null) {
			return "";
		}
		String value = ptr.getString(0);
		CLibrary.INSTANCE.MELVATIX_FreeString(ptr);
		return value;
	}

	/**
	 * Returns null rather than an empty array when the pointer is null; length must not exceed the
	 * native allocation.
	 */
	private static byte[] CopyBytesAndDelete(Pointer ptr, int length) {
		if (ptr == null) {
			return null;
		}
		byte[] vec = ptr.getByteArray(0, length);
		CLibrary.INSTANCE.MELVATIX_FreeByteArray(ptr);
		return vec;
	}

	/**
	 * Unlike the byte helper, a null pointer gives a zero-length array instead of null.
	 */
	private static long[] CopyIDsAndDelete(Pointer ptr, int length) {
		if (ptr == null) {
			return new long[0];
		}
		long[] vec = ptr.getLongArray(0, length);
		CLibrary.INSTANCE.MELVATIX_FreeIDArray(ptr);
		return vec;
	}
	
}
