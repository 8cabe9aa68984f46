/*
 * Inserts one waiting row into each configured database in turn and runs DBCheck.main with that
 * database's index while standard output is captured. It then checks the captured text for the
 * completion line and for the row printed as "seq / recipient / content". The row is deleted in a
 * finally block whether or not DBCheck throws.
 */
package ib.rta.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.conf.IBConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** DBCheck [index] on db.cf's MariaDB (8), MySQL Connector/J (3) and PostgreSQL (5) databases, each with one waiting row. */
class DBCheckTest {

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2 })
	void listsTheWaitingRow(int dbIndex) throws Exception {
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		String url = dbConf.get("db" + dbIndex + ".url");
		try (Connection conn = DriverManager.getConnection(url, dbConf.get("db" + dbIndex + ".user"), dbConf.get("db" + dbIndex + ".password"))) {
			// nanoTime makes the content unique per run, so a row left over from an earlier run
			// cannot satisfy the final match.
			String content = "dbcheck " + dbIndex + " " + System.nanoTime();
			long seq;
			try (PreparedStatement ps = conn.prepareStatement("insert into rta_rcs_tran (recipient_num, callback, subject, content, service_type) values ('01012345678', '0212345678', 's', ?, '20')", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, content);
				ps.executeUpdate();
				ResultSet keys = ps.getGeneratedKeys();
				keys.next();
				seq = keys.getLong(1);
			}
			PrintStream out = System.out;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// The stream is created with autoflush on, so whatever DBCheck prints is in buf when
			// main returns.
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			try {
				DBCheck.main(new String[] { String.valueOf(dbIndex) });
			} finally {
				// System.out is restored before the delete, so nothing printed during cleanup
				// lands in the captured text.
				System.setOut(out);
				try (PreparedStatement ps = conn.prepareStatement("delete from rta_rcs_tran where seq = ?")) {
					ps.setLong(1, seq);
					ps.executeUpdate();
				}
			}
			String printed = buf.toString("UTF-8");
			assertTrue(printed.contains("DB privileges check is completed."), printed);
			assertTrue(printed.contains(seq + " / 01012345678 / " + content), printed);
		}
	}
}
