/*
 * Builds the encrypted run-information request a client sends. A plain body is laid out from a
 * fixed 20-byte client id, a tagged CI_RV_ST value, a fixed 36-byte last block and optional tagged
 * environment fields. The whole plain body is then encrypted with aesCipher using the key given to
 * the constructor. The packet sent is an 8-byte head, the symmetricalKey field as given, and the
 * ciphertext as a field with a 4-byte length. symmetricalKey, clientId, CI_RV_ST and lastBlock
 * must all be set before encodePacket, because length() checks them; decodePacket parses nothing.
 */
package ib.pdu.rta;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;

/**
 * Request Run Information
 * 인증된 EMMA 플랫폼이 작동하도록 요구된 정보를 전송
 */
public class IBPduRunInfoReq extends IBPdu {
    //	Body Buffer
    private IBField symmetricalKey; /* SK (with CM publicKey) : Client가 생성한 대칭키 (EMMA_SK) */
    private String  clientId;       /* Client ID : RTA client 정보(고객사에서 발급한 client의 식별자) EMMA Client ID*/
    private IBField CI_RV_ST;       /* CI_RV_ST : EMMA Client ID 인증완료되었음을 CM 이 보장한다는 값 ST로 Substitution */
    private String  lastBlock;      /* Last Block, 이전 Tran PDU에서 보낸 Last Block */
    private IBField ipAddress;   /* 현재 RTA Client가 실행되고 있는 IP Address */
    private IBField macAddress;   /* 현재 RTA Client가 설치된 Mac Address */
    private IBField pduVersion;   /* RTA Client에서 사용하는 PDU 버전 */
    private IBField emmaVersion;   /* 현재 RTA Client의 EMMA 버전 */
    private IBField osInfo;   /* 현재 RTA Client가 실행되고 있는 OS 정보 */
    private IBField dbInfo;   /* 현재 RTA Client가 사용하고 있는 DB 정보 */
    private IBField jreInfo;   /* 현재 RTA Client기 설치된 Jre 정보 */
    private IBField emmaInstallPath;   /* 현재 RTA Client가 설치된 하드디스크 경로 */
    /**
     * The key handed to aesCipher.init in encodePacket. It is separate from symmetricalKey, which
     * is sent outside the encrypted part.
     */
    private byte[]  sk;

    public IBPduRunInfoReq(byte[] sk) {
        // init() must run before this assignment because init resets sk to null.
        init();
        this.sk = sk;
    }

    @Override
    public void init() {
        super.init();
        symmetricalKey = null;
        clientId = null;
        CI_RV_ST = null;
        lastBlock = null;
        sk = null;
    	ipAddress = null;
    	macAddress = null;
    	pduVersion = null;
    	emmaVersion = null;
    	osInfo = null;
    	dbInfo = null;
    	jreInfo = null;
        emmaInstallPath = null;
    }

    @Override
    public void clear() {
        // Also nulls sk, so after clear the instance holds no key for encodePacket, and no setter
        // restores it.
        super.clear();
        symmetricalKey = null;
        clientId = null;
        CI_RV_ST = null;
        sendBuf = null;
        sk = null;
        ipAddress = null;
    	macAddress = null;
    	pduVersion = null;
    	emmaVersion = null;
    	osInfo = null;
    	dbInfo = null;
    	jreInfo = null;
        emmaInstallPath = null;
    }

    public void setSymmetricalKey(IBField symmetricalKey) {
        this.symmetricalKey = symmetricalKey;
    }

    public void setSymmetricalKey(byte[] symmetricalKey) {
        // Wraps the raw bytes at their full length under a fixed tag.
        this.symmetricalKey = new IBField(25231362, symmetricalKey.length, symmetricalKey);
    }

