package ib.rta.constant;

public class RtaConst {
    // RTA 명령어 ==============================================================================
    public static final String CMD_RCSCOLLECTOR 		= "rcscollector"; 	// RCS 콜렉터(IF서버) RCS 관리자 전송 쓰레드 실행
    public static final String CMD_RCSSENDER 			= "rcssender";		// RCS 발송기 발송 쓰레드 실행
    public static final String CMD_RCSRECEIVER 			= "rcsreceiver";	// RCS 관리자 리시버 쓰레드 실행(MMS 서버와 EMS 서버 접속)
    public static final String CMD_RCSDISTRIBUTOR       = "rcsdistributor";	// RCS 분배기 분배 쓰레드 실행
    public static final String CMD_LOGTRANSFER          = "logtransfer";	// 통계로그 테이블 전송 및 파티션정리 쓰레드 실행

    public static final String CMD_JOBSCHEDULER         = "jobscheduler";	// 발송예약 스케쥴러 쓰레드 실행
    public static final String CMD_USERSCHEDULER        = "userscheduler";	// 사용자별 스케쥴러 쓰레드 실행

    // 스레드그룹 종류 =========================================================================
    public static final String TG_RCSSENDER             = "TG_RCSSENDER";	    // RCS발송 쓰레드그룹
    /**
     * Each group name's value is the same text as its constant name.
     */
    public static final String TG_RCSRPTRECEIVER        = "TG_RCSRPTRECEIVER";		// RCS결과 쓰레드그룹
    public static final String TG_RCSCOLLECTOR          = "TG_RCSCOLLECTOR";	// RCS관리자 결과 전송 쓰레드그룹
    public static final String TG_RCSDISTRIBUTOR        = "TG_RCSDISTRIBUTOR";	// RCS분배 쓰레드그룹
    public static final String TG_RCSLOGTRANSFER        = "TG_RCSLOGTRANSFER";	// RCS 로그전송 쓰레드그룹
    public static final String TG_RCSTRANDELETER        = "TG_RCSTRANDELETER";	// RCS 전송테이블 정리 쓰레드그룹

    public static final String TG_JOBSCHEDULER          = "TG_JOBSCHEDULER";
    public static final String TG_USERSCHEDULER         = "TG_USERSCHEDULER";

    public static final String BLOCK_SERVICE_RCS        = "rcs";
    public static final String BLOCK_COMMENT            = "#";

    public static final int THREAD_CREATE_INTERVAL    = 300;
    /**
     * 30 * 1000 = 30000, which reads as 30 seconds in milliseconds; THREAD_CREATE_INTERVAL above
     * has no such factor.
     */
    public static final int HASERVER_WAIT_INTERVAL    = 30 * 1000;

    // RTA 버전 =============================================================================
    public static final String RTA_VERSION = "Version 1.0.4";
    public static final String RTA_BUILT_DATE = "Thu. JUL 20 10:00:00 KST 2023";
    public static final String RTA_COPYRIGHT = "2023";
    public static final String PDU_VERSION  = "1.60";
    /**
     * 60 * 1000 = 60000, one minute if taken as milliseconds; the socket read timeout below is
     * half of it.
     */
    public static final int QUEUE_READ_TIMEOUT        = 60*1000;
    public static final int SOCKET_READ_TIMEOUT       = 30*1000;

    // 공통 코드 ============================================================================
    public static final String CODE_STRING_RMDF       = "E";	            // 수신거부 에러 String Code

    // 중복 검사 키 ============================================================================
    public static final String DUPCHKER_RCS             = "RCS";

    // 착신 처리 상태 ============================================================================
    public static final String MSG_STATUS_SEND_WAIT	  = "1";	// 발송대기
    /**
     * Status codes are strings and the set has no "3", so compare them with equals(), not as
     * numbers.
     */
    public static final String MSG_STATUS_RSLT_WAIT	  = "2";   // 결과대기
    public static final String MSG_STATUS_SEND_FINAL	 = "4";   // 발송종료

    public static final String TABLE_DIVI_MASTER      = "M";   // MASTER
    public static final String TABLE_DIVI_DETAIL      = "D";   // DETAIL

