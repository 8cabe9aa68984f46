package ib.rta.callback;

/**
 * RCS 서비스의 메시지 처리 과정에 대한 이벤트를 담당하는 인터페이스 클래스이다. </br>
 * 
 *
 */

public interface IBRCSCallback {

    /**
     * 메시지 en-que 이후 이벤트를 처리한다. </br>
     * 
     * @param errorCode
     *            결과 코드
     * @param inMessage
     *            클라이언트 수신 메시지 원문
     * @param recipientNum
     *            수신번호
     * @param msgBase
     *            메시지 타입
     * @param msgSub
     *            메시지 타입 상세
     * @param contents
     *            메시지 본문
     */
    public void doAfterEnque(int errorCode, String inMessage, int recipientNum, String msgBase, String msgSub, String contents);

    /**
     * 메시지 전송 이후 이벤트를 처리한다. </br>
     * 
     * @param inSeq
     *            클라이언트 수신 번호
     * @param sendOutMsgId
     *            사업자 처리 ID
     */
    public void doAfterSend(String inSeq, String sendOutMsgId);

    /**
     * 결과 메시지 수신 이후 이벤트를 처리한다. </br>
     * 
     * @param errorCode
     *            결과 코드
     * @param inSeq
     *            클라이언트 수신 번호
     * @param recipientNum
     *            수신번호
     * @param msgBase
     *            메시지 타입
     * @param msgSub
     *            메시지 타입 상세
     * @param resultCode
     *            사업자 결과 코드
     * @param duration
     *            처리 시간
     */
    public void doAfterReceive(int errorCode, String inSeq, int recipientNum, String msgBase, String msgSub,
            int resultCode, long duration);

    /**
     * 메시지 de-que 이후 이벤트를 처리한다. </br>
     * 
     * @param errorCode
     *            결과 코드
     * @param inSeq
     *            클라이언트 수신 번호
     * @param contents
     *            메시지 본문
     * @param msgBase
     *            메시지 타입
     * @param msgSub
     *            메시지 타입 상세
     * @param resultCode
     *            사업자 결과 코드
     * @param duration
     *            처리 시간
     */
    public void doAfterDeque(int errorCode, int inSeq, String contents, String msgBase, String msgSub,
            int resultCode, long duration);
}
