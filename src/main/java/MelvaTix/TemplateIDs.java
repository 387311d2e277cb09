/*
 * Wraps the template ids listed from the device with the return code of the listing call; the
 * wrapper never passes a null array.
 */
package MelvaTix;

public class TemplateIDs {
	private RetCode retCode;
	private long[] ids;

	public TemplateIDs(RetCode retCode, long[] ids) {
		this.retCode = retCode;
		this.ids = ids;
	}

	public TemplateIDs(long[] ids) {
		this.retCode = RetCode.SUCCESS;
		this.ids = ids;
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public long[] getIDs() {
		return ids;
	}
}
