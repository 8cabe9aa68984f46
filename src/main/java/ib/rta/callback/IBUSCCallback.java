package ib.rta.callback;

/**
 * USC 실행 이벤트를 담당하는 인터페이스 클래스이다. </br>
 * 
 *
 */

public interface IBUSCCallback {

    /**
     * IBCallbackManager loads an implementation only if it directly declares this interface and
     * has a no-argument constructor.
     */
    void run(int dbIndex, int dbCount);
}
