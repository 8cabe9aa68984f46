package ib.rta.callback;

import ib.frame.collection.IBRefObject;

/**
 * RCS 메시지 변환 이벤트를 담당하는 인터페이스 클래스이다. </br>
 * 
 *
 */

public interface IBMDTCallback {

    /**
     * IBCallbackManager loads an implementation only if it directly declares this interface and
     * has a no-argument constructor.
     */
    boolean doRcsTransform(IBRefObject msg);

}
