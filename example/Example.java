import MelvaTix.IdentifyResult;
import MelvaTix.MelvaTix_2;
import MelvaTix.RetCode;
import com.mivovex.SDK.BSP.NBioBSPJNI;

/**
 * Example caller of the bindings: enrolls and identifies the finger on the stand-in reader's glass,
 * the PGM file named by the first argument, and on the NBioBSP stand-in's sensor (NBIOBSP_SENSOR).
 */
public class Example {
	@SuppressWarnings("removal") // NBioBSPJNI hands results back in the Boolean it is given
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

		// NBioBSP: the stand-in's sensor is the PGM file named by NBIOBSP_SENSOR.
		NBioBSPJNI bsp = new NBioBSPJNI();
		System.out.println("NBioBSP version " + bsp.GetVersion() + ", open device: " + bsp.OpenDevice());
		NBioBSPJNI.FIR_HANDLE enrolled = bsp.new FIR_HANDLE();
		NBioBSPJNI.FIR_PAYLOAD payload = bsp.new FIR_PAYLOAD();
		payload.SetText("user 42");
		System.out.println("NBioBSP enroll: " + bsp.Enroll(enrolled, payload));
		NBioBSPJNI.INPUT_FIR stored = bsp.new INPUT_FIR();
		stored.SetFIRHandle(enrolled);
		Boolean matched = new Boolean(false);
		NBioBSPJNI.FIR_PAYLOAD found = bsp.new FIR_PAYLOAD();
		int verify = bsp.Verify(stored, matched, found);
		System.out.println("NBioBSP verify: " + verify + ", matched " + matched + ", payload " + found.GetText());
		bsp.CloseDevice();
		enrolled.dispose();
		bsp.dispose();
	}
}
