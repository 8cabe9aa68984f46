/*
 * Runs the AuthCipher and DBCipher mains as child JVMs whose working directory is a temporary
 * folder, and checks the config files they rewrite there. run() starts each tool and returns its
 * output. conf() loads the result, and dec() reverses the encryption to compare it with the plain
 * values. Each test also runs its tool a second time and expects the file to stay unchanged.
 */
package ib.rta.main;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.StringUtil;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AuthCipher and DBCipher as child JVMs in a folder of their own: they rewrite its conf/rta.cf and conf/db.cf in place. */
class CipherToolTest {
	@TempDir
	Path dir;

	@BeforeEach
	void install() throws Exception {
		// The tools find conf/ relative to their working directory, so each test needs its own
		// conf folder holding the logging setup.
		Files.createDirectories(dir.resolve("conf"));
		Files.copy(Path.of("src/test/conf/logback.xml"), dir.resolve("conf/logback.xml"));
	}

	private String run(String main) throws Exception {
		// The child gets this JVM's java binary and class path, so it runs the same compiled
		// classes. Its stderr is merged into the output that gets returned.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, SECONDS));
		// A non-zero exit shows the tool's whole output as the failure message.
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	private Properties conf(String name) throws Exception {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(dir.resolve("conf").resolve(name))) {
			p.load(r);
		}
		return p;
	}

	private static byte[] aes(boolean encrypt, String key, byte[] buf) throws Exception {
		IBSymmAESCipher c = new IBSymmAESCipher();
		// The key is filled with '0' to 32 characters before use, giving the 32 key bytes AES gets
		// here.
		c.init(encrypt, StringUtil.fillChar(key, 32, 0, '0').getBytes());
		return c.doFinal(buf, 0);
	}

	/**
	 * The stored values are Base64 text of the AES output, so they are decoded before decryption.
	 */
	private static String dec(String key, String b64) throws Exception {
		return new String(aes(false, key, Base64.decode(b64)));
	}

	@Test
	void authCipherEncryptsIdAndPasswordOnce() throws Exception {
		Files.writeString(dir.resolve("conf/rta.cf"), "auth.host=127.0.0.1\nauth.id=rtatest\nauth.password=pw1\nauth.encrypted=0\n");
		assertTrue(run("ib.rta.main.AuthCipher").contains("Authentication information has been successfully encrypted"));
		Properties rta = conf("rta.cf");
		assertEquals("1", rta.getProperty("auth.encrypted"));
		assertEquals("rtatest", dec("KEY_PLACEHOLDER", rta.getProperty("auth.id")));
		assertEquals("pw1", dec("KEY_PLACEHOLDER", rta.getProperty("auth.password")));
		// Only the id and the password are rewritten; other keys such as auth.host keep their
		// plain values.
		assertEquals("127.0.0.1", rta.getProperty("auth.host"));

		String once = Files.readString(dir.resolve("conf/rta.cf"));
		// With auth.encrypted set to 1 the tool reports that the file is already encrypted, and
		// the file must stay identical, byte for byte.
		assertTrue(run("ib.rta.main.AuthCipher").contains("Already Encrypted."));
		assertEquals(once, Files.readString(dir.resolve("conf/rta.cf")));
	}

	@Test
	void dbCipherEncryptsUsersAndPasswordsUnderThePlainAuthId() throws Exception {
		// auth.id as AuthCipher leaves it: DBCipher decrypts it to build the db.cf key
		String authId = new String(Base64.encode(aes(true, "KEY_PLACEHOLDER", "rtatest".getBytes())));
		Files.writeString(dir.resolve("conf/rta.cf"), "auth.id=" + authId + "\nauth.encrypted=1\n");
		Files.writeString(dir.resolve("conf/db.cf"), "db.count=2\ndb.encrypted=0\ndb0.type=8\ndb0.user=root\ndb0.password=\ndb1.user=postgres\ndb1.password=pg pw\n");
		assertTrue(run("ib.rta.main.DBCipher").contains("Database information has been successfully encrypted"));
		Properties db = conf("db.cf");
		assertEquals("1", db.getProperty("db.encrypted"));
		assertEquals("8", db.getProperty("db0.type"));
		// db.cf values are encrypted under the plain auth id joined with "_" to the fixed key, so
		// decoding them needs "rtatest_" in front.
		assertEquals("root", dec("rtatest_KEY_PLACEHOLDER", db.getProperty("db0.user")));
		// An empty password is still encrypted, and it decrypts back to an empty string.
		assertEquals("", dec("rtatest_KEY_PLACEHOLDER", db.getProperty("db0.password")));
		assertEquals("postgres", dec("rtatest_KEY_PLACEHOLDER", db.getProperty("db1.user")));
		assertEquals("pg pw", dec("rtatest_KEY_PLACEHOLDER", db.getProperty("db1.password")));

		String once = Files.readString(dir.resolve("conf/db.cf"));
		assertTrue(run("ib.rta.main.DBCipher").contains("Already Encrypted."));
		assertEquals(once, Files.readString(dir.resolve("conf/db.cf")));
	}
}
