/*
 * Shared base for handlers that send messages through the database. init loads the collector
 * run-time window, gateway charset and agency id from rta.cf and the stored procedure names from
 * db.cf, then stamps lastWorkTime. checkRuntime keeps isWorkingTime in step with the configured
 * window and logs start and stop transitions. For the change words, swapClientChangewordN moves
 * the value picked by a %CHANGEWORD2%..%CHANGEWORD5% token into the first list slot, and
 * replaceContentChangewordN rewrites that token to %CHANGEWORD1% to match. Vendor subclasses
 * supply table creation, privilege checks and the ban list and DB info queries.
 */
package ib.rta.db;

import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**

 * DB 작업을 하는 핸들러 메세지 전송과 관련된 부분은 이 클래스를 상속 받아야 한다.<br>
 */
public abstract class MSGDBHandler extends DBHandler 
{        
    protected String cfSpCommonCreate = null;
    protected String cfSpCommonBanlist = null;
    protected String cfSpCommonCheckPriv = null;
    protected String cfSpRcsCreate = null;
    protected String cfSpRcsLogCreate = null;
    protected String cfSpRcsTranSelect = null;
    protected String cfSpRcsUpdate = null;
    protected String cfSpRcsTranRsltUpdate = null;
    protected String cfSpRcsTranLogMove = null;
    protected String cfGwCharset = null;
    protected String cfAgencyId = null;
    protected boolean cfRuntimeCheck = false;
    protected String cfRuntimeStart = null;    
    protected String cfRuntimeEnd = null;
    
    protected boolean cfOvertimeFail = false;
    
    /**
     * isWorkingTime starts true, so a handler works until checkRuntime says otherwise, and
     * isFirstRun suppresses the transition log on the first check.
     */
    protected boolean isWorkingTime = true;
    protected boolean isFirstRun = true;

    /**
     * Static, so every handler shares this one list, which setLimittedChangeWord clears and
     * refills.
     */
    protected static List<String> limittedChangeWords = new ArrayList<String>();
    
    // DB 작업완료 시간.
    protected long lastWorkTime = 0;
        
	public MSGDBHandler()
    {
        super();
    }
	
    public MSGDBHandler(int dbIndex)
    {
        super(dbIndex);
    }
    
    @Override
    public void init() throws IBException {
        super.init();
        readRTACF();
        readDBMSCF();
        // Stamping here makes idle time count from initialisation rather than from zero.
        this.lastWorkTime = System.currentTimeMillis();
    }
    
    private void readRTACF() throws IBException {
		try {
			// Only the exact value "1" turns a flag on, the window defaults to 00:00-24:00, and
			// any read error is rethrown as ConfigurationException.
			cfRuntimeCheck = rtaConf.get("runtime.collector.check", "1").equals("1") ? true:false;
			cfRuntimeStart = StringUtil.nvl(rtaConf.get("runtime.collector.start", "00:00"));
			cfRuntimeEnd = StringUtil.nvl(rtaConf.get("runtime.collector.end", "24:00"));
			cfOvertimeFail = rtaConf.get("runtime.collector.overtimefail", "0").equals("1") ? true:false;
			cfGwCharset = StringUtil.nvl(rtaConf.get("gw.charset", "UTF-8"));
			cfAgencyId = StringUtil.nvl(rtaConf.get("rcs.agency.id", "exampleco"));
		}
		catch(Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
    }
    
    private void readDBMSCF() throws IBException {
        cfSpCommonCreate = dbConf.get("spname.common_create", "sp_rta_common_create").trim();
        cfSpCommonBanlist = dbConf.get("spname.common_banlist", "sp_rta_common_banlist").trim();
        cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "sp_rta_common_checkprivilege").trim();
        cfSpRcsCreate = dbConf.get("spname.rcs_create", "sp_rta_rcs_create").trim();
        cfSpRcsLogCreate = dbConf.get("spname.rcs_log_create", "sp_rta_rcs_log_create").trim();
        cfSpRcsTranSelect = dbConf.get("spname.rcs_tran_select", "sp_rta_rcs_tran_select").trim();
        cfSpRcsUpdate = dbConf.get("spname.rcs_update", "sp_rta_rcs_update").trim();
        cfSpRcsTranLogMove = dbConf.get("spname.rcs_tran_log_move", "sp_rta_rcs_tran_log_move").trim();
        cfSpRcsTranRsltUpdate = dbConf.get("spname.rcs_tran_rslt_update", "sp_rta_rcs_tran_rslt_update").trim();
    }
    
    public void checkRuntime(){
		if(cfRuntimeCheck){
			// Both bounds must be five characters, such as 09:00. When both are empty the
			// collector always runs, and any other shape, such as 9:00, stops it.
			if(cfRuntimeStart.length() == 5 && cfRuntimeEnd.length() == 5){
				// Both branches recompute the same flag; the branch only decides which transition
				// gets logged.
				if(isWorkingTime){
					//현재 동작중인 상태 - 종료시간이 현재시간보다 작으면 종료한다.
					isWorkingTime = DateUtil.isWorkingTime(cfRuntimeStart, cfRuntimeEnd);
					if(isWorkingTime == false && isFirstRun == false){
						logger.info("Collector is terminated. WorkingTime : [{} - {}]", new Object[]{cfRuntimeStart, cfRuntimeEnd});
					}
				}else{
					//현재 종료된 상태 - 종료시간이 현재시간보다 크면 동작한다.
					isWorkingTime = DateUtil.isWorkingTime(cfRuntimeStart, cfRuntimeEnd);
					if(isWorkingTime == true && isFirstRun == false) {
						logger.info("Collector is started. WorkingTime : [{} - {}]", new Object[]{cfRuntimeStart, cfRuntimeEnd});
					}
				}
			}else if(cfRuntimeStart.equals("") && cfRuntimeEnd.equals("")){
				isWorkingTime = true;
			}else{
				isWorkingTime = false;
			}
		}
		// Cleared even when the check is disabled, so later transitions can be logged.
		isFirstRun = false;
	}
	
