/*
 * Wraps an image buffer with its height and width and the return code of the capture that produced
 * it.
 */
package MelvaTix;

public class Image {
	private RetCode retCode;
	/**
	 * Filled by the wrapper with width times height bytes, or null when the native side returned
	 * no image; getImageBuffer returns this same array, not a copy.
	 */
	private byte[] imageBuffer;
	private int height;
	private int width;

	public Image(RetCode retCode, byte[] imageBuffer, int height, int width) {
		this.retCode = retCode;
		this.imageBuffer = imageBuffer;
		this.height = height;
		this.width = width;
	}

	public Image(byte[] imageBuffer, int height, int width) {
		this.retCode = RetCode.SUCCESS;
		this.imageBuffer = imageBuffer;
		this.height = height;
		this.width = width;
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public byte[] getImageBuffer() {
		return imageBuffer;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
