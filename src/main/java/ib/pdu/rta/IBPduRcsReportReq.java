/*
 * Builds and parses the body of an RCS report request PDU, which is a fixed run of fields followed
 * by optional tagged ones. Setters or decodePacket() fill the fields. length() checks that the
 * eight required fields have left their -1 or null sentinel and sums their wire sizes.
 * encodePacket() sizes its buffer from that sum plus an 8-byte head and writes the fields in the
 * same order. decodePacket() reads the fixed part back, then loops over tag-led optional fields
 * until the body ends, and init() and clear() reset every field to the same sentinels so one
 * instance can be reused.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.sql.Timestamp;

public class IBPduRcsReportReq extends IBPdu {
    private IBField clientMsgKey;
    private IBField recipientNum;
    private IBField emmaTag;
    private IBField bridgeTag;
    /**
     * Written into a slot of exactly PduConst.ML_RS_ID bytes; when decoded, the text is cut at the
     * first NUL byte.
     */
    private String rsId; //max_size: 20
    /**
     * Written into a fixed slot of PduConst.ML_RCS_REPORT_CODE_IB bytes; decoding applies
     * String.trim(), which also strips NUL padding at either end instead of cutting at the first
     * NUL.
     */
    private String rcsReportCodeIB; //max_size: 10
    /**
     * -1 means unset; length() refuses to size the PDU while this, recipientOrder, carrier or
     * dateRslt is still -1.
     */
    private int reportType;
    private int recipientOrder;
    private int carrier;
    /**
     * Holds milliseconds after decoding, because the 4-byte wire value is multiplied by 1000; the
     * encoder writes the low 32 bits of the field as it stands.
     */
    private long dateRslt;
    /**
     * 0 means absent: the optional TC_MT_RES_CNT field is written only when this is positive.
     */
    private int mtResCnt;
    /**
     * -1 means absent; any value of 0 or more is written as a tagged field, and a decoded value is
     * scaled by 1000 like dateRslt.
     */
    private long failoverMtExecTime;

    public IBPduRcsReportReq(){
        init();
    }

    @Override
    public void init() {
        super.init();
        reportType = -1;
        rcsReportCodeIB = null;
        rsId = null;
        clientMsgKey = null;
        recipientOrder = -1;
        recipientNum = null;
        carrier = -1;
        dateRslt = -1;
        emmaTag = null;
        bridgeTag = null;
        mtResCnt = 0;
        failoverMtExecTime = -1;
    }

    @Override
    public void clear() {
        super.clear();
        reportType = -1;
        rcsReportCodeIB = null;
        rsId = null;
        clientMsgKey = null;
        recipientOrder = -1;
        recipientNum = null;
        carrier = -1;
        dateRslt = -1;
        emmaTag = null;
        bridgeTag = null;
        mtResCnt = 0;
        failoverMtExecTime = -1;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public int getReportType() {
        return reportType;
    }

    public void setRcsReportCodeIB(String rcsReportCodeIB) {
        this.rcsReportCodeIB = rcsReportCodeIB;
    }

    public String getRcsReportCodeIB() {
        return rcsReportCodeIB;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }

    public String getRsId() {
        return rsId;
    }

    public void setClientMsgKey(IBField clientMsgKey) { this.clientMsgKey = clientMsgKey; }
    /**
     * The String overload builds the field with tag TC_CLIENT_MSG_KEY and takes length and value
     * from the same default-charset bytes, so the length counts bytes; a null argument throws
     * NullPointerException.
     */
    public void setClientMsgKey(String clientMsgKey) { this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes().length, clientMsgKey.getBytes()); }
    public IBField getClientMsgKey() {
        return clientMsgKey;
    }

    public void setRecipientOrder(int recipientOrder) {
        this.recipientOrder = recipientOrder;
    }

    public int getRecipientOrder() {
        return recipientOrder;
    }
 
    public void setRecipientNum(IBField recipientNum) { this.recipientNum = recipientNum; }
    /**
     * The tag is set here, but this field is sized with getLVLength and written with encodeLV,
     * unlike clientMsgKey's TLV calls.
     */
    public void setRecipientNum(String recipientNum) { this.recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, recipientNum.getBytes().length, recipientNum.getBytes()); }
    public IBField getRecipientNum() { return recipientNum; }

    public void setCarrier(int carrier) {
        this.carrier = carrier;
    }

    public int getCarrier() {
        return carrier;
    }

    public void setDateRslt(long dateRslt) { this.dateRslt = dateRslt; }
    public long getDateRslt() { return this.dateRslt; }

    public void setEmmaTag(IBField emmaTag) {
        this.emmaTag = emmaTag;
    }

    public void setEmmaTag(String strEmmaTag) {
        // A null argument leaves any earlier emmaTag in place; to clear it, pass null to the
        // IBField overload.
        if(strEmmaTag != null) {
            strEmmaTag = StringUtil.addNull(strEmmaTag);
            // The length comes from StringUtil.getByteLength and the bytes from getBytes(), both
            // taken from the string that StringUtil.addNull returned, so they describe the same
            // text.
            emmaTag = new IBField(PduConst.TC_EMMA_TAG, StringUtil.getByteLength(strEmmaTag), strEmmaTag.getBytes());
        }
    }

    public IBField getEmmaTag() {
        return emmaTag;
    }

    public void setBridgeTag(IBField bridgeTag) {
        this.bridgeTag = bridgeTag;
    }

    public void setBridgeTag(String strBridgeTag) {
        // Handled the same way as setEmmaTag(String), with tag TC_BRIDGE_TAG; null keeps the
        // earlier value.
        if(strBridgeTag != null) {
            strBridgeTag = StringUtil.addNull(strBridgeTag);
            bridgeTag = new IBField(PduConst.TC_BRIDGE_TAG, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
        }
    }
    public IBField getBridgeTag() {
        return bridgeTag;
    }

    public void setFailoverMtExecTime(long failoverMtExecTime) { this.failoverMtExecTime = failoverMtExecTime; }
    public long getFailoverMtExecTime() { return this.failoverMtExecTime; }

    @Override
    public int length() throws PduException {

        // Each required field is checked against the sentinel init() gave it, so a PDU missing any
        // one of them throws before encodePacket allocates its buffer; emmaTag, bridgeTag,
        // mtResCnt and failoverMtExecTime are optional.
        if(reportType == -1) throw new PduException("reportType is not initiated.");
        if(rcsReportCodeIB == null) throw new PduException("rcsReportCodeIB is not initiated.");
        if(rsId == null) throw new PduException("rsId is not initiated.");
        if(clientMsgKey == null) throw new PduException("clientMsgKey is not initiated.");
        if(recipientOrder == -1) throw new PduException("recipientOrder is not initiated.");
        if(recipientNum == null) throw new PduException("recipientNum is not initiated.");
        if(carrier == -1) throw new PduException("carrier is not initiated.");
        if(dateRslt == -1) throw new PduException("dateRslt is not initiated.");

        // bodyLen is rebuilt from zero on each call, so repeated calls give the same total.
        bodyLen = 0;

        // 리포트 유형
        bodyLen += 4;

        // 리포트 결과 코드 (IB코드)
        bodyLen += PduConst.ML_RCS_REPORT_CODE_IB;

        // MSG ID
        bodyLen += PduConst.ML_RS_ID;

        // clientMsgKey
        bodyLen += clientMsgKey.getTLVLength(2);

        // 메시지 순서
        bodyLen += 4;

        // 수신번호
        bodyLen += recipientNum.getLVLength(2);

        // 통신망 코드
        bodyLen += 4;

        // 전송 결과 시간
        bodyLen += 4;

        // emmaTag
        if(emmaTag != null) bodyLen += emmaTag.getTLVLength(2);

        // bridgeTag
        if(bridgeTag != null) bodyLen += bridgeTag.getTLVLength(2);

        // MT 결과 응답 메시지
        if(mtResCnt > 0) {
            // A tagged value takes 4 bytes of tag plus a 4-byte value, which matches encodeTV(...,
            // 4) in encodePacket; with both optional counters present, 16 bytes are added.
            bodyLen += 4;
            bodyLen += 4;
        }

        // MT 요청메시지 페일오버 시간
        if(failoverMtExecTime >= 0) {
            bodyLen += 4;
            bodyLen += 4;
        }

        // Without optional fields, the total is 16 bytes for the four ints, plus the two fixed
        // slots and the two variable-length fields.
        return this.bodyLen;
    }

    @Override
    public byte[] encodePacket() throws PduException {

        int curPos = 0;
        // The 8 head bytes are added on top of the body size, and encodeHead receives only the
        // body length, len - 8; calling length() here also enforces the required-field checks.
        int len = 8 + length();
        sendBuf = new byte[len];

        curPos = encodeHead(sendBuf, 0, PduConst.PT_RTA_RCS_REPORT_REQ, len - 8);

        curPos = encode(ByteUtil.intToByte(reportType), sendBuf, curPos, 4);

        // The write order must match length() and decodePacket(), because the decoder reads by
        // position.
        curPos = encode(rcsReportCodeIB.getBytes(), sendBuf, curPos, PduConst.ML_RCS_REPORT_CODE_IB);

        curPos = encode(rsId.getBytes(), sendBuf, curPos, PduConst.ML_RS_ID);

        curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);

        curPos = encode(ByteUtil.intToByte(recipientOrder), sendBuf, curPos, 4);

        curPos = encodeLV(recipientNum, sendBuf, curPos, 2);

        curPos = encode(ByteUtil.intToByte(carrier), sendBuf, curPos, 4);

        curPos = encode(ByteUtil.intToByte((int) dateRslt), sendBuf, curPos, 4);

        // The optional fields follow in the order emmaTag, bridgeTag, mtResCnt,
        // failoverMtExecTime; the decoder accepts them by tag in any order.
        if(emmaTag != null) {
            curPos = encodeTLV(emmaTag, sendBuf, curPos, 2);
            if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] encoded emmaTag[{}]: {}", emmaTag.getLen(), emmaTag.getString(true));
        }

        if(bridgeTag != null) {
            curPos = encodeTLV(bridgeTag, sendBuf, curPos, 2);
            if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] encoded bridgeTag[{}]: {}", bridgeTag.getLen(), bridgeTag.getString(true));
        }

        if(mtResCnt > 0) {
            curPos = encodeTV(PduConst.TC_MT_RES_CNT, ByteUtil.intToByte(mtResCnt), sendBuf, curPos, 4);
            if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] encoded mtResCnt[{}]: {}", 4, mtResCnt);
        }
        if(failoverMtExecTime >= 0) {
            curPos = encodeTV(PduConst.TC_FAILOVER_MT_EXEC_TIME, ByteUtil.intToByte((int) failoverMtExecTime), sendBuf, curPos, 4);
            if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] encoded failoverMtExecTime[{}]: {}", 4, failoverMtExecTime);
        }

        return sendBuf;
    }

    @Override
    public boolean decodePacket() throws PduException {

        // pos is a running offset into bodyBuf that each step advances by exactly the bytes it
        // consumed.
        int pos = 0;
        int idx = -1;
        int tag = 0;
        byte[] bTemp;

        // 리포트 유형
        bTemp = getNext(pos, 4);
        reportType = ByteUtil.getInt(bTemp, 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded reportType: {}", pos, reportType);

        // 리포트 결과 코드 (IB코드)
        bTemp = getNext(pos, PduConst.ML_RCS_REPORT_CODE_IB);
        rcsReportCodeIB = new String(bTemp).trim();
        pos += PduConst.ML_RCS_REPORT_CODE_IB;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded rcsReportCodeIB: {}", pos, rcsReportCodeIB);

        // MSG ID
        bTemp = getNext(pos, PduConst.ML_RS_ID);
        rsId = new String(bTemp);
        // The string is built with the default charset, and everything from the first NUL on is
        // dropped as padding, e.g. "AB\0\0…" becomes "AB".
        idx = rsId.indexOf(0x00);
        rsId = (idx < 0) ? rsId : rsId.substring(0, idx);
        pos += PduConst.ML_RS_ID;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded rsId: {}", pos, rsId);

        // clientMsgKey
        clientMsgKey = getNextTLV(pos, 2);
        // The offset advances by the size computed from the decoded field, the same call length()
        // uses, so encoding and decoding agree on the width.
        pos += clientMsgKey.getTLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));

        // 메시지 순서
        bTemp = getNext(pos, 4);
        recipientOrder = ByteUtil.getInt(bTemp, 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);

        // 수신번호
        recipientNum = getNextLV(PduConst.TC_RECIPIENT_NUM, pos, 2);
        pos += recipientNum.getLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded recipientNum: {}", pos, recipientNum.getString(true));

        // 통신망 코드
        bTemp = getNext(pos, 4);
        carrier = ByteUtil.getInt(bTemp, 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded carrier: {}", pos, carrier);

        // 전송 결과 시간
        bTemp = getNext(pos, 4);
        dateRslt = ByteUtil.getInt(bTemp, 0);
        // Scaled to milliseconds; for example, a wire value of 5 is stored as 5000.
        dateRslt *= 1000;
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded dateRslt: {}", pos, dateRslt);

        // The rest of bodyBuf is a sequence of 4-byte tags, each followed by its value; the loop
        // ends once pos reaches the end of the body.
        while (pos < bodyBuf.length) {
            tag = ByteUtil.getInt(getNext(pos, 4), 0);
            pos += 4;

            switch (tag) {
                case PduConst.TC_EMMA_TAG :
                    // After the tag comes a value with a 2-byte length, which getNextLV parses;
                    // pos then advances past both.
                    emmaTag = getNextLV(PduConst.TC_EMMA_TAG, pos, 2);
                    pos += emmaTag.getLVLength(2);
                    if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded emmaTag: {}", pos, emmaTag.getString(true));
                    break;

                case PduConst.TC_BRIDGE_TAG :
                    bridgeTag = getNextLV(PduConst.TC_BRIDGE_TAG, pos, 2);
                    pos += bridgeTag.getLVLength(2);
                    if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded bridgeTag: {}", pos, bridgeTag.getString(true));
                    break;

                case PduConst.TC_MT_RES_CNT :
                    bTemp = getNext(pos, 4);
                    mtResCnt = ByteUtil.getInt(bTemp, 0);
                    pos += 4;
                    if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded mtResCnt: {}", pos, mtResCnt);
                    break;

                case PduConst.TC_FAILOVER_MT_EXEC_TIME :
                    failoverMtExecTime = ByteUtil.getInt(getNext(pos, 4), 0);
                    failoverMtExecTime *= 1000;
                    pos += 4;
                    if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] pos: {}, decoded failoverMtExecTime: {}", pos, failoverMtExecTime);
                    break;

                // An unknown tag is logged and only its 4 tag bytes are consumed; the next
                // iteration reads on from there.
                default:
                    if (logger.isDebugEnabled()) logger.debug("[RCS_REPORT_REQ] Invalid tag: {}", tag);
                    break;
            }
        }
        return true;
    }

    public void printError()
    {
        // The try block keeps printError from throwing, e.g. when clientMsgKey is null and
        // getString cannot be called on it.
        try {
            logger.error("seq                : {}", clientMsgKey.getString(true));
            logger.error("reportType         : {}", reportType != -1 ? reportType : null);
            logger.error("rcsReportCodeIB    : {}", rcsReportCodeIB != null ? rcsReportCodeIB : null);
            logger.error("rsId               : {}", rsId != null ? rsId : null);
            logger.error("recipientOrder     : {}", recipientOrder);
            logger.error("recipientNum       : {}", recipientNum != null ? recipientNum.getString(false) : null);
            logger.error("carrier            : {}", carrier);
            // dateRslt is shown as a Timestamp and so is read as milliseconds, which is the unit
            // decodePacket produces.
            logger.error("dateRslt           : {}", new Timestamp(dateRslt));
            logger.error("failoverMtExecTime : {}", failoverMtExecTime != -1 ? new Timestamp(failoverMtExecTime) : null);
            logger.error("mtResCnt           : {}", mtResCnt);
            logger.error("emmaTag            : {}", emmaTag != null ? emmaTag.getString(false) : null);
            logger.error("bridgeTag          : {}", bridgeTag != null ? bridgeTag.getString(false) : null);
        } catch (Exception e) { logger.error("Exception occurred when printing Error", e); }
    }

    public void setMtResCnt(int mtResCnt) { this.mtResCnt = mtResCnt; }
    public int getMtResCnt() { return this.mtResCnt; }
}
