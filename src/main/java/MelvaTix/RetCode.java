/*
 * Lists the native library's status codes, with positive values as warnings, zero as success and
 * negative values as errors; GetValue turns a raw integer into the matching constant.
 */
package MelvaTix;

public enum RetCode {
	WARNING_OVERWRITING_TEMPLATE(3), // Warning is occurred while enrolling
										// templates with an already
										// existing.
	WARNING_NO_IDS_ON_DEVICE(2), // There are no IDs on the device.
	WARNING_ALREADY_INIT(1), // SDK is already initialized.
	SUCCESS(0), ERROR_UNKNOWN(-1), ERROR_NO_DEVICE(-2), ERROR_NULL_ARGUMENT(-3), ERROR_INVALID_ARGUMENT(
			-4), ERROR_CAPTURE(-5), ERROR_CAPTURE_TIMEOUT(-6), ERROR_COMM_USB(
					-7), ERROR_IO_ON_HOST(-8), ERROR_TEMPLATE_ALREADY_ENROLLED(
							-9), ERROR_MERGING(-10), ERROR_MATCHING(-11), ERROR_INVALID_FW_FILE(
									-12), ERROR_NO_SPACE_LEFT_ON_DEVICE(-13), ERROR_NO_TEMPLATE_WITH_ID(
											-14), ERROR_INVALID_ERRNO(
													-15), ERROR_UNAVAILABLE_FEATURE(
															-16), ERROR_PREVIOUS_FW_VERSION(
																	-17), ERROR_NOT_IDENTIFIED(
																			-18), ERROR_BUSY(
																					-19), ERROR_CAPTURE_CANCELED(
																							-20), ERROR_NO_FINGER_DETECTED(
																									-21), ;

	/**
	 * Package-private, so the wrapper can send it back to the native error-message call and
	 * compare it against zero.
	 */
	int code;

	RetCode(int code) {
		this.code = code;
	}

	/**
	 * Plain equality test on the raw code, used by GetValue's search.
	 */
	public boolean Compare(int i) {
		if (this.code == i)
			return true;
		return false;
	}

	/**
	 * Scans all constants in turn; an integer with no constant, such as -22 or 4, maps to
	 * ERROR_UNKNOWN, so the original raw value is lost.
	 */
	public static RetCode GetValue(int value) {
		RetCode[] retCodes = RetCode.values();
		for (int i = 0; i < retCodes.length; i++) {
			if (retCodes[i].Compare(value)) {
				return retCodes[i];
			}
		}
		return RetCode.ERROR_UNKNOWN;
	}
}
