package ib.rta.block;

import ib.frame.exception.SysException;
import ib.rta.constant.RtaConst;

/**
 * 
 * DupMsgChecker 객체를 생성한다. </br>
 * 
 *
 */

public class DupMsgCheckerFactory {
    private static DupMsgChecker dupRcsChecker = null;

    /**
     * DupMsgChecker 객체를 구성한다. </br>
     * 
     * @return DupMsgChecker </br>
     * @throws SysException
     *             SysException
     */
    public static synchronized DupMsgChecker getRcsInstance() throws SysException {
    	// Synchronized so only one RCS checker, and one cache, is created. If construction fails,
    	// the field stays null and the next call tries again.
    	if(dupRcsChecker == null){
    		dupRcsChecker = new DupMsgChecker(RtaConst.DUPCHKER_RCS);
    	}
        return dupRcsChecker;
    }
}
