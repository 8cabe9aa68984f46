package ib.rta.callback;

import ib.frame.exception.IBException;

/**
 * Holds per-service flags and class names set through setters. Each get*CallbackInstance call
 * loads the class and returns a new instance.
 */
public class IBCallbackManager {
    private static IBCallbackManager instance = null;

    // Using callback flag
    private boolean useRcsCallback;
    private boolean useUscCallback;
    private boolean useMdtCallback;
    private boolean useDbsCallback;

    private String rcsCallbackClassName;
    private String uscCallbackClassName;
    private String mdtCallbackClassName;
    private String dbsCallbackClassName;

    /**
     * USC 콜백 사용 여부를 설정한다.
     * 
     * @param _useUscCallback
     */
    public void setUseUscCallback(boolean _useUscCallback) {
        this.useUscCallback = _useUscCallback;
    }

    /**
     * USC 콜백 사용 여부를 반환한다.
     * 
     * @return useUscCallback
     */
    public boolean getUseUscCallback() {
        return this.useUscCallback;
    }

    /**
     * MDT 콜백 사용 여부를 설정한다.
     * 
     * @param _useMdtCallback
     */
    public void setUseMdtCallback(boolean _useMdtCallback) {
        this.useMdtCallback = _useMdtCallback;
    }

    /**
     * MDT 콜백 사용 여부를 반환한다.
     * 
     * @return useMdtCallback
     */
    public boolean getUseMdtCallback() {
        return this.useMdtCallback;
    }

    /**
     * RCS 콜백 사용 여부를 설정한다.
     * 
     * @param _useRcsCallback
     */
    public void setUseRcsCallback(boolean _useRcsCallback) {
        this.useRcsCallback = _useRcsCallback;
    }

    /**
     * RCS 콜백 사용 여부를 반환한다.
     * 
     * @return useRcsCallback
     */
    public boolean getUseRcsCallback() {
        return this.useRcsCallback;
    }

    /**
     * DBS 콜백 사용 여부를 설정한다.
     * 
     * @param _useDbsCallback
     */
    public void setUseDbsCallback(boolean _useDbsCallback) {
        this.useDbsCallback = _useDbsCallback;
    }

    /**
     * DBS 콜백 사용 여부를 반환한다.
     * 
     * @return useDbsCallback
     */
    public boolean getUseDbsCallback() {
        return this.useDbsCallback;
    }

    /**
     * USC 콜백 클래스명을 설정한다.
     * 
     * @param _uscCallbackClassName
     */
    public void setUscCallbackClass(String _uscCallbackClassName) {
        this.uscCallbackClassName = _uscCallbackClassName;
    }

    /**
     * MDT 콜백 클래스명을 설정한다.
     * 
     * @param _mdtCallbackClassName
     */

    public void setMdtCallbackClass(String _mdtCallbackClassName) {
        this.mdtCallbackClassName = _mdtCallbackClassName;
    }

    /**
     * RCS 콜백 클래스명을 설정한다.
     * 
     * @param _rcsCallbackClassName
     */

    public void setRcsCallbackClass(String _rcsCallbackClassName) {
        this.rcsCallbackClassName = _rcsCallbackClassName;
    }

    /**
     * DBS 콜백 클래스명을 설정한다.
     * 
     * @param _dbsCallbackClassName
     */

    public void setDbsCallbackClass(String _dbsCallbackClassName) {
        this.dbsCallbackClassName = _dbsCallbackClassName;
    }

    /**
     * IBCallbackManager 인스턴스를 반환한다.
     * 
     * @return IBCallbackManager
     */
    public static synchronized IBCallbackManager getInstance() {
        // Synchronized, so lazy creation produces a single shared manager.
        if (instance != null) {
            return instance;
        } else {
            instance = new IBCallbackManager();
            return instance;
        }
    }

