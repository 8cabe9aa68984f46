/*
 * Packs a list of recipient entries into one body and reads such a body back. The body is a 4-byte
 * count followed by each entry's encoded bytes as a value with a 4-byte length. Encoding delegates
 * each entry to IBPduRecipientInfo.encodePacket, and decoding hands each extracted value to a new
 * IBPduRecipientInfo to decode. length() and encodePacket walk the same list, so the buffer size
 * matches what is written.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.nio.charset.Charset;
import java.util.Vector;

public class IBPduRecipients extends IBPdu {

    private int 					recipientCnt;
    private Vector<IBPduRecipientInfo>	recipientInfoList;

    public IBPduRecipients() {
        init();
    }

    public void init() {
        super.init();
        // Stays -1 until decodePacket reads a count. encodePacket writes the list size instead, so
        // entries added with add() are counted without setting this field.
        recipientCnt = -1;
        recipientInfoList = new Vector<IBPduRecipientInfo>();
    }

    public void clear() {
        recipientCnt = -1;
        recipientInfoList.clear();
    }

    public boolean add(IBPduRecipientInfo o) { return recipientInfoList.add(o); }
    public int size() { return recipientInfoList.size(); }
    public Vector<IBPduRecipientInfo> getRecipientInfoList(){return recipientInfoList;}
    public IBPduRecipientInfo getRecipientInfo(int index){return recipientInfoList.get(index);}

    public int length() throws PduException {
        bodyLen = 0;
        bodyLen += 4;						// recipientCount
        for(int i = 0; i < recipientInfoList.size(); i++) {
            IBPduRecipientInfo info = recipientInfoList.elementAt(i);
            // Each entry costs 4 length bytes plus its own body length. For example, two entries
            // of 17 and 20 bytes give 4 + (4 + 17) + (4 + 20) = 49.
            bodyLen += 4;                   // length
            bodyLen += info.length();       // body
        }
        return bodyLen;
    }

    public byte[] encodePacket() throws PduException {
        return this.encodePacket(Charset.defaultCharset().name());
    }

    public byte[] encodePacket(String pduCharset) throws PduException {
        int curPos = 0;
        int len = length();

        sendBuf = new byte[len];

        curPos = encode(ByteUtil.intToByte(this.recipientInfoList.size()), this.sendBuf, curPos, 4);
        for (int i = 0; i < this.recipientInfoList.size(); i++) {
            IBPduRecipientInfo info = this.recipientInfoList.elementAt(i);
            byte[] buf = null;
            // Any failure in an entry, including a missing required field, is rethrown as
            // PduException with the cause attached.
            try{
                buf = info.encodePacket(pduCharset);
                } catch(Exception e){
                	logger.error("여기에서 문제 eee", e);
                	throw new PduException("recipient info encode fail", e);
                }
            IBField field = new IBField(PduConst.TC_RECIPIENT_INFO, buf.length, buf);
            curPos = encodeLV(field, this.sendBuf, curPos, 4);
        }

        return sendBuf;
    }

    public boolean decodePacket() throws PduException {
        int pos = 0;
        byte[] bTemp = null;
        IBField field = null;

        bTemp = this.getNext(pos, 4);
        this.recipientCnt = ByteUtil.getInt(bTemp, 0);
        pos += 4;

        // Each entry needs at least its 4-byte length, so the count cannot exceed the remaining
        // bytes divided by 4. For example, a 20-byte body allows at most (20 - 4) / 4 = 4 entries.
        // A negative count passes this check and the loop reads nothing.
        if (this.recipientCnt > (bodyBuf.length - pos) / 4) {
            throw new PduException("recipientCnt is out of range: " + this.recipientCnt);
        }

        for(int i = 0; i < this.recipientCnt; i++) {
            int fieldLen = ByteUtil.getInt(this.getNext(pos, 4), 0);
            // Rejects a length that is negative or that runs past the buffer, before getNextLV
            // copies the value.
            if (fieldLen < 0 || fieldLen > bodyBuf.length - pos - 4) {
                throw new PduException("recipientInfo length is out of range: " + fieldLen);
            }
            field = this.getNextLV(PduConst.TC_RECIPIENTS, pos, 4);
            pos += field.getLVLength(4);

            // Each new entry uses the default-charset constructor, and its body is the extracted
            // value alone, without the length prefix.
            IBPduRecipientInfo pInfo = new IBPduRecipientInfo();
            pInfo.setBodyBuf(field.getValue());
            pInfo.decodePacket();

            this.recipientInfoList.add(pInfo);
        }

        return true;
    }
}
