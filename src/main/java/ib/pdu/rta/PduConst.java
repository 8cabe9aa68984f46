package ib.pdu.rta;

/**
 * Every field here is a static final primitive or String with a constant initializer, so javac
 * copies the value into each class that reads it. A changed value reaches only the classes that
 * are recompiled against this file; stale class files keep the old number.
 */
public class PduConst {

    /**
     * Every response type here is its request type plus one, for example 0x01010001 → 0x01010002
     * and 0x0102000F → 0x01020010. The upper 16 bits group related messages; all 0x0112xxxx
     * entries, for instance, are RCS messages. A new pair should keep both patterns.
     */
    public static final int PT_PUBLIC_KEY_REQ                  = 0x01010001;                                ///< EMMA authentication용 RSA public key 전송 요청
    public static final int PT_PUBLIC_KEY_RES                  = 0x01010002;                                ///< EMMA authentication용 RSA public key 전송 응답
    public static final int PT_RUN_INFO_REQ                    = 0x0101001C;                                ///< 현재 queue size 요청
    public static final int PT_RUN_INFO_RES                    = 0x0101001D;                                ///< 현재 queue size 응답
    public static final int PT_AUTH_CLIENT_REQ                 = 0x01010005;                                ///< client authentication 요청
    public static final int PT_AUTH_CLIENT_RES                 = 0x01010006;                                ///< client authentication 응답
    public static final int PT_AUTH_RS_REQ                     = 0x01010007;                                ///< RS authentication 요청
    public static final int PT_AUTH_RS_RES                     = 0x01010008;                                ///< RS authentication 응답
    /**
     * Log-receiver authentication uses the 0x0109 type group. It pairs with the 0x0189 log
     * parameter tags, not with the 0x0101 group used for client and RS authentication.
     */
    public static final int PT_AUTH_LOG_REQ                    = 0x01090001;                                ///< log reciver authentication 요청
    public static final int PT_AUTH_LOG_RES                    = 0x01090002;                                ///< log reciver authentication 응답
    public static final int PT_BLOCK_INFO_REQ                  = 0x01010009;                                ///< block spam,content 테이블 업데이트 알림 요청
    public static final int PT_BLOCK_INFO_RES                  = 0x0101000A;                                ///< block spam,content 테이블 업데이트 알림 응답
    public static final int PT_PUBLIC_KEY_REG_REQ              = 0x0101000B;                                ///< EMMA Security를 위한 client의 RSA Public Key 등록 요청
    public static final int PT_PUBLIC_KEY_REG_RES              = 0x0101000C;                                ///< EMMA Security를 위한 client의 RSA Public Key 등록 응답
    public static final int PT_RTA_RCS_REQ                     = 0x01120005;                                ///< RCS 데이터 전송 요청
    public static final int PT_RTA_RCS_RES                     = 0x01120006;                                ///< RCS 데이터 전송 응답
    public static final int PT_RTA_MT_REPORT_REQ               = 0x01020009;                                ///< MT Report 전송 요청
    public static final int PT_RTA_MT_REPORT_RES               = 0x0102000a;                                ///< MT Report 전송 응답
    public static final int PT_RTA_RCS_REPORT_REQ              = 0x0112001B;                                ///< RCS Report 전송 요청
    public static final int PT_RTA_RCS_REPORT_RES              = 0x0112001C;                                ///< RCS Report 전송 응답
    public static final int PT_SESSION_CHECK_REQ  			   = 0x0102000F;                                ///< 세션체크 요청
    public static final int PT_SESSION_CHECK_RES   		   	   = 0x01020010;                                ///< 세션체크 응답
    public static final int PT_CRYPTO                          = 0x01040001;                                ///< 암호화 전송
    public static final int PT_CRYPTO_RES                      = 0x01040002;                                ///< 암호화 전송 응답

