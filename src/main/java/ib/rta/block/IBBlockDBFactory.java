package ib.rta.block;

import ib.frame.exception.SysException;

/**
 * 
 * 스팸 차단 DB와 관리 객체를 생성한다. </br>
 * 
 */
public class IBBlockDBFactory {

    /**
     * volatile makes this double-checked lock publish a fully constructed instance. The lock is on
     * IBBlockDB.class, not on this factory.
     */
    private static volatile IBBlockDB blockDB = null;

    /**
     * 스팸 차단 메모리 객체를 생성한다. </br>
     * 
     * @return IBBlockDB </br>
     * @throws SysException
     *             SysException
     */
    public static IBBlockDB getInstance() throws SysException {
        if (blockDB == null) {
            synchronized (IBBlockDB.class) {
                // 스팸 차단 DB와 관리 객체 register
                if (blockDB == null) {
                    blockDB = new IBBlockDB();
                }
            }
        }
        
        return blockDB;
    }
}
