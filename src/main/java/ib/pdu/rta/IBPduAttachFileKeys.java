package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

/**
 * Attach file key list, the value of the TC_ATTACH_FILE_KEYS block of IBPduRcsReq/IBPduRcsRes.
 * Each entry is its carrier (4 bytes) followed by the key as LV with a 2-byte length; there is no
 * count, so an empty list is 0 bytes and the decoder reads entries to the end of the body.
 */
public class IBPduAttachFileKeys extends IBPdu {
	private Vector<AttachFileKey> attachFileKeyList;

	public IBPduAttachFileKeys() {
		init();
	}

	@Override
	public void init() {
		super.init();
		attachFileKeyList = new Vector<AttachFileKey>();
	}

	@Override
	public void clear() {
		super.clear();
		attachFileKeyList.clear();
	}

	public boolean add(int carrier, String attachFileKey) { return attachFileKeyList.add(new AttachFileKey(carrier, attachFileKey)); }
	public int size() { return attachFileKeyList.size(); }
	public Vector<AttachFileKey> getAttachFileKeyList() { return attachFileKeyList; }

	@Override
	public int length() {
		bodyLen = 0;
		for (AttachFileKey key : attachFileKeyList) {
			bodyLen += 4 + 2 + key.getAttachFileKey().getBytes().length;
		}
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		sendBuf = new byte[length()];
		int curPos = 0;
		for (AttachFileKey key : attachFileKeyList) {
			byte[] value = key.getAttachFileKey().getBytes();
			curPos = encode(ByteUtil.intToByte(key.getCarrier()), sendBuf, curPos, 4);
			curPos = encodeLV(new IBField(PduConst.TC_ATTACH_FILE_KEY, value.length, value), sendBuf, curPos, 2);
		}
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		while (pos < bodyBuf.length) {
			int carrier = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			IBField key = getNextLV(PduConst.TC_ATTACH_FILE_KEY, pos, 2);
			pos += key.getLVLength(2);
			attachFileKeyList.add(new AttachFileKey(carrier, key.getString(true)));
		}
		return true;
	}
}