    // Global TLV codes 1(global parameter)
    public static final int TC_CLIENT_ID                       = 0x01810001;                                ///< 클라이언트 index
    /**
     * All tags in this block start with 0x0181. Message tags use 0x0182, auth and info tags
     * 0x0183, and log tags 0x0189. The low 16 bits count up from 1 within each group. Several
     * result-code tags set 0x1000 in the low half (0x01811001, 0x01821001, 0x01831001), which
     * keeps them clear of the ordinary parameters.
     */
    public static final int TC_SYMMETRICAL_KEY                 = 0x01810002;                                ///< RTA session 대칭키
    public static final int TC_CI_RV_ST                        = 0x01810003;                                ///< Client Project id, Random value, Server time
    public static final int TC_LAST_BLOCK                      = 0x01810004;                                ///< Last Block 시간
    public static final int TC_SESSION_TYPE                    = 0x01810005;                                ///< 세션 종류
    public static final int TC_PDU_VERSION                     = 0x01810006;                                ///< Pdu Version
    public static final int TC_EMMA_VERSION                    = 0x01810007;                                ///< Emma(PDU) Version
    public static final int TC_SESSION_CHARSET                 = 0x01810008;                                ///< Session 문자셋
    public static final int TC_RS_ID                           = 0x01810009;                                ///< RS id
    public static final int TC_RS_ADDRESS                      = 0x0181000a;                                ///< RS 주소와 port
    public static final int TC_USE_SMSMT                       = 0x0181000b;                                ///< SMS 사용 flag
    public static final int TC_USE_CALLBACKURL                 = 0x0181000c;                                ///< Callback url 허용여부
    public static final int TC_USE_MMSMT                       = 0x0181000d;                                ///< MMS 사용 flag
    public static final int TC_USE_SMSMO                       = 0x0181000e;                                ///< SMSMO 사용 허용 flag
    public static final int TC_USE_MMSMO                       = 0x0181000f;                                ///< MMSMO 사용 허용 flag
    public static final int TC_CNT_SESSION_MT                  = 0x01810010;                                ///< MTS session 개수
    public static final int TC_CNT_SESSION_RCS                 = 0x01810010;                                ///< RCS session 개수
    public static final int TC_CNT_SESSION_SMSMO               = 0x01810011;                                ///< SMSMO session 개수
    public static final int TC_CNT_SESSION_MMSMO               = 0x01810012;                                ///< MMSMO session 개수
    public static final int TC_CNT_SESSION_REPORT              = 0x01810013;                                ///< Report session 개수
    public static final int TC_CHANGE_BLOCKINFO                = 0x01810014;                                ///< Block data 갱신 여부
    public static final int TC_BLOCK_FILENAME                  = 0x01810015;                                ///< Block file명
    public static final int TC_BLOCK_CONTENT                   = 0x01810016;                                ///< Block content
    public static final int TC_CLIENT_SPAM_CHECK               = 0x01810017;                                ///< client 스팸 체크 여부
    public static final int TC_CLIENT_READ_REPLY               = 0x01810018;                                ///< client day word 목록 변경 여부
    public static final int TC_CREDIT_CLIENT_CHECK             = 0x01810019;                                ///< client Credit 체크 여부
    public static final int TC_CREDIT_CLIENT_RESET             = 0x0181001a;                                ///< client Credit reset 여부
    public static final int TC_CREDIT_CLIENT_CNT_GIVING        = 0x0181001b;                                ///< client Credit 제공 건수
    public static final int TC_CREDIT_CLIENT_CNT_EXTRA         = 0x0181001c;                                ///< client Credit 추가 건수
    public static final int TC_CREDIT_GROUP_CHECK              = 0x0181001d;                                ///< group Credit 체크 여부
    public static final int TC_CREDIT_GROUP_RESET              = 0x0181001e;                                ///< group Credit reset 여부
    public static final int TC_CREDIT_GROUP_CNT_GIVING         = 0x0181001f;                                ///< group Credit 제공 건수
    public static final int TC_CREDIT_GROUP_CNT_EXTRA          = 0x01810020;                                ///< group Credit 추가 건수
    public static final int TC_CRYPTO_METHOD                   = 0x01810021;                                ///< 데이터 암호화 방식
    public static final int TC_CRYPTO_KEY_SIZE                 = 0x01810022;                                ///< 암호화 키 길이
    public static final int TC_RI_RV                           = 0x01810023;                                ///< 암호화 Random value
    public static final int TC_PUBLIC_KEY                      = 0x01810024;                                ///< public key
    public static final int TC_RANDOM_VALUE                    = 0x01810025;                                ///< 대칭키 교환을 위한 random value(16byte)
    public static final int TC_CREDIT_TYPE                     = 0x01810026;                                ///< credit type (client or group)
    public static final int TC_CREDIT_INFO                     = 0x01810027;                                ///< credit 정보
    public static final int TC_SERVER_TIME                     = 0x01810028;                                ///< 서버시간 (yyyyMmddHhMiSsmsssss:17)
    public static final int TC_PRIVATE_KEY                     = 0x01810029;                                ///< RSA private key
    public static final int TC_ENCRYPTED_SYMM_KEY              = 0x0181002a;                                ///< 암호화된 AES symmetrical key
    public static final int TC_ENCRYPTED_DATA                  = 0x0181002b;                                ///< 암호화된 데이터
    public static final int TC_CLIENT_PASSWORD                 = 0x01810033;                                ///< 비밀번호
    public static final int TC_AUTH_IP_ADDR                    = 0x01810039;                                ///< IP 주소
    public static final int TC_AUTH_MAC_ADDR                   = 0x0181003A;                                ///< MAC 주소
    public static final int TC_AUTH_OS_INFO                    = 0x0181003B;                                ///< OS 정보
    public static final int TC_AUTH_DB_INFO                    = 0x0181003C;                                ///< DB 정보
    public static final int TC_AUTH_JRE_INFO                   = 0x0181003D;                                ///< JRE 정보
    public static final int TC_AUTH_INSTALL_PATH               = 0x0181003E;                                ///< Install 정보
    public static final int TC_USE_RCS                         = 0x01810044;                                ///< RCS 사용 여부
    public static final int TC_AUTH_RES_CODE                   = 0x01811001;                                ///< 인증 응답 코드
    // SUB TLV code 2(message parameter)
    public static final int TC_CLIENT_MSG_KEY                  = 0x01820001;                                ///< MNTALK 고유 키
    public static final int TC_SUBJECT                         = 0x01820002;                                ///< subject
    public static final int TC_CONTENT                         = 0x01820003;                                ///< content
    public static final int TC_RECIPIENT_CNT                   = 0x01820004;                                ///< recipient count (MetaTalk→RS; recipient 개수)
    public static final int TC_RECIPIENT_ORDER                 = 0x01820005;                                ///< 수신자 앞자리(국번)
    public static final int TC_RECIPIENT_NET                   = 0x01820006;                                ///< 수신자 통신사
    public static final int TC_RECIPIENT_NPSEND                = 0x01820007;                                ///< 수신자 번호 state
    public static final int TC_COUNTRY_CODE                    = 0x01820008;                                ///< 국가 코드
    public static final int TC_RECIPIENT_NUM                   = 0x01820009;                                ///< 수신자 번호
    public static final int TC_CHANGE_WORD                     = 0x0182000a;                                ///< 치환 문자
    public static final int TC_WORD_CNT                        = 0x0182000b;                                ///< 치환 문자 개수
    public static final int TC_RECIPIENT_INFO                  = 0x0182000c;                                ///< 고유식별자/변환단어:복수개 (contentLen:4~65,0363,byte)
    public static final int TC_MSG_CLASS                       = 0x0182000d;                                ///< message class
    public static final int TC_CALLBACK                        = 0x0182000e;                                ///< 발신자
    public static final int TC_TTL                             = 0x0182000f;                                ///< 유효시간(TTL)
    public static final int TC_PRIORITY                        = 0x01820010;                                ///< priority
    public static final int TC_CHARSET                         = 0x01820011;                                ///< 문자셋
    public static final int TC_ATTACH_FILE_KEY                 = 0x01820012;                                ///< 첨부 파일키(최대5개 공백으로 연결)
    public static final int TC_ATTACH_FILE_NAME                = 0x01820013;                                ///< 첨부 파일명(최대5개 공백으로 연결)
    public static final int TC_ATTACH_FILE_SIZE                = 0x01820014;                                ///< 첨부 파일크기(최대5개)
    public static final int TC_ATTACH_FILE_CONTENT             = 0x01820015;                                ///< 첨부 파일내용
    public static final int TC_CARRIER                         = 0x01820016;                                ///< carrier 정보
    public static final int TC_MO_RECIPIENT                    = 0x01820017;                                ///< MO 수신자
    public static final int TC_MO_ORIGINATOR                   = 0x01820018;                                ///< MO 발신자
    public static final int TC_MO_CALLBACK                     = 0x01820019;                                ///< MO 수신번호
    // result parameter
    public static final int TC_DATE_CLIENT_REQ                 = 0x0182001A;                                ///< 생성 요청 시간 16자리
    public static final int TC_DATE_TSRECV                     = 0x0182001B;                                ///< Meta Talk → RS 수신 시간 14자리
    public static final int TC_DATE_TSSENT                     = 0x0182001C;                                ///< Meta Talk → Carrier 전송 시간 8자리
    public static final int TC_DATE_TSRSLTRECV                 = 0x0182001D;                                ///< Meta Talk → RS 결과 전송 후 받은시간 14자리
    public static final int TC_DATE_RSLT                       = 0x0182001E;                                ///< Carrier → Meta Talk 결과 전달 시간 14자리
    public static final int TC_DATE_TSRSLTSENT                 = 0x0182001F;                                ///< Meta Talk → RS 결과 전송 8자리
    public static final int TC_DATE_MO                         = 0x01820020;                                ///< Carrier → Meta Talk MO 전달 시간 8자리
    public static final int TC_DATE_MO_TSRECV                  = 0x01820021;                                ///< Meta Talk → RS MO 받은시간 8자리
    public static final int TC_DATE_MO_TSSENT                  = 0x01820022;                                ///< Meta Talk → RS MO 전송 시간 8자리
    public static final int TC_DATE_MO_RSRECV                  = 0x01820023;                                ///< RS → Meta Talk MO 받은시간 8자리
    public static final int TC_DATE_MO_RSSENT                  = 0x01820024;                                ///< RS → Meta Talk MO 전송 시간 8자리
    public static final int TC_RS_MSG_KEY                      = 0x01820025;                                ///< RS Message 고유 키
    public static final int TC_CLIENT_CODE                     = 0x01820026;                                ///< client code(ib210)
    public static final int TC_ROUTE_GROUP                     = 0x01820027;                                ///< Routing group
    public static final int TC_NUMBER_PORTED                   = 0x01820028;                                ///< 번호이동 정산용
    public static final int TC_TSCODE                          = 0x01820029;                                ///< 전송코드
    public static final int TC_NP_RESULT                       = 0x0182002A;                                ///< 번호이동 서버 처리결과
    public static final int TC_CARRIER_KEY                     = 0x0182002B;                                ///< carrier에서 받은 key value
    public static final int TC_MSG_TYPE                        = 0x0182002C;                                ///< 메시지 타입 (SMS,MMS, LDS, URL)
    public static final int TC_ATTACH_FILE_INFO                = 0x0182002D;                                ///< 첨부파일 정보 구조체 (MMS TAL 에서 사용)
    public static final int TC_CLIENT_GRP_CODE                 = 0x0182002E;                                ///< client group code
    public static final int TC_REPORT_TYPE                     = 0x0182002F;                                ///< Report type
    public static final int TC_PDU_TYPE                        = 0x01820030;                                ///< Emma, Talk type 중 어떤 것인지 구분
    public static final int TC_RECIPIENTS                      = 0x01820031;                                ///< recipient parameter들이 nest
    public static final int TC_REPLACE_WORDS                   = 0x01820032;                                ///< replace words parameter들이 nest
    public static final int TC_ATTACH_FILE_INFOS               = 0x01820033;                                ///< attach file info parameter들이 nest
    public static final int TC_ATTACH_FILE_KEYS                = 0x01820034;                                ///< 反User에서 MMS(LMS)파일 송신시 파일이 저장되어 있는 서버주소의 List
    public static final int TC_ATTACH_FILE_CNT                 = 0x01820035;                                ///< attach file 개수
    public static final int TC_FAULT_INFO                      = 0x01820036;                                ///< 장애 항목
    public static final int TC_FAULT_TYPE                      = 0x01820037;                                ///< 장애 항목
    public static final int TC_FAULT_VALUE                     = 0x01820038;                                ///< 장애 값
    public static final int TC_FAULT_SRC                       = 0x01820039;                                ///< 장애 발생 모듈
    public static final int TC_RMDF                            = 0x0182003A;                                ///< MO type(reject or forward)
    public static final int TC_MO_RECIPIENT_CNT                = 0x0182003B;                                ///< mo recipient count (RS→MetaTalk; MO 개수)
    public static final int TC_ATTACH_FILE_CARRIER             = 0x0182003C;                                ///< carrier attach file
    public static final int TC_PAYMENT_CODE                    = 0x0182003D;                                ///< client payment code
    public static final int TC_EMMA_TAG                        = 0x0182003E;                                ///< EMMA Security 전용 custom tag
    public static final int TC_ALERT_ID                        = 0x0182003F;                                ///< 알림톡 msgkeygroup
    public static final int TC_ALERT_CODE                      = 0x01820040;                                ///< 알림톡 코드
    public static final int TC_CLIENT_CODE_CNT                 = 0x01820041;                                ///< 알림톡 코드 개수
    public static final int TC_EMS_TYPE                        = 0x01820042;                                ///< 알림톡 : 0(대체, Alternative), 1(보장, Frontal)
    public static final int TC_CONTENT_INFO                    = 0x01820043;                                ///< KKO 본문 galaxy용
    public static final int TC_CONTENT_TYPE                    = 0x01820044;                                ///< KKO 본문 type- 1(normal) 2(button) 3(card)
    public static final int TC_BRIDGE_TAG                      = 0x01820045;                                ///< Ibridge custom tag
    public static final int TC_RCS_DATA                        = 0x01820047;                                ///< RCS  데이터
    public static final int TC_FAILOVER_MT_DATA                = 0x01820049;                                ///< 장애장비로 전송예정이었던 데이터 FailOver시 전송용
    // result code
    public static final int TC_MT_RES_CODE                     = 0x01821001;                                ///< MT 응답 코드
    public static final int TC_MT_REPORT_CODE_IB               = 0x01821002;                                ///< MT Report IB 처리결과 코드
    public static final int TC_MT_REPORT_CODE_NET              = 0x01821003;                                ///< MT Report 통신사 처리결과 코드
    public static final int TC_MO_RES_CODE                     = 0x01821004;                                ///< MO 응답 코드
    public static final int TC_MT_RES_CNT                      = 0x01821005;                                ///< MT 요청한 client 개수
    public static final int TC_RCS_REPORT_CODE_IB              = 0x01821009;                                ///< RCS Report IB 처리결과 코드
    public static final int TC_FAILOVER_MT_EXEC_TIME           = 0x0182100A;                                ///< FailOver장애 저장된 MT데이터 Context 전송시작시간
    // auth parameter
    public static final int TC_TSINFO_RECV_ADDRESS             = 0x01830001;                                ///< Access Info MO 받는 주소
    public static final int TC_CLIENT_MO_INFO                  = 0x01830002;                                ///< Client MO정보(password, recv address)
    public static final int TC_VIDEO_FORMAT                    = 0x01830003;                                ///< 동영상 코덱 format (H.264, MPEG4.)
    public static final int TC_RS_MO_RECV_ADDRESS              = 0x01830004;                                ///< RS MO Recv Addr (RS접속주소와 동일하지 않고 client별 MO network에서 수신받기 위한 주소정보)
    // info parameter
    public static final int TC_TS_STATUS_INFO                  = 0x01830005;                                ///< RS의 carrier, 장애 상태 정보
    public static final int TC_CARRIER_CONNECTED               = 0x01830006;                                ///< connected carrier 정보
    public static final int TC_AVERAGE_SENT_CNT                = 0x01830007;                                ///< 최근 1분간 carrier 전송 건 수
    public static final int TC_STANDBY_CNT                     = 0x01830008;                                ///< carrier 재전송시 대기중인 건 수
    public static final int TC_DELAYED_TIME                    = 0x01830009;                                ///< carrier에서 최근에 받은 평균 delayedTime
    public static final int TC_RS_ADDR_TYPE                    = 0x0183000A;                                ///< rs가 사용중, 대기중
    public static final int TC_INFO_RES_CODE                   = 0x01831001;                                ///< Info Response Code
    public static final int TC_ENCRYPTED_TLV                   = 0x01840001;                                ///< BLOB
    public static final int TC_USER_ID                         = 0x01850001;                                ///< 사용자 ID
    public static final int TC_SOCK_ETC1                       = 0x01850002;
    // LOG
    public static final int TC_SERVERITY_LEVEL                 = 0x01890001;                                ///< Severity Level
    public static final int TC_LOG_DATA_FORMAT                 = 0x01890002;                                ///< Log Data Format (JSON, XML, etc)
    public static final int TC_LOG_DATA                        = 0x01890003;                                ///< Logger로 보낼 data
    public static final int TC_LOG_DATA_TYPE                   = 0x01890004;                                ///< Logger로 보낼 data 타입
    public static final int TC_LOG_RES_CODE                    = 0x0189000A;                                ///< 로그 응답 코드

