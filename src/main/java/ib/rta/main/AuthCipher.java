package ib.rta.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.LoggerFactory;

/**
 * Command-line tool that rewrites conf/rta.cf in place. It replaces the auth.id and auth.password
 * values with Base64 of their AES ciphertext, and sets auth.encrypted to 1 so that a second run
 * leaves the file alone.
 */
public class AuthCipher {

	private IBConfiguration rtaConf = null;

	private String authId = null;
	private String authPwd = null;
	private boolean authEncrypted = false;
	private String sk = null;
	private IBSymmAESCipher aesCipher = null;

	public AuthCipher() throws ConfigurationException {

		this.aesCipher = new IBSymmAESCipher();
		this.rtaConf = IBConfiguration.getInstance("rta.cf");

		authId = rtaConf.get("auth.id");
		authPwd = rtaConf.get("auth.password");
		// Only the exact value "1" counts as already encrypted.
		authEncrypted = rtaConf.get("auth.encrypted").equals("1");
		sk = "KEY_PLACEHOLDER";
		sk = StringUtil.fillChar(sk, 32, 0, '0');

	}

	public void enc() {
		// BufferedReader에서 읽어들인 내용을 저장할 변수입니다.
		String line = null;
		// 읽어들인 line중 수정사항이 필요한 정보를 저장할 변수입니다.
		String newLine = null;
		StringBuilder contents = null;

		// 읽어들일 파일의 정보를 가지고 있는 변수입니다.
		BufferedReader input = null;
		// 새로운 rta.cf 내용을 작성할 변수입니다.
		BufferedWriter output = null;

		try {
			contents = new StringBuilder();
			input = new BufferedReader(new FileReader("conf/rta.cf"));

			// line에 파일 내용을 저장합니다.
			while ((line = input.readLine()) != null) {
				// Lines are trimmed before matching, so any indentation is also dropped from the
				// rewritten file.
				line = line.trim();

				if (line.startsWith("auth.id")) {
					// The cipher is re-initialised before each value, so every encryption starts
					// from the same key state.
					aesCipher.init(true, sk.getBytes());
					byte[] encBuf = aesCipher.doFinal(authId.getBytes(), 0);

					// Keeps the key text up to and including '=', then adds a space and the Base64
					// ciphertext.
					newLine = line.substring(0, line.indexOf("=") + 1) + " " + (new String(Base64.encode(encBuf)));
					System.out.println("Authentication id has encrypted to " + (new String(Base64.encode(encBuf))));
				} else if (line.startsWith("auth.password")) {
					aesCipher.init(true, sk.getBytes());
					byte[] encBuf = aesCipher.doFinal(authPwd.getBytes(), 0);

					newLine = line.substring(0, line.indexOf("=") + 1) + " " + (new String(Base64.encode(encBuf)));
					System.out.println("Authentication password has encrypted to " + (new String(Base64.encode(encBuf))));
				} else {
					newLine = line;
				}

				// This runs after the if-chain, so it overrides whatever newLine was set to above.
				if (line.startsWith("auth.encrypted")) {
					// 로직이 반복되므로 auth.encrypted 는 1로 기록을 해 줍니다.
					newLine = "auth.encrypted = 1";
				}

				// 기록을 위한 변수에 한 line씩 더해줍니다.
				contents.append(newLine);
				// 기록을 위한 변수에 줄바꿈을 넣어줍니다.
				contents.append(System.getProperty("line.separator"));
			}

			// rta.cf에 내용을 기록합니다.
			output = new BufferedWriter((new FileWriter("conf/rta.cf")));
			// The whole file is collected in memory before conf/rta.cf is reopened for writing,
			// because that reopen truncates it.
			output.write(contents.toString());

			System.out.println("Authentication information has been successfully encrypted");
		} catch (IOException io) {
			System.err.println("IOException occurred when encryping rta.cf, " + io.getMessage());
		} catch (Exception e) {
			System.err.println("Exception occurred when encryping rta.cf, " + e.getMessage());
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

		AuthCipher cfCrypto = null;

		try {

			cfCrypto = new AuthCipher();

			// Skipping here avoids encrypting the stored ciphertext a second time. This relies on
			// enc() having written auth.encrypted = 1.
			if (cfCrypto.authEncrypted) {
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

}// end of class AuthCipher
