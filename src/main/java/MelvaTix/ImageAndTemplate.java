/*
 * Combines an image and the template taken from the same capture under one return code, and
 * forwards its getters to an inner Image and Template.
 */
package MelvaTix;

public class ImageAndTemplate {
	private RetCode retCode;
	private Image image;
	private Template template;

	public ImageAndTemplate(RetCode retCode, byte[] imageBuffer, int height, int width, String template, int quality) {
		this.retCode = retCode;
		// Both inner objects are built with their success constructors, so their own return codes
		// read SUCCESS even when this object's retCode is an error; check getRetCode on this
		// object instead.
		this.image = new Image(imageBuffer, height, width);
		this.template = new Template(template, quality);
	}

	public ImageAndTemplate(byte[] imageBuffer, int height, int width, String template, int quality) {
		this.retCode = RetCode.SUCCESS;
		this.image = new Image(imageBuffer, height, width);
		this.template = new Template(template, quality);
	}

	public RetCode getRetCode() {
		return retCode;
	}

	public byte[] getImageBuffer() {
		return image.getImageBuffer();
	}

	public Image getImage() {
		return image;
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int getWidth() {
		return image.getWidth();
	}

	public String getTemplateString() {
		return template.getTemplate();
	}

	public Template getTemplate() {
		return template;
	}

	public int getQuality() {
		return template.getQuality();
	}
}