    //RES_CODE

    public static final int MT_RES_CODE_SUCCESS = 1000;
    /**
     * The MT, AUTH and LOG response families all use 1000 for success, but the same number means
     * different failures in each: 1001 is SERVER_BUSY here, NOID for auth and FAIL for log. A code
     * is only meaningful together with the tag that carried it. The carrier result "1000" below is
     * a String, so compare it with String.valueOf(code).equals(...), never with ==.
     */
    public static final int MT_RES_CODE_SERVER_BUSY = 1001;
    public static final int MT_RES_CODE_RECIPIENT_NUM_FAIL = 1002;
    public static final int MT_RES_CODE_CALLBACK_NUM_FAIL = 1003;
    public static final int MT_RES_CODE_SPAM = 1004;
    public static final int MT_RES_CODE_USE_COUNT_EXCEED = 1005;
    public static final int MT_RES_CODE_ATTATCH_FILE_NOT_EXIST = 1006;
    public static final int MT_RES_CODE_ATTATCH_FILE_EXIST = 1007;
    public static final int MT_RES_CODE_ATTATCH_FILE_SAVE_FAIL = 1008;
    public static final int MT_RES_CODE_CLIENT_MSG_KEY_NOT_EXIST = 1009;
    public static final int MT_RES_CODE_NOT_EXIST_CONTENT = 1010;
    public static final int MT_RES_CODE_NOT_EXIST_CALLBACK = 1011;
    public static final int MT_RES_CODE_NOT_EXIST_RECIPIENT_INFO = 1012;
    public static final int MT_RES_CODE_NOT_EXIST_SUBJECT = 1013;
    public static final int MT_RES_CODE_ATTATCH_FILE_KEY_NOT_EXIST = 1014;
    public static final int MT_RES_CODE_ATTATCH_FILE_NAME_NOT_EXIST = 1015;
    public static final int MT_RES_CODE_ATTATCH_FILE_SIZE_NOT_EXIST = 1016;
    public static final int MT_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST = 1017;
    public static final int MT_RES_CODE_SEND_AUTH_NOT_EXIST = 1018;
    public static final int MT_RES_CODE_TTL_OUT = 1019;
    public static final int MT_RES_CODE_CHARSET_CONVERSION_ERROR = 1020;
    public static final int MT_RES_CODE_MNTALK_KEY_NOT_EXIST = 1021;
    public static final int MT_RES_CODE_NOT_REGISTERED_CALLBACK = 1022;
    public static final int MT_RES_CODE_EMMA_KEY_DUPLICATION = 1023;
    public static final int MT_RES_CODE_RCS_MSG_PARAMETER_ERROR = 1024;
    public static final int MT_RES_CODE_RCS_JSON_FORMATTING_ERROR = 1025;
    public static final int MT_RES_CODE_RCS_ADS_TIMEOUT_SEND_ERROR = 1026;


