/*
 * Turns a failed RCS request into one RCS failure report per recipient and queues each encoded
 * report on the RCS report queue of the matching DB. The constructor opens one queue for each
 * index from 0 to dbCount-1. processFail reuses a single report object and picks each queue from
 * the request's emma tag. PDUs that are not IBPduRcsReq produce no report.
 */
package ib.rta.worker.helper;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.exception.IBException;
import ib.pdu.rta.IBPdu;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.IBPduRcsReq;
import ib.pdu.rta.IBPduRecipientInfo;
import ib.pdu.rta.PduConst;
import ib.rta.db.EmmaTag;

import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailProcessor {
	static final Logger logger = LoggerFactory.getLogger(FailProcessor.class);
	
	private ArrayList<IBQue> reportQueList = new ArrayList<IBQue>();
	private IBPduRcsReportReq pRcsReportReq = new IBPduRcsReportReq();
	
	private int dbCount = 1;

	public FailProcessor(int dbCount) throws IBException{
		this.dbCount = dbCount;
		
		for(int i=0; i<this.dbCount; i++){
			IBQue reportQue = RtaQueFactory.getRcsRptQueInstance(i);
			reportQueList.add(reportQue);
		}
		
	}	
	
	
	public void processFail(IBPdu pdu, String resCode, String strRsId) throws IBException{
	
		long curTime = 0;
		int dbIndex = 0;
		
		// The report is cleared once per call. Each recipient then overwrites the same fields
		// before encoding.
		pRcsReportReq.clear();
		// Result time is in epoch seconds.
		curTime = System.currentTimeMillis()/1000;
		
		logger.debug("class name={}", pdu.getClass().getName());
		
		if (pdu instanceof IBPduRcsReq) {
			Vector<IBPduRecipientInfo> riList = ((IBPduRcsReq) pdu).getRecipientInfoList();
			for (int i = 0; i < riList.size(); i++) {
				IBPduRecipientInfo info = riList.elementAt(i);				
				
				pRcsReportReq.setReportType(PduConst.REPORT_TYPE_RCS);	
				pRcsReportReq.setRcsReportCodeIB(resCode);
				pRcsReportReq.setRsId(strRsId);	
				pRcsReportReq.setClientMsgKey(((IBPduRcsReq) pdu).getClientMsgKey());
				pRcsReportReq.setRecipientOrder(info.getRecipientOrder());
				pRcsReportReq.setRecipientNum(info.getRecipientNum());
				pRcsReportReq.setCarrier(0); 
				pRcsReportReq.setDateRslt(curTime); 
				pRcsReportReq.setEmmaTag(((IBPduRcsReq) pdu).getEmmaTag());
				
				// Without a tag, dbIndex keeps its previous value: 0 for the first recipient, or
				// the last recipient's index.
				if(pRcsReportReq.getEmmaTag() != null) {
					dbIndex = extractDbIndex(pRcsReportReq.getEmmaTag().getString(true));					
				}
				
				byte sendBuf[] = pRcsReportReq.encodePacket();
				reportQueList.get(dbIndex).putToTail(sendBuf, sendBuf.length);	 
			}			
		}
	}
		
	/**
	 * First the tag is read as JSON and its DB index is parsed. If that throws, the tag string
	 * itself is parsed as an integer, so a plain "2" yields 2. Anything else falls back to queue
	 * 0.
	 */
	private int extractDbIndex(String emmaTag) {
		try {
			EmmaTag tag = EmmaTag.getEmmaTagFromJson(emmaTag);
			return Integer.parseInt(tag.getDbIndex());
		} catch(Exception e) {
			try {
				return Integer.parseInt(pRcsReportReq.getEmmaTag().getString(true));
			} catch(Exception e1) {
				return 0;
			}
		}
	}

}
