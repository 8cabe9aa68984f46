/*
 * Implements each of the four RCS event hooks by writing all of its arguments to the info log; no
 * hook returns a value or changes any state.
 */
package ib.rta.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RCS 이벤트 콜백의 기본 샘플 클래스이다. </br>
 * 받은 값을 로그로 남긴다.
 */
public class SampleRCSCallback implements IBRCSCallback {
	/**
	 * Shared by all instances; whether anything is written depends on the log level configured for
	 * this class name.
	 */
	static final Logger logger = LoggerFactory.getLogger(SampleRCSCallback.class);

	@Override
	public void doAfterEnque(int errorCode, String inMessage, int recipientNum, String msgBase, String msgSub, String contents) {
		logger.info("doAfterEnque errorCode[{}], inMessage[{}], recipientNum[{}], msgBase[{}], msgSub[{}], contents[{}]",
				errorCode, inMessage, recipientNum, msgBase, msgSub, contents);
	}

	@Override
	public void doAfterSend(String inSeq, String sendOutMsgId) {
		logger.info("doAfterSend inSeq[{}], sendOutMsgId[{}]", inSeq, sendOutMsgId);
	}

	@Override
	public void doAfterReceive(int errorCode, String inSeq, int recipientNum, String msgBase, String msgSub,
			int resultCode, long duration) {
		logger.info("doAfterReceive errorCode[{}], inSeq[{}], recipientNum[{}], msgBase[{}], msgSub[{}], resultCode[{}], duration[{}]",
				errorCode, inSeq, recipientNum, msgBase, msgSub, resultCode, duration);
	}

	/**
	 * Here inSeq is an int, while doAfterSend and doAfterReceive take it as a String.
	 */
	@Override
	public void doAfterDeque(int errorCode, int inSeq, String contents, String msgBase, String msgSub,
			int resultCode, long duration) {
		logger.info("doAfterDeque errorCode[{}], inSeq[{}], contents[{}], msgBase[{}], msgSub[{}], resultCode[{}], duration[{}]",
				errorCode, inSeq, contents, msgBase, msgSub, resultCode, duration);
	}
}