    // Meta Layer size 1 (LBS)
    public static final int ML_CLIENT_ID = 20;
    public static final int ML_LAST_BLOCK = 36;
    public static final int ML_RS_ADDRESS = 24;
    public static final int ML_BLOCK_FILENAME = 36;

    // Meta Layer size 2 (Emma)
    public static final int ML_RS_ID = 20;                        ///< RS ID
    public static final int ML_SESSION_TYPE = 4;                  ///< session type
    public static final int ML_PDU_VERSION = 16;                  ///< PDU version
    public static final int ML_EMMA_VERSION = 16;                 ///< EMMA version
    public static final int ML_SESSION_CHARSET = 16;              ///< session charset
    public static final int ML_COUNTRY_CODE = 8;                  ///< country code
    public static final int ML_PRIORITY = 2;                      ///< priority
    public static final int ML_CHARSET = 8;                       ///< charset
    public static final int ML_CARRIER = 4;
    public static final int ML_MT_REPORT_CODE_IB = 4;             ///< report code
    /**
     * An RCS report code gets 10 bytes, against 4 for ML_MT_REPORT_CODE_IB. A value sized for the
     * RCS field can therefore be too long for the MT field.
     */
    public static final int ML_RCS_REPORT_CODE_IB = 10;             ///< report code
    public static final int ML_RMDF = 1;                          ///< rmdf
    public static final int ML_FAULT_SRC = 20;                     ///< fault source
    public static final int ML_IP_ADDRESS = 24;


