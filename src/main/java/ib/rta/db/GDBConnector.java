/*
 * Opens and caches one JDBC connection per database index, reading driver, URL, credentials and
 * type from db.cf under keys such as db0.url. When db.encrypted is on, the user name and password
 * are Base64-decoded and AES-decrypted with a key built from auth.id in rta.cf. That auth.id is
 * itself decrypted first when auth.encrypted is 1. An enabled DBS callback may then replace the
 * password before the driver is loaded and the connection opened. A connection is reused until it
 * is closed, and close leaves it in the list, so the next getConnection for that index reconnects.
 */
package ib.rta.db;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.rta.callback.IBCallbackManager;
import ib.rta.callback.IBDBSCallback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDBConnector {
	
	static final Logger logger = LoggerFactory.getLogger(GDBConnector.class);
	
	/**
	 * These settings are static and shared by every index, so each reconnect overwrites them and
	 * they hold the values read by the latest reconnect attempt.
	 */
	private static IBConfiguration  dbConf = null;
	private static ArrayList<Connection> connList = new ArrayList<Connection>();
	
	private static String driver   = new String();
	private static String url      = new String();
	private static String user     = new String();
	private static String password = new String();
	private static int    type     = 1;
	
	private static boolean encrypted = false;
	private static boolean authEncrypted = false;
	
	/**
	 * Returns the type read by the latest reconnect, whichever index that was, and stays 1 until a
	 * reconnect first reads a type.
	 */
	public static int getType() {
		return type;
	}

    Context  ic = null;
    DataSource ds = null;
    
    public static synchronized Connection getConnection(int dbIndex) 
    throws SQLException, DBException {
    	
    	Connection conn = null;
    	
        synchronized (Connection.class) {
    	
	    	// A missing slot throws IndexOutOfBoundsException, which is swallowed, so conn stays
	    	// null and a new connection is built.
	    	try {
	    		conn = connList.get(dbIndex);
	    	}
	    	catch (Exception ignore) { ; }
	    	
	    	if(conn == null || conn.isClosed()) {

				try {
					dbConf = IBConfiguration.getInstance("db.cf");
					
					driver = dbConf.get("db" + dbIndex + ".driver");
					url = dbConf.get("db" + dbIndex + ".url");
					user = dbConf.get("db" + dbIndex + ".user");
					password = dbConf.get("db" + dbIndex + ".password");
					type = dbConf.getInt("db" + dbIndex + ".type");
					
					IBConfiguration rtaConf = IBConfiguration.getInstance("rta.cf");
					String authId = rtaConf.get("auth.id");
					
					// Only the exact value "1" enables decryption. If decryption fails, the
					// message is printed and authId keeps its Base64 text, which then goes into
					// the credential key below.
					authEncrypted = rtaConf.get("auth.encrypted", "0").equals("1");
					if (authEncrypted) {
						String    sk = "PLACEHOLDER";
						sk = StringUtil.fillChar(sk, 32, 0, '0');
						IBSymmAESCipher aesCipher = new IBSymmAESCipher();
						aesCipher.init(false, sk.getBytes());
						byte[] unbase64AuthId = Base64.decode(authId);
						try {
							byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
							authId = new String(byteAuthId).trim();
						}
						catch(SysException e) {
							System.out.println("Exception occurred when encryping rta.cf, " + e.getMessage());
						}
					}
					
					String temp = StringUtil.nvl(dbConf.get("db.encrypted", "0"));
					encrypted = ConvertUtil.toBoolean(temp);
					if(encrypted) {
						// The credential key is the possibly decrypted auth.id plus a fixed
						// suffix, passed through fillChar with length 32. A different auth.id
						// therefore gives different decrypted credentials.
						String    sk = authId + "_PLACEHOLDER";
						
						sk = StringUtil.fillChar(sk, 32, 0, '0');
						IBSymmAESCipher aesCipher = new IBSymmAESCipher();
						aesCipher.init(false, sk.getBytes());
						
						byte[] unbase64User = Base64.decode(user);
						byte[] byteUser = aesCipher.doFinal(unbase64User, 0);
						user = new String(byteUser).trim();
						
						byte[] unbase64Pwd = Base64.decode(password);
						byte[] bytePwd = aesCipher.doFinal(unbase64Pwd, 0);
						password = new String(bytePwd).trim();
					}
				}
				catch(ConfigurationException e) {
					throw new DBException(e.getMessage(), e);
				} 
				catch (SysException e) {
					throw new DBException(e.getMessage(), e);
				}
				
				// Callback failures are logged and ignored, leaving the configured password in
				// use, and a null result also keeps it.
				try {
					IBCallbackManager callbackManager = IBCallbackManager.getInstance();
					IBDBSCallback dbsCallback = callbackManager.getDbsCallbackInstance();

					// DBS Callback DB Password 처리
					if(callbackManager.getUseDbsCallback()) {
						String password2  = dbsCallback.getDBPassword(dbIndex, url, user, password);
						if(password2 != null) {
							password = password2;
						}
					}
				} catch (Exception e) {
					logger.error("Exception occurred when processing DBSCallback getDBPassword()", e);
				} 
    	    	
    			try {
                    Class.forName(driver);    
    				conn = DriverManager.getConnection(url, user, password);
    			}
    			catch(ClassNotFoundException e) {
    				throw new DBException(e.getMessage(), e);
    			}
    			catch(SQLException e) {
    				throw new DBException(e.getMessage(), e);
    			}
    			catch(Exception e) {
    				throw new DBException(e.getMessage(), e);
    			}

				if(conn == null || conn.isClosed()) { 
				    throw new DBException("DB Connection is not available!!!");
				}
				
				logger.info("getConnection() New database connection is created, OK");

				while (connList.size() <= dbIndex) connList.add(null);
				connList.set(dbIndex, conn);
        	}

        }
        
		return conn; 

	}
	
    /**
     * Errors while closing are logged, not thrown, and the closed connection stays in connList
     * until isClosed triggers a reconnect.
     */
    public static synchronized void close(int dbIndex) {
    	
    	try {
    		Connection conn = connList.get(dbIndex);
    		
			if(conn != null && !conn.isClosed()) {
		        synchronized (Connection.class) {
	    	        conn.close();
		        }
			}
    	}
    	catch (Exception ex) {
    		logger.error("Exception occurred when closing database connection", ex);
    	}
    }

}
