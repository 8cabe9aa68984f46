/*
 * Serializable bean that carries one transaction record: message text, status, timestamps, report
 * codes, failover values and RCS-specific values, each with a getter and a setter that hold no
 * logic. Identity rests on seq alone: equals and hashCode look at no other field, so two objects
 * with the same seq but different content are equal, and they collapse into one entry as HashSet
 * members or HashMap keys. Number and flag fields use wrapper types, so an unset value stays null
 * instead of taking a default.
 */
package ib.rta.vo;

import java.io.Serializable;
import java.util.Date;

public class RcsTranVO implements Serializable {
	/**
	 * Deserialization checks this value; because it is fixed, adding or removing fields does not
	 * reject older serialized forms, and fields missing from the stream get default values.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * All start as null; the setters store exactly what they are given, with no trimming, length
	 * checks or validation.
	 */
	private String seq, refkey, priority, subject, content, callback
	, serviceType, msgType, msgStatus, countryCode, recipientNum;
	/**
	 * Setters keep the caller's Date reference and getters hand the same object back, so changing
	 * a returned Date changes this object as well.
	 */
	private Date dateClientReq, dateSent, dateRslt, dateReport;
	private String reportCodeIb, reportCodeIbtype, carrier;
	private String rsId, agentId;
	private Date regDate;
	private String agencyId, cryptoYn, charset;
	/**
	 * Integer rather than int, so "not set" stays null and can be told apart from zero.
	 */
	private Integer ttl;	// 유효시간(ttl)
	private String sendYn, banType;
	private String rcsGroupId, rcsFormatId;
	/**
	 * Boxed from int by its setter, so it becomes non-null only after setRcsExpiryoption has been
	 * called.
	 */
	private Integer rcsExpiryoption;
	/**
	 * Three states: true, false, or null when never set.
	 */
	private Boolean rcsCopyAllowed;
	private String rcsHeader, rcsFooter, rcsBtnInfo, rcsImgUrl;
	private String rcsBrandId;
	private String failoverMsgKey
	, failoverYn, failoverServiceType, failoverSubject, failoverContent, failoverImg
	, failoverPrefix, failoverTimeoutSend;
	private Date failoverDateSent, failoverDateRslt, failoverDateReport;
	private String failoverReportCode, failoverCarrier;
	/**
	 * Key and id values are held as plain strings, and nothing ties them to each other or to seq.
	 */
	private String bridgeKey, clientCode, clientKey, rsltRecvYn
	, bridgeId, creditKey,dbqueKey, useTranInfo
	,rcsBrandKey,rcsAgencyKey;

