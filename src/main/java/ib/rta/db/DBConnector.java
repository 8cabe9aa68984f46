/*
 * Builds a JDBC connection for one numbered database entry of db.cf. getConnection reads that
 * entry, optionally decrypts auth.id from rta.cf, and uses it to form the key that decrypts the
 * user and password when db.encrypted is set. An enabled DBS callback may then replace the
 * password before the driver is loaded and the connection opened. The last connection opened is
 * kept in a field so close can release it.
 */
package ib.rta.db;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.rta.callback.IBCallbackManager;
import ib.rta.callback.IBDBSCallback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB Connection을 관리하는 클래스
 */
public class DBConnector {
    static final Logger logger = LoggerFactory.getLogger(DBConnector.class);
    
    /**
     * Static and reassigned on each getConnection call, so every instance shares it.
     */
    private static IBConfiguration dbConf = null;
    /**
     * Set by each getConnection call; close releases only the connection held here.
     */
    private Connection conn = null;
    private String driver = new String();
    private String url = new String();
    private String user = new String();
    private String password = new String();
    private boolean encrypted = false;
    
    Context ic = null;
    DataSource ds = null;
    
    private boolean authEncrypted = false;
    
    //CallBack
    protected IBCallbackManager callbackManager = null;
    protected IBDBSCallback dbsCallback = null;
    
    
    /**
     * If the callback instance cannot be created, the error is logged and dbsCallback stays null.
     */
    public DBConnector() {
        //Callback Initilization
        callbackManager = IBCallbackManager.getInstance();
        try {
            dbsCallback = callbackManager.getDbsCallbackInstance();
        } catch (IBException e) {
            logger.error("reflection error[" + dbsCallback + "]", e);
        }
    }
    
    public Connection getConnection(int dbIndex) throws SQLException, DBException {
        try {
            //db configuration 읽기
            dbConf = IBConfiguration.getInstance("db.cf");
            driver = dbConf.get("db" + dbIndex + ".driver");
            url = dbConf.get("db" + dbIndex + ".url");
            user = dbConf.get("db" + dbIndex + ".user");
            password = dbConf.get("db" + dbIndex + ".password");
            
            //rta configuration 읽기
            IBConfiguration rtaConf = IBConfiguration.getInstance("rta.cf");
            String authId = rtaConf.get("auth.id");
            // Only the exact value "1" enables auth.id decryption; the default "0" leaves it as
            // read.
            authEncrypted = rtaConf.get("auth.encrypted", "0").equals("1");
            
            //auth.id 암호화를 사용할 경우 복호화
            if (authEncrypted == true) {
                String sk = "PLACEHOLDER_KEY";
                sk = StringUtil.fillChar(sk,32, 0, '0');
                IBSymmAESCipher aesCipher = new IBSymmAESCipher();
                aesCipher.init(false, sk.getBytes());
                byte[] unbase64AuthId = Base64.decode(authId);
                try {
                    byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
                    authId = new String(byteAuthId).trim();
                } catch (SysException e) {
                    // On failure only a message is printed, and authId keeps its Base64 text,
                    // which then feeds the database key below.
                    System.out.println("Exception occurred when encryping rta.cf, " + e.getMessage());
                }
                
            }
            
            //encrypted yn
            String temp = StringUtil.nvl(dbConf.get("db.encrypted", "0"));
            encrypted = ConvertUtil.toBoolean(temp);
            
            if (encrypted == true) {
                // The database key is built from auth.id, so the auth.id step above must come
                // first.
                String sk = authId + "_PLACEHOLDER_KEY";
                sk = StringUtil.fillChar(sk,32, 0, '0');
                IBSymmAESCipher aesCipher = new IBSymmAESCipher();
                aesCipher.init(false, sk.getBytes());
                byte[] unbase64User = Base64.decode(user);
                byte[] byteUser = aesCipher.doFinal(unbase64User, 0);
                user = new String(byteUser).trim();
                
                byte[] unbase64Pwd = Base64.decode(password);
                byte[] bytePwd = aesCipher.doFinal(unbase64Pwd, 0);
                // Both values are Base64-decoded, run through the same cipher and trimmed of
                // surrounding whitespace.
                password = new String(bytePwd).trim();
            }
        } catch (ConfigurationException e) {
            // Configuration and cipher errors both surface as DBException.
            throw new DBException(e.getMessage(), e);
        } catch (SysException e) {
            throw new DBException(e.getMessage(), e);
        }
        
        try {
            // Loads the driver class named in db.cf before DriverManager is asked for a
            // connection.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new DBException(e.getMessage(), e);
        }
        
        try {
            if (callbackManager.getUseDbsCallback()) {
                // A null return keeps the current password. Any exception, including one from a
                // null dbsCallback, is logged, and the attempt continues with the current
                // password.
                String password2 = dbsCallback.getDBPassword(dbIndex, url, user, password);
                if(password2 != null) {
                    password = password2;
                }
            }
        } catch(Exception e) {
            logger.error("Exception occurred when processing DBSCallback getDBPassword()", e);
        }
        
        //db conenction
        conn = DriverManager.getConnection(url, user, password);
        logger.info("New database connection is created, OK");
            
        // A null or already closed result is reported as DBException.
        if (conn != null && conn.isClosed() == false) {
            return conn;
        }
        throw new DBException("DB Connection is not available!!!");
    }
    
    public void close() {
        try {
            if(conn != null && conn.isClosed() == false) {
                // Nulling the field makes a repeated close a no-op.
                conn.close();
                conn = null;
                logger.info("DB connection is closed!");
            }
        }
        catch(Exception ex) {
            logger.error("Exception occurred when closing database connection", ex);
        }
    }

}
