-- RTA schema and stored procedures for MariaDB and MySQL (db.cf type 8 and 3).
-- Install once into the agent's database:  mariadb <database> < sql/mariadb.sql
-- (MySQL: mysql <database> < sql/mariadb.sql). Re-running it replaces the procedures
-- and keeps the tables and their rows.
--
-- rta_rcs_tran   messages the customer inserts (msg_status '1'), taken and sent by the agent
--                ('2' waiting for the result), finished by the result update ('4').
-- rta_rcs_log    finished rows, copied by the log move and deleted from rta_rcs_tran by the
--                tran deleter.
-- rta_ban_list   ban entries: ban_type R (recipient), C (callback), T (text); send_yn 'Y' lets
--                a match pass, any other value blocks it (E917).
-- The message key (seq) comes in as text; a key that is not a number matches no row.

DELIMITER //

DROP PROCEDURE IF EXISTS sp_rta_common_create //
CREATE PROCEDURE sp_rta_common_create()
BEGIN
	CREATE TABLE IF NOT EXISTS rta_ban_list (
		ban_type	CHAR(1)			NOT NULL,
		content		VARCHAR(255)	NOT NULL,
		send_yn		CHAR(1)			NOT NULL DEFAULT 'N',
		PRIMARY KEY (ban_type, content)
	);
END //

DROP PROCEDURE IF EXISTS sp_rta_rcs_create //
CREATE PROCEDURE sp_rta_rcs_create()
BEGIN
	CREATE TABLE IF NOT EXISTS rta_rcs_tran (
		seq						BIGINT			NOT NULL AUTO_INCREMENT,
		priority				VARCHAR(2)		NOT NULL DEFAULT 'S',
		recipient_num			VARCHAR(20)		NOT NULL,
		country_code			VARCHAR(8),
		callback				VARCHAR(20)		NOT NULL,
		subject					VARCHAR(255),
		content					TEXT,
		service_type			VARCHAR(10)		NOT NULL,
		date_client_req			DATETIME		NOT NULL DEFAULT CURRENT_TIMESTAMP,
		reg_date				DATETIME		NOT NULL DEFAULT CURRENT_TIMESTAMP,
		rcs_img_url				VARCHAR(1000),
		rcs_group_id			VARCHAR(100),
		rcs_format_id			VARCHAR(100),
		rcs_brand_id			VARCHAR(100),
		rcs_header				VARCHAR(200),
		rcs_footer				VARCHAR(200),
		rcs_btn_info			TEXT,
		rcs_copyallowed			TINYINT(1)		NOT NULL DEFAULT 0,
		rcs_expiryoption		INT,
		rcs_brand_key			VARCHAR(100),
		rcs_agency_key			VARCHAR(100),
		failover_yn				CHAR(1)			NOT NULL DEFAULT 'N',
		failover_service_type	VARCHAR(10),
		failover_subject		VARCHAR(255),
		failover_content		TEXT,
		failover_img			VARCHAR(1000),
		failover_prefix			VARCHAR(20),
		failover_timeout_send	VARCHAR(10),
		msg_status				CHAR(1)			NOT NULL DEFAULT '1',
		agent_id				VARCHAR(50),
		date_sent				DATETIME,
		report_code				VARCHAR(10),
		rs_id					VARCHAR(50),
		carrier					INT,
		date_rslt				DATETIME,
		failover_date_sent		DATETIME,
		failover_report_code	VARCHAR(10),
		failover_rs_id			VARCHAR(50),
		failover_carrier		INT,
		failover_date_rslt		DATETIME,
		PRIMARY KEY (seq),
		KEY idx_rta_rcs_tran_status (msg_status, priority)
	);
	CREATE TABLE IF NOT EXISTS rta_rcs_log LIKE rta_rcs_tran;
END //

-- Fails when a table is missing or not reachable through the procedures.
DROP PROCEDURE IF EXISTS sp_rta_common_checkprivilege //
CREATE PROCEDURE sp_rta_common_checkprivilege()
BEGIN
	DECLARE v_count INT;
	SELECT COUNT(*) INTO v_count FROM rta_ban_list WHERE 1 = 0;
	UPDATE rta_rcs_tran SET msg_status = msg_status WHERE 1 = 0;
	INSERT INTO rta_rcs_log SELECT * FROM rta_rcs_tran WHERE 1 = 0;
	DELETE FROM rta_rcs_tran WHERE 1 = 0;
END //

DROP PROCEDURE IF EXISTS sp_rta_common_banlist //
CREATE PROCEDURE sp_rta_common_banlist()
BEGIN
	SELECT ban_type, content, send_yn FROM rta_ban_list;
END //

-- Takes the waiting rows of one priority for the agent (rows nobody took, or already its own),
-- then returns them; send_yn is the recipient's ban entry when p_ban_check is 'Y'.
-- p_ttl is not used: the agent sends date_client_req + ttl with each message.
DROP PROCEDURE IF EXISTS sp_rta_rcs_tran_select //
CREATE PROCEDURE sp_rta_rcs_tran_select(IN p_priority VARCHAR(2), IN p_ttl INT,
		IN p_agent_id VARCHAR(50), IN p_ban_check CHAR(1))
BEGIN
	UPDATE rta_rcs_tran SET agent_id = p_agent_id
	 WHERE msg_status = '1' AND priority = p_priority AND agent_id IS NULL;

	SELECT t.*,
		CASE WHEN p_ban_check = 'Y' THEN
			(SELECT b.send_yn FROM rta_ban_list b WHERE b.ban_type = 'R' AND b.content = t.recipient_num)
		END AS send_yn
	  FROM rta_rcs_tran t
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND t.agent_id = p_agent_id
	 ORDER BY t.seq;
