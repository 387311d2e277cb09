/*
 * Holds a template string, its quality value and the return code of the operation that produced
 * it.
 */
package MelvaTix;

public class Template {
	private RetCode retCode;
	private String template;
	private int quality;

	public Template(RetCode retCode, String template, int quality) {
		this.retCode = retCode;
		this.template = template;
		this.quality = quality;
	}

	/**
	 * Used by merge and stored-template reads, which report no quality, so quality is 0.
	 */
	public Template(RetCode retCode, String template) {
		this.retCode = retCode;
		this.template = template;
		this.quality = 0;
	}

	public Template(String template, int quality) {
		this.retCode = RetCode.SUCCESS;
		this.template = template;
		this.quality = quality;
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public String getTemplate() {
		return template;
	}

	public int getQuality() {
		return quality;
	}
}
