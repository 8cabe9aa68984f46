-- RTA schema and functions for PostgreSQL (db.cf type 5).
-- Install once into the agent's database:  psql -d <database> -f sql/postgresql.sql
-- Re-running it replaces the functions and keeps the tables and their rows.
--
-- The handlers call these as functions through the JDBC escape { call f(...) }; the two that
-- return rows ({ ? = call f(...) }) return a refcursor, read in the caller's transaction.
-- The message key (seq) comes in as text; a key that is not a number matches no row.
--
-- rta_rcs_tran   messages the customer inserts (msg_status '1'), taken and sent by the agent
--                ('2' waiting for the result), finished by the result update ('4').
-- rta_rcs_log    finished rows, moved there by the log move.
-- rta_ban_list   ban entries: ban_type R (recipient), C (callback), T (text); send_yn 'Y' lets
--                a match pass, any other value blocks it (E917).

CREATE OR REPLACE FUNCTION sp_rta_common_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS rta_ban_list (
		ban_type	char(1)			NOT NULL,
		content		varchar(255)	NOT NULL,
		send_yn		char(1)			NOT NULL DEFAULT 'N',
		PRIMARY KEY (ban_type, content)
	);
END $$;

CREATE OR REPLACE FUNCTION sp_rta_rcs_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS rta_rcs_tran (
		seq						bigserial		PRIMARY KEY,
		priority				varchar(2)		NOT NULL DEFAULT 'S',
		recipient_num			varchar(20)		NOT NULL,
		country_code			varchar(8),
		callback				varchar(20)		NOT NULL,
		subject					varchar(255),
		content					text,
		service_type			varchar(10)		NOT NULL,
		date_client_req			timestamp		NOT NULL DEFAULT now(),
		reg_date				timestamp		NOT NULL DEFAULT now(),
		rcs_img_url				varchar(1000),
		rcs_group_id			varchar(100),
		rcs_format_id			varchar(100),
		rcs_brand_id			varchar(100),
		rcs_header				varchar(200),
		rcs_footer				varchar(200),
		rcs_btn_info			text,
		rcs_copyallowed			boolean			NOT NULL DEFAULT false,
		rcs_expiryoption		integer,
		rcs_brand_key			varchar(100),
		rcs_agency_key			varchar(100),
		failover_yn				char(1)			NOT NULL DEFAULT 'N',
		failover_service_type	varchar(10),
		failover_subject		varchar(255),
		failover_content		text,
		failover_img			varchar(1000),
		failover_prefix			varchar(20),
		failover_timeout_send	varchar(10),
		msg_status				char(1)			NOT NULL DEFAULT '1',
		agent_id				varchar(50),
		date_sent				timestamp,
		report_code				varchar(10),
		rs_id					varchar(50),
		carrier					integer,
		date_rslt				timestamp,
		failover_date_sent		timestamp,
		failover_report_code	varchar(10),
		failover_rs_id			varchar(50),
		failover_carrier		integer,
		failover_date_rslt		timestamp
	);
	CREATE INDEX IF NOT EXISTS idx_rta_rcs_tran_status ON rta_rcs_tran (msg_status, priority);
	CREATE TABLE IF NOT EXISTS rta_rcs_log (LIKE rta_rcs_tran INCLUDING INDEXES);
END $$;

-- Fails when the caller lacks a privilege the agent needs on the tables, or a table is missing.
CREATE OR REPLACE FUNCTION sp_rta_common_checkprivilege() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM 1 FROM rta_ban_list WHERE false;
	UPDATE rta_rcs_tran SET msg_status = msg_status WHERE false;
	INSERT INTO rta_rcs_log SELECT * FROM rta_rcs_tran WHERE false;
	DELETE FROM rta_rcs_tran WHERE false;
END $$;

CREATE OR REPLACE FUNCTION sp_rta_common_banlist() RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	cur refcursor;
BEGIN
	OPEN cur FOR SELECT ban_type, content, send_yn FROM rta_ban_list;
	RETURN cur;
END $$;