END //

-- Called by the collector for every row taken: status '2' and the error code of a row that failed
-- before sending (empty when it was queued).
DROP PROCEDURE IF EXISTS sp_rta_rcs_update //
CREATE PROCEDURE sp_rta_rcs_update(IN p_seq VARCHAR(20), IN p_status CHAR(1), IN p_code VARCHAR(10))
BEGIN
	UPDATE rta_rcs_tran
	   SET msg_status = p_status, report_code = NULLIF(p_code, ''), date_sent = NOW()
	 WHERE seq = CASE WHEN p_seq REGEXP '^[0-9]{1,18}$' THEN CAST(p_seq AS UNSIGNED) END;
END //

-- RCS result. A row whose failover MT was sent (p_failover_date_sent set) finishes with the MT
-- result, unless that came first.
DROP PROCEDURE IF EXISTS sp_rta_rcs_tran_rslt_update //
CREATE PROCEDURE sp_rta_rcs_tran_rslt_update(IN p_report_code VARCHAR(10), IN p_rs_id VARCHAR(50),
		IN p_seq VARCHAR(20), IN p_carrier INT, IN p_date_rslt DATETIME, IN p_failover_date_sent DATETIME)
BEGIN
	UPDATE rta_rcs_tran
	   SET msg_status = CASE WHEN p_failover_date_sent IS NULL OR failover_date_rslt IS NOT NULL
					THEN '4' ELSE msg_status END,
		   report_code = p_report_code, rs_id = p_rs_id, carrier = p_carrier,
		   date_rslt = p_date_rslt, failover_date_sent = p_failover_date_sent
	 WHERE seq = CASE WHEN p_seq REGEXP '^[0-9]{1,18}$' THEN CAST(p_seq AS UNSIGNED) END;
END //

-- Failover MT (SMS/MMS) result; finishes the row once the RCS result is there.
DROP PROCEDURE IF EXISTS sp_rta_failover_mt_rslt_update //
CREATE PROCEDURE sp_rta_failover_mt_rslt_update(IN p_report_code VARCHAR(10), IN p_rs_id VARCHAR(50),
		IN p_seq VARCHAR(20), IN p_carrier INT, IN p_date_rslt DATETIME)
BEGIN
	UPDATE rta_rcs_tran
	   SET msg_status = CASE WHEN date_rslt IS NOT NULL THEN '4' ELSE msg_status END,
		   failover_report_code = p_report_code, failover_rs_id = p_rs_id,
		   failover_carrier = p_carrier, failover_date_rslt = p_date_rslt
	 WHERE seq = CASE WHEN p_seq REGEXP '^[0-9]{1,18}$' THEN CAST(p_seq AS UNSIGNED) END;
END //

-- Copies the agent's finished rows without a failover send to the log.
DROP PROCEDURE IF EXISTS sp_rta_rcs_tran_log_move //
CREATE PROCEDURE sp_rta_rcs_tran_log_move(IN p_agent_id VARCHAR(50))
BEGIN
	INSERT INTO rta_rcs_log
	SELECT t.* FROM rta_rcs_tran t
	 WHERE t.agent_id = p_agent_id AND t.msg_status = '4' AND t.failover_date_sent IS NULL
	   AND NOT EXISTS (SELECT 1 FROM rta_rcs_log l WHERE l.seq = t.seq);
END //

-- Copies the agent's finished rows with a failover send to the log.
DROP PROCEDURE IF EXISTS sp_rta_failover_log_move //
CREATE PROCEDURE sp_rta_failover_log_move(IN p_agent_id VARCHAR(50))
BEGIN
	INSERT INTO rta_rcs_log
	SELECT t.* FROM rta_rcs_tran t
	 WHERE t.agent_id = p_agent_id AND t.msg_status = '4' AND t.failover_date_sent IS NOT NULL
	   AND NOT EXISTS (SELECT 1 FROM rta_rcs_log l WHERE l.seq = t.seq);
END //

-- Deletes the agent's finished rows already copied to the log.
DROP PROCEDURE IF EXISTS sp_rta_rcs_tran_rslt_delete //
CREATE PROCEDURE sp_rta_rcs_tran_rslt_delete(IN p_agent_id VARCHAR(50))
BEGIN
	DELETE t FROM rta_rcs_tran t JOIN rta_rcs_log l ON l.seq = t.seq
	 WHERE t.agent_id = p_agent_id AND t.msg_status = '4';
END //

-- Daily: rows the agent sent over a day ago and still waiting for a result are finished as they
-- are; the agent's finished rows are copied to the log (the tran deleter deletes them).
DROP PROCEDURE IF EXISTS sp_rta_rcs_tran_log_move_past //
CREATE PROCEDURE sp_rta_rcs_tran_log_move_past(IN p_agent_id VARCHAR(50))
BEGIN
	UPDATE rta_rcs_tran SET msg_status = '4'
	 WHERE agent_id = p_agent_id AND msg_status = '2' AND date_sent < NOW() - INTERVAL 1 DAY;
	INSERT INTO rta_rcs_log
	SELECT t.* FROM rta_rcs_tran t
	 WHERE t.agent_id = p_agent_id AND t.msg_status = '4'
	   AND NOT EXISTS (SELECT 1 FROM rta_rcs_log l WHERE l.seq = t.seq);
END //

DELIMITER ;

CALL sp_rta_common_create();
CALL sp_rta_rcs_create();
