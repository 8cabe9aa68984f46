/*
 * Encodes and decodes the RCS report response PDU. Its body is a 4-byte mtResCode, then rsId in a
 * fixed ML_RS_ID-byte slot, then clientMsgKey as a tag-length-value field with a 2-byte length.
 * length() sizes the body in that order, encodePacket() prefixes an 8-byte head and writes it, and
 * decodePacket() reads the same order back from bodyBuf. init() and clear() reset the three fields
 * to -1 and null.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

public class IBPduRcsReportRes extends IBPdu {

    private int mtResCode;
    private String rsId;
    private IBField clientMsgKey;

    public IBPduRcsReportRes() {
        init();
    }

    public void init() {
        super.init();
        mtResCode = -1;
        rsId = null;
        clientMsgKey = null;
    }

    public void clear() {
        super.clear();
        mtResCode = -1;
        rsId = null;
        clientMsgKey = null;
    }

    public void setMtResCode(int mtResCode) {
        this.mtResCode = mtResCode;
    }

    public int getMtResCode() {
        return this.mtResCode;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }

    public String getRsId() {
        return this.rsId;
    }

    public void setClientMsgKey(IBField clientMsgKey) { this.clientMsgKey = clientMsgKey; }
    public void setClientMsgKey(String _clientMsgKey) {
        // Length and value both come from the default-charset bytes, so a multibyte key is counted
        // in bytes.
        this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, _clientMsgKey.getBytes().length, _clientMsgKey.getBytes());
    }
    public IBField getClientMsgKey() { return this.clientMsgKey; }

    @Override
    public int length() {
        // No field is checked first, so a null clientMsgKey throws NullPointerException here, and
        // a null rsId throws later in encodePacket.
        bodyLen = 0;

        // mtResCode
        bodyLen += 4;

        // rsId
        bodyLen += PduConst.ML_RS_ID;

        // clientMsgKey
        bodyLen += clientMsgKey.getTLVLength(2);

        return bodyLen;
    }

    @Override
    public byte[] encodePacket() throws PduException {
        int curPos = 0;
        // The 8 head bytes are added on top of the body size, and encodeHead receives only the
        // body length, len - 8.
        int len = 8 + length();
        sendBuf = new byte[len];

        curPos = encodeHead(sendBuf, curPos, PduConst.PT_RTA_RCS_REPORT_RES, len - 8);

        curPos = encode(ByteUtil.intToByte(mtResCode), sendBuf, curPos, 4);

        curPos = encode(rsId.getBytes(), sendBuf, curPos, PduConst.ML_RS_ID);
        // The log shows rsId.length() in characters, which can differ from the number of bytes
        // written into the slot.
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_RES] encoded rsId[{}]: {}", rsId.length(), rsId);

        curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_RES] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));

        return sendBuf;
    }

    @Override
    public boolean decodePacket() throws PduException {
        int pos = 0;
        byte[] bTemp;

        // mtResCode
        bTemp = getNext(pos, 4);
        mtResCode = ByteUtil.getInt(bTemp, 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_RES] pos: {}, decoded mtResCode: {}", pos, mtResCode);

        // rsId
        bTemp = getNext(pos, PduConst.ML_RS_ID);
        // Cut at the first NUL, as the request's decoder does, so the padding is not kept.
        rsId = new String(bTemp);
        rsId = (rsId.indexOf(0x00) < 0) ? rsId : rsId.substring(0, rsId.indexOf(0x00));
        pos += PduConst.ML_RS_ID;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_RES] pos: {}, decoded rsId: {}", pos, rsId);

        // clientMsgKey
        clientMsgKey = getNextTLV(pos, 2);
        // Advancing by getTLVLength(2) keeps decoding in step with length(), which sizes the same
        // field the same way.
        pos += clientMsgKey.getTLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));

        return true;
    }

}
