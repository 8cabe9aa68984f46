/*
 * Holds the fields of an RCS send request and converts them to and from a tag-based binary body.
 * Callers fill the fields through the setters or through makePacket, which reads a RcsTranVO and
 * an IBRefObject. They then call encodePacket(int), which first calls length() to validate the
 * required fields and size the buffer, then writes a crypto flag byte, the header, the required
 * fields and any optional fields that are set. decodePacket reads the same layout back from the
 * inherited bodyBuf: the required fields at running offsets, then the optional fields by tag until
 * the body ends. The pduCharset field is shared state: some setters and makePacket change it, and
 * encoding the recipients uses it.
 */
package ib.pdu.rta;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.rta.vo.RcsTranVO;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

/**
 * Uses the inherited sendBuf, bodyBuf, bodyLen, logger and encode/getNext helpers. length() must
 * count every byte that encodePacket(int) writes after the 8-byte header, because the send buffer
 * is sized from it.
 */
public class IBPduRcsReq extends IBPdu {
    /**
     * makePacket sets this to true as its last step, so it keeps its earlier value when makePacket
     * throws. encodePacket(int) uses it for the leading flag byte.
     */
    private boolean cryptoYn;
    private IBField clientMsgKey;
    private IBField subject;

    /**
     * A plain int rather than an IBField, so it is always encoded inside the content block,
     * between the outer length and the inner length; it is 0 unless changed.
     */
    private int contentType;
    private IBField content;
    private IBField callback;

    /**
     * Non-null after init(). decodePacket replaces it with a newly decoded instance, and
     * setRecipients may replace it with any value, which is why length() checks it for null.
     */
    private IBPduRecipients recipients;
    /**
     * length() fills this from the first recipient's replace-word count when that count is above
     * zero; a count of zero leaves any earlier value in place.
     */
    private IBField wordCnt; // OPT
    private IBField ttl; // OPT, integer number
    private IBField dateClientReq; // OPT, integer number
    private Date regDate;
    private IBField priority; // OPT
    private IBField charset; // OPT
    private IBField carrier; // OPT
    private IBField msgClass; // OPT
    /**
     * Non-null after init(). Unlike the other optional fields it is always counted and encoded, so
     * even an empty set adds its tag and 4-byte length to the body.
     */
    private IBPduAttachFileKeys attachFileKeys;
    private IBField msgType; // OPT
    private IBField paymentCode;
    private IBField emmaTag; // OPT
    private IBField bridgeTag; // OPT
    private IBField rcsData; // OPT, rcs data
    private IBField rcsChangeWords;
    private IBField failoverMtData; // OPT

    /**
     * Charset name passed to recipients.encodePacket. It starts as the platform default and is
     * overwritten by setSubject, setContent and setRcsChangeWords when they get a charset
     * argument, and by makePacket. init() and clear() leave it unchanged.
     */
    private String pduCharset = Charset.defaultCharset().name();

    public IBPduRcsReq() {
        init();
    }

    @Override
    public void init() {
        // The base state is reset first. recipients and attachFileKeys get new instances here,
        // whereas clear() empties the existing ones.
        super.init();
        cryptoYn = false;
        clientMsgKey = null;
        subject = null;
        contentType = 0;
        content = null;
        callback = null;
        recipients = new IBPduRecipients();
        wordCnt = null;
        ttl = null;
        dateClientReq = null;
        regDate = null;
        priority = null;
        charset = null;
        carrier = null;
        msgClass = null;
        attachFileKeys = new IBPduAttachFileKeys();
        msgType = null;
        paymentCode = null;
        emmaTag = null;
        bridgeTag = null;
        rcsData = null;
        rcsChangeWords = null;
        failoverMtData = null;
    }

    @Override
    public void clear() {
        // Resets the same fields as init() but calls clear() on the existing recipients and
        // attachFileKeys objects, so any outside reference to them sees that change too.
        super.clear();
        cryptoYn = false;
        clientMsgKey = null;
        subject = null;
        contentType = 0;
        content = null;
        callback = null;
        recipients.clear();
        wordCnt = null;
        ttl = null;
        dateClientReq = null;
        regDate = null;
        priority = null;
        charset = null;
        carrier = null;
        msgClass = null;
        attachFileKeys.clear();
        msgType = null;
        paymentCode = null;
        emmaTag = null;
        bridgeTag = null;
        rcsData = null;
        rcsChangeWords = null;
        failoverMtData = null;
    }

    /**
     * 
     * @param _cryptoYn
     *            , default is 'false'(non-crypto)
     */
    public void setCryptoYn(boolean _cryptoYn) {
        cryptoYn = _cryptoYn;
    }

    public boolean getCryptoYn() {
        return cryptoYn;
    }