    public IBField getSymmetricalKey() {
        return symmetricalKey;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setCI_RV_ST(IBField CI_RV_ST) {
        this.CI_RV_ST = CI_RV_ST;
    }

    public void setCI_RV_ST(byte[] CI_RV_ST) {
        this.CI_RV_ST = new IBField(25231363, CI_RV_ST.length, CI_RV_ST);
    }

    public IBField getCI_RV_ST() {
        return CI_RV_ST;
    }

    public void setLastBlock(String lastBlock) {
        this.lastBlock = lastBlock;
    }

    public String getLastBlock() {
        return lastBlock;
    }

    public IBField getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        // A fixed 24-byte field, written as tag plus value whatever the string's length.
        this.ipAddress = new IBField(25231417, 24, ipAddress.getBytes());
    }

    public IBField getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        // Variable length taken from the default-charset bytes; it is sent with a 2-byte length.
        this.macAddress = new IBField(25231418, macAddress.getBytes().length, macAddress.getBytes());
    }

    public IBField getPduVersion() {
        return pduVersion;
    }

    public void setPduVersion(String pduVersion) {
        // A fixed 16-byte tag-plus-value field, like emmaVersion below.
        this.pduVersion = new IBField(25231366, 16, pduVersion.getBytes());
    }

    public IBField getEmmaVersion() {
        return emmaVersion;
    }

    public void setEmmaVersion(String emmaVersion) {
        this.emmaVersion = new IBField(25231367, 16, emmaVersion.getBytes());
    }

    public IBField getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(String osInfo) {
        this.osInfo = new IBField(25231419, osInfo.getBytes().length, osInfo.getBytes());
    }

    public IBField getDbInfo() {
        return dbInfo;
    }

    public void setDbInfo(String dbInfo) {
        this.dbInfo = new IBField(25231420, dbInfo.getBytes().length, dbInfo.getBytes());
    }

    public IBField getJreInfo() {
        return jreInfo;
    }

    public void setJreInfo(String jreInfo) {
        this.jreInfo = new IBField(25231421, jreInfo.getBytes().length, jreInfo.getBytes());
    }

    public IBField getEmmaInstallPath() {
        return emmaInstallPath;
    }

    public void setEmmaInstallPath(String emmaInstallPath) {
        this.emmaInstallPath = new IBField(25231422, emmaInstallPath.getBytes().length, emmaInstallPath.getBytes());
    }


    public int length() throws PduException {
        //필수값 예외처리
        if (symmetricalKey == null)
            throw new PduException("symmetricalKey is not initiated.");
        if (clientId == null)
            throw new PduException("clientId is not initiated.");
        if (CI_RV_ST == null)
            throw new PduException("CI_RV_ST is not initiated.");
        if (lastBlock == null)
            throw new PduException("lastBlock is not initiated.");

        // Counts only the plain body that will be encrypted. symmetricalKey is checked above but
        // sized in encodePacket's outer frame.
        bodyLen = 0;
        // clientId and lastBlock occupy fixed slots of 20 and 36 bytes, which encode fills from
        // their bytes.
        bodyLen += 20; // clientId
        bodyLen += CI_RV_ST.getTLVLength(2);
        bodyLen += 36; // lastBlock
        if(ipAddress != null) bodyLen += ipAddress.getTVLength();
        if(macAddress != null) bodyLen += macAddress.getTLVLength(2);
        if(pduVersion != null) bodyLen += pduVersion.getTVLength();
        if(emmaVersion != null) bodyLen += emmaVersion.getTVLength();
        if(osInfo != null) bodyLen += osInfo.getTLVLength(2);
        if(dbInfo != null) bodyLen += dbInfo.getTLVLength(2);
        if(jreInfo != null) bodyLen += jreInfo.getTLVLength(2);
        if(emmaInstallPath != null) bodyLen += emmaInstallPath.getTLVLength(2);

        return bodyLen;
    }

    public byte[] encodePacket() throws PduException {
        int curPos = 0;
        int len = length();
        byte[] plainBuf = new byte[len];
        byte[] cryptoBuf = null;

        // Fields go in the same order and forms that length() counted, so curPos ends at the end
        // of plainBuf.
        curPos = encode(clientId.getBytes(), plainBuf, curPos, 20);
        if (logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded clientId[{}]: {}", clientId.length(), clientId);
        curPos = encodeTLV(this.CI_RV_ST, plainBuf, curPos, 2);
        if (logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded CI_RV_ST[{}]: {}", CI_RV_ST.getLen(), CI_RV_ST.getHex());
        curPos = encode(lastBlock.getBytes(), plainBuf, curPos, 36);
        if (logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded lastBlock[{}]: {}", lastBlock.length(), lastBlock);

        if (ipAddress != null) {
            curPos = encodeTV(this.ipAddress, plainBuf, curPos);
            if(logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded ipAddress[{}]: {}", ipAddress.getLen(), ipAddress.getString(true));
        }
        if (macAddress != null) {
            curPos = encodeTLV(this.macAddress, plainBuf, curPos, 2);
            if(logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded macAddress[{}]: {}", macAddress.getLen(), macAddress.getString(true));
        }
        if (pduVersion != null) {
            curPos = encodeTV(this.pduVersion, plainBuf, curPos);
            logger.debug("[AUTH_CLIENT_REQ] encoded pduVersion[{}]: {}", pduVersion.getLen(), pduVersion.getString(true));
        }
        if (emmaVersion != null) {
            curPos = encodeTV(this.emmaVersion, plainBuf, curPos);
            logger.debug("[AUTH_CLIENT_REQ] encoded emmaVersion[{}]: {}", emmaVersion.getLen(), emmaVersion.getString(true));
        }
        if (osInfo != null) {
            curPos = encodeTLV(this.osInfo, plainBuf, curPos, 2);
            if(logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded ipAddress[{}]: {}", osInfo.getLen(), osInfo.getString(true));
        }
        if (dbInfo != null) {
            curPos = encodeTLV(this.dbInfo, plainBuf, curPos, 2);
            if(logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded dbInfo[{}]: {}", dbInfo.getLen(), dbInfo.getString(true));
        }
        if (jreInfo != null) {
            curPos = encodeTLV(this.jreInfo, plainBuf, curPos, 2);
            if(logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded jreInfo[{}]: {}", jreInfo.getLen(), jreInfo.getString(true));
        }
        if (emmaInstallPath != null) {
            curPos = encodeTLV(this.emmaInstallPath, plainBuf, curPos, 2);
            if(logger.isDebugEnabled()) logger.debug("[RUN_INFO_REQ] encoded rtaInstallPath[{}]: {}", emmaInstallPath.getLen(), emmaInstallPath.getString(true));
        }

        try {
            // true selects encryption with sk. A failure is rethrown as PduException carrying the
            // cause.
            aesCipher.init(true, sk);
            cryptoBuf = aesCipher.doFinal(plainBuf, 0);
        } catch (IBException e) {
            throw new PduException("대칭키 암호화 수행중 오류 : " + e.getMessage(), e);
        }

        // Main Body
        len = 8; 	// head
        // Outer size is the 8-byte head, the key field, and 8 bytes of tag and 4-byte length ahead
        // of the ciphertext. For example, a 262-byte key field and 48 cipher bytes give 8 + 262 +
        // 8 + 48 = 326.
        len += this.symmetricalKey.getTLVLength(2);
        len += 8;	// TAG + len
        len += cryptoBuf.length;

        sendBuf = new byte[len];

        // The head carries the body size without itself, len - 8, which is 318 in the example
        // above.
        curPos = encodeHead(this.sendBuf, 0, 16842780, len - 8);
        curPos = encodeTLV(this.symmetricalKey, this.sendBuf, curPos, 2);
        IBField field = new IBField(25427969, cryptoBuf.length, cryptoBuf);
        curPos = encodeTLV(field, this.sendBuf, curPos, 4);

        return sendBuf;
    }

    public boolean decodePacket() throws PduException {
        // Returns true without reading bodyBuf, so no fields are filled.
        return true;
    }
}