    /**
     * Tag and length are both 4 bytes, the same as SIZE_UINT32. Every tag shown is below
     * 0x7FFFFFFF, so it stays positive as a Java int. A 4-byte length whose top bit is set reads
     * back as a negative int.
     */
    public static final int SIZE_TAG = 4;
    public static final int SIZE_LEN = 4;
    public static final int SIZE_UINT16 = 2;
    public static final int SIZE_UINT32 = 4;
    public static final int SIZE_UINT64 = 8;
    public static final int SIZE_BYTE = 1;
    public static final int SIZE_CHAR = 1;
    /**
     * Equals SIZE_TAG + SIZE_LEN (4 + 4), so it must change if either width changes. With these
     * widths, a parameter carrying a 20-byte ML_CLIENT_ID value takes 4 + 4 + 20 = 28 bytes.
     */
    public static final int SIZE_HEAD = 8;                        ///< overall PDU header size

    public static final int LOG_RES_CODE_SUCCESS= 1000;
    public static final int LOG_RES_CODE_FAIL   = 1001;

    public static final int AUTH_RES_CODE_SUCCESS = 1000;
    public static final int AUTH_RES_CODE_NOID = 1001;
    public static final int AUTH_RES_CODE_AUTH_FAIL = 1002;
    public static final int AUTH_RES_CODE_SERVER_FAIL = 1003;
    public static final int AUTH_RES_CODE_PWD_FAIL = 1004;
    public static final int AUTH_RES_CODE_KEY_ALREADY_REG_FAIL = 1005;
    public static final int AUTH_RES_CODE_PUBLICKEY_DUPLICATION_FAIL = 1006;
    public static final int AUTH_RES_CODE_IPADDR_FAIL = 1007;
    public static final int AUTH_RES_CODE_MACADDR_FAIL = 1008;
    public static final int AUTH_RES_CODE_REJECTION_FAIL = 1009;

