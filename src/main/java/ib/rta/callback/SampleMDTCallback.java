package ib.rta.callback;

import ib.frame.collection.IBRefObject;

/**
 * RCS 메시지 변환 콜백의 기본 샘플 클래스이다. </br>
 * 메시지를 바꾸지 않고 그대로 발송하게 한다.
 */
public class SampleMDTCallback implements IBMDTCallback {

	@Override
	public boolean doRcsTransform(IBRefObject msg) {
		return true;
	}
}
