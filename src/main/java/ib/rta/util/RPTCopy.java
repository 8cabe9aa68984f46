/*
 * Converts result queue files to pipe-separated text and back, so queued RCS and MT report records
 * can be inspected or edited and then re-queued. The main method picks a direction from the flag
 * and file extension and runs either QueToTxt or TxtToQue. Both work on a copy of the queue under
 * util/, not on the queue itself. They share the static queue handle and two reusable PDU objects,
 * so init must run before either converter, and the queue must be opened before printData is
 * called.
 */
package ib.rta.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.common.io.Files;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.rta.IBField;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.PduConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

import org.slf4j.LoggerFactory;

public class RPTCopy {
	/**
	 * Working directory for queue copies and generated text files; init creates it.
	 */
	static final String HOME_DIR = "util/";
	/**
	 * Directory holding the queues being converted; TxtToQue writes its rebuilt queue back here.
	 */
	static final String QUE_DIR = "que/";
	static final String QUE_BAK_DIR = "que/bak/";
	/**
	 * Record-type tags in column 0 of each text line; "MT" is padded to three characters when
	 * written, so encode trims before comparing.
	 */
	static final String STR_RCS = "RCS";
	static final String STR_MT = "MT";
	/**
	 * Decode/encode buffers reused for every record, so each use clears or replaces them first;
	 * null until init runs.
	 */
	private static IBPduRcsReportReq pRcsReportReq = null;
	private static IBPduMtReportReq pMtReportReq = null;
	/**
	 * Queue opened by whichever converter runs; printData reads its size, so it must be set before
	 * any record is printed.
	 */
	private static IBQue que = null;
	
