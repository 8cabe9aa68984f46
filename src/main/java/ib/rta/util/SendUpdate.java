/*
 * Inspects and cleans up a send queue from the command line, in one of two modes that main picks
 * from its two arguments. With -dec, que/<name>.que is copied into util/ and opened as a queue.
 * Records are then read from its head one at a time, each RCS request is decoded, and its client
 * message key is written as one line of util/<name>_yyyyMMdd.txt. With -enc, such a text file
 * becomes a single SQL update that sets msg_status to '9' for every listed seq, after the live
 * queue of the same name is backed up and deleted. The static que and pRcsReq are shared by the
 * nested classes and printData, so init and copyQue must run before decode.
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
import ib.pdu.rta.IBField;
import ib.pdu.rta.IBPdu;
import ib.pdu.rta.IBPduRcsReq;
import ib.pdu.rta.PduConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class SendUpdate {	
	
	/**
	 * Relative to the working directory; holds the queue copy, the key text file and the query
	 * file, and is created by init.
	 */
	static final String HOME_DIR = "util/";
	static final String QUE_DIR = "que/";
	static final String QUE_BAK_DIR = "que/bak/";
    static final String TABLE_NAME = "rta_rcs_tran";
    static final String KEY_NAME = "seq";	
	
	/**
	 * Set only by copyQue and null before that, so decode and printData depend on copyQue having
	 * succeeded first.
	 */
	private static IBQue que = null;
	/**
	 * Created once by init and reused for every record; decode clears it before loading each new
	 * buffer.
	 */
	private static IBPduRcsReq pRcsReq = null;

	/**
	 * Must run before either mode, because it creates pRcsReq and util/. A logback configuration
	 * error is printed and the run goes on.
	 */
	public void init() {
		
		pRcsReq = new IBPduRcsReq();
		
		/* 디렉토리 존재여부 확인 및 생성 */
		FileUtil.makeDir(HOME_DIR);
		
		/* 로거 설정 */
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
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
		System.out.println("1.Convert send queue to text file : -dec quename.que");
		System.out.println("Ex) ./sendupdate -dec send_rcs0.que");
		System.out.println("2.Convert text file to update query : -enc filename.txt");
		System.out.println("Ex) ./sendupdate -enc send_rcs0_20210929.txt");
		System.out.println("\nPlease retry...");
	}
	
	/**
	 * Prints only for RCS request PDUs. rCnt is zero-based, so the first record shows as [1/QS=n],
	 * where n is the queue size at print time, taken after the record was read.
	 */
	public static void printData(IBPdu pdu, int rCnt) {
		// RCS 요청 PDU 타입인 경우만 출력
		if (pdu.getPduType() == PduConst.PT_RTA_RCS_REQ) {
			IBPduRcsReq req = (IBPduRcsReq)pdu;
			
			StringBuffer sb = new StringBuffer();
			sb.append("[").append(rCnt+1).append("/QS=").append(que.getSize()).append("] ");
		    System.out.println(sb.toString());
		    
			System.out.println(new StringBuilder().append("SEQ : ").append(req.getClientMsgKey().getString(true)).toString());
		    
			System.out.println();
		}
	}

	/**
	 * Needs exactly two arguments, and init runs before the mode is checked. Any bad usage prints
	 * the options and exits with status 1.
	 */
	public static void main(String[] args) throws IBException{
		
		SendUpdate sendUpdate = new SendUpdate();
		
		if(args.length == 2) {
			sendUpdate.init();
			
			// The dot is a regex here, so "send_rcs0.que" splits into ["send_rcs0", "que"]. For
			// "a.b.que", sp[1] is "b", so no mode matches.
			String[] sp = args[1].split("[.]");
			if(sp.length > 1 && args[0].equals("-dec") && sp[1].equals("que")) {//코덱 옵션
				QueToTxt qtt = new QueToTxt(sp[0]);
				qtt.process();
			}
			else if(sp.length > 1 && args[0].equals("-enc") && sp[1].equals("txt")) {
				TxtToQuery ttq = new TxtToQuery(sp[0]);
				ttq.process();
			}
			else {
				printOption();
				System.exit(1);
			}
			
		}else {
			printOption();
			System.exit(1);
		}
	}
	
	static class QueToTxt{
		
		private String queName = "";
		private FileOutputStream output = null;
		/**
		 * Set after the first non-null record is found to be an RCS request; a different first
		 * record ends the program.
		 */
		private boolean isSendQue = false;
		
		public QueToTxt(String queName) {
			this.queName = queName;
		}
		
		/**
		 * cnt counts only records that decode returns true for. The date in the output name is the
		 * day of the run.
		 */
		public boolean process() {
			
			int cnt = 0;
			File file = null;
			
			if(!copyQue(queName)) {
				System.out.println("Failed to convert send queue to file.");
				return false;
			}
			
			try {
				SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMdd"); 
				String now = formatter.format(new Date());
				file = new File(HOME_DIR+queName+"_"+now+".txt");
				output = new FileOutputStream(file);
				
				// Ends only when the queue size reaches zero, so each decode call has to take one
				// record from the head.
				while(que.getSize() > 0){
					if(decode(cnt)) {
						cnt++;
					}
				}
				
			} catch (Exception e) {
				System.out.println("Exception occurred when convert send queue to file.");
				return false;
			} finally {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("Convert send queue to file successfully.(SUCC_CNT=" + cnt + ")");
			System.out.println("Text file: "+file.getPath());
			
			return true;
		}
		
		//원본 큐를 작업 디렉토리로 복사한 뒤 복사본을 연다
		//큐가 없거나 비어 있으면 false 리턴
		public boolean copyQue(String queName) {
			
			try {
				File originQue = new File(QUE_DIR + queName + ".que");
				
				if(!originQue.exists()) {
					System.out.println("Send queue not found.");
					return false;
				}
				
				File copyQue = new File(HOME_DIR + queName + "_copy" + ".que");
				
				Files.copy(originQue, copyQue);
				
				que = new IBFlexNIOQue(copyQue.getPath());
				
				if(que.getSize() == 0) {
					System.out.println("Send queue is empty.");
					return false;
				}
				
				System.out.println("Copy send queue successfully.");
				System.out.println("Queue : " + copyQue.getPath());
				System.out.println();
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		/**
		 * Record layout read here: an int type at offset 1, a second int at offset 5, then the
		 * body from offset 9. For example, a 100-byte record gives a 91-byte body. Returns false
		 * for a null buffer, a different type or a decode error.
		 */
		public boolean decode(int cnt) {
				
			boolean result = false;

			byte[] sendBuf = null;
			IBField clientMsgKey = null;
			String strClientMsgKey = "";
			
			try {
				sendBuf = que.getFromHead(0);
			} catch (SysException e) {
				System.out.println("SysException occurred when dequeue from queue.");
				e.printStackTrace();
				return false;
			}
			
			if (sendBuf != null) {
				try {
					if(!isSendQue) {
						// Only the first record decides whether the file counts as a send queue;
						// later records of other types are just skipped.
						if(ByteUtil.getInt(sendBuf, 1) == PduConst.PT_RTA_RCS_REQ) {
							isSendQue = true;
						}else {
							System.out.println("Please input send queue.\n");
							printOption();
							System.exit(1);
						}
					}

					// SEND QUEUE가 아니면 패스
					if (ByteUtil.getInt(sendBuf, 1) != PduConst.PT_RTA_RCS_REQ) return result;
					
					//헤더(9바이트) 이후를 바디로 설정
					pRcsReq.clear();
					pRcsReq.setHeader(ByteUtil.getInt(sendBuf, 1), ByteUtil.getInt(sendBuf, 5));
					pRcsReq.setBodyBuf(sendBuf, 9, sendBuf.length - 9);
				
					try {
						//decode packet
						pRcsReq.decodePacket();
						clientMsgKey = pRcsReq.getClientMsgKey();
						// A missing key is written as the text "null", so it still takes one line
						// in the file.
						strClientMsgKey = clientMsgKey != null ? clientMsgKey.getString(true) : "null";

						output.write((strClientMsgKey+"\n").getBytes());
						printData(pRcsReq, cnt);
						
						result = true;
						
					} catch (Exception e) {
						System.out.println("Exception occurred when pRcsReq decodePacket.");
						e.printStackTrace();
					}
				
				} catch (Exception e) {
					System.out.println("Exception occurred when dequeue and decode packet.");
					e.printStackTrace();
				}
				finally {
					sendBuf = null;
				}
			}

			return result;
		}
	}
	
	/**
	 * Reads the text file written by -dec and turns every line in it into one value of an IN list.
	 */
	static class TxtToQuery{
		
		private String fileName = "";
		
		public TxtToQuery(String fileName) {
			this.fileName = fileName;
		}
		
		public boolean process() {
			
			int cnt = 0;
			// Removes the 9-character "_yyyyMMdd" suffix, so "send_rcs0_20210929" gives
			// "send_rcs0". A name shorter than 9 characters throws StringIndexOutOfBoundsException
			// here.
			String queName = fileName.substring(0,fileName.length()-9);
			File updateQueryFile = null;
			BufferedReader input = null;
			FileOutputStream output = null;
			
			File file = new File(HOME_DIR+fileName+".txt");
			if(!file.exists()) {
				System.out.println("Text File is not exist.");
				return false;
			}
			
			File originQue = new File(QUE_DIR+queName+".que");
			// The live queue is copied to que/bak/<queue>_yyyyMMdd.que and then deleted before the
			// query is built. If the copy fails, the queue stays and nothing is built.
			if(originQue.exists()) {
				if(!backupQue(originQue, queName)) return false;
				originQue.delete();
			}
			
			try {
				updateQueryFile = new File(HOME_DIR + fileName+"_update"+".txt");
				
				input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				output = new FileOutputStream(updateQueryFile);
				
				StringBuilder sb = new StringBuilder();
				// For the lines a and b'c the result is: update rta_rcs_tran set msg_status = '9'
				// where seq in ('a','b''c'); Blank lines become '', and an empty file gives "in
				// ();".
				sb.append("update ").append(TABLE_NAME)
					.append(" set msg_status = '9' where ").append(KEY_NAME)
					.append(" in (");
				
				String data = null;
				boolean isFirst = true;
				
				while((data = input.readLine()) != null) {
					// 작은따옴표 이스케이프
					data = data.replace("'", "''");
					if(isFirst) {
						sb.append("'").append(data).append("'");
						isFirst = false;
					}
					else {
						sb.append(",'").append(data).append("'");
					}
					cnt++;
				}
				
				sb.append(");");
				String query = sb.toString();
				
				// Written in the platform default charset, as a single statement with no line
				// break.
				output.write(query.getBytes());
			}catch(Exception e) {
				System.out.println("Exception occurred when making update query.");
				e.printStackTrace();
				return false;
			} finally {
				try {
					if(input != null) input.close();
					if(output != null) output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("Convert file to update query successfully.(SUCC_CNT=" + cnt + ")");
			System.out.println("Update Query File: "+updateQueryFile.getPath());
			return true;
		}

		/**
		 * Creates que/bak/ if needed. A second backup of the same queue on the same day overwrites
		 * the first.
		 */
		public boolean backupQue(File originQue, String queName) {

			try {
				FileUtil.makeDir(QUE_BAK_DIR);
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd"); 
				String now = formatter.format(new Date());
				File bakQue = new File(QUE_BAK_DIR + queName + "_" + now + ".que");
				Files.copy(originQue, bakQue);
				System.out.println("Backup send queue successfully.");
				System.out.println("Queue: " + bakQue.getPath());
				System.out.println();
				return true;
			} catch (Exception e) {
				System.out.println("Exception occurred when backup original queue.");
				e.printStackTrace();
				return false;
			}
		}
		
	}
	
}
