package ib.rta.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용자 스케쥴러 콜백의 기본 샘플 클래스이다. </br>
 * 받은 값을 로그로 남긴다.
 */
public class SampleUSCCallback implements IBUSCCallback {
	static final Logger logger = LoggerFactory.getLogger(SampleUSCCallback.class);

	@Override
	public void run(int dbIndex, int dbCount) {
		logger.info("user scheduler callback run [{}], [{}]", dbIndex, dbCount);
	}
}