	/**
	 * The only field used by equals and hashCode. Changing it on an object already stored in a
	 * hash-based collection leaves the object filed under its old hash, where lookups no longer
	 * find it.
	 */
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	public String getRefkey() {
		return refkey;
	}
	public void setRefkey(String refkey) {
		this.refkey = refkey;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCallback() {
		return callback;
	}
	public void setCallback(String callback) {
		this.callback = callback;
	}
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getMsgStatus() {
		return msgStatus;
	}
	public void setMsgStatus(String msgStatus) {
		this.msgStatus = msgStatus;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public String getRecipientNum() {
		return recipientNum;
	}
	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}
	public Date getDateClientReq() {
		return dateClientReq;
	}
	public void setDateClientReq(Date dateClientReq) {
		this.dateClientReq = dateClientReq;
	}
	public Date getDateSent() {
		return dateSent;
	}
	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}
	public Date getDateRslt() {
		return dateRslt;
	}
	public void setDateRslt(Date dateRslt) {
		this.dateRslt = dateRslt;
	}
	public Date getDateReport() {
		return dateReport;
	}
	public void setDateReport(Date dateReport) {
		this.dateReport = dateReport;
	}
	public String getReportCodeIb() {
		return reportCodeIb;
	}
	public void setReportCodeIb(String reportCodeIb) {
		this.reportCodeIb = reportCodeIb;
	}
	public String getReportCodeIbtype() {
		return reportCodeIbtype;
	}
	public void setReportCodeIbtype(String reportCodeIbtype) {
		this.reportCodeIbtype = reportCodeIbtype;
	}
	public String getCarrier() {
		return carrier;
	}
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	public String getRsId() {
		return rsId;
	}
	public void setRsId(String rsId) {
		this.rsId = rsId;
	}
	public String getAgentId() {
		return agentId;
	}
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	public Date getRegDate() {
		return regDate;
	}
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}
	public String getAgencyId() {
		return agencyId;
	}
	public void setAgencyId(String agencyId) {
		this.agencyId = agencyId;
	}
	public String getCryptoYn() {
		return cryptoYn;
	}
	public void setCryptoYn(String cryptoYn) {
		this.cryptoYn = cryptoYn;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	/**
	 * May return null; assigning the result to an int unboxes it and throws NullPointerException
	 * when ttl was never set.
	 */
	public Integer getTtl() {
		return ttl;
	}
	public void setTtl(Integer ttl) {
		this.ttl = ttl;
	}
	
	public String getSendYn() { return sendYn;}
	public void setSendYn(String sendYn) {this.sendYn = sendYn;}
	
	public String getBanType() { return banType;}
	public void setBanType(String banType) {this.banType = banType;}
	public String getRcsGroupId() {
		return rcsGroupId;
	}
	public void setRcsGroupId(String rcsGroupId) {
		this.rcsGroupId = rcsGroupId;
	}
	public String getRcsFormatId() {
		return rcsFormatId;
	}
	public void setRcsFormatId(String rcsFormatId) {
		this.rcsFormatId = rcsFormatId;
	}
	/**
	 * null until setRcsExpiryoption is called. The setter takes int, so null can never be stored
	 * back through it.
	 */
	public Integer getRcsExpiryoption() {
		return rcsExpiryoption;
	}
	/**
	 * Takes int, which is autoboxed into the Integer field.
	 */
	public void setRcsExpiryoption(int rcsExpiryoption) {
		this.rcsExpiryoption = rcsExpiryoption;
	}
	/**
	 * May return null; using it directly in an if condition unboxes it and throws
	 * NullPointerException when the value was never set.
	 */
	public Boolean getRcsCopyAllowed() {
		return rcsCopyAllowed;
	}
	public void setRcsCopyAllowed(Boolean rcsCopyAllowed) {
		this.rcsCopyAllowed = rcsCopyAllowed;
	}
	public String getRcsHeader() {
		return rcsHeader;
	}
	public void setRcsHeader(String rcsHeader) {
		this.rcsHeader = rcsHeader;
	}
	public String getRcsFooter() {
		return rcsFooter;
	}
	public void setRcsFooter(String rcsFooter) {
		this.rcsFooter = rcsFooter;
	}
	public String getRcsBtnInfo() {
		return rcsBtnInfo;
	}
	public void setRcsBtnInfo(String rcsBtnInfo) {
		this.rcsBtnInfo = rcsBtnInfo;
	}
	public String getRcsImgUrl() {
		return rcsImgUrl;
	}
	public void setRcsImgUrl(String rcsImgUrl) {
		this.rcsImgUrl = rcsImgUrl;
	}
	public String getRcsBrandId() {
		return rcsBrandId;
	}
	public void setRcsBrandId(String rcsBrandId) {
		this.rcsBrandId = rcsBrandId;
	}
	public String getFailoverMsgKey() {
		return failoverMsgKey;
	}
	public void setFailoverMsgKey(String failoverMsgKey) {
		this.failoverMsgKey = failoverMsgKey;
	}
	public String getFailoverYn() {
		return failoverYn;
	}
	public void setFailoverYn(String failoverYn) {
		this.failoverYn = failoverYn;
	}
	public String getFailoverServiceType() {
		return failoverServiceType;
	}
	public void setFailoverServiceType(String failoverServiceType) {
		this.failoverServiceType = failoverServiceType;
	}
	public String getFailoverSubject() {
		return failoverSubject;
	}
	public void setFailoverSubject(String failoverSubject) {
		this.failoverSubject = failoverSubject;
	}
	public String getFailoverContent() {
		return failoverContent;
	}
	public void setFailoverContent(String failoverContent) {
		this.failoverContent = failoverContent;
	}
	public String getFailoverImg() {
		return failoverImg;
	}
	public void setFailoverImg(String failoverImg) {
		this.failoverImg = failoverImg;
	}
	public String getFailoverPrefix() {
		return failoverPrefix;
	}
	public void setFailoverPrefix(String failoverPrefix) {
		this.failoverPrefix = failoverPrefix;
	}
	public String getFailoverTimeoutSend() {
		return failoverTimeoutSend;
	}
	public void setFailoverTimeoutSend(String failoverTimeoutSend) {
		this.failoverTimeoutSend = failoverTimeoutSend;
	}
	public Date getFailoverDateSent() {
		return failoverDateSent;
	}
	public void setFailoverDateSent(Date failoverDateSent) {
		this.failoverDateSent = failoverDateSent;
	}
	public Date getFailoverDateRslt() {
		return failoverDateRslt;
	}
	public void setFailoverDateRslt(Date failoverDateRslt) {
		this.failoverDateRslt = failoverDateRslt;
	}
	public Date getFailoverDateReport() {
		return failoverDateReport;
	}
	public void setFailoverDateReport(Date failoverDateReport) {
		this.failoverDateReport = failoverDateReport;
	}
	public String getFailoverReportCode() {
		return failoverReportCode;
	}
	public void setFailoverReportCode(String failoverReportCode) {
		this.failoverReportCode = failoverReportCode;
	}
	public String getFailoverCarrier() {
		return failoverCarrier;
	}
	public void setFailoverCarrier(String failoverCarrier) {
		this.failoverCarrier = failoverCarrier;
	}
	public String getBridgeKey() {
		return bridgeKey;
	}
	public void setBridgeKey(String bridgeKey) {
		this.bridgeKey = bridgeKey;
	}
	public String getClientCode() {
		return clientCode;
	}
	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}
	public String getClientKey() {
		return clientKey;
	}
	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}
	public String getRsltRecvYn() {
		return rsltRecvYn;
	}
	public void setRsltRecvYn(String rsltRecvYn) {
		this.rsltRecvYn = rsltRecvYn;
	}
	public String getBridgeId() {
		return bridgeId;
	}
	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}
	public String getCreditKey() {
		return creditKey;
	}
	public void setCreditKey(String creditKey) {
		this.creditKey = creditKey;
	}
	public String getDbqueKey() {
		return dbqueKey;
	}
	public void setDbqueKey(String dbqueKey) {
		this.dbqueKey = dbqueKey;
	}
	public String getUseTranInfo() {
		return useTranInfo;
	}
	public void setUseTranInfo(String useTranInfo) {
		this.useTranInfo = useTranInfo;
	}
	public String getRcsBrandKey() {
		return rcsBrandKey;
	}
	public void setRcsBrandKey(String rcsBrandKey) {
		this.rcsBrandKey = rcsBrandKey;
	}
	public String getRcsAgencyKey() {
		return rcsAgencyKey;
	}
	public void setRcsAgencyKey(String rcsAgencyKey) {
		this.rcsAgencyKey = rcsAgencyKey;
	}
	
	
	/**
	 * Depends only on seq, matching equals. The result is 31 + seq.hashCode(), or 31 for a null
	 * seq; for seq "1", the hash code is 49, so the result is 80.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((seq == null) ? 0 : seq.hashCode());
		return result;
	}
	/**
	 * Reflexive, false for null, and requires the exact same runtime class before it compares seq.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes rather than using instanceof, so an instance of a subclass is
		// never equal to an RcsTranVO, even with the same seq.
		if (getClass() != obj.getClass())
			return false;
		RcsTranVO other = (RcsTranVO) obj;
		// Two objects whose seq is null are equal, which fits hashCode returning 31 for both.
		if (seq == null) {
			if (other.seq != null)
				return false;
		} else if (!seq.equals(other.seq))
			return false;
		return true;
	}
	
}
