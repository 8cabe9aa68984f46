package ib.rta.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.LoggerFactory;

/**
 * Rewrites conf/db.cf in place. It replaces db<i>.user and db<i>.password for i below db.count
 * with Base64 AES ciphertext, and sets db.encrypted to 1.
 */
public class DBCipher {
	private IBConfiguration dbConf = null;
	private IBConfiguration rtaConf = null;

	// 반복되는 정보들입니다.
	private int count = 1;
	private String authId = null;
	private String sk = null;
	private boolean dbEncrypted = false;
	private IBSymmAESCipher aesCipher = null;

	// 설정파일에 기록된 DB 정보를 해쉬맵 구조로 기록합니다.
	// key : db0.user | 값 : db0.user의 설정정보
	// key : db0.password | 값 : db0.password의 설정정보
	private HashMap<String, String> mapDbInfo = new HashMap<String, String>();

	private boolean authCipher = false;

	/*
	 * 객체 생성시에 기초 정보들을 설정합니다.
	 */
	public DBCipher() throws ConfigurationException {
		aesCipher = new IBSymmAESCipher();
		rtaConf = IBConfiguration.getInstance("rta.cf");
		dbConf = IBConfiguration.getInstance("db.cf");

		authId = rtaConf.get("auth.id");
		dbEncrypted = dbConf.get("db.encrypted").equals("1");
		// If rta.cf was already processed by AuthCipher, auth.id holds ciphertext. It has to be
		// decrypted here because the db.cf key is built from the plain id.
		authCipher = rtaConf.get("auth.encrypted", "0").equals("1");

		if (authCipher) {
			// 인증 아이디를 복호화 합니다.
			String sk = "KEY_PLACEHOLDER";
			sk = StringUtil.fillChar(sk, 32, 0, '0');

			// This local cipher and the local sk shadow the fields. The field sk is only set
			// further down.
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();

			byte[] unbase64AuthId = null;
			byte[] byteAuthId = null;
			try {
				aesCipher.init(false, sk.getBytes());
				unbase64AuthId = Base64.decode(authId);
				byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
			} catch (SysException e) {
				System.out.println("Exception occurred when encryping rta.cf, " + e.getMessage());
			}

			// trim() also removes trailing characters up to U+0020, such as zero bytes, from the
			// decrypted text.
			authId = new String(byteAuthId).trim();
		}

		// Only indexes 0 to count-1 are loaded and rewritten. Entries at or above db.count stay as
		// they are.
		count = dbConf.getInt("db.count");

		// 각각의 DB의 일련번호에 해당하는 사용자 명과 비밀번호를 해쉬맵에 기록합니다.
		for (int i = 0; i < count; i++) {
			mapDbInfo.put("db" + i + ".user", dbConf.get("db" + i + ".user"));
			mapDbInfo.put("db" + i + ".password", dbConf.get("db" + i + ".password"));
		}

		// 암호와 키 입니다.
		sk = authId + "_KEY_PLACEHOLDER";
		sk = StringUtil.fillChar(sk, 32, 0, '0');

	}

	/**
	 * db.cf 파일의 내용을 암호화 시켜줍니다.
	 * 
	 */
	public void enc() {
		// 읽어들일 db 일련번호에 해당하는 형태의 문자열을 저장할 변수입니다.
		String dbUser = null;
		String dbPwd = null;

		// BufferedReader에서 읽어들인 내용을 저장할 변수입니다.
		String line = null;
		StringBuilder contents = null;

		// 읽어들일 파일의 정보를 가지고 있는 변수입니다.
		BufferedReader input = null;
		// 새로운 db.cf 내용을 작성할 변수입니다.
		BufferedWriter output = null;

		try {
			contents = new StringBuilder();
			input = new BufferedReader(new FileReader("conf/db.cf"));

			// line에 파일 내용을 저장합니다.
			while ((line = input.readLine()) != null) {
				line = line.trim();

				// 읽어들인 line중 수정사항이 필요한 정보를 저장할 변수입니다.
				String newLine = null;

				// Matching is by the whole key before "=", so "db10.user" is not taken for "db1.user".
				for (int i = 0; i < count; i++) {
					dbUser = "db" + i + ".user";
					dbPwd = "db" + i + ".password";

					if (line.split("=")[0].trim().equals(dbUser)) { // db0.user
						aesCipher.init(true, sk.getBytes());
						byte[] encBuf = aesCipher.doFinal(mapDbInfo.get(dbUser).getBytes(), 0);

						newLine = line.substring(0, line.indexOf("=") + 1) + " " + (new String(Base64.encode(encBuf)));
						// Prints the whole rewritten line, not just the ciphertext.
						System.out.println("db" + i + ".user has encrypted to " + newLine);
					} else if (line.split("=")[0].trim().equals(dbPwd)) { // db0.password
						aesCipher.init(true, sk.getBytes());
						byte[] encBuf = aesCipher.doFinal(mapDbInfo.get(dbPwd).getBytes(), 0);

						newLine = line.substring(0, line.indexOf("=") + 1) + " " + (new String(Base64.encode(encBuf)));
						System.out.println("db" + i + ".password has encrypted to " + newLine);
					}
				}

				// 위에서 처리한 내용이 없을 경우에 해당 line을 newLine으로 복사합니다.
				if (newLine == null) newLine = line;

				// This runs after the loop, so it overrides any value set there.
				if (line.startsWith("db.encrypted")) {
					// 로직이 반복되므로 db.encrypted 는 1로 기록을 해 줍니다.
					newLine = "db.encrypted = 1";
				}

				// 기록을 위한 변수에 한 line씩 더해줍니다.
				contents.append(newLine);
				// 기록을 위한 변수에 줄바꿈을 넣어줍니다.
				contents.append(System.getProperty("line.separator"));

			}

			// db.cf에 내용을 기록합니다.
			output = new BufferedWriter((new FileWriter("conf/db.cf")));
			// The file is only reopened, and so truncated, after all of it has been read into
			// contents.
			output.write(contents.toString());

			System.out.println("Database information has been successfully encrypted");
		} catch (IOException io) {
			System.err.println("IOException occurred when encryping db.cf, " + io.getMessage());
		} catch (Exception e) {
			System.err.println("Exception occurred when encryping db.cf, " + e.getMessage());
		} finally {
			try {
				input.close();
			} catch (Exception ignored) {
			}

			try {
				output.close();
			} catch (Exception ignored) {
			}

		}// end of try/catch

	}// end of enc()

	/**
	 * 실행 함수
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

		// logback's JoranConfigurator
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);

			// Call context.reset() to clear any previous configuration. E.g. default
			// configuration
			context.reset();
			configurator.doConfigure("conf/logback.xml");
		} catch (JoranException je) {
			je.printStackTrace();
		}

		DBCipher cfCrypto = null;

		try {

			cfCrypto = new DBCipher();

			// Skipping here avoids encrypting the stored ciphertext a second time. This relies on
			// enc() having written db.encrypted = 1.
			if (cfCrypto.dbEncrypted) {
				System.out.println("Already Encrypted.");
			} else {
				cfCrypto.enc();
			}

		} catch (ConfigurationException ce) {
			ce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}// end of main()

}// end of class DBCipher
