/*
 * Holds the result of a device information query: a return code plus version, serial number and
 * model strings, all fixed at construction and read through getters.
 */
package MelvaTix;

public class DeviceInfo {
	private RetCode retCode;
	private String version;
	private String serialNumber;
	private String model;

	public DeviceInfo(RetCode retCode, String version, String serialNumber, String model) {
		this.retCode = retCode;
		this.version = version;
		this.serialNumber = serialNumber;
		this.model = model;
	}

	/**
	 * Convenience form for a successful query; the return code is set to SUCCESS.
	 */
	public DeviceInfo(String version, String serialNumber, String model) {
		this.retCode = RetCode.SUCCESS;
		this.version = version;
		this.serialNumber = serialNumber;
		this.model = model;
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public String getVersion() {
		return version;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getModel() {
		return model;
	}
}