    /**
     * 설정된 RCS 콜백 클래스의 인스턴스를 생성한다. 미사용 시 null을 반환한다.
     * 
     * @return IBRCSCallback
     * @throws IBException
     */
    public IBRCSCallback getRcsCallbackInstance() throws IBException {
        Class<?> cbClass = null;

        // When the flag is off, returns null without loading the class, so callers must handle
        // null.
        if (!this.useRcsCallback) {
            return null;
        }

        try {
            // The name must be a fully qualified class name visible to this class loader.
            // Otherwise ClassNotFoundException is wrapped in IBException.
            cbClass = Class.forName(this.rcsCallbackClassName);

            // Only interfaces declared directly on the class count. A class that gets the
            // interface through a superclass or a subinterface is rejected.
            if (!isIBCallbackClass(cbClass, IBRCSCallback.class)) {
                throw new IBException(new StringBuilder(String.valueOf(cbClass.getName()))
                        .append(" has not been implemented IBRcsCallback Interface").toString());
            }

            // Requires an accessible no-argument constructor. Any exception the constructor throws
            // passes through unwrapped.
            return (IBRCSCallback) cbClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IBException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new IBException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new IBException(e.getMessage(), e);
        }
    }

    /**
     * 설정된 USC 콜백 클래스의 인스턴스를 생성한다. 미사용 시 null을 반환한다.
     * 
     * @return IBUSCCallback
     * @throws IBException
     */
    public IBUSCCallback getUscCallbackInstance() throws IBException {
        Class<?> cbClass = null;

        if (!this.useUscCallback) {
            return null;
        }

        try {
            // Loading and checking rules are the same as for the RCS callback.
            cbClass = Class.forName(this.uscCallbackClassName);

            if (!isIBCallbackClass(cbClass, IBUSCCallback.class)) {
                throw new IBException(new StringBuilder(String.valueOf(cbClass.getName()))
                        .append(" has not been implemented IBUscCallback Interface").toString());
            }

            return (IBUSCCallback) cbClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IBException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new IBException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new IBException(e.getMessage(), e);
        }
    }

    /**
     * Returns null when MDT callbacks are off. Otherwise it returns a new instance that directly
     * declares IBMDTCallback.
     */
    public IBMDTCallback getMdtCallbackInstance() throws IBException {
        Class<?> cbClass = null;

        if (!this.useMdtCallback) {
            return null;
        }

        try {
            // Loading and checking rules are the same as for the RCS callback.
            cbClass = Class.forName(this.mdtCallbackClassName);

            if (!isIBCallbackClass(cbClass, IBMDTCallback.class)) {
                throw new IBException(new StringBuilder(String.valueOf(cbClass.getName()))
                        .append(" has not been implemented IBMDTCallback Interface").toString());
            }

            return (IBMDTCallback) cbClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IBException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new IBException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new IBException(e.getMessage(), e);
        }
    }

    /**
     * 설정된 DBS 콜백 클래스의 인스턴스를 생성한다. 미사용 시 null을 반환한다.
     * 
     * @return IBDBSCallback
     * @throws IBException
     */
    public IBDBSCallback getDbsCallbackInstance() throws IBException {
        Class<?> cbClass = null;

        if (!this.useDbsCallback) {
            return null;
        }

        try {
            // Loading and checking rules are the same as for the RCS callback.
            cbClass = Class.forName(this.dbsCallbackClassName);

            if (!isIBCallbackClass(cbClass, IBDBSCallback.class)) {
                throw new IBException(new StringBuilder(String.valueOf(cbClass.getName()))
                        .append(" has not been implemented IBDBSCallback Interface").toString());
            }

            return (IBDBSCallback) cbClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IBException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new IBException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new IBException(e.getMessage(), e);
        }
    }

    /**
     * srcClass가 destClass 인터페이스를 직접 구현했는지 확인한다.
     * 
     * @param srcClass
     * @param destClass
     * @return isIBCbClass boolean
     */
    public boolean isIBCallbackClass(Class<?> srcClass, Class<?> destClass) {
        // getInterfaces lists only the interfaces srcClass declares itself, not those from
        // superclasses or superinterfaces. A subclass of an implementor therefore returns false.
        Class[] interfaces = srcClass.getInterfaces();
        boolean isIBCbClass = false;

        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].equals(destClass)) {
                isIBCbClass = true;
                break;
            }
        }

        return isIBCbClass;
    }

}
