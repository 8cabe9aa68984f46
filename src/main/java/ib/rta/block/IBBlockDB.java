package ib.rta.block;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lookups read the static maps, which all instances share. Add methods write into those maps or
 * into this instance's staging maps, depending on isUseNewBlock.
 */
public class IBBlockDB {

    // RCS 발신번호 block DB
    private static HashMap<String, String> mapRcsCbBlock = new HashMap<String, String>();
    // RCS 본문 block DB
    private static HashMap<String, String> mapRcsMsgBlock = new HashMap<String, String>();

    // 갱신용 RCS 발신번호 block DB
    private HashMap<String, String> newMapRcsCbBlock = new HashMap<String, String>();
    // 갱신용 RCS 본문 block DB
    private HashMap<String, String> newMapRcsMsgBlock = new HashMap<String, String>();

    // 갱신 DB Flag
    private boolean isUseNewBlock = false;

    // 차단 정책 메모리 신규 할당 시 true 설정
    public void onUseNewBlock() {
        // Once this flag is set, adds go to the staging maps. Nothing in this class clears it
        // again.
        this.isUseNewBlock = true;
    }

    // 차단 정책 메모리 신규 할당
    public void clearNewBlock() {
        this.newMapRcsCbBlock = new HashMap<String, String>();
        this.newMapRcsMsgBlock = new HashMap<String, String>();
    }

    // 신규 차단 정책 갱신
    public void changeBlock() {
        // Lookups now use the staging maps. The staging fields still refer to the same maps, so
        // call clearNewBlock before the next load or later adds will change the live ones.
        mapRcsCbBlock = newMapRcsCbBlock;
        mapRcsMsgBlock = newMapRcsMsgBlock;
    }

    /**
     * RCS 차단 송신번호 데이터를 put한다.
     * 
     * @param value
     *            차단 송신번호
     * @param sendYn
     *            송신번호 차단 여부
     */
    public void addRcsCbBlock(String value, String sendYn) {
        if (isUseNewBlock) {
            newMapRcsCbBlock.put(value, sendYn);
        } else {
            mapRcsCbBlock.put(value, sendYn);
        }
    }

    /**
     * RCS 차단 메시지 데이터를 put한다.
     * 
     * @param value
     *            차단 메시지
     * @param sendYn
     *            메시지 차단 여부
     */
    public void addRcsMsgBlock(String value, String sendYn) {
        if (isUseNewBlock) {
            newMapRcsMsgBlock.put(value, sendYn);
        } else {
            mapRcsMsgBlock.put(value, sendYn);
        }
    }

    /**
     * RCS 발신번호 차단을 확인한다.
     * 
     * @param source
     *            차단 확인 대상
     */
    public static String isRcsCbBlock(String source) {
        String regex = null;
        String retValue = null;
        boolean ret = false;

        // Each key is a regex, compiled on every call, and find() matches anywhere in source.
        // HashMap order is unspecified, so when several patterns match, the value returned is not
        // fixed. Returns null if no pattern matches.
        Iterator<String> it = mapRcsCbBlock.keySet().iterator();

        while (it.hasNext()) {
            regex = it.next();
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(source);
            ret = matcher.find();

            if (ret) {
                retValue = mapRcsCbBlock.get(regex);
                break;
            }
        }
        return retValue;
    }

    /**
     * RCS 메시지 차단을 확인한다.
     * 
     * @param source
     *            차단 확인 대상
     */
    public static String isRcsMsgBlock(String source) {
        String regex = null;
        String retValue = null;
        boolean ret = false;

        // Uses the same regex, order and null rules as isRcsCbBlock, applied to the message
        // content.
        Iterator<String> it = mapRcsMsgBlock.keySet().iterator();

        while (it.hasNext()) {
            regex = it.next();
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(source);
            ret = matcher.find();

            if (ret) {
                retValue = mapRcsMsgBlock.get(regex);
                break;
            }
        }
        return retValue;
    }
}