    // Crypto Method
    public static final int CRYPTO_METHOD_NONE = 1000;
    /**
     * Methods are numbered from 1000, like the response codes. NONE is 1000 rather than 0, so a
     * zero read from an absent or unset field matches no method.
     */
    public static final int CRYPTO_METHOD_AES = 1001;
    public static final int CRYPTO_METHOD_SEED = 1002;


    /**
     * The carrier report types run from 1001 to 1003, and RCS jumps to 2000. A range check on
     * report type has to cover both spans.
     */
    public static final int REPORT_TYPE_SMT = 1001;
    public static final int REPORT_TYPE_URL = 1002;
    public static final int REPORT_TYPE_MMT = 1003;
    public static final int REPORT_TYPE_RCS = 2000;

    // Fault Type
    public static final int FAULT_TYPE_DB                  = 10001;       // DB 접속 장애
    public static final int FAULT_TYPE_FILE                = 10002;       // FILE 장애
    public static final int FAULT_TYPE_CONNECTION          = 10003;       // Loggger Connection 장애
    public static final int FAULT_TYPE_MONTHLY_CREDIT_EXCEED = 10004;     // 월단위 CREDIT 횟수로 인한 전송 실패
    public static final int FAULT_TYPE_DAILY_CREDIT_EXCEED = 10005;      // 일단위 CREDIT 횟수로 인한 전송 실패

    // Session Type
    public static final String SESSION_TYPE_MTS = "MTS";                  // SMS MT 및 URL
    /**
     * ML_SESSION_TYPE is 4. SMOR and MMOR fill all 4 characters, while MTS, MTR and LDS use 3, so
     * a new session type must be at most 4 characters long.
     */
    public static final String SESSION_TYPE_MTR = "MTR";                  // SMS MT 및 URL REPORT
    public static final String SESSION_TYPE_SMOR = "SMOR";                  // SMS MO REPORT
    public static final String SESSION_TYPE_MMOR = "MMOR";                  // MMS MO REPORT
    public static final String SESSION_TYPE_LDS = "LDS";                  // LBS Location data Send

    /**
     * The longest priority, "VF", fills the 2 bytes of ML_PRIORITY exactly. A priority longer than
     * 2 characters would not fit that width.
     */
    public static final String PRIORITY_VF = "VF";
    public static final String PRIORITY_F = "F";
    public static final String PRIORITY_S = "S";

    // 성공 코드
    public static final String RSLT_SUCCESS             = "1000";       // 성공코드

    // 2000~2999 재전송 코드 (1회 발송)
    public static final String RSLT_TIMEOUT             = "2000";
    public static final String RSLT_CARRIER_NET         = "2001";
    public static final String RSLT_CARRIER_TERM        = "2002";       // SMS Carrier - Terminal 실패
    public static final String RSLT_TERM_OFF            = "2003";       // LMS Carrier - Terminal 실패
    public static final String RSLT_TERM_FULL           = "2004";
    public static final String RSLT_TERM_SHADE          = "2005";
    public static final String RSLT_MSG_DELETED         = "2006";
    public static final String RSLT_TERM_TEMP_ERROR     = "2007";

    // 3000~4000 재전송 없는 실패 코드
    public static final String RSLT_UNDELIVERABLE       = "3000";
    public static final String RSLT_NO_DESTINATION      = "3001";
    public static final String RSLT_ADULT_AUTH_FAIL     = "3002";
    public static final String RSLT_RECP_FORM_ERROR     = "3003";
    public static final String RSLT_TERM_TEMP_SUSPEND   = "3004";
    public static final String RSLT_TERM_CALLING        = "3005";
    public static final String RSLT_TERM_REFUSE         = "3006";
    public static final String RSLT_NOT_SUPPORT_CBU     = "3007";
    public static final String RSLT_TERM_ETC_ERROR      = "3008";
    public static final String RSLT_MSG_FORM_ERROR      = "3009";
    public static final String RSLT_NOT_SUPPORT_MMS     = "3010";
    public static final String RSLT_SERVER_ERROR        = "3011";
    public static final String RSLT_SPAM                = "3012";
    public static final String RSLT_SERVICE_DENIED      = "3013";
    public static final String RSLT_ETC                 = "3014";
    public static final String RSLT_NO_ROUTE            = "3015";
    public static final String RSLT_ATTACH_FILE_SIZE_ERR = "3016";
    /**
     * The number-portability codes 4000 to 4004 sit under the no-resend heading with the 3000s,
     * matching its 3000~4000 range. A check that treats only 3000 to 3999 as no-resend would leave
     * them out.
     */
    public static final String RSLT_NP                			= "4000";
    public static final String RSLT_NP_SKT            	= "4001";
    public static final String RSLT_NP_KTF               = "4002";
    public static final String RSLT_NP_LGT               = "4003";
    public static final String RSLT_QUERY_FAIL_NPDB     = "4004";

