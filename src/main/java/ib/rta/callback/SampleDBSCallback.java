package ib.rta.callback;

/**
 * DB 접속 비밀번호 콜백의 기본 샘플 클래스이다. </br>
 * 설정된 비밀번호를 그대로 돌려준다.
 */
public class SampleDBSCallback implements IBDBSCallback {

	@Override
	public String getDBPassword(int dbTracerId, String dbUrl, String dbUserId, String dbPassword) {
		return dbPassword;
	}
}
