/*
 * Pairs a configuration value, as a string, with the return code of the query that read it.
 */
package MelvaTix;

public class ParameterResult {
	private RetCode retCode;
	private String value;

	public ParameterResult(RetCode retCode, String value) {
		this.retCode = retCode;
		this.value = value;
	}

	/**
	 * Assumes success; the wrapper always uses the two-argument form with the native status.
	 */
	public ParameterResult(String value) {
		this.retCode = RetCode.SUCCESS;
		this.value = value;
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public String getValue() {
		return value;
	}

}