	/**
	 * Must run before either converter, because decode calls clear() on the PDU objects and the MT
	 * branch of encode does the same.
	 */
	public void init(){
		pRcsReportReq = new IBPduRcsReportReq();
		pMtReportReq = new IBPduMtReportReq();
		FileUtil.makeDir(HOME_DIR);
		
		LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			// Resetting drops the default logging setup so conf/logback.xml alone takes effect; a
			// configuration error is only printed and the run goes on.
			context.reset();
			configurator.doConfigure("conf/logback.xml");
		} catch (JoranException je) {
			je.printStackTrace();
		}
	}
	
	public static void printOption(){
		System.out.println("You can choose option to use this utility.");
		System.out.println("");
		System.out.println("[Option]");
		System.out.println("1.Convert result queue to text file : -dec quename.que");
		System.out.println("Ex) ./rptcopy -dec recv_rcs_rslt0.que");
		System.out.println("2.Convert text file to result queue : -enc filename.txt");
		System.out.println("Ex) ./rptcopy -enc recv_rcs_rslt0_20210929.txt");
		System.out.println("\nPlease retry...");
	}
	
	/**
	 * The QS figure is the queue size at print time, which shrinks as QueToTxt reads records and
	 * grows as TxtToQue adds them.
	 */
	public static void printData(IBPduRcsReportReq pdu, int cnt){
		System.out.println("[" + (cnt + 1) + "/QS=" + que.getSize() + "] ");
		System.out.println("seq                : " + pdu.getClientMsgKey().getString(true));
		System.out.println("reportType         : " + pdu.getReportType());
		System.out.println("rcsReportCodeIB    : " + pdu.getRcsReportCodeIB());
		System.out.println("rsId               : " + pdu.getRsId());
		System.out.println("recipientOrder     : " + pdu.getRecipientOrder());
		System.out.println("recipientNum       : " + ((pdu.getRecipientNum() != null) ? pdu.getRecipientNum().getString(false) : null));
		System.out.println("carrier            : " + pdu.getCarrier());
		// A value divisible by 1000 is shown as milliseconds; anything else is treated as seconds
		// and scaled by 1000, for dateRslt and failoverMtExecTime alike. For example, 1632900123
		// prints as the instant 1632900123000 ms.
		if(pdu.getDateRslt() % 1000 == 0) System.out.println("dateRslt           : " + new java.sql.Timestamp(pdu.getDateRslt()));
		else System.out.println("dateRslt           : " + new java.sql.Timestamp(pdu.getDateRslt() * 1000));
		// -1 means no failover time and prints as null; any other value follows the same
		// milliseconds-or-seconds rule as dateRslt.
		System.out.println("failoverMtExecTime : " + ((pdu.getFailoverMtExecTime() != -1) ? new java.sql.Timestamp(pdu.getFailoverMtExecTime() % 1000 == 0 ? pdu.getFailoverMtExecTime() : pdu.getFailoverMtExecTime() * 1000) : null));
		System.out.println("mtResCnt           : " + pdu.getMtResCnt());
		System.out.println("emmaTag            : " + ((pdu.getEmmaTag() != null) ? pdu.getEmmaTag().getString(false) : null));
		System.out.println("bridgeTag          : " + ((pdu.getBridgeTag() != null) ? pdu.getBridgeTag().getString(false) : null));
		System.out.println();
	}
	
	/**
	 * Same output as the RCS variant, but without failoverMtExecTime.
	 */
	public static void printData(IBPduMtReportReq pdu, int cnt){
		System.out.println("[" + (cnt + 1) + "/QS=" + que.getSize() + "] ");
		System.out.println("seq                : " + pdu.getClientMsgKey().getString(true));
		System.out.println("reportType         : " + pdu.getReportType());
		System.out.println("mtReportCodeIB     : " + pdu.getMtReportCodeIB());
		System.out.println("rsId               : " + pdu.getRsId());
		System.out.println("recipientOrder     : " + pdu.getRecipientOrder());
		System.out.println("recipientNum       : " + ((pdu.getRecipientNum() != null) ? pdu.getRecipientNum().getString(false) : null));
		System.out.println("carrier            : " + pdu.getCarrier());
		if(pdu.getDateRslt() % 1000 == 0) System.out.println("dateRslt           : " + new java.sql.Timestamp(pdu.getDateRslt()));
		else System.out.println("dateRslt           : " + new java.sql.Timestamp(pdu.getDateRslt() * 1000));
		System.out.println("mtResCnt           : " + pdu.getMtResCnt());
		System.out.println("emmaTag            : " + ((pdu.getEmmaTag() != null) ? pdu.getEmmaTag().getString(false) : null));
		System.out.println("bridgeTag          : " + ((pdu.getBridgeTag() != null) ? pdu.getBridgeTag().getString(false) : null));
		System.out.println();
	}
	
	/**
	 * Expects exactly a flag and a file name; any other argument count prints usage and exits with
	 * status 1.
	 */
	public static void main(String[] args) throws IBException {
		
		RPTCopy rptCopy = new RPTCopy();
		
		if(args.length == 2){
			rptCopy.init();
			// The name is split on dots: sp[0] is the base name passed to the converter, and sp[1]
			// must be the matching extension.
			String[] sp = args[1].split("[.]");
			if(args[0].equals("-dec") && sp[1].equals("que")){
				QueToTxt qtt = new QueToTxt(sp[0]);
				qtt.process();
			}
			else if(args[0].equals("-enc") && sp[1].equals("txt")){
				TxtToQue ttq = new TxtToQue(sp[0]);
				ttq.process();
			}
			else {
				RPTCopy.printOption();
				System.exit(1);
			}
		}
		else {
			RPTCopy.printOption();
			System.exit(1);
		}
	}

	/**
	 * Reads a copy of a result queue and writes one pipe-separated line per report record to a
	 * dated text file, echoing each record to the console.
	 */
	static class QueToTxt{
		private String queName = "";
		private FileOutputStream output = null;
		/**
		 * Set by the first buffer read; once set, later buffers are no longer checked for being a
		 * result queue.
		 */
		private boolean isRsltQue = false;
		
		public QueToTxt(String queName){
			this.queName = queName;
		}
		
		/**
		 * Returns false if the copy step fails or any exception occurs. cnt counts only records
		 * that decode returned true for, so SUCC_CNT can be lower than the number of buffers read.
		 */
		public boolean process(){
			int cnt = 0;
			File file = null;
			
			if(!copyQue(this.queName)){
				System.out.println("Failed to convert result queue to file.");
				return false;
			}

			try {
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
				String now = formatter.format(new java.util.Date());
				// The output name is the queue name plus the current day, e.g. queue "q" gives
				// util/q_ plus eight yyyyMMdd digits plus .txt, which is the form TxtToQue
				// expects.
				file = new File(HOME_DIR + this.queName + "_"+ now + ".txt");
				this.output = new FileOutputStream( file );

				// The loop ends only when the queue reports size 0; a failed record is not counted
				// but the loop still continues.
				while(que.getSize() > 0){
					if(decode(cnt)){
						cnt++;
					}
				}
			} catch (Exception e) {
				System.out.println("Exception occurred when convert result queue to file.");
				return false;
			} finally{
				try {
					this.output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("Convert result queue to file successfully.(SUCC_CNT=" + cnt + ")");
			System.out.println("Text file: " + file.getPath());
			return true;
		}
		
		
		/**
		 * Opens the static queue on a copy so the queue under que/ is left untouched. Returns
		 * false if the source is missing, the copy is empty, or any exception occurs.
		 */
		public boolean copyQue(String queName){
			
			try {
				File originQue = new File(QUE_DIR + queName + ".que");
				if(!originQue.exists()){
					System.out.println("Result queue not found.");
					return false;
				}

				File copyQue = new File( HOME_DIR + queName + "_copy" + ".que");
				Files.copy(originQue, copyQue);
				que = new IBFlexNIOQue(copyQue.getPath());
				if(que.getSize() == 0){
					System.out.println("Result queue is empty.");
					return false;
				}
				
				System.out.println("Copy result queue successfully.");
				System.out.println("Queue : " + copyQue.getPath());
				System.out.println("");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		/**
		 * Reads one buffer from the head of the queue and appends its fields as a text line.
		 * Returns true only when the buffer is an RCS or MT report that decodes and writes
		 * successfully.
		 */
		public boolean decode(int cnt){
			boolean result = false;
			byte[] readBuf = null;
			try {
				readBuf = que.getFromHead(0);
			} catch (SysException e) {
				System.out.println("SysException occurred when dequeue from queue.");
				e.printStackTrace();
				return false;
			}

			// A null read skips all decoding and returns false.
			if(readBuf != null){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  
				Formatter form = new Formatter();
				
				try {
					// 첫 packet은 RCS나 MT rslt Pakcet이어야 한다.
					if(!this.isRsltQue){
						// The first four bytes hold the packet type; they are read again below to
						// choose the decoder.
						if(ByteUtil.getInt(readBuf, 0) == PduConst.PT_RTA_RCS_REPORT_REQ || ByteUtil.getInt(readBuf, 0) == PduConst.PT_RTA_MT_REPORT_REQ)
							this.isRsltQue = true;
						else{
							System.out.println("Please input result queue.\n");
							RPTCopy.printOption();
							System.exit(1);
						}
					}
					
					if(ByteUtil.getInt(readBuf, 0) == PduConst.PT_RTA_RCS_REPORT_REQ){
						pRcsReportReq.clear();
						// The header is built from the two ints at offsets 0 and 4, and the body
						// is the rest of the buffer from offset 8.
						pRcsReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
						pRcsReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
						

						try{
							pRcsReportReq.decodePacket();
							
							int reportType = pRcsReportReq.getReportType();
							String rcsReportCodeIB = pRcsReportReq.getRcsReportCodeIB();
							String rsId = pRcsReportReq.getRsId();
							IBField clientMsgKey = pRcsReportReq.getClientMsgKey();
							int recipientOrder = pRcsReportReq.getRecipientOrder();
							IBField recipientNum = pRcsReportReq.getRecipientNum();
							int carrier = pRcsReportReq.getCarrier();
							long dateRslt = pRcsReportReq.getDateRslt();
							long failoverMtExecTime = pRcsReportReq.getFailoverMtExecTime();
							int mtResCnt = pRcsReportReq.getMtResCnt();
							IBField emmaTag = pRcsReportReq.getEmmaTag();
							IBField bridgeTag = pRcsReportReq.getBridgeTag();
							
							// Column order is type, clientMsgKey, reportType, report code, rsId,
							// recipientOrder, recipientNum, carrier, dateRslt, failoverMtExecTime,
							// mtResCnt, emmaTag, bridgeTag. Fixed widths only pad, so TxtToQue
							// trims each field, and -1 or null is written as the word "null".
							form.format("%-3s|", RPTCopy.STR_RCS);
							form.format("%-20s|", ((clientMsgKey != null) ? clientMsgKey.getString(true) : "null"));
							form.format("%-5s|", ((reportType != -1) ? reportType : "null"));
							form.format("%-10s|", ((rcsReportCodeIB != null) ? rcsReportCodeIB.trim() : "null"));
							form.format("%-20s|", ((rsId != null) ? rsId : "null"));
							form.format("%-4s|", ((recipientOrder != -1) ? recipientOrder : "null"));
							form.format("%-30s|", ((recipientNum != null) ? recipientNum.getString(true) : "null"));
							form.format("%-10s|", ((carrier != -1) ? carrier : "null"));
							// The value is formatted as epoch milliseconds in yyyy-MM-dd
							// HH:mm:ss.SSS, which Timestamp.valueOf in encode can parse back.
							form.format("%-30s|", ((dateRslt != -1) ? format.format(new Date(dateRslt)) : "null"));
							form.format("%-30s|", ((failoverMtExecTime != -1) ? format.format(new Date(failoverMtExecTime)) : "null"));
							// Both branches print the count itself; a zero count is written as
							// "0".
							form.format("%-4s|", ((mtResCnt != 0) ? mtResCnt : "0"));
							// The two tag columns are unpadded, and the last column has no
							// trailing separator.
							form.format("%s|", ((emmaTag != null) ? emmaTag.getString(false) : "null"));
							form.format("%s", ((bridgeTag != null) ? bridgeTag.getString(false) : "null"));
							form.format("\n");
							// The line is written using the platform default charset.
							this.output.write(form.toString().getBytes());

							RPTCopy.printData(pRcsReportReq, cnt);
							return true;
						}catch(Exception e){
							System.out.println("Exception occurred when pRcsReportReq decodePacket.");
							e.printStackTrace();
							return false;
						}
					}
					else if(ByteUtil.getInt(readBuf, 0) == PduConst.PT_RTA_MT_REPORT_REQ){
						pMtReportReq.clear();
						pMtReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
						pMtReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
						
						try{
							pMtReportReq.decodePacket();
							
							int reportType = pMtReportReq.getReportType();
							String mtReportCodeIB = pMtReportReq.getMtReportCodeIB();
							String rsId = pMtReportReq.getRsId();
							IBField clientMsgKey = pMtReportReq.getClientMsgKey();
							int recipientOrder = pMtReportReq.getRecipientOrder();
							IBField recipientNum = pMtReportReq.getRecipientNum();
							int carrier = pMtReportReq.getCarrier();
							long dateRslt = pMtReportReq.getDateRslt();
							int mtResCnt = pMtReportReq.getMtResCnt();
							IBField emmaTag = pMtReportReq.getEmmaTag();
							IBField bridgeTag = pMtReportReq.getBridgeTag();
							
							form.format("%-3s|", RPTCopy.STR_MT);
							form.format("%-20s|", ((clientMsgKey != null) ? clientMsgKey.getString(true) : "null"));
							form.format("%-5s|", ((reportType != -1) ? reportType : "null"));
							form.format("%-10s|", ((mtReportCodeIB != null) ? mtReportCodeIB.trim() : "null"));
							form.format("%-20s|", ((rsId != null) ? rsId : "null"));
							form.format("%-4s|", ((recipientOrder != -1) ? recipientOrder : "null"));
							form.format("%-30s|", ((recipientNum != null) ? recipientNum.getString(true) : "null"));
							form.format("%-10s|", ((carrier != -1) ? carrier : "null"));
							form.format("%-30s|", ((dateRslt != -1) ? format.format(new Date(dateRslt)) : "null"));
							form.format("%-30s|", "null");
							form.format("%-4s|", ((mtResCnt != 0) ? mtResCnt : "0"));
							form.format("%s|", ((emmaTag != null) ? emmaTag.getString(false) : "null"));
							form.format("%s", ((bridgeTag != null) ? bridgeTag.getString(false) : "null"));
							form.format("\n");
							this.output.write(form.toString().getBytes());
							
							RPTCopy.printData(pMtReportReq, cnt);
							return true;
						}
						catch(Exception e){
							System.out.println("Exception occurred when pMtReportReq decodePacket.");
							e.printStackTrace();
						}
					}
				} 
				catch(Exception e){
					System.out.println("Exception occurred when dequeue and decode packet.");
					e.printStackTrace();
					return false;
				}
				finally {
					form.close();
					readBuf = null;
				}
			}
			// Reached for a null buffer, a packet type that is neither report, or an MT decode
			// failure.
			return result;
		}
	}
	
	/**
	 * Rebuilds a queue from a text file in the format QueToTxt writes, backs up the existing
	 * queue, and then replaces it with the rebuilt copy.
	 */
	static class TxtToQue{
		private String fileName = "";
		
		public TxtToQue(String fileName){
			this.fileName = fileName;
		}
		
		/**
		 * The file name must end in an underscore plus eight date digits, because those nine
		 * characters are removed to get the queue name.
		 */
		public boolean process(){
			int cnt = 0;
			// For "abc_12345678" this leaves "abc", so the target is que/abc.que; a name shorter
			// than nine characters makes substring throw.
			String queName = this.fileName.substring(0, this.fileName.length() - 9);
			BufferedReader input = null;
			
			File file = new File(HOME_DIR + this.fileName + ".txt");
			if(!file.exists()){
				System.out.println("Text File is not exist.");
				return false;
			}
			
			File originQue = new File(QUE_DIR + queName + ".que");
			// The backup is named by day, so a second run on the same day overwrites that day's
			// backup. If the copy fails, the queue stays as it is.
			if(originQue.exists() && !backupQue(originQue, queName)) return false;
			
			try {
				// Any copy left from an earlier run is deleted, so the rebuilt queue holds only
				// this file's lines.
				File copyQue = new File( HOME_DIR + queName + "_copy" + ".que");
				if(copyQue.exists()) copyQue.delete();
				copyQue.createNewFile();
				// Replaces the shared queue handle, so encode and printData work on this new,
				// initially empty queue.
				que = new IBFlexNIOQue(HOME_DIR + queName + "_copy" + ".que");
				input = new BufferedReader( new InputStreamReader( new FileInputStream( file )));
	
				String data = null;
				while( (data = input.readLine() ) != null ){
					// A line that can't be converted stops the run before the original queue is
					// overwritten.
					if(!encode(data, cnt)) throw new IOException("line " + (cnt + 1) + " is not converted: " + data);
					cnt++;
				}

				// Guava's Files.copy overwrites the target, so the original queue's contents are
				// replaced by the rebuilt queue, or the file is created if none existed.
				Files.copy(copyQue, originQue);
			} catch (Exception e) {
				System.out.println("Exception occurred when read file.");
				e.printStackTrace();
				return false;
			} finally{
				try {
					if(input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("Convert file to result queue successfully.(SUCC_CNT=" + cnt + ")");
			System.out.println("Queue: " + originQue.getPath());
			return true;
		}
		
		/**
		 * Creates que/bak/ if needed and copies the queue there under its name plus the current
		 * day. Returns false on any exception, which stops process.
		 */
		public boolean backupQue(File originQue, String queName){
			try {
				FileUtil.makeDir(QUE_BAK_DIR);
				
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
				String now = formatter.format(new java.util.Date());
				File bakQue = new File( QUE_BAK_DIR + queName + "_" + now + ".que" );
				Files.copy(originQue, bakQue);
				System.out.println("Backup result queue successfully.");
				System.out.println("Queue: " + bakQue.getPath());
				System.out.println("");
				
			} catch (Exception e) {
				System.out.println("Exception occurred when backup original queue.");
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * Parses one text line back into a report PDU and appends its encoded bytes to the tail of
		 * the shared queue. cnt is used only for the printed record number.
		 */
		public boolean encode(String data, int cnt){
			boolean result = false;
			// A line with fewer than thirteen fields throws ArrayIndexOutOfBoundsException here or
			// below; the outer catch turns that into false. A trailing empty bridgeTag is dropped
			// by split, which causes the same failure.
			String[] datas = data.split("[|]");
			try {
				if( datas[0].trim().equals(RPTCopy.STR_RCS) ){
					// A new RCS object is built for each line, so no field from an earlier record
					// carries over.
					pRcsReportReq = new IBPduRcsReportReq();
					
					String clientMsgKey = datas[1].trim().equals("null") ? null : StringUtil.addNull(datas[1].trim());
					int reportType = datas[2].trim().equals("null") ? -1 : Integer.parseInt(datas[2].trim());
					String rcsReportCodeIB = datas[3].trim().equals("null") ? null : datas[3].trim();
					String rsId = datas[4].trim().equals("null") ? null : datas[4].trim();
					int recipientOrder = datas[5].trim().equals("null") ? -1 : Integer.parseInt(datas[5].trim());
					String recipientNum = datas[6].trim().equals("null") ? null : StringUtil.addNull(datas[6].trim());
					int carrier = datas[7].trim().equals("null") ? -1 : Integer.parseInt(datas[7].trim());
					// Text times are parsed to milliseconds and divided by 1000, so values are
					// stored as seconds. For example, a time ending in .500 loses its fraction,
					// and printData then scales the seconds value back by 1000.
					long dateRslt = datas[8].trim().equals("null") ? -1 : Timestamp.valueOf(datas[8].trim()).getTime() / 1000;
					long failoverMtExecTime = datas[9].trim().equals("null") ? -1 : Timestamp.valueOf(datas[9].trim()).getTime() / 1000;
					// Any value other than "0" must be an integer, or parseInt throws and the line
					// is rejected.
					int mtResCnt = datas[10].trim().equals("0") ? 0 : Integer.parseInt(datas[10].trim());
					
					// emmaTag에 null 값이 들어올 경우 0으로 넣어준다.
					String emmaTag = null;
					if(datas[11].trim().equals("null")) emmaTag = String.valueOf(0);
					else emmaTag = datas[11].trim();
					
					// A line from QueToTxt with no emmaTag writes "null", which the rule above
					// turns into "0", so a round trip does not keep a missing tag as missing.
					String bridgeTag = datas[12].trim().equals("null") ? null : datas[12].trim();
					try{
						pRcsReportReq.setClientMsgKey(clientMsgKey);
						pRcsReportReq.setReportType(reportType);
						pRcsReportReq.setRcsReportCodeIB(rcsReportCodeIB);
						pRcsReportReq.setRsId(rsId);
						pRcsReportReq.setRecipientOrder(recipientOrder);
						pRcsReportReq.setRecipientNum(recipientNum);
						pRcsReportReq.setCarrier(carrier);
						pRcsReportReq.setDateRslt(dateRslt);
						pRcsReportReq.setFailoverMtExecTime(failoverMtExecTime);
						pRcsReportReq.setMtResCnt(mtResCnt);
						pRcsReportReq.setEmmaTag(emmaTag);
						pRcsReportReq.setBridgeTag(bridgeTag);
						
						// Only a line that encodes completely is put on the queue, so a failed
						// line adds nothing.
						byte[] recvBuf = pRcsReportReq.encodePacket();
						que.putToTail(recvBuf, recvBuf.length);
						
						RPTCopy.printData(pRcsReportReq, cnt);
						return true;
					}catch(Exception e){
						System.out.println("Exception occurred when pRcsReportReq encodePacket.");
						e.printStackTrace();
						return false;
					}
				}
				else if( datas[0].trim().equals(RPTCopy.STR_MT) ){
					// The MT branch reuses the shared object after clearing it; this depends on
					// init having created it.
					pMtReportReq.clear();

					String clientMsgKey = datas[1].trim().equals("null") ? null : StringUtil.addNull(datas[1].trim());
					int reportType = datas[2].trim().equals("null") ? -1 : Integer.parseInt(datas[2].trim());
					String mtReportCodeIB = datas[3].trim().equals("null") ? null : datas[3].trim();
					String rsId = datas[4].trim().equals("null") ? null : datas[4].trim();
					int recipientOrder = datas[5].trim().equals("null") ? -1 : Integer.parseInt(datas[5].trim());
					String recipientNum = datas[6].trim().equals("null") ? null : StringUtil.addNull(datas[6].trim());
					int carrier = datas[7].trim().equals("null") ? -1 : Integer.parseInt(datas[7].trim());
					// Column 9 is not read for MT lines, so whatever placeholder is there is
					// ignored.
					long dateRslt = datas[8].trim().equals("null") ? -1 : Timestamp.valueOf(datas[8].trim()).getTime() / 1000;
					int mtResCnt = datas[10].trim().equals("0") ? 0 : Integer.parseInt(datas[10].trim());
					
					// emmaTag에 null 값이 들어올 경우 0으로 넣어준다.
					String emmaTag = null;
					if(datas[11].trim().equals("null")) emmaTag = String.valueOf(0);
					else emmaTag = datas[11].trim();
					
					String bridgeTag = datas[12].trim().equals("null") ? null : datas[12].trim();
					try{
						pMtReportReq.setClientMsgKey(clientMsgKey);
						pMtReportReq.setReportType(reportType);
						pMtReportReq.setMtReportCodeIB(mtReportCodeIB);
						pMtReportReq.setRsId(rsId);
						pMtReportReq.setRecipientOrder(recipientOrder);
						pMtReportReq.setRecipientNum(recipientNum);
						pMtReportReq.setCarrier(carrier);
						pMtReportReq.setDateRslt(dateRslt);
						pMtReportReq.setMtResCnt(mtResCnt);
						pMtReportReq.setEmmaTag(emmaTag);
						pMtReportReq.setBridgeTag(bridgeTag);
						
						byte[] recvBuf = pMtReportReq.encodePacket();
						que.putToTail(recvBuf, recvBuf.length);
						
						RPTCopy.printData(pMtReportReq, cnt);
						return true;
					}catch(Exception e){
						// This catch falls through to return result, which is false, so process
						// still stops on a failed MT line.
						System.out.println("Exception occurred when pMtReportReq encodePacket.");
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				System.out.println("Exception occurred when enqueue and encode packet.");
				e.printStackTrace();
				return false;
			}
			return result;
		}
	}
}
