package ib.pdu.rta;

/**
 * One attach file key of an RCS request or response, with the carrier it belongs to.
 */
public class AttachFileKey {
	private int carrier;
	private String attachFileKey;

	public AttachFileKey(int carrier, String attachFileKey) {
		this.carrier = carrier;
		this.attachFileKey = attachFileKey;
	}

	public int getCarrier() {
		return carrier;
	}

	public String getAttachFileKey() {
		return attachFileKey;
	}
}