    // 5000~6000 재전송 종료 및 정산되는 실패 코드
    public static final String RSLT_RESEND_REQUEST      = "5000";
    public static final String RSLT_TEMP_SVC_DISABLE    = "5001";
    public static final String RSLT_TOO_MANY_MDN        = "5002";
    public static final String RSLT_TOOFAST             = "5003";
    public static final String RSLT_MDN_DUPLICATE       = "5004";

    // 9000~9999 EMMA 처리과정 에러로 정산 절대되지 않는 실패 코드
    public static final String RSLT_PARSE_ERROR         = "9001";
    /**
     * From here on the codes start with 'E'. Integer.parseInt on them throws
     * NumberFormatException, so result codes are handled as strings throughout; in this block only
     * "9001" is numeric.
     */
    public static final String RSLT_ERR_MANDATORY_MT_PR = "E900";
    public static final String RSLT_ERR_MSG_RECIPIENT   = "E901";
    public static final String RSLT_ERR_MANDATORY_RECIPIENT_ORDER = "E902";
    public static final String RSLT_ERR_MANDATORY_SUBJECT = "E903";
    public static final String RSLT_ERR_MANDATORY_CONTENT = "E904";
    public static final String RSLT_ERR_MANDATORY_CALLBACK = "E905";
    public static final String RSLT_ERR_MANDATORY_CLIENTMSGKEY = "E906";
    public static final String RSLT_ERR_MANDATORY_BROADCASTYN = "E907";
    public static final String RSLT_ERR_MANDATORY_SERVICE_TYPE = "E908";
    public static final String RSLT_ERR_MANDATORY_REQUEST_DATETIME = "E909";
    public static final String RSLT_ERR_MANDATORY_TTL = "E910";
    public static final String RSLT_ERR_FILE_NO_EXTENSION = "E911";
    public static final String RSLT_ERR_FILE_NOT_EXIST = "E912";
    public static final String RSLT_ERR_FILE_SIZE_ZERO = "E913";
    public static final String RSLT_ERR_FILE_DB_NOT_EXIST = "E914";
    public static final String RSLT_ERR_DUPLICATED_MSG = "E915";
    public static final String RSLT_RTA_SPAM_AUTH = "E916";
    public static final String RSLT_RTA_SPAM_DB = "E917";
    public static final String RSLT_RTA_ERR_MTT_CALLBACK = "E918";
    public static final String RSLT_RTA_ERR_MDT_CALLBACK = "E918";
    public static final String RSLT_RTA_BLOCK_RUNTIME = "E919";
    public static final String RSLT_RTA_LMS_FILE_EXIST = "E920";
    public static final String RSLT_RTA_MMS_FILE_NOT_EXIST = "E921";
    public static final String RSLT_RTA_CHANGEWORD_RESERVED_WORD = "E922";
    public static final String RSLT_RTA_QUEUE_FAULT = "E923";
    public static final String RSLT_ERR_JSON_VALIDATION = "E924";
    public static final String RSLT_ERR_RCS_MAX_CARD = "E925";
    public static final String RSLT_ERR_RCS_MAX_BTN = "E926";
    public static final String RSLT_ERR_RCS_MANDATORY_BTN_TYPE = "E927";
    public static final String RSLT_ERR_RCS_MANDATORY_BTN_NAME = "E928";
    public static final String RSLT_ERR_RCS_MANDATORY_BTN_DATA = "E929";
    public static final String RSLT_RTA_ENQUEUE_FAIL = "E930";
    public static final String RSLT_EMMA_ETC = "E999";

    // ============================================================================
    // File I/O에서 사용하는 Carrier 정보
    public static final int IB_FILE_CARRIER_ALL = 0xffffffff;
    public static final int IB_FILE_CARRIER_SKT = 0x00000001;
    public static final int IB_FILE_CARRIER_KTF = 0x00000002;
    public static final int IB_FILE_CARRIER_LGT = 0x00000004;
    ///< INA Database : Carrier 정보
    public static final int CARRIER_ETC = 10000;        ///< 기타
    public static final int CARRIER_SKT = 10001;        ///< SKT
    public static final int CARRIER_KTF = 10002;        ///< KTF
    public static final int CARRIER_LGT = 10003;        ///< LGT

    ///< RCS Carrier 정보
    public static final int CARRIER_RCS_ETC	   = 20000;     ///< 기타
    public static final int CARRIER_RCS_SKT	   = 20001;     ///< SKT
    public static final int CARRIER_RCS_KTF	   = 20002;     ///< KTF
    public static final int CARRIER_RCS_LGT	   = 20003;     ///< LGT

    // ============================================================================
    // File I/O message constant
    public static final char CODE_YES = 'Y';
    public static final char CODE_NO = 'N';

