/*
 * Holds a match score, an optional quality value and the return code of the comparison that
 * produced them.
 */
package MelvaTix;

public class MatchResult {
	private RetCode retCode;
	private int score;
	private int quality;

	public MatchResult(RetCode retCode, int score, int quality) {
		this.retCode = retCode;
		this.score = score;
		this.quality = quality;
	}

	/**
	 * Used where only a score is available, such as template-to-template matching; quality is
	 * fixed at 0.
	 */
	public MatchResult(RetCode retCode, int score) {
		this.retCode = retCode;
		this.score = score;
		this.quality = 0;
	}

	public MatchResult(int score, int quality) {
		this.retCode = RetCode.SUCCESS;
		this.score = score;
		this.quality = quality;
	}

	public MatchResult(int score) {
		this.retCode = RetCode.SUCCESS;
		this.score = score;
		this.quality = 0;
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public int getScore() {
		return score;
	}

	public int getQuality() {
		return quality;
	}
}
