/*
 * Decodes the RCS response PDU. The body holds a 4-byte mtResCode, then rsId from a fixed
 * ML_RS_ID-byte slot cut at the first NUL, then a tagged clientMsgKey, then optional tagged
 * fields, of which only TC_ATTACH_FILE_KEYS is kept. That field's value is decoded by a nested
 * IBPduAttachFileKeys, which the add and get methods wrap. length() and encodePacket() return -1
 * and null, so instances are filled only through decodePacket() or the setters.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

public class IBPduRcsRes extends IBPdu {

    private int mtResCode;
    private String rsId;
    private String clientMsgKey;
    private IBPduAttachFileKeys attachFileKeys;

    public IBPduRcsRes() {
        init();
    }

    public void init() {
        super.init();
        mtResCode = -1;
        rsId = null;
        clientMsgKey = null;
        // init() allocates a fresh holder, while clear() empties the one already there.
        attachFileKeys = new IBPduAttachFileKeys();
    }

    public void clear() {
        super.clear();
        mtResCode = -1;
        rsId = null;
        clientMsgKey = null;
        attachFileKeys.clear();
    }

    public void setMtResCode(int mtResCode) {
        this.mtResCode = mtResCode;
    }

    public int getMtResCode() {
        return mtResCode;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }

    public String getRsId() {
        return this.rsId;
    }

    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }

    public String getClientMsgKey() {
        return this.clientMsgKey;
    }

    public boolean addAttachFileKey(int carrier, String attachFileKey) {
        return this.attachFileKeys.add(carrier, attachFileKey);
    }

    public int getAttachFileKeySize() {
        return this.attachFileKeys.size();
    }

    public Vector<AttachFileKey> getAttachFileKeyList() {
        return this.attachFileKeys.getAttachFileKeyList();
    }

    @Override
    public int length() {
        return -1;
    }

    @Override
    public byte[] encodePacket() throws PduException {
        return null;
    }

    @Override
    public boolean decodePacket() throws PduException {

        int pos = 0;
        int tag = 0;
        int len = 0;
        byte[] bTemp;

        bTemp = getNext(pos, 4);
        mtResCode = ByteUtil.getInt(bTemp, 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[RCS_RES] pos: {}, decoded mtResCode: {}", pos, mtResCode);

        bTemp = getNext(pos, PduConst.ML_RS_ID);
        rsId = new String(bTemp);
        int idx = rsId.indexOf(0x00);
        rsId = (idx < 0) ? rsId : rsId.substring(0, idx);
        pos += PduConst.ML_RS_ID;
        if (logger.isDebugEnabled()) logger.debug("[RCS_RES] pos: {}, decoded rsId: {}", pos, rsId);

        tag = ByteUtil.getInt(getNext(pos, 4), 0);
        // clientMsgKey must carry tag TC_CLIENT_MSG_KEY, the one the report PDUs build it with;
        // any other tag rejects the packet.
        if (tag != PduConst.TC_CLIENT_MSG_KEY) throw new PduException("올바른 패킷이 아닙니다.");
        pos += 4;
        bTemp = getNext(pos, 2);
        // This 2-byte length sets how many value bytes follow; the key is then cut at its first
        // NUL, e.g. a length of 6 holding "ab\0\0\0\0" gives "ab".
        len = ByteUtil.getShort(bTemp, 0);
        pos += 2;
        clientMsgKey = new String(getNext(pos, len));
        idx = clientMsgKey.indexOf(0x00);
        clientMsgKey = (idx < 0) ? clientMsgKey : clientMsgKey.substring(0, idx);
        pos += len;
        if (logger.isDebugEnabled()) logger.debug("[RCS_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey);

        while(pos < bodyBuf.length) {
            // If reading the next tag throws, decoding stops and returns true, so leftover bytes
            // too short to form a tag do not fail the packet.
            try {
                tag = ByteUtil.getInt(getNext(pos, 4), 0);
                pos += 4;
            } catch (Exception e) {
                if(logger.isTraceEnabled()) logger.trace("[RCS_RES] tag: {}", ByteUtil.byteToHex(ByteUtil.intToByte(tag), 0, 4));
                return true;
            }

            switch (tag) {
                case PduConst.TC_ATTACH_FILE_KEYS :
                    // This field uses a 4-byte length, unlike the 2-byte length of clientMsgKey.
                    IBField field = getNextLV(PduConst.TC_ATTACH_FILE_KEYS, pos, 4);
                    pos += field.getLVLength(4);
                    if (logger.isTraceEnabled()) logger.trace("[RCS_RES] pos: {}, decoded attachFileKeys: {}", pos, field.getHex());

                    // A new holder replaces the current one, so keys added earlier through
                    // addAttachFileKey are dropped; it then decodes its own body from this field's
                    // value.
                    attachFileKeys = new IBPduAttachFileKeys();
                    attachFileKeys.setBodyBuf(field.getValue());
                    attachFileKeys.decodePacket();
                    break;
                // Any other tag consumes only its 4 tag bytes.
                default:
                    break;
            }
        }
        return true;
    }
}
