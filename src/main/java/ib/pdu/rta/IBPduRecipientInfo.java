/*
 * Holds one recipient of a message and converts it to and from the binary body used inside a
 * recipients list. The body starts with a 4-byte order and then the recipient number as a value
 * with a 2-byte length. Optional tagged fields follow: recipientNet, recipientNpsend and the
 * country code are written as a tag plus a fixed-size value, and replacement words as a tag plus a
 * value with a 4-byte length. length() must succeed before encodePacket can size its buffer, so
 * the order and the number have to be set first; makePacket fills them from a transaction record
 * and a reference object. decodePacket reads a body already set on the instance and fills the same
 * fields.
 */
package ib.pdu.rta;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.rta.vo.RcsTranVO;

import java.nio.charset.Charset;
import java.util.Vector;

public class IBPduRecipientInfo extends IBPdu {
    /**
     * -1 marks an unset order; init and clear restore it, and length() throws while it remains.
     */
    private int             recipientOrder;
    private IBField         recipientNum;
    private IBField         recipientNet;
    private IBField         recipientNpsend;
    private IBField         countryCode;
    /**
     * Filled by decodePacket, one entry per replace-words field in the order they arrive. init
     * creates the vector and clear empties it in place, so a vector obtained from getReplaceWords
     * sees the clearing.
     */
    private Vector<String>  replaceWords;
    /**
     * When non-null, length() and encodePacket add it as a replace-words entry with a 4-byte
     * length.
     */
    private IBField         rcsChangeWords;
    /**
     * Stored from the constructor. The string setters convert text with getBytes(), which uses the
     * platform default charset.
     */
    private String          charset;

    public IBPduRecipientInfo() {
        this(Charset.defaultCharset().name());
    }

    public IBPduRecipientInfo(String charset) {
        init();
        this.charset = charset;
    }

    @Override
    public void init() {
        // super.init() runs first so the base buffers are reset before the recipient fields.
        super.init();
        recipientOrder = -1;
        recipientNum = null;
        recipientNet = null;
        recipientNpsend = null;
        countryCode = null;
        replaceWords = new Vector<String>();
        rcsChangeWords = null;
    }

    @Override
    public void clear() {
        // Unlike init, clear keeps the existing replaceWords vector and does not call
        // super.clear().
        recipientOrder = -1;
        recipientNum = null;
        recipientNet = null;
        recipientNpsend = null;
        countryCode = null;
        replaceWords.clear();
        rcsChangeWords = null;
    }

    public void setRecipientOrder(int recipientOrder) {
        this.recipientOrder = recipientOrder;
    }

    public int getRecipientOrder() {
        return recipientOrder;
    }

    public void setRecipientNum(IBField recipientNum) {
        this.recipientNum = recipientNum;
    }