    public static final String SERVICE_TYPE_SMSMT           = "0";  // 단문 SMS
    public static final String SERVICE_TYPE_MMSMT           = "2";  // 장문 MMS
    public static final String SERVICE_TYPE_LMS             = "3";  // 장문 LMS
    public static final String SERVICE_TYPE_SMSMO           = "4";  // 단문 SMS MO
    public static final String SERVICE_TYPE_MMSMO           = "5";  // 장문 MMS MO
    public static final String SERVICE_TYPE_KKO_ALT         = "10"; // 알림 톡
    public static final String SERVICE_TYPE_KKO_FRT         = "11"; // 친구 톡
    public static final String SERVICE_TYPE_RCS_SMS         = "20"; // RCS 단문
    public static final String SERVICE_TYPE_RCS_MMS         = "22"; // RCS 장문
    public static final String SERVICE_TYPE_RCS_LMS         = "23"; // RCS LMS
    public static final String SERVICE_TYPE_RCS_TEMPLATE    = "24"; // RCS 템플릿 단텍
    public static final String SERVICE_TYPE_RCS_TEMPLATE_CELL    = "25"; // RCS 템플릿 단텍(Cell)
    public static final String SERVICE_TYPE_RCS_CAROUSEL    = "26"; // RCS 카로셀

    /**
     * These reuse "10" and "11", the same strings as SERVICE_TYPE_KKO_ALT and
     * SERVICE_TYPE_KKO_FRT, so equals() on the code alone cannot tell them apart; the field being
     * read decides which set applies.
     */
    public static final String SERVICE_TYPE_FILE            = "10"; // MMS발송기 File 메세지
    public static final String SERVICE_TYPE_REPORT          = "11"; // MMS발송기 결과

    public static final String SERVICE_TYPE_STR_SMT         = "SMT"; // SMT SMSC 대상SMT
    public static final String SERVICE_TYPE_STR_MMT         = "MMT"; // MMS 대상MMT
    public static final String SERVICE_TYPE_STR_RCS         = "RCS"; // RCS 대상RCS

    // 금지어 구분 코드 ==========================================================================

    public static final String BAN_TYPE_RECIPIENT_NUM  = "R"; // 수신번호
    public static final String BAN_TYPE_CALLBACK       = "C"; // 회신번호
    public static final String BAN_TYPE_MESSAGE         = "T"; // 메세지

    // 메세지 쓰레드로 넘기는 우선순위 ============================================================
    public static final int PRIORITY_NORMAL        = 1; // 보통
    /**
     * A larger value means faster handling: 1 normal, 2 fast, 3 very fast.
     */
    public static final int PRIORITY_FAST          = 2; // 빠름
    public static final int PRIORITY_VERYFAST      = 3; // 매우빠름

    /*******************[DB접속 오류형태] *********************/

    /**
     * MS SQL 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String MSSQL_SQLSTATE_08S01 = "08S01";

    /**
     * MY SQL 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String MYSQL_SQLSTATE_08S01 = "08S01";

    /**
     * MARIA DB 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String MARIA_SQLSTATE_08 = "08";

    /**
     * Sybase 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String SYBASE_SQLSTATE_HY010 = "HY010";
    /**
     * Sybase statment 핸들 에러
     */
    public static final String SYBASE_SQLSTATE_HYT00 = "HYT00";

    /**
     * Oracle 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String ORACLE_SQLSTATE_72000 = "72000";
    /**
     * Class "08" covers connection exceptions; MARIA_SQLSTATE_08 holds only this two-character
     * class, so an equality test against a full five-character SQLSTATE never matches it.
     */
    public static final String ORACLE_SQLSTATE_08000 = "08000";
    /**
     * "08003" is shared with DB2 and Tibero, and "08S01" with MS SQL and MySQL, so one check on
     * the value covers several vendors at once.
     */
    public static final String ORACLE_SQLSTATE_08003 = "08003";
    public static final String ORACLE_SQLSTATE_08006 = "08006";

    /**
     * DB2 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String DB2_SQLSTATE_08003 = "08003";

    /**
     * Tibero 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String TIBERO_SQLSTATE_08003 = "08003";

    /**
     * PostgreSQL 접속 끊어졌을 경우 SQLSTATE
     */
    public static final String POSTGRESQL_SQLSTATE_25P03 = "25P03";
}
