import MelvaTix.IdentifyResult;
import MelvaTix.MelvaTix_2;
import MelvaTix.RetCode;

/**
 * Example caller of the bindings: enrolls and identifies the finger on the stand-in reader's glass,
 * the PGM file named by the first argument.
 */
public class Example {
	public static void main(String[] args) {
		String finger = args.length > 0 ? args[0] : "example/finger.pgm";

		// MelvaTix: the reader sits at a port; the stand-in's port is the finger image.
		MelvaTix_2.SetSerialCommPort(finger);
		RetCode init = MelvaTix_2.Init();
		System.out.println("MelvaTix Init: " + init);
		MelvaTix_2 reader = new MelvaTix_2();
		System.out.println("MelvaTix enroll id 42: " + reader.CaptureAndEnroll(42));
		IdentifyResult identified = reader.CaptureAndIdentify();
		System.out.println("MelvaTix identify: " + identified.getRetCode() + ", id " + identified.getId()
				+ ", score " + identified.getScore());
		MelvaTix_2.Terminate();
	}
}