    public void setRecipientNum(String _recipientNum) {
        // The length is the byte count of the default-charset encoding, not the character count,
        // so multibyte characters give a longer field.
        this.recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, _recipientNum.getBytes().length, _recipientNum.getBytes());
    }

    public IBField getRecipientNum() {
        return recipientNum;
    }

    public void setRecipientNet(IBField recipientNet) {
        this.recipientNet = recipientNet;
    }

    public void setRecipientNet(int recipientNet) {
        // The int is narrowed to short before encoding, so only its low 16 bits reach the 2-byte
        // value; for example, 65537 becomes 1.
        this.recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte((short)recipientNet));
    }

    public void setRecipientNet(short recipientNet) {
        this.recipientNet = new IBField(PduConst.TC_RECIPIENT_NET, 2, ByteUtil.shortToByte(recipientNet));
    }

    public IBField getRecipientNet() {
        return recipientNet;
    }

    public void setRecipientNpsend(IBField recipientNpsend) {
        this.recipientNpsend = recipientNpsend;
    }

    public void setRecipientNpsend(String recipientNpsend) {
        // The declared length is 1 whatever the string's byte length, matching the single byte
        // decodePacket reads for this tag.
        this.recipientNpsend = new IBField(PduConst.TC_RECIPIENT_NPSEND, 1, recipientNpsend.getBytes());
    }

    public IBField getRecipientNpsend() {
        return recipientNpsend;
    }

    public void setCountryCode(IBField countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryCode(String countryCode) {
        // The length is fixed at PduConst.ML_COUNTRY_CODE regardless of the string, the same width
        // decodePacket reads for this tag.
        this.countryCode = new IBField(PduConst.TC_COUNTRY_CODE, PduConst.ML_COUNTRY_CODE, countryCode.getBytes());
    }

    public IBField getCountryCode() {
        return countryCode;
    }

    public boolean addReplaceWords(String o) {
        return this.replaceWords.add(o);
    }

    public int getReplaceWordsSize() {
        return this.replaceWords.size();
    }

    public Vector<String> getReplaceWords() {
        return this.replaceWords;
    }

    @Override
    public int length() throws PduException {
        // 필수 입력 필드 예외처리
        if(recipientOrder == -1) throw new PduException("recipientOrder is not initiated.");
        if(recipientNum == null) throw new PduException("recipientNum is not initiated.");

        // bodyLen is reset on each call so repeated calls do not accumulate; encodePacket uses
        // this total as the exact size of sendBuf.
        bodyLen = 0;

        bodyLen += 4;
        bodyLen += recipientNum.getLVLength(2);

        // Each optional field adds to the total only when it is non-null, the same set
        // encodePacket writes, so the buffer size and the bytes written stay in step.
        if(recipientNet != null) bodyLen += recipientNet.getTVLength();
        if(recipientNpsend != null) bodyLen += recipientNpsend.getTVLength();
        if(countryCode != null) bodyLen += countryCode.getTVLength();
        if(rcsChangeWords != null) {
            bodyLen += 4;   // TAG
            bodyLen += 4;   // LEN
            bodyLen += rcsChangeWords.getTLVLength(4);
        }

        return bodyLen;
    }

    @Override
    public boolean decodePacket() throws PduException {
        int pos = 0;
        int tag = 0;
        byte[] bTemp = null;

        if(logger.isDebugEnabled()) logger.debug("RecipientInfo Buf:/r/n" + ByteUtil.byteToHex(bodyBuf));

        // The order is the first 4 bytes read as an int. The number follows as an LV with a 2-byte
        // length, and getLVLength(2) of the decoded field gives the bytes consumed, which moves
        // pos past it.
        bTemp = this.getNext(pos,4);
        this.recipientOrder = ByteUtil.getInt(bTemp, 0);
        pos += 4;
        if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);

        this.recipientNum = this.getNextLV(PduConst.TC_RECIPIENT_NUM,pos, 2);
        pos += this.recipientNum.getLVLength(2);
        if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNum: {}", pos, recipientNum.getString(true));

        // The remaining bytes are tagged fields, read until pos reaches the end of bodyBuf. Each
        // starts with a 4-byte tag, and a tag that matches no case advances pos by only those 4
        // bytes.
        while(true){
        	if (pos >= bodyBuf.length) {
                break;
            }
        	if(logger.isDebugEnabled()) logger.debug("pos:{} < bodyBuf.length:{}", pos, bodyBuf.length);
            tag = ByteUtil.getInt(this.getNext(pos, 4),0);
            pos += 4;
            switch(tag){
            case PduConst.TC_RECIPIENT_NET:
                // A fixed 2-byte value with no length on the wire, mirroring setRecipientNet.
                bTemp = this.getNext(pos,2);
                this.recipientNet = new IBField(tag, 2, bTemp);
                pos += 2;
                if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNet: {}", pos, recipientNet.getString(true));
                break;
            case PduConst.TC_RECIPIENT_NPSEND:
                bTemp = this.getNext(pos,1);
                this.recipientNpsend = new IBField(tag, 1, bTemp);
                pos += 1;
                if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNpsend: {}", pos, recipientNpsend.getString(true));
                break;
            case PduConst.TC_COUNTRY_CODE:
                bTemp = this.getNext(pos,PduConst.ML_COUNTRY_CODE);
                this.countryCode = new IBField(tag, PduConst.ML_COUNTRY_CODE, bTemp);
                pos += PduConst.ML_COUNTRY_CODE;
                if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] pos: {}, decoded countryCode: {}", pos, countryCode.getString(true));
                break;
            case PduConst.TC_REPLACE_WORDS:
                // The 4-byte length is checked against the bytes that remain after it before
                // getNextLV reads the value. For example, with a 40-byte body and pos 24, at most
                // 40 - 24 - 4 = 12 bytes may follow, so a length of 13, or a negative one, throws
                // PduException.
                int wordLen = ByteUtil.getInt(this.getNext(pos, 4), 0);
                if (wordLen < 0 || wordLen > bodyBuf.length - pos - 4) {
                    throw new PduException("replaceWords length is out of range: " + wordLen);
                }
                IBField field = this.getNextLV(tag, pos, 4);

                String word = field.getString(false);
                pos += field.getLVLength(4);
                word = StringUtil.nvl(word);
                // Each replace-words field appends one entry, so repeated tags yield several words
                // in order.
                replaceWords.add(word);

                if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] pos: {}, decoded replaceWords: {}", pos, word);

                break;
            }
        }
        return true;
    }

    @Override
    public byte[] encodePacket() throws PduException {
        // Delegates using the platform default charset name.
        return this.encodePacket(Charset.defaultCharset().name());
    }

    public byte[] encodePacket(String pduCharset) throws PduException {
        int curPos = 0;
        // length() validates the required fields and sizes sendBuf exactly. Fields are then
        // written in the order decodePacket reads them: order, number, then the optional tagged
        // fields.
        int len = length();
        IBField field = null;

        this.sendBuf = new byte[len];

        curPos = encode(ByteUtil.intToByte(recipientOrder), this.sendBuf, curPos, 4);
        if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] encoded recipientOrder[4]: {}", recipientOrder);

        // The number uses the 2-byte LV form without a tag, as decodePacket expects at this
        // position.
        curPos = encodeLV(this.recipientNum, this.sendBuf, curPos, 2);
        if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] encoded recipientNum[{}]: {}", recipientNum.getLen(), recipientNum.getString(true));
        if(recipientNet != null) {
            curPos = encodeTV(this.recipientNet, this.sendBuf, curPos);
            if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] encoded recipientNet[{}]: {}", recipientNet.getLen(), recipientNet.getString(true));
        }
        if(recipientNpsend != null) {
            curPos = encodeTV(this.recipientNpsend, this.sendBuf, curPos);
            if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] encoded recipientNpsend[{}]: {}", recipientNpsend.getLen(), recipientNpsend.getString(true));
        }
        if(countryCode != null) {
            curPos = encodeTV(this.countryCode, this.sendBuf, curPos);
            if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] encoded countryCode[{}]: {}", countryCode.getLen(), countryCode.getString(true));
        }
        if(rcsChangeWords != null) {
            // A new field is built so the value goes out under the replace-words tag, whatever tag
            // rcsChangeWords itself holds.
            field = new IBField(PduConst.TC_REPLACE_WORDS, rcsChangeWords.getLen(), rcsChangeWords.getValue());
            curPos = encodeTLV(field, this.sendBuf, curPos, 4);
            if(logger.isDebugEnabled()) logger.debug("[RECIPIENT_INFO] encoded rcsChangeWords[{}]: {}", rcsChangeWords.getLen(), rcsChangeWords);
        }

        return sendBuf;
    }

    public void makePacket(RcsTranVO rcsTranVO, IBRefObject refObj, boolean encoding, boolean isMaster) throws IBException {
        try {
            // makePacket always sets the order to 0, which passes the -1 check in length().
            recipientOrder = 0;

            // 번호 세팅.
        	String strRecipientNum = StringUtil.phoneFormat(refObj.getRecipientNum());
        	
            // 수신번호 예외처리.
			if(strRecipientNum == null || strRecipientNum.getBytes().length < 1 || strRecipientNum == ""){
				logger.error("Recipient Number is Required : {}/{}", rcsTranVO.getSeq(), recipientOrder);
				// E901 is carried as the code; the PduException catch below passes it into the
				// IBException.
				throw new PduException("E901" ,"The recipient number is required.");
            }
            // addNull is applied after the emptiness check, and the field length is taken from the
            // resulting bytes.
            strRecipientNum = StringUtil.addNull(strRecipientNum);
            // TAG_RECIPIENT_NET 사용안함.
            recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, strRecipientNum.getBytes().length, strRecipientNum.getBytes());

            // TAG_ RECIPIENT_NPSEND 도 사용안함.

            // TAG_COUNTRY_CODE
            String strCountryCode = rcsTranVO.getCountryCode();
            // An empty country code leaves countryCode null, so no country field is encoded. A
            // null value from getCountryCode raises NullPointerException, which the generic catch
            // wraps into an IBException.
            if (!strCountryCode.equals("")) {
                countryCode = new IBField(PduConst.TC_COUNTRY_CODE, PduConst.ML_COUNTRY_CODE, strCountryCode.getBytes());
            }

        } catch(PduException e){
            // Keeps the PduException code, such as E901 for a missing number, in the IBException.
            throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
        } catch(Exception e){
            // Other failures pass the exception's message as the first IBException argument.
            throw new IBException(e.getMessage(), "IBPduRecipientInfo Exception: " + e);
        }

    }
}