	public abstract boolean createCommonTable() throws IBException;
	
    public abstract boolean testDBPrivileges() throws IBException;
    
    public abstract int selectBanList() throws IBException;
    
    public abstract boolean selectDbInfo() throws IBException;
    
    /**
     * A null charset falls back to gw.charset, which defaults to UTF-8; nothing here raises
     * SQLException.
     */
    public String pickEncoding(String charset) throws SQLException
    {
    	if(charset != null)
    	{
    		return charset;
    	}
    	else
    	{
    		return cfGwCharset;
    	}
    }
    /**
     * Fills six tokens: %CHANGEWORD% and then %CHANGEWORD1% through %CHANGEWORD5%, where i=0 gives
     * %CHANGEWORD1%.
     */
    public void setLimittedChangeWord(){
    	limittedChangeWords.clear();
    	
    	limittedChangeWords.add(new String("%CHANGEWORD%"));
    	//%CHANGEWORD1~5%
    	for(int i=0; i<5; i++){
    		limittedChangeWords.add(new String("%CHANGEWORD"+Integer.toString(i+1)+"%"));
    	}
    }
    
    /**
     * True only when %CHANGEWORD1% is absent and a token 2-5 appears. For example, "Hi
     * %CHANGEWORD3%" gives true but "%CHANGEWORD1% %CHANGEWORD3%" gives false, and null content
     * throws.
     */
    protected boolean checkContentChangeword1(String content){
    	if(content.indexOf("%CHANGEWORD1%") < 0){
    		Pattern pattern = Pattern.compile("%CHANGEWORD[2-5]%");
    		Matcher matcher = pattern.matcher(content);
    	
    		return (matcher.find());
    	}
    	return false;
    }
    
    /***
     * 
     * @param arrChangeword	치환단어 배열(다른 치환단어 선택 가능하게 조작)
     * @param content	내부 치환단어 %CHANGEWORD%를 변경하고 싶은 대체단어 치환단어2 ~5(이값을 %CHANGEWORD1%로 치환! 나머지 값에 %CHANGEWORDx1%가 포함되어있으면 error 발생하므로 %CHANGEWORDxx%로 유저가 치환해 줘야함)
     * @return	치환단어를 바꾸었으면 바꾼 번호 %CHANGEWORD2~5% / %CHANGEWORD%를 사용하면 0을 리턴
     */
    protected int swapClientChangewordN(List<String> arrChangeword, String content){
		int chNumber = 0;
		Pattern pattern = Pattern.compile("%CHANGEWORD([2-5])%");
		Matcher matcher = pattern.matcher(content);
		// Only the first token found counts. With content "%CHANGEWORD3%" and list [a,b,c],
		// chNumber is 3 and size 3 > 2, so slots 0 and 2 swap to give [c,b,a] and 3 is returned.
		// With only [a,b], nothing swaps but 3 is still returned.
		if(matcher.find()){
			String number = matcher.group(1);
			chNumber = Integer.parseInt(number);
			if(arrChangeword.size() > chNumber-1){
				//change
				String temp = arrChangeword.get(0);
				arrChangeword.set(0, arrChangeword.get(chNumber-1));
				arrChangeword.set(chNumber-1, temp);
			}
		}
		return chNumber;
	}
    /***
     * arrChangeword Swap한 내용을 변경 치환단어 2~5를 치환단어1로 내부 변경
     * @param content
     * @param chNumber changeword Number 
     * @return
     */
    protected String replaceContentChangewordN(String content, int chNumber){
		logger.info("REPLACE CHANGEWORD NUMBER: [{}]->[{}]", "%CHANGEWORD"+chNumber+"%", "%CHANGEWORD1%");
		// The token holds no regex metacharacters, so replaceAll acts literally. After the swap,
		// %CHANGEWORD1% names the value that the content had chosen.
		return content.replaceAll("%CHANGEWORD"+chNumber+"%", "%CHANGEWORD1%");
	}
    
    /**
     * Call after DB work so that getLastWorkTime, compared with the clock, gives the idle time.
     */
    protected void refreshLastWorkTime(){
    	this.lastWorkTime = System.currentTimeMillis();
    }
    
    public long getLastWorkTime(){
    	return lastWorkTime;
    }
    
	/**
	 * The tag carries the dbIndex and a null client sub-id, and its JSON form is returned.
	 */
	protected String makeEmmaTag(String dbIndex){
		String retval = "";
		EmmaTag tag = new EmmaTag();
		tag.setDbIndex(dbIndex);
		tag.setClientSubId(null);
		
		retval = tag.toJson();
		
		return retval;
	}
}