-- Takes the waiting rows of one priority for the agent (rows nobody took, or already its own),
-- then returns them; send_yn is the recipient's ban entry when p_ban_check is 'Y'.
-- p_ttl is not used: the agent sends date_client_req + ttl with each message.
CREATE OR REPLACE FUNCTION sp_rta_rcs_tran_select(p_priority varchar, p_ttl integer,
		p_agent_id varchar, p_ban_check varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	cur refcursor;
BEGIN
	UPDATE rta_rcs_tran SET agent_id = p_agent_id
	 WHERE msg_status = '1' AND priority = p_priority AND agent_id IS NULL;

	OPEN cur FOR
	SELECT t.*,
		CASE WHEN p_ban_check = 'Y' THEN
			(SELECT b.send_yn FROM rta_ban_list b WHERE b.ban_type = 'R' AND b.content = t.recipient_num)
		END AS send_yn
	  FROM rta_rcs_tran t
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND t.agent_id = p_agent_id
	 ORDER BY t.seq;
	RETURN cur;
END $$;

-- Called by the collector for every row taken: status '2' and the error code of a row that failed
-- before sending (empty when it was queued).
CREATE OR REPLACE FUNCTION sp_rta_rcs_update(p_seq varchar, p_status varchar, p_code varchar)
		RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE rta_rcs_tran
	   SET msg_status = p_status, report_code = NULLIF(p_code, ''), date_sent = now()
	 WHERE seq = CASE WHEN p_seq ~ '^[0-9]{1,18}$' THEN p_seq::bigint END;
END $$;

-- RCS result. A row whose failover MT was sent (p_failover_date_sent set) finishes with the MT
-- result, unless that came first.
CREATE OR REPLACE FUNCTION sp_rta_rcs_tran_rslt_update(p_report_code varchar, p_rs_id varchar,
		p_seq varchar, p_carrier integer, p_date_rslt timestamp, p_failover_date_sent timestamp)
		RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE rta_rcs_tran
	   SET msg_status = CASE WHEN p_failover_date_sent IS NULL OR failover_date_rslt IS NOT NULL
					THEN '4' ELSE msg_status END,
		   report_code = p_report_code, rs_id = p_rs_id, carrier = p_carrier,
		   date_rslt = p_date_rslt, failover_date_sent = p_failover_date_sent
	 WHERE seq = CASE WHEN p_seq ~ '^[0-9]{1,18}$' THEN p_seq::bigint END;
END $$;

-- Failover MT (SMS/MMS) result; finishes the row once the RCS result is there.
CREATE OR REPLACE FUNCTION sp_rta_failover_mt_rslt_update(p_report_code varchar, p_rs_id varchar,
		p_seq varchar, p_carrier integer, p_date_rslt timestamp) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE rta_rcs_tran
	   SET msg_status = CASE WHEN date_rslt IS NOT NULL THEN '4' ELSE msg_status END,
		   failover_report_code = p_report_code, failover_rs_id = p_rs_id,
		   failover_carrier = p_carrier, failover_date_rslt = p_date_rslt
	 WHERE seq = CASE WHEN p_seq ~ '^[0-9]{1,18}$' THEN p_seq::bigint END;
END $$;

-- Moves the agent's finished rows without a failover send to the log.
CREATE OR REPLACE FUNCTION sp_rta_rcs_tran_log_move(p_agent_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	WITH moved AS (
		DELETE FROM rta_rcs_tran
		 WHERE agent_id = p_agent_id AND msg_status = '4' AND failover_date_sent IS NULL
		RETURNING *)
	INSERT INTO rta_rcs_log SELECT * FROM moved;
END $$;

-- Moves the agent's finished rows with a failover send to the log.
CREATE OR REPLACE FUNCTION sp_rta_failover_log_move(p_agent_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	WITH moved AS (
		DELETE FROM rta_rcs_tran
		 WHERE agent_id = p_agent_id AND msg_status = '4' AND failover_date_sent IS NOT NULL
		RETURNING *)
	INSERT INTO rta_rcs_log SELECT * FROM moved;
END $$;

-- Daily: rows the agent sent over a day ago and still waiting for a result are finished as they
-- are; the agent's finished rows are moved to the log.
CREATE OR REPLACE FUNCTION sp_rta_rcs_tran_log_move_past(p_agent_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE rta_rcs_tran SET msg_status = '4'
	 WHERE agent_id = p_agent_id AND msg_status = '2' AND date_sent < now() - interval '1 day';
	WITH moved AS (
		DELETE FROM rta_rcs_tran WHERE agent_id = p_agent_id AND msg_status = '4'
		RETURNING *)
	INSERT INTO rta_rcs_log SELECT * FROM moved;
END $$;

SELECT sp_rta_common_create();
SELECT sp_rta_rcs_create();
