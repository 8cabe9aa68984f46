package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.ArrayList;

/**
 * Run information response (PT_RUN_INFO_RES), the answer to IBPduRunInfoReq. With a session key it
 * is the counterpart of the request's envelope: one TLV (TC_ENCRYPTED_TLV, 4-byte length) holding
 * the body AES-encrypted under sk. The decoder also takes a plain body, which a server that could
 * not open the key answers with.
 * Plain body: authResCode (4 bytes), then TV fields in any order: TC_RS_ADDRESS ("ip:port", 24
 * bytes, once per IB G/W address), TC_USE_RCS (1 byte, 'Y'/'N'), and 2-byte TC_CNT_SESSION_RCS,
 * TC_CNT_SESSION_REPORT, TC_CRYPTO_METHOD and TC_CRYPTO_KEY_SIZE.
 */
public class IBPduRunInfoRes extends IBPdu {
	private int authResCode;
	private ArrayList<String> rsAddressList;
	private boolean useRcs;
	private int cntSessionRcs;
	private int cntSessionReport;
	private int cryptoMethod;
	private int cryptoKeySize;
	private byte[] sk;

	/** @param sk the session key of the request, or null for a plain body */
	public IBPduRunInfoRes(byte[] sk) {
		init();
		this.sk = sk;
	}

	@Override
	public void init() {
		super.init();
		clearFields();
	}

	@Override
	public void clear() {
		super.clear();
		clearFields();
	}

	private void clearFields() {
		// Fields the server leaves out keep these: no address, RCS off, no session, no crypto.
		authResCode = -1;
		rsAddressList = new ArrayList<String>();
		useRcs = false;
		cntSessionRcs = 0;
		cntSessionReport = 0;
		cryptoMethod = PduConst.CRYPTO_METHOD_NONE;
		cryptoKeySize = 0;
	}

	public void setAuthResCode(int authResCode) { this.authResCode = authResCode; }
	public int getAuthResCode() { return authResCode; }
	public void setRsAddressList(ArrayList<String> rsAddressList) { this.rsAddressList = rsAddressList; }
	public ArrayList<String> getRsAddressList() { return rsAddressList; }
	public void setUseRcs(boolean useRcs) { this.useRcs = useRcs; }
	public boolean getUseRcs() { return useRcs; }
	public void setCntSessionRcs(int cntSessionRcs) { this.cntSessionRcs = cntSessionRcs; }
	public int getCntSessionRcs() { return cntSessionRcs; }
	public void setCntSessionReport(int cntSessionReport) { this.cntSessionReport = cntSessionReport; }
	public int getCntSessionReport() { return cntSessionReport; }
	public void setCryptoMethod(int cryptoMethod) { this.cryptoMethod = cryptoMethod; }
	public int getCryptoMethod() { return cryptoMethod; }
	public void setCryptoKeySize(int cryptoKeySize) { this.cryptoKeySize = cryptoKeySize; }
	public int getCryptoKeySize() { return cryptoKeySize; }

	/** Plain body length. */
	@Override
	public int length() {
		bodyLen = 4;
		bodyLen += rsAddressList.size() * (4 + PduConst.ML_RS_ADDRESS);
		bodyLen += 4 + 1;
		bodyLen += 4 * (4 + 2);
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		byte[] plainBuf = new byte[length()];
		int curPos = encode(ByteUtil.intToByte(authResCode), plainBuf, 0, 4);
		for (String rsAddress : rsAddressList) {
			curPos = encodeTV(PduConst.TC_RS_ADDRESS, rsAddress.getBytes(), plainBuf, curPos, PduConst.ML_RS_ADDRESS);
		}
		curPos = encodeTV(PduConst.TC_USE_RCS, new byte[] { (byte) (useRcs ? PduConst.CODE_YES : PduConst.CODE_NO) }, plainBuf, curPos, 1);
		curPos = encodeTV(PduConst.TC_CNT_SESSION_RCS, ByteUtil.shortToByte((short) cntSessionRcs), plainBuf, curPos, 2);
		curPos = encodeTV(PduConst.TC_CNT_SESSION_REPORT, ByteUtil.shortToByte((short) cntSessionReport), plainBuf, curPos, 2);
		curPos = encodeTV(PduConst.TC_CRYPTO_METHOD, ByteUtil.shortToByte((short) cryptoMethod), plainBuf, curPos, 2);
		encodeTV(PduConst.TC_CRYPTO_KEY_SIZE, ByteUtil.shortToByte((short) cryptoKeySize), plainBuf, curPos, 2);
		return encodeEnvelope(PduConst.PT_RUN_INFO_RES, null, plainBuf, sk);
	}

	@Override
	public boolean decodePacket() throws PduException {
		byte[] outer = bodyBuf;
		bodyBuf = decodeEnvelope(0, sk);
		try {
			authResCode = ByteUtil.getInt(getNext(0, 4), 0);
			int pos = 4;
			while (pos + 4 <= bodyBuf.length) {
				int tag = ByteUtil.getInt(getNext(pos, 4), 0);
				pos += 4;
				switch (tag) {
					case PduConst.TC_RS_ADDRESS :
						rsAddressList.add(new IBField(tag, PduConst.ML_RS_ADDRESS, getNext(pos, PduConst.ML_RS_ADDRESS)).getString(true).trim());
						pos += PduConst.ML_RS_ADDRESS;
						break;
					case PduConst.TC_USE_RCS :
						useRcs = getNext(pos, 1)[0] == PduConst.CODE_YES;
						pos += 1;
						break;
					case PduConst.TC_CNT_SESSION_RCS :
						cntSessionRcs = ByteUtil.getShort(getNext(pos, 2), 0);
						pos += 2;
						break;
					case PduConst.TC_CNT_SESSION_REPORT :
						cntSessionReport = ByteUtil.getShort(getNext(pos, 2), 0);
						pos += 2;
						break;
					case PduConst.TC_CRYPTO_METHOD :
						cryptoMethod = ByteUtil.getShort(getNext(pos, 2), 0);
						pos += 2;
						break;
					case PduConst.TC_CRYPTO_KEY_SIZE :
						cryptoKeySize = ByteUtil.getShort(getNext(pos, 2), 0);
						pos += 2;
						break;
					default :
						if (logger.isDebugEnabled()) logger.debug("[RUN_INFO_RES] Invalid tag: {}", tag);
						break;
				}
			}
		} finally {
			bodyBuf = outer;
		}
		if (logger.isDebugEnabled()) logger.debug("[RUN_INFO_RES] decoded authResCode: {}, rsAddress: {}, useRcs: {}, cntSessionRcs: {}, cntSessionReport: {}, cryptoMethod: {}, cryptoKeySize: {}",
				authResCode, rsAddressList, useRcs, cntSessionRcs, cntSessionReport, cryptoMethod, cryptoKeySize);
		return true;
	}
}