    public void setClientMsgKey(String _clientMsgKey) {
        clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, _clientMsgKey
                .length(), _clientMsgKey.getBytes());
    }

    public IBField getClientMsgKey() {
        return clientMsgKey;
    }

    public void setSubject(IBField _subject) {
        subject = _subject;
    }

    public void setSubject(String _subject) {
        subject = new IBField(PduConst.TC_SUBJECT, StringUtil
                .getByteLength(_subject), _subject.getBytes());
    }

    public void setSubject(String _subject, String charset) {
        try {
            // pduCharset is assigned before the conversion, so it keeps the new name even when
            // getBytes fails and the fallback runs.
            pduCharset = charset;

            byte[] bytes = _subject.getBytes(pduCharset);
            subject = new IBField(PduConst.TC_SUBJECT, StringUtil
                    .getByteLength(_subject, pduCharset), bytes);
        } catch (Exception e) {
            // Any exception, such as an unsupported charset name, falls back to the one-argument
            // overload, which uses the platform default encoding.
            setSubject(_subject);
        }
    }

    public IBField getSubject() {
        return subject;
    }

    /**
     * 
     * @param contentType
     *            (content type, default is 0)
     */
    public void setContent(int contentType) {
        // Although it shares the setContent name with the overloads that set bytes, this overload
        // only changes contentType and leaves content untouched.
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContent(IBField _content) {
        content = _content;
    }

    public void setContent(String content) {
        this.content = new IBField(PduConst.TC_CONTENT, StringUtil
                .getByteLength(content), content.getBytes());
    }

    public void setContent(String strContent, String charset) {
        try {
            // As with setSubject, pduCharset is updated first. Any failure falls back to
            // setContent(String) with the platform default encoding.
            pduCharset = charset;
            byte[] bytes = strContent.getBytes(pduCharset);
            content = new IBField(PduConst.TC_CONTENT, StringUtil
                    .getByteLength(strContent, pduCharset), bytes);
        } catch (Exception e) {
            setContent(strContent);
        }
    }

    public IBField getContent() {
        return content;
    }

    public void setRcsChangeWords(IBField _rcsChangeWords) {
        rcsChangeWords = _rcsChangeWords;
    }
    public void setRcsChangeWords(String strRcsChangeWords, String charset) {
        try {
            // pduCharset takes the given name before conversion, and it keeps that name when the
            // catch branch runs.
            pduCharset = charset;
            byte[] bytes = strRcsChangeWords.getBytes(pduCharset);
            rcsChangeWords = new IBField(PduConst.TC_REPLACE_WORDS, StringUtil
                    .getByteLength(strRcsChangeWords, pduCharset), bytes);
        } catch (Exception e) {
            // On any failure the field is rebuilt here with the platform default encoding, both
            // for the measured length and for the bytes.
            rcsChangeWords = new IBField(PduConst.TC_REPLACE_WORDS, StringUtil
                    .getByteLength(strRcsChangeWords), strRcsChangeWords.getBytes());
        }
    }
    public IBField getRcsChangeWords() {
        return rcsChangeWords;
    }

    public void setCallback(IBField _callback) {
        callback = _callback;
    }

    public void setCallback(String callback) {
        this.callback = new IBField(PduConst.TC_CALLBACK, callback.length(),
                callback.getBytes());
    }

    public IBField getCallback() {
        return callback;
    }

    /**
     * 
     * @param _wordCnt
     *            (The count of replace words)
     */
    public void setWordCnt(IBField _wordCnt) {
        wordCnt = _wordCnt;
    }

    public IBField getWordCnt() {
        return wordCnt;
    }

    public void setTtl(IBField ttl) {
        this.ttl = ttl;
    }

    public void setTtl(int ttl) {
        // Stored as a 4-byte int, the same width decodePacket reads for TC_TTL.
        this.ttl = new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte(ttl));
    }

    public IBField getTtl() {
        return ttl;
    }

    public void setDateClientReq(IBField dateClientReq) {
        this.dateClientReq = dateClientReq;
    }

    public void setDateClientReq(int dateClientReq) {
        // Stored as a 4-byte int, the same width decodePacket reads for TC_DATE_CLIENT_REQ.
        this.dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4,
                ByteUtil.intToByte(dateClientReq));
    }

    public IBField getDateClientReq() {
        return dateClientReq;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    public Date getRegDate() {
        return regDate;
    }

    public void setPriority(IBField priority) {
        this.priority = priority;
    }

    /**
     * 
     * @param _priority
     *            : character string, stored as a 2 byte field
     */
    public void setPriority(String _priority) {
        // The declared length is always PduConst.ML_PRIORITY, whatever number of bytes the string
        // yields. This matches the fixed-width read of TC_PRIORITY in decodePacket.
        priority = new IBField(PduConst.TC_PRIORITY, PduConst.ML_PRIORITY, _priority.getBytes());
    }

    public IBField getPriority() {
        return priority;
    }

    public void setCharset(IBField charset) {
        this.charset = charset;
    }

    public IBField getCharset() {
        return charset;
    }

    public void setCarrier(IBField carrier) {
        this.carrier = carrier;
    }

    public IBField getCarrier() {
        return carrier;
    }

    public void setMsgClass(IBField msgClass) {
        this.msgClass = msgClass;
    }

    public IBField getMsgClass() {
        return msgClass;
    }

    public void setMsgType(IBField msgType) {
        this.msgType = msgType;
    }

    public IBField getMsgType() {
        return msgType;
    }

    public void setPaymentCode(IBField paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        // The length is the byte count of the default-charset encoding. Unlike the tag setters,
        // the value is not passed through StringUtil.addNull, and a null argument throws
        // NullPointerException.
        this.paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, paymentCode
                .getBytes().length, paymentCode.getBytes());
    }

    public IBField getPaymentCode() {
        return paymentCode;
    }

    public void setEmmaTag(IBField emmaTag) {
        this.emmaTag = emmaTag;
    }

    public void setEmmaTag(String strEmmaTag) {
        // A null argument leaves any earlier emmaTag in place instead of clearing it. Otherwise
        // the string goes through StringUtil.addNull before its byte length is measured, so the
        // length covers whatever that call returns.
        if (strEmmaTag != null) {
            strEmmaTag = StringUtil.addNull(strEmmaTag);
            emmaTag = new IBField(PduConst.TC_EMMA_TAG, StringUtil
                    .getByteLength(strEmmaTag), strEmmaTag.getBytes());
        }
    }

    public void setEmmaTag(String strEmmaTag, String charset)
            throws PduException, UnsupportedEncodingException {
        // Same null rule as the one-argument form. This overload does not catch encoding failures,
        // so an unsupported charset name reaches the caller, unlike setSubject and setContent,
        // which fall back to the default encoding.
        if (strEmmaTag != null) {
            strEmmaTag = StringUtil.addNull(strEmmaTag);
            emmaTag = new IBField(PduConst.TC_EMMA_TAG, 
                    StringUtil.getByteLength(strEmmaTag, charset),
                    strEmmaTag.getBytes(charset));
        }
    }
    
    public void setRcsData(String strRcsData, String charset)
            throws PduException, UnsupportedEncodingException {
        // Follows the same rules as setEmmaTag with a charset: null keeps the earlier value, the
        // string goes through addNull, and encoding failures propagate to the caller.
        if (strRcsData != null) {
            strRcsData = StringUtil.addNull(strRcsData);
            rcsData = new IBField(PduConst.TC_RCS_DATA, 
                    StringUtil.getByteLength(strRcsData, charset),
                    strRcsData.getBytes(charset));
        }
    }

    public IBField getEmmaTag() {
        return emmaTag;
    }

    public void setRcsData(IBField rcsData) {
        this.rcsData = rcsData;
    }

    public void setRcsData(String strRcsData) {
        // A null argument keeps any earlier rcsData. The length and bytes use the platform default
        // encoding.
        if (strRcsData != null) {
            strRcsData = StringUtil.addNull(strRcsData);
            rcsData = new IBField(PduConst.TC_RCS_DATA, StringUtil
                    .getByteLength(strRcsData), strRcsData.getBytes());
        }
    }
    
    public IBField getRcsData() {
        return rcsData;
    }
    
    public void setBridgeTag(IBField bridgeTag) {
        this.bridgeTag = bridgeTag;
    }

    public void setBridgeTag(String strBridgeTag) {
        // A null argument keeps any earlier bridgeTag rather than clearing it.
        if (strBridgeTag != null) {
            strBridgeTag = StringUtil.addNull(strBridgeTag);
            bridgeTag = new IBField(PduConst.TC_BRIDGE_TAG, StringUtil
                    .getByteLength(strBridgeTag), strBridgeTag.getBytes());
        }
    }

    public IBField getBridgeTag() {
        return bridgeTag;
    }

    public boolean addRecipient(IBPduRecipientInfo _recipientInfo) {
        // The first recipient added also decides wordCnt when length() runs.
        return recipients.add(_recipientInfo);
    }

    public void setRecipients(IBPduRecipients _recipients) {
        recipients = _recipients;
    }

    public void clearRecipient() {
        recipients.clear();
    }

    public int getRecipientSize() {
        return recipients.size();
    }

    public Vector<IBPduRecipientInfo> getRecipientInfoList() {
        return recipients.getRecipientInfoList();
    }

    public boolean addAttachFileKey(int _carrier, String _attachFileKey) {
        return attachFileKeys.add(_carrier, _attachFileKey);
    }

    public void setAttachFileKeys(IBPduAttachFileKeys _attachFileKeys) {
        attachFileKeys = _attachFileKeys;
    }

    public int getAttachFileKeySize() {
        return attachFileKeys.size();
    }

    public Vector<AttachFileKey> getAttachFileKeyList() {
        return attachFileKeys.getAttachFileKeyList();
    }

    public void setFailoverMtData(IBField failoverMtData) {
        this.failoverMtData = failoverMtData;
    }

    public void setFailoverMtData(String strFailoverMtData) {
        // A null argument keeps any earlier failoverMtData. The value is converted with the
        // platform default encoding.
        if (strFailoverMtData != null) {
            strFailoverMtData = StringUtil.addNull(strFailoverMtData);
            failoverMtData = new IBField(PduConst.TC_FAILOVER_MT_DATA,
                    StringUtil.getByteLength(strFailoverMtData),
                    strFailoverMtData.getBytes());
        }
    }

    public void setFailoverMtData(String strFailoverMtData, String charset)
            throws PduException, UnsupportedEncodingException {
        // Encoding failures propagate to the caller, and null keeps the earlier value.
        if (strFailoverMtData != null) {
            strFailoverMtData = StringUtil.addNull(strFailoverMtData);
            failoverMtData = new IBField(PduConst.TC_FAILOVER_MT_DATA,
                    StringUtil.getByteLength(strFailoverMtData, charset),
                    strFailoverMtData.getBytes(charset));
        }
    }

    public IBField getFailoverMtData() {
        return failoverMtData;
    }

    @Override
    public int length() throws PduException {
        int iWordCnt;

        // The checks run in this order and stop at the first failure, so a request lacking both
        // subject and callback reports only E903.
        if (clientMsgKey == null || clientMsgKey.getLen() < 1) {
            throw new PduException("E906", "The clientMsgKey is required.");
        }
        if (subject == null || subject.getLen() < 1) {
            throw new PduException("E903", "The subject is required.");
        }
        if (content == null || content.getLen() < 1) {
            throw new PduException("E904", "The content is required.");
        }
        if (callback == null || callback.getLen() < 1) {
            throw new PduException("E905", "The callback is required.");
        }
        if (recipients == null || recipients.size() < 1) {
            throw new PduException("E901", "The recipient info is required.");
        }

        // Side effect: wordCnt is derived here from recipient 0 alone, before bodyLen is summed
        // and before encodePacket(int) writes it. The counts of the other recipients are not
        // consulted.
        if ((iWordCnt = recipients.getRecipientInfo(0).getReplaceWordsSize()) > 0) {
            wordCnt = new IBField(PduConst.TC_WORD_CNT, 4, ByteUtil
                    .intToByte(iWordCnt));
        }

        // clientMsgKey, subject, content, callback, recipient
        bodyLen = 0;
        // Each width passed to getTLVLength matches the width that encodePacket(int) gives
        // encodeTLV and that decodePacket gives getNextTLV for the same field. The widths are 2
        // for clientMsgKey, callback, paymentCode, emmaTag and bridgeTag, and 4 for subject,
        // recipients, rcsData and failoverMtData. If one side changes alone, the buffer size and
        // the read offsets stop agreeing.
        bodyLen += clientMsgKey.getTLVLength(2);
        bodyLen += subject.getTLVLength(4);
        // content: tag, length, content type, content length, data
        bodyLen += (16 + content.getLen());
        bodyLen += callback.getTLVLength(2);
        // The fixed 8 is the 4-byte tag and the 4-byte length that encodePacket(int) wraps around
        // the recipients block through encodeTLV with width 4.
        bodyLen += 8 + recipients.length();

        // other optional parameters
        if (wordCnt != null) {
            // TV fields carry no length on the wire; decodePacket knows each width from its tag.
            bodyLen += wordCnt.getTVLength();
        }
        if (ttl != null) {
            bodyLen += ttl.getTVLength();
        }
        if (dateClientReq != null) {
            bodyLen += dateClientReq.getTVLength();
        }
        if (priority != null) {
            bodyLen += priority.getTVLength();
        }
        if (charset != null) {
            bodyLen += charset.getTVLength();
        }
        if (carrier != null) {
            bodyLen += carrier.getTVLength();
        }
        if (msgClass != null) {
            bodyLen += msgClass.getTVLength();
        }
        // Counted without a null check, matching encodePacket(int), which writes the
        // attach-file-keys block even when it holds no keys.
        bodyLen += (8 + attachFileKeys.length());
        if (msgType != null) {
            bodyLen += msgType.getTVLength();
        }
        if (paymentCode != null)
        {
            bodyLen += paymentCode.getTLVLength(2);
        }
        if (emmaTag != null) {
            bodyLen += emmaTag.getTLVLength(2);
        }
        if (bridgeTag != null) {
            bodyLen += bridgeTag.getTLVLength(2);
        }
        if (rcsData != null) {
            bodyLen += rcsData.getTLVLength(4);
        }
        if (failoverMtData != null) {
            bodyLen += failoverMtData.getTLVLength(4);
        }

        // The result excludes the 8-byte header and the crypto flag byte; encodePacket(int) adds
        // both.
        return bodyLen;
    }

    @Override
    public byte[] encodePacket() throws PduException {
        // Always throws, so every caller has to use encodePacket(int), which takes the crypto
        // method for the flag byte.
        throw new PduException("can't not use in rcs req");
    }

    public byte[] encodePacket(int cryptoMethod) throws PduException {
        int len, curPos = 0;
        byte[] buf = null;
        IBField field = null;

        // length() both validates the request and fills wordCnt, so it must run before any byte is
        // written.
        len = 8 + length();

        // The extra byte holds the crypto flag. For example, a 100-byte body gives a len of 108
        // and a 109-byte buffer, with the flag at index 0, and the header declares 100.
        sendBuf = new byte[len + 1];

        // leading crypto flag byte: 'Y' or 'N'
        if (cryptoMethod != PduConst.CRYPTO_METHOD_NONE && cryptoYn) {
            // 'Y' is written only when cryptoYn is set and cryptoMethod is not
            // CRYPTO_METHOD_NONE, so cryptoMethod 1000 always yields 'N'.
            sendBuf[0] = PduConst.CODE_YES;
        } else {
            sendBuf[0] = PduConst.CODE_NO;
        }

        // Moves past the flag so that encodeHead writes from index 1. The value len - 8 passed to
        // it is the body length that length() returned.
        curPos++;
        // PDU Header
        curPos = encodeHead(sendBuf, curPos, PduConst.PT_RTA_RCS_REQ, len
                - 8);

        // body
        curPos = encodeTLV(clientMsgKey, sendBuf, curPos,
                2);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] encoded clientMsgKey[{}]: {}",
                    clientMsgKey.getLen(), clientMsgKey.getString(true));
        }

        curPos = encodeTLV(subject, sendBuf, curPos, 4);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] encoded subject[{}]: {}", subject.getLen(),
                    subject.getString(true));
        }
        // content
        curPos = encode(ByteUtil.intToByte(PduConst.TC_CONTENT_INFO), sendBuf,
                curPos, 4);
        // The outer length covers the 4-byte content type, the 4-byte inner length and the data,
        // hence 8 plus the data size. For example, 10 content bytes give an outer length of 18 and
        // a 26-byte block, which matches the 16 + length counted in length().
        curPos = encode(ByteUtil.intToByte(8 + content.getLen()), sendBuf, curPos,
                4);

        curPos = encode(ByteUtil.intToByte(contentType), sendBuf, curPos,
                4);
        curPos = encode(ByteUtil.intToByte(content.getLen()), sendBuf,
                curPos, 4);
        // The count passed here is content.getLen(), the same number written as the inner length
        // just before it.
        curPos = encode(content.getValue(), sendBuf, curPos, content.getLen());
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] encoded content[{}]: {}", content.getLen(),
                    content.getString(true));
        }

        curPos = encodeTLV(callback, sendBuf, curPos, 2);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] encoded callback[{}]: {}", callback.getLen(),
                    callback.getString(true));
        }

        // The recipients are encoded with pduCharset, so the last charset given to a setter or to
        // makePacket decides their bytes. The TLV length is the size of the array actually
        // produced.
        buf = recipients.encodePacket(pduCharset);
        field = new IBField(PduConst.TC_RECIPIENTS, buf.length, buf);
        curPos = encodeTLV(field, sendBuf, curPos, 4);

        // Optional fields follow in the order length() counts them; those left null are skipped
        // and take no bytes.
        if (wordCnt != null) {
            curPos = encodeTV(wordCnt, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded wordCnt[{}]: {}",
                        wordCnt.getLen(), wordCnt.getString(true));
            }
        }
        if (ttl != null) {
            curPos = encodeTV(ttl, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded ttl[{}]: {}", ttl.getLen(),
                        ttl.getInt());
            }
        }
        if (dateClientReq != null) {
            curPos = encodeTV(dateClientReq, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded dateClientReq[{}]: {}",
                        dateClientReq.getLen(), dateClientReq.getInt());
            }
        }
        if (priority != null) {
            curPos = encodeTV(priority, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded priority[{}]: {}",
                        priority.getLen(), priority.getString(true));
            }
        }
        if (charset != null) {
            curPos = encodeTV(charset, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded charset[{}]: {}",
                        charset.getLen(), charset.getString(true));
            }
        }
        if (carrier != null) {
            curPos = encodeTV(carrier, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded carrier[{}]: {}",
                        carrier.getLen(), carrier.getString(true));
            }
        }
        if (msgClass != null) {
            curPos = encodeTV(msgClass, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded msgClass[{}]: {}",
                        msgClass.getLen(), msgClass.getShort());
            }
        }

        // Written even when no keys were added, as length() assumes.
        buf = attachFileKeys.encodePacket();
        field = new IBField(PduConst.TC_ATTACH_FILE_KEYS, buf.length, buf);
        curPos = encodeTLV(field, sendBuf, curPos, 4);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] encoded attachFileKeys[{}]: {}",
                    field.getLen(), field.getHex());
        }

        if (msgType != null) {
            curPos = encodeTV(msgType, sendBuf, curPos);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded msgType[{}]: {}",
                        msgType.getLen(), msgType.getShort());
            }
        }
        if (paymentCode != null) {
            curPos = encodeTLV(paymentCode, sendBuf, curPos,
                    2);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded paymentCode[{}]: {}",
                        paymentCode.getLen(), paymentCode.getString(true));
            }
        }
        if (emmaTag != null) {
            curPos = encodeTLV(emmaTag, sendBuf, curPos, 2);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded emmaTag[{}]: {}",
                        emmaTag.getLen(), emmaTag.getString(true));
            }
        }
        if (bridgeTag != null) {
            curPos = encodeTLV(bridgeTag, sendBuf, curPos,
                    2);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded bridgeTag[{}]: {}",
                        bridgeTag.getLen(), bridgeTag.getString(true));
            }
        }
        if (rcsData != null) {
            curPos = encodeTLV(rcsData, sendBuf, curPos,
                    4);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded rcsData[{}]: {}",
                        rcsData.getLen(), rcsData.getString(true));
            }
        }
        if (failoverMtData != null) {
            curPos = encodeTLV(failoverMtData, sendBuf, curPos,
                    4);
            if (logger.isDebugEnabled()) {
                logger.debug("[RCS_REQ] encoded failoverMtData[{}]: {}",
                        failoverMtData.getLen(), failoverMtData.getString(true));
            }
        }

        // sendBuf is the inherited field, so the returned array is also kept on this object until
        // the next call replaces it.
        return sendBuf;
    }

    @Override
    public boolean decodePacket() throws PduException {

        IBField field = null;
        int pos = 0, tag = 0;
        byte[] bTemp;

        // The required fields are read at running offsets starting from 0, in the order
        // encodePacket(int) writes them. Each step advances pos by the encoded size of the field
        // just read.
        clientMsgKey = getNextTLV(pos, 2);
        pos += clientMsgKey.getTLVLength(2);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] pos: {}, decoded clientMsgKey: {}", pos,
                    clientMsgKey.getString(true));
        }

        subject = getNextTLV(pos, 4);
        pos += subject.getTLVLength(4);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] pos: {}, decoded subject: {}", pos,
                    subject.getString(true));
        }

        // Skips the 4-byte tag and the 4-byte outer length of the content block. The content type
        // is then read as a plain 4-byte int, and the data as a length-prefixed value tagged
        // TC_CONTENT.
        pos += 8; // skip tag and content length
        contentType = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;

        content = getNextLV(PduConst.TC_CONTENT, pos, 4);
        pos += content.getLVLength(4);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] pos: {}, decoded content: {}", pos,
                    content.getString(true));
        }

        callback = getNextTLV(pos, 2);
        pos += callback.getTLVLength(2);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] pos: {}, decoded callback: {}", pos,
                    callback.getString(true));
        }

        // The recipients arrive as one TLV with a 4-byte length, and its value is parsed
        // separately below.
        field = getNextTLV(pos, 4);
        pos += field.getTLVLength(4);
        if (logger.isDebugEnabled()) {
            logger.debug("[RCS_REQ] pos: {}, decoded recipients: {}", pos,
                    field.getHex());
        }

        // A new recipients object replaces the current one, so recipients added before decoding
        // are discarded.
        recipients = new IBPduRecipients();
        recipients.setBodyBuf(field.getValue());
        recipients.decodePacket();

        // Optional fields are read by tag, in any order, until pos reaches the end of bodyBuf; a
        // repeated tag overwrites the earlier value.
        while (pos < bodyBuf.length) {
            tag = ByteUtil.getInt(getNext(pos, 4), 0);
            pos += 4;

            switch (tag) {
            // Fixed-width cases read a known number of value bytes with no length prefix: 4 for
            // wordCnt, ttl and dateClientReq, ML_PRIORITY for priority, ML_CHARSET for charset,
            // and 2 for msgClass and msgType.
            case PduConst.TC_WORD_CNT:
                bTemp = getNext(pos, 4);
                wordCnt = new IBField(PduConst.TC_WORD_CNT, 4,
                        bTemp);
                pos += 4;
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded wordCnt: {}", pos,
                            wordCnt.getInt());
                }
                break;
            case PduConst.TC_TTL:
                bTemp = getNext(pos, 4);
                ttl = new IBField(PduConst.TC_TTL, 4, bTemp);
                pos += 4;
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded ttl: {}", pos,
                            ttl.getInt());
                }
                break;
            case PduConst.TC_DATE_CLIENT_REQ:
                bTemp = getNext(pos, 4);
                dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ,
                        4, bTemp);
                pos += 4;
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded dateClientReq: {}",
                            pos, dateClientReq.getInt());
                }
                break;
            case PduConst.TC_PRIORITY:
                bTemp = getNext(pos, PduConst.ML_PRIORITY);
                priority = new IBField(PduConst.TC_PRIORITY, PduConst.ML_PRIORITY, bTemp);
                pos += PduConst.ML_PRIORITY;
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded priority: {}", pos,
                            priority.getString(true));
                }
                break;
            case PduConst.TC_CHARSET:
                bTemp = getNext(pos, PduConst.ML_CHARSET);
                charset = new IBField(PduConst.TC_CHARSET, PduConst.ML_CHARSET, bTemp);
                pos += PduConst.ML_CHARSET;
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded charset: {}", pos,
                            charset.getString(true));
                }
                break;
            case PduConst.TC_MSG_CLASS:
                bTemp = getNext(pos, 2);
                msgClass = new IBField(PduConst.TC_MSG_CLASS, 2, bTemp);
                pos += 2;
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded msgClass: {}", pos,
                            msgClass.getShort());
                }
                break;
            // This block has a 4-byte length. It is decoded into a new IBPduAttachFileKeys, which
            // replaces any keys set earlier.
            case PduConst.TC_ATTACH_FILE_KEYS:
                field = getNextLV(PduConst.TC_ATTACH_FILE_KEYS, pos,
                        4);
                pos += field.getLVLength(4);
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded attachFileKeys: {}",
                            pos, field.getHex());
                }
                attachFileKeys = new IBPduAttachFileKeys();
                attachFileKeys.setBodyBuf(field.getValue());
                attachFileKeys.decodePacket();
                break;
            case PduConst.TC_MSG_TYPE:
                bTemp = getNext(pos, 2);
                msgType = new IBField(PduConst.TC_MSG_TYPE, 2, bTemp);
                pos += 2;
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded msgType: {}", pos,
                            msgType.getShort());
                }
                break;
            // paymentCode, emmaTag and bridgeTag use 2-byte lengths, and rcsData and
            // failoverMtData use 4-byte lengths, the same widths encodePacket(int) writes.
            case PduConst.TC_PAYMENT_CODE:
                paymentCode = getNextLV(PduConst.TC_PAYMENT_CODE, pos,
                        2);
                pos += paymentCode.getLVLength(2);
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded paymentCode: {}",
                            pos, paymentCode.getString(true));
                }
                break;
            case PduConst.TC_EMMA_TAG:
                emmaTag = getNextLV(PduConst.TC_EMMA_TAG, pos,
                        2);
                pos += emmaTag.getLVLength(2);
                logger.debug("emmatag: {}", emmaTag);
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded emmaTag: {}",
                            pos, emmaTag.getString(true));
                }
                break;
            case PduConst.TC_BRIDGE_TAG:
                bridgeTag = getNextLV(PduConst.TC_BRIDGE_TAG, pos,
                        2);
                pos += bridgeTag.getLVLength(2);
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded bridgeTag: {}",
                            pos, bridgeTag.getHex());
                }
                break;
            case PduConst.TC_RCS_DATA:
                rcsData = getNextLV(PduConst.TC_RCS_DATA, pos,
                        4);
                pos += rcsData.getLVLength(4);
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] pos: {}, decoded rcsData: {}",
                            pos, rcsData.getString(true));
                }
                break;
            case PduConst.TC_FAILOVER_MT_DATA:
                failoverMtData = getNextLV(PduConst.TC_FAILOVER_MT_DATA,
                        pos, 4);
                pos += failoverMtData.getLVLength(4);
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "[RCS_REQ] pos: {}, decoded failoverMtData: {}",
                            pos, failoverMtData.getString(true));
                }
                break;
            default: // unknown tag
                if (logger.isDebugEnabled()) {
                    logger.debug("[RCS_REQ] Invalid tag: {}", tag);
                }
                break;
            }
        }

        // Returns true whenever no exception is thrown; there is no path that returns false.
        return true;
    }

    public void makePacket(RcsTranVO rcsTranVO, IBRefObject refObj,
            boolean encoding, int iTTL) throws IBException {
        // Uses the inherited defaultCharset for subject and content, and, through pduCharset, for
        // the recipients.
        makePacket(rcsTranVO, refObj, encoding, iTTL, defaultCharset);
    }

    public void makePacket(RcsTranVO rcsTranVO, IBRefObject refObj,
            boolean encoding, int iTTL, String pduCharset) throws IBException {
        try {
            String strClientMsgKey;
            Timestamp tsDateClientReq;
            long lDateClientReq, lTTL;
            String strSubject;
            String strContent;
            String strCallback;
            String strPriority;
            short sMsgClass;
            short sMsgType;
            String strPaymentCode;

            // Stored first, so the later encoding of the recipients uses the same charset as
            // subject and content.
            this.pduCharset = pduCharset;

            // The seq value becomes the client message key after StringUtil.addNull. The null and
            // empty checks apply to the result of that call and use the same error codes as
            // length().
            strClientMsgKey = StringUtil.addNull(rcsTranVO.getSeq());
            if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
               throw new PduException("E906", "The clientMsgKey is required.");
            }
            clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, strClientMsgKey
                    .getBytes().length, strClientMsgKey.getBytes());
            strSubject = StringUtil.addNull(rcsTranVO.getSubject());
                
            // When encoding is set, subject and content go through StringUtil.ascToksc before the
            // empty check and before conversion with pduCharset.
            if (encoding) {
                strSubject = StringUtil.ascToksc(strSubject);
            }
            
            if (strSubject == null || strSubject.length() < 1) {
                throw new PduException("E903", "The subject is required.");
            }

            subject = new IBField(PduConst.TC_SUBJECT, StringUtil
                    .getByteLength(strSubject, pduCharset), strSubject
                    .getBytes(pduCharset));

            // makePacket always uses content type 0.
            contentType = 0;

            strContent = StringUtil.addNull(refObj.getContent());

            if (encoding) {
                strContent = StringUtil.ascToksc(strContent);
            }
            if (strContent == null || strContent.length() < 1) {
               throw new PduException("E904", "The content is required.");
            }

            content = new IBField(PduConst.TC_CONTENT, StringUtil
                    .getByteLength(strContent, pduCharset), strContent
                    .getBytes(pduCharset));

            // nvl runs before addNull here. The callback bytes and length use the platform default
            // encoding, not pduCharset.
            strCallback = StringUtil.nvl(refObj.getCallback());
            strCallback = StringUtil.addNull(strCallback);
            if (strCallback == null || strCallback.length() < 1) {
               throw new PduException("E905", "The callback is required.");
            }

            callback = new IBField(PduConst.TC_CALLBACK,
                    strCallback.length(), strCallback.getBytes());

            // The cast expects a Timestamp or null. Any other type fails with ClassCastException,
            // which the generic catch below wraps.
            tsDateClientReq = (Timestamp) rcsTranVO.getDateClientReq();
            
            // Without a request time, neither ttl nor dateClientReq is set here, so both keep
            // their earlier values. Both are sent as seconds: getTime() returns milliseconds, so
            // 1,234,567 ms becomes 1234 after the integer division, then passes through the int
            // cast.
            if (tsDateClientReq != null) {
            lDateClientReq = tsDateClientReq.getTime();
            // ttl is the request time moved by iTTL through DateUtil.addMinutes, then scaled to
            // seconds in the same way as dateClientReq.
            lTTL = DateUtil.addMinutes(tsDateClientReq.getTime(), iTTL);
            
            ttl = new IBField(PduConst.TC_TTL, 4,
                    ByteUtil.intToByte((int)(lTTL / 1000)));
            dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ,
                    4, ByteUtil
                            .intToByte((int)(lDateClientReq / 1000)));
	        }

	    regDate = rcsTranVO.getRegDate();

            // A missing or empty priority leaves the field unset; otherwise it is stored with the
            // fixed ML_PRIORITY length.
            strPriority = StringUtil.nvl(rcsTranVO.getPriority());
            if (!strPriority.equals("")) {
                priority = new IBField(PduConst.TC_PRIORITY,
                        PduConst.ML_PRIORITY, strPriority.getBytes());
            }
            // msgClass 1 and msgType 2000 are fixed here, so both guards pass and makePacket sets
            // both fields every time.
            sMsgClass = 1;
            if (sMsgClass > 0) {
                msgClass = new IBField(PduConst.TC_MSG_CLASS,
                        2, ByteUtil.shortToByte(sMsgClass));
            }

            sMsgType = 2000;
            if (sMsgType > 0) {
                msgType = new IBField(PduConst.TC_MSG_TYPE,
                        2, ByteUtil.shortToByte(sMsgType));
            }

            // refkey supplies the payment code only when it is non-empty. It is measured and
            // converted with the platform default encoding, not pduCharset.
            strPaymentCode = StringUtil.nvl(rcsTranVO.getRefkey());
            if (!strPaymentCode.equals("")) {
                strPaymentCode = StringUtil.addNull(strPaymentCode);
                paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, StringUtil
                        .getByteLength(strPaymentCode), strPaymentCode.getBytes());
            }

            // Reached only after every field above was built, so a thrown exception leaves
            // cryptoYn unchanged while some fields may already have been replaced.
            cryptoYn = true;
        } catch (PduException e) {
            // The code of a PduException, such as E906, carries over into the IBException. Any
            // other failure, such as an unsupported pduCharset, is wrapped without a code.
            throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IBException("Exception: " + e.getMessage(), e);
        }
    }

}
