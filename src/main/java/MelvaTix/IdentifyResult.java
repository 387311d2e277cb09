/*
 * Carries the outcome of an identification attempt: the return code, the id of the matched
 * template, its match score and the capture quality, all set once in a constructor.
 */
package MelvaTix;

public class IdentifyResult {
	private RetCode retCode;
	private long id;
	private int score;
	private int quality;

	public IdentifyResult(RetCode retCode, long id, int score, int quality) {
		this.retCode = retCode;
		this.id = id;
		this.score = score;
		this.quality = quality;
	}

	/**
	 * Assumes success; use the four-argument form to record a failure code.
	 */
	public IdentifyResult(long id, int score, int quality) {
		this.retCode = RetCode.SUCCESS;
		this.id = id;
		this.score = score;
		this.quality = quality;
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public long getId() {
		return id;
	}

	public int getScore() {
		return score;
	}

	public int getQuality() {
		return quality;
	}
}
