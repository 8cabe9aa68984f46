package ib.rta.block;

import ib.frame.exception.SysException;
import ib.pdu.rta.PduConst;
import ib.rta.constant.RtaConst;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 스팸 차단을 담당하는 외부 연동 클래스. </br>
 * 
 *
 */

public class BlockFacade {

    static final Logger logger = LoggerFactory.getLogger(BlockFacade.class);
    private String serviceType = null;

    /**
     * 초기 서비스 타입이 설정된다. </br>
     * 
     * @param serviceType
     *            IB 서비스 타입 </br>
     */
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * RCS 서비스 타입(20, 22~26) 대상으로 스팸을 확인한다. </br>
     * 
     * @param recipientNum
     *            수신번호 </br>
     * @param callback
     *            송신번호 </br>
     * @param content
     *            메시지 본문 </br>
     * @param sendYn
     *            수신번호 송신 차단 여부 </br>
     * @throws SysException
     *             Exception </br>
     */
    public void checkSpamRcs(String recipientNum, String callback, String content, String sendYn) throws SysException {
        // Only service types 20 and 22 through 26 are checked; any other type returns without
        // touching the block DB. Callback and content are checked before the recipient, so the
        // first match throws E917 and the later checks do not run.
        if (serviceType.equals(RtaConst.SERVICE_TYPE_RCS_SMS) || serviceType.equals(RtaConst.SERVICE_TYPE_RCS_MMS) || serviceType.equals(RtaConst.SERVICE_TYPE_RCS_LMS) || serviceType.equals(RtaConst.SERVICE_TYPE_RCS_TEMPLATE)
                || serviceType.equals(RtaConst.SERVICE_TYPE_RCS_TEMPLATE_CELL) || serviceType.equals(RtaConst.SERVICE_TYPE_RCS_CAROUSEL)) // RCS
        {
            // 송신번호 메세지 본문 스팸 DB 확인
            checkSpamDBRCS(recipientNum, callback, content);

            // 수신번호 스팸 DB 확인
            checkSpamDBRecipient(recipientNum, callback, sendYn);
        }
    }

    private void checkSpamDBRecipient(String recipientNum, String callback, String sendYn) throws SysException {
        // A null sendYn means no block entry applies and the message passes without a log. Any
        // value other than "Y" blocks, and "Y" only logs.
        if (sendYn != null) {
            if (!sendYn.equals("Y")) { // SPAM BLOCK
                throw new SysException(PduConst.RSLT_RTA_SPAM_DB, new StringBuilder("SPAM DB recipient: ").append(recipientNum).toString());
            } else { // Normal
                logger.info("SPAM DB recipient: {}", recipientNum);
            }
        }
    }

    /**
     * RCS 컨텐츠 스팸을 확인한다. </br>
     * 
     * @param callback
     *            송신번호 </br>
     * @param content
     *            메시지 본문 </br>
     * @throws SysException
     *             Exception </br>
     */
    private void checkSpamDBRCS(String recipientNum, String callback, String content) throws SysException {
        String sendYn = null;

        // An empty callback or content skips its lookup. Both must be non-null because equals is
        // called on them.
        if (!callback.equals("")) {
            // The callback is checked first, so a blocked callback throws before the content
            // pattern lookup runs.
            sendYn = IBBlockDB.isRcsCbBlock(callback);
            if (sendYn != null) {
                if (!sendYn.equals("Y")) { // SPAM BLOCK
                    throw new SysException(PduConst.RSLT_RTA_SPAM_DB, new StringBuilder("SPAM DB callback: ").append(callback).toString());
                } else { // Normal
                    logger.info("SPAM DB callback: {}", callback);
                }
            }
        }

        if (!content.equals("")) {
            sendYn = IBBlockDB.isRcsMsgBlock(content);
            if (sendYn != null) {
                if (!sendYn.equals("Y")) { // SPAM BLOCK
                    throw new SysException(PduConst.RSLT_RTA_SPAM_DB, new StringBuilder("SPAM DB content: ").append(content).toString());
                } else { // Normal
                    logger.info("SPAM DB content: {}", content);
                }
            }
        }
    }
}
