package ib.rta.callback;

/**
 * DB 접속 비밀번호를 제공하는 인터페이스 클래스이다. </br>
 * 
 *
 */

public interface IBDBSCallback {

    /**
     * Called with the tracer id, URL, user and configured password, and returns the password to
     * use for that connection.
     */
    String getDBPassword(int dbTracerId, String dbUrl, String dbUserId, String dbPassword);
}
