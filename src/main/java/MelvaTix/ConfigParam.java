/*
 * Maps each tunable device setting to the integer identifier that the native get and set parameter
 * calls receive.
 */
package MelvaTix;

public enum ConfigParam {

	MIN_VAR(0x01), SIMILIARITY_THRESHOLD(0x2), BUZZER_ON(0x4), TEMPLATE_FORMAT(0x5), ROTATION(
			0x6), DETECT_TIMEOUT(0x7);

	public int parameter;

	ConfigParam(int parameter) {
		this.parameter = parameter;
	}
}
