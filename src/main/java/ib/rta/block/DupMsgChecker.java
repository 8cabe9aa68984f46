package ib.rta.block;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.pdu.rta.PduConst;
import ib.rta.constant.RtaConst;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 수신번호 + 메시지 본문을 기준으로 캐싱 시간 내 중복 메시지를 체크한다. </br>
 * 
 */
public class DupMsgChecker {
    // RTA 설정파일 인스턴스
    private IBConfiguration rtaConf = null;
    /**
     * Keys are the String form of the hash of recipient and content, so two different pairs can
     * share a key. The later put then replaces the earlier entry.
     */
    private Map<String, MsgInfo> hashMap = null;
    private String serviceType = null;

    /**
     * Both fields keep these defaults unless serviceType is "RCS", which means checking stays off
     * with a zero interval.
     */
    private boolean cfDupCheck = false;
    private int cfCacheInterval = 0;

    /**
     * 중복체크 사용 여부를 반환한다. </br>
     * 
     * @return </br>
     *         false : rta.cf의 중복체크 설정 미사용 </br>
     *         true : rta.cf의 중복체크 설정 사용 </br>
     */
    public boolean checkDo() {
        return cfDupCheck;
    }

    /**
     * DupMsgChecker 인스턴스를 초기화한다. </br>
     * 
     * @param serviceType
     *            IB 서비스명 </br>
     * @throws SysException
     *             Exception
     */
    public DupMsgChecker(String serviceType) throws SysException {
        this.hashMap = new HashMap<String, MsgInfo>();
        this.serviceType = serviceType;

        // rta.cf 설정파일 구성
        readRTACF();
    }

    /**
     * rta.cf 중복 체크 설정을 구성한다. </br>
     * 
     * @throws SysException
     *             Exception
     */
    private void readRTACF() throws SysException {
        String temp = null;

        try {
            rtaConf = IBConfiguration.getInstance("rta.cf");

            if (this.serviceType.equals(RtaConst.DUPCHKER_RCS)) {
                temp = StringUtil.nvl(rtaConf.get("dupcheck.rcs", "0"));

                this.cfDupCheck = ConvertUtil.toBoolean(temp);
                // The config value is in seconds and is stored in milliseconds. For example, the
                // default 60 becomes 60000.
                this.cfCacheInterval = rtaConf.getInt("dupcheck.rcs.cacheinteval", 60) * 1000;
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the config becomes a SysException, and the
            // constructor fails with it.
            throw new SysException(e.getMessage(), e);
        }
    }

    /**
     * 캐싱 시간을 지난 메시지를 삭제한다. </br>
     */
    public boolean removeRecentMsg() {
        Map.Entry<String, MsgInfo> entry = null;
        long currTime = System.currentTimeMillis();

        if (!hashMap.isEmpty()) {
            Iterator<Map.Entry<String, MsgInfo>> it = hashMap.entrySet().iterator();

            // 설정 시간을 지난 메시지가 있다면 삭제한다.
            while (it.hasNext()) {
                entry = it.next();
                // An entry is removed only when its age is strictly greater than the interval. An
                // entry exactly cfCacheInterval ms old is kept until the next sweep.
                if ((currTime - entry.getValue().getPrcTime()) > cfCacheInterval) {
                    it.remove();
                }
            }
        }
        return true;
    }

    /**
     * 캐싱된 메시지 중 중복 메시지가 있으면 예외를 발생시킨다. </br>
     * 
     * @param recipientNum
     *            수신번호 </br>
     * @param content
     *            메시지 본문 </br>
     * 
     * @return false : 중복되지 않은 메시지 </br>
     * 
     * @throws SysException
     *             SysException
     */
    public boolean checkDupMsg(String recipientNum, String content) throws SysException {
        // This method only looks up the cache. Nothing is recorded until putRecentMsg is called.
        String key = createHashCode(recipientNum, content);
        MsgInfo msgInfo = null;

        if (!this.hashMap.isEmpty()) {
            msgInfo = this.hashMap.get(key);
        }

        // 수신번호와 본문이 중복된 메시지가 있을 경우 exception
        if (msgInfo != null) {
            // Only the recipient is compared, because MsgInfo does not keep the content. A hash
            // collision between two different recipients is therefore not reported.
            if (msgInfo.getRecipientNum().equals(recipientNum)) {
                throw new SysException(PduConst.RSLT_ERR_DUPLICATED_MSG, "Recently sent a duplicate message");
            }
        }
        // Returns false whenever no exception was thrown.
        return false;
    }

    /**
     * 처리한 메시지를 put한다. </br>
     * 
     * @param recipientNum
     *            수신번호 </br>
     * @param content
     *            메시지 본문 </br>
     */
    public void putRecentMsg(String recipientNum, String content) {
        // A null recipient is never cached, so it is never reported as a duplicate.
        if (recipientNum == null)
            return;

        String key = null;
        MsgInfo msgInfo = null;
        long currTime = System.currentTimeMillis();

        key = createHashCode(recipientNum, content);
        msgInfo = new MsgInfo(recipientNum, content, currTime);

        this.hashMap.put(key, msgInfo);
    }

    /**
     * 중복 체크를 수행할 Hash 키를 반환한다. </br>
     * 
     * @param recipientNum
     *            수신번호 </br>
     * @param content
     *            메시지 본문 </br>
     */
    private String createHashCode(String recipientNum, String content) {
        // For example, "123" and "hi" give "123^hi". String.valueOf turns a null recipient into
        // "null".
        String keyString = new StringBuilder(String.valueOf(recipientNum)).append("^").append(content).toString();

        return String.valueOf(keyString.hashCode());
    }

    /**
     * 중복 체크를 위한 내부용 클래스 </br>
     * 
     */
    public class MsgInfo {
        private String recipientNum;
        private long time;

        /**
         * content is accepted here but not stored.
         */
        public MsgInfo(String recipientNum, String content, long time) {
            this.recipientNum = recipientNum;
            this.time = time;
        }

        /**
         * 메시지 수신번호를 반환한다. </br>
         * 
         * @return 메시지 수신번호 </br>
         */
        public String getRecipientNum() {
            return this.recipientNum;
        }

        /**
         * 메시지를 처리한 시간을 반환한다. </br>
         * 
         * @return 메시지 처리 시간 </br>
         */
        public long getPrcTime() {
            return this.time;
        }
    }
}