    // ============================================================================
    // Service Type
    //SMSMT/URL/MMTMT/LMS/SMSKY/MMSKY/2차인증
    // ============================================================================
    public static final String SERVICE_TYPE_SMSMT = "0";                ///< 단문 mt (sms)
    /**
     * Service types are decimal strings and must be compared whole with equals. "1" is a prefix of
     * "10" and "11", so startsWith or a one-character compare would confuse URL with the two-digit
     * types. The RCS types are "20" and "22" to "26".
     */
    public static final String SERVICE_TYPE_URL = "1";                ///< URL mt
    public static final String SERVICE_TYPE_MMSMT = "2";                ///< 멀티미디어 메시지 mt (mms)
    public static final String SERVICE_TYPE_LMS = "3";                ///< 장문 sms mt(lms)
    public static final String SERVICE_TYPE_SMSMO = "4";                ///< 단문 mo (sms)
    public static final String SERVICE_TYPE_MMSMO = "5";                ///< multimedia message mo (mms)
    public static final String SERVICE_TYPE_FILE = "10";                ///< service type file
    public static final String SERVICE_TYPE_REPORT = "11";                ///< Carrier report
    public static final String SERVICE_TYPE_KKO_ALT = "10";                ///< KKO 대체발송
    public static final String SERVICE_TYPE_KKO_FRT = "11";                ///< KKO 보장발송

    public static final String SERVICE_TYPE_RCS_SMS	 = "20";                ///< RCS SMS
    public static final String SERVICE_TYPE_RCS_MMS	 = "22";                ///< RCS MMS
    public static final String SERVICE_TYPE_RCS_LMS	 = "23";                ///< RCS LMS
    public static final String SERVICE_TYPE_RCS_TEMPLATE	= "24";                 ///< RCS Tempalte
    public static final String SERVICE_TYPE_RCS_TEMPLATE_CELL	= "25";                ///< RCS Tempalte Cell
    public static final String SERVICE_TYPE_RCS_CAROUSEL	 = "26";                ///< RCS Carousel

    public static final int LOG_DATA_FORMAT_JSON = 0;         ///< Json Format

    /**
     * Lower numbers are more severe, from 0 (emergency) to 7 (debug). A filter for warnings and
     * worse keeps levels 0 through 4, i.e. level <= LOG_SEVERITY_LEVEL_WARNING.
     */
    public static final int LOG_SEVERITY_LEVEL_EMERGENCY     = 0; ///< 긴급장애
    public static final int LOG_SEVERITY_LEVEL_ALERT        = 1;    ///< 장애
    public static final int LOG_SEVERITY_LEVEL_CRITICAL        = 2;    ///< 심각
    public static final int LOG_SEVERITY_LEVEL_ERROR        = 3;    ///< 오류, 장애
    public static final int LOG_SEVERITY_LEVEL_WARNING        = 4;    ///< 경고,사용자가 필요한 로그(warn)
    public static final int LOG_SEVERITY_LEVEL_NOTICE        = 5;    ///< 알림, 사용자가 필요한 로그(info)
    public static final int LOG_SEVERITY_LEVEL_INFORMATIONAL = 6;    ///< 정보, 성능 데이터
    public static final int LOG_SEVERITY_LEVEL_DEBUG        = 7;    ///< 디버깅 메시지(debug, trace)

    public static final String LOG_DATA_TYPE_SERVICE_SIGNAL_START    = "Start";   ///< Start
    public static final String LOG_DATA_TYPE_SERVICE_SIGNAL_SHUTDOWN = "Shutdown";   ///< ShutDown
    public static final String LOG_DATA_TYPE_REPORT_RECEIVE_RATE    = "Report receive rate";      ///< Report 수신율
    public static final String LOG_DATA_TYPE_REPORT_SUCCESS_RATE    = "Report success rate";      ///< Report 성공률
    public static final String LOG_DATA_TYPE_QUE_COUNT                 = "Queue count";      ///< Queue count
    public static final String LOG_DATA_TYPE_QUE_SIZE                 = "Queue size";      ///< Queue size
    public static final String LOG_DATA_TYPE_REPORT_WARN             = "Report update";  ///< Report 업데이트 경고
    public static final String LOG_DATA_TYPE_DB_EXCEPTION         = "DB";                ///< DB 장애
    public static final String LOG_DATA_TYPE_QUE_EXCEPTION            = "Queue";        ///< Queue 장애
    public static final String LOG_DATA_TYPE_PDU_EXCEPTION             = "PDU";        ///< PDU 장애
    public static final String LOG_DATA_TYPE_FILE_EXCEPTION         = "Attach file";        ///< File 생성or삭제 장애
    public static final String LOG_DATA_TYPE_SERVICE_HANGUP         = "Service";        ///< Service 장애

    // ============================================================================
    // Default Delimiter
    // ============================================================================
    public static final String DELIM_COLON      = ":";              ///< 정보 분할 delimiter
    public static final String DELIM_AT         = "@";              ///< @
    public static final String DELIM_UNDERBAR   = "_";              ///< 컬럼 분할 delimiter
    public static final String DELIM_FILEPATH   = "/";              ///< 파일명 delimiter
    /**
     * Passed to String.split or replaceAll, "|" is a regex alternation of two empty patterns and
     * splits between every character. Use Pattern.quote or the escaped form \\| when it serves as
     * a pattern.
     */
    public static final String DELIM_PIPE       = "|";              ///< | delimiter
    /**
     * As a regex, a lone "?" is a dangling quantifier, and String.split throws
     * PatternSyntaxException on it. Quote it before using it as a pattern.
     */
    public static final String DELIM_QUESTION   = "?";              ///< ? delimiter
    /**
     * This is a char, not a String like the other delimiters. Search for it with indexOf(char)
     * rather than split. Appended to a String, it adds the single code point U+0000.
     */
    public static final char    DELIM_NULL       = '\0';              ///< null delimiter


}
