/*
 * Acts as a TCP client receiver for framed packets, each an 8-byte header (an int type at offset
 * 0, an int body size at offset 4) followed by the body. `iping`, `receivePdu` and the deprecated
 * `receive` all read a frame the same way. When the type is `PT_CRYPTO` they decrypt the body with
 * the AES or SEED cipher chosen by the inherited `cryptoMethod` and read a second header from the
 * plaintext. They then hand the body to `checkPduType`, which builds one of three PDU classes and
 * records the type in `pduType`. `send` wraps outgoing bytes in a crypto envelope when encryption
 * is active. The ciphers and the `dis`/`dos` streams all come from the base classes and must be
 * set up before these methods run.
 */
package ib.rta.net;

import ib.frame.collection.FaultDelayed;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.LogUtil;
import ib.frame.util.StringUtil;
import ib.pdu.rta.IBHeader;
import ib.pdu.rta.IBPdu;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.IBPduSesChkRes;
import ib.pdu.rta.PduConst;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

/**
 * Class for handling IB pipe network operation : Receiver only
 * 
 */
public class IBNetRecvHandler extends IBNetRsHandler{

	/**
	 * Holds the type last passed to `checkPduType`, including an unexpected one that then fails;
	 * it stays 0 until the first frame is decoded and is what `getPduType` returns.
	 */
	private int pduType=0x00;

	/**
	 * Initiating with no destination address
	 */
	public IBNetRecvHandler() {
		super();
	}

	/*
	 * Constructor binding with destination address
	 */
	public IBNetRecvHandler(String hostIp, int hostPort) throws UnknownHostException, IOException{
		super(hostIp, hostPort);
	}

	/**
	 * getting pdu type :
	 * - type_report_ib_mt_req(=0x01020009)
	 * - type_report_ib_rcs_req(=0x0112001B)
	 * - type_sess_chk_res(=0x01020010)
	 */
	public int getPduType(){
		return this.pduType;
	}
	
	/**
	 * Sending a message and receiving it back for checking Gateway alive<br>
	 * Queued fault alarms are attached to the ping message,<br>
	 * and it repeats until no fault alarm is left in the queue
	 */
	public IBPdu iping() throws NetException, SysException{
		IBPdu ibPdu = null;
		int pduType = 0;
		int pduSize = 0;
		byte[] readBuf = null;
		FaultDelayed fd = null;

		// Computed once per call, so every session-check request sent by the loop below carries
		// the same key: whole seconds since the epoch as a decimal string, for example 5500 ms
		// gives "5".
		String clientMsgKey = Integer.toString( (int)(System.currentTimeMillis() / 1000L) );

		clientMsgKey = StringUtil.addNull( clientMsgKey );

		try {
			
			while(true){
				
				// Clearing the request on each pass stops the fault fields of one alarm from
				// leaking into the next request, or into a request that carries no alarm.
				this.pSesChkReq.clear();
				this.pSesChkReq.setClientMsgKey(clientMsgKey);

				// Each pass attaches at most one queued alarm; with an empty queue the request
				// carries only the key. An `InterruptedException` from `take()` lands in the catch
				// below, which restores the interrupt flag and returns the PDU decoded so far,
				// possibly null.
				if(!faultQue.isEmpty()){
					fd = faultQue.take();
					this.pSesChkReq.setFaultType(fd.getFaultCode());
					this.pSesChkReq.setFaultValue(fd.getFaultValue());
					this.pSesChkReq.setFaultSrc(StringUtil.addNull(fd.getFaultSrc()));
					logger.error("FAULT ALARM: {}/{}/{}", fd.getFaultCode(), fd.getFaultValue(), fd.getFaultSrc());
				}
				byte[] sendBuf = this.pSesChkReq.encodePacket();
	
				// The stream is checked before each write, so a missing socket fails before any
				// bytes go out.
				if(dos == null){		
					throw new NetException("socket is not initiated.");
				}else{
					dos.write(sendBuf, 0, sendBuf.length);
					dos.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("iping() ping send buffer[{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf) );
					}
				}
	
				// Reading header
				byte[] headBuf = new byte[ 8 ];
				
				// `readNBytes` only returns fewer than 8 when the stream ends first, so a short
				// count means the peer closed the connection mid-header.
				if(dis.readNBytes(headBuf, 0, 8) < 8){
					throw new NetException("Unable to receive iping from the IB G/W server.");
				}
	
				pduType = ByteUtil.getInt(headBuf, 0 );
				pduSize = ByteUtil.getInt(headBuf, 4 );
				// A negative size is rejected before it can be used to size the body read.
				if( pduSize < 0 ){
					throw new NetException("invalid body size: " + pduSize);
				}
	
				if( logger.isDebugEnabled() ){
					logger.debug("ping recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
				}
				
				// Read body
				readBuf = TcpUtil.readPacket( this.dis , pduSize);
	
				if (logger.isTraceEnabled()) {
					logger.trace("ping recv buffer[{}]: {}", readBuf.length, ByteUtil.byteToHex(readBuf) );
				}

				// In a crypto envelope the plaintext starts with its own 8-byte header, whose type
				// and size replace the outer ones. `checkBodySize` then limits the inner size to
				// the decrypted bytes after that header; for example a 40-byte plaintext allows a
				// body of at most 32.
				if( pduType == PduConst.PT_CRYPTO ){ // When crypto data
					byte[] decbuf = null;
					if(cryptoMethod == PduConst.CRYPTO_METHOD_AES){ // When AES256
						decbuf = this.cipherAesDec.doFinal( readBuf , 0);
					}else if(cryptoMethod == PduConst.CRYPTO_METHOD_SEED){ // When SEED256
						decbuf = this.cipherSeedDec.doFinal( readBuf , 0 );
					}
					pduType = ByteUtil.getInt(decbuf, 0 );
					pduSize = ByteUtil.getInt(decbuf, 4 );
					if( logger.isTraceEnabled() ) {
						logger.trace("crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
						logger.trace("crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf) );
					}
					checkBodySize(pduSize, decbuf.length - 8);
					ibPdu = this.checkPduType(pduType, decbuf, 8, pduSize);
				}else{ // When plain data
					// A plain body starts at offset 0 and uses the size from the outer header.
					ibPdu = this.checkPduType(pduType, readBuf, 0, pduSize);
				}
				// If there is no more queued fault alarm, just breaking from the while loop and return
				if(faultQue.isEmpty() || faultQue.isEmpty()){
					break;
				}
			}// the end of while loop

		} catch (InterruptedException e) { Thread.currentThread().interrupt(); } catch (IOException e) {
			// I/O and decode failures are both rethrown as `NetException`, so callers handle a
			// single network error type.
			throw new NetException("iping() receive fail", e);
		} catch (PduException e) {
			throw new NetException("iping() pdu fail", e);
		}
		
		return ibPdu;
	}

	/**
	 * data sender
	 */
	public boolean send(final byte[] buf) throws NetException, SysException{
		
		// Rejects a null buffer with `SysException` before the stream is touched.
		if( buf == null )
			throw new SysException("send() send buffer is not initiated.");

		if(dos == null){		
			throw new NetException("send() socket is not initiated.");
		}else{
			try{
				byte[] encBuf = null;
				byte[] header = null;
				byte[] cryptoBuf = null;
				// In encrypted mode the whole caller buffer is encrypted and prefixed with a new
				// `PT_CRYPTO` header carrying the ciphertext length. Header and ciphertext are
				// written as one contiguous buffer. In plain mode `buf` is written unchanged, so
				// it must already contain its own header.
				if(cryptoMethod == PduConst.CRYPTO_METHOD_AES){ // When AES256
					// Encrypt data
					encBuf = this.cipherAesEnc.doFinal(buf, 0);
					// make IB header
					header = new IBHeader(PduConst.PT_CRYPTO, encBuf.length).getHeader();
					// final packet buffer
					cryptoBuf = new byte[ header.length + encBuf.length ];
					System.arraycopy(header, 0, cryptoBuf, 0, header.length);
					System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);
					
					dos.write( cryptoBuf, 0, cryptoBuf.length );
				}else if( cryptoMethod == PduConst.CRYPTO_METHOD_SEED ){ // When SEED256
					// Encrypt data
					encBuf = cipherSeedEnc.doFinal(buf, 0);
					// make IB header
					header = new IBHeader(PduConst.PT_CRYPTO, encBuf.length).getHeader();
					// final packet buffer
					cryptoBuf = new byte[ header.length + encBuf.length ];
					System.arraycopy(header, 0, cryptoBuf, 0, header.length);
					System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);
					
					dos.write(cryptoBuf, 0, cryptoBuf.length);
				}else{ // When plain data
					dos.write( buf, 0, buf.length );
				}
				// Flushing pushes the frame out immediately instead of leaving it in the stream
				// buffer.
				dos.flush();
				if (logger.isTraceEnabled()) {
					logger.trace("send() plain send buffer[{}]: {}", buf.length-1, ByteUtil.byteToHex(buf, 1, buf.length-1));
				}
			} catch (IOException e) {
				throw new NetException("socket stream error: " + e.getMessage(), e);
			}
	
			return true;
		}
	}

	/**
	 * Receiver for getting message from the server socket
	 */
	public IBPdu receivePdu() throws NetException, SysException{
		// Reads exactly one frame with the same header, decrypt and decode steps as `iping`, but
		// sends nothing first.
		int pduType = 0;
		int pduSize = 0;
		byte[] headBuf = new byte[ 8 ]; 
		byte[] recvBuf = null;

		IBPdu ibPdu = null;
		
		try {
			// Reading header
			if(dis.readNBytes(headBuf, 0, 8) < 8){
				throw new NetException("Unable to receive results from the IB G/W server.");
			}

			pduType = ByteUtil.getInt(headBuf, 0 );
			pduSize = ByteUtil.getInt(headBuf, 4 );
			if( pduSize < 0 ){
				throw new NetException("invalid body size: " + pduSize);
			}

			if( logger.isDebugEnabled() )
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
			
			// Read body
			recvBuf = TcpUtil.readPacket( this.dis , pduSize);

			if (logger.isTraceEnabled()) {
				logger.trace("recv buffer[{}]: {}", recvBuf.length, LogUtil.getPacketDumpLog(recvBuf) );
			}

			if( pduType == PduConst.PT_CRYPTO ) { // When crypto data
				byte[] decbuf = null;
				if(cryptoMethod == PduConst.CRYPTO_METHOD_AES){ // When AES256
					decbuf = this.cipherAesDec.doFinal(recvBuf, 0);
				}else if(cryptoMethod == PduConst.CRYPTO_METHOD_SEED){ // When SEED256
					decbuf = this.cipherSeedDec.doFinal(recvBuf, 0);
				}
				pduType = ByteUtil.getInt(decbuf, 0 );
				pduSize = ByteUtil.getInt(decbuf, 4 );
				if( logger.isTraceEnabled() ) {
					logger.trace("receive() crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
					logger.trace("receive() crypto decrypted recv buffer[{}]: {}", decbuf.length, LogUtil.getPacketDumpLog(decbuf) );
				}
				checkBodySize(pduSize, decbuf.length - 8);
				ibPdu = checkPduType(pduType, decbuf, 8, pduSize);
			} else { // When plain data
				ibPdu = checkPduType(pduType, recvBuf, 0, pduSize);
			}
		}catch (InterruptedIOException e) {
			return null;
		}catch (IOException e) {
			throw new NetException("receive() receive fail.", e);
		} catch (PduException e) {
			throw new NetException("receive() pdu fail.", e);
		}
		return ibPdu;
	}
	
	/**
	 * checking body size against the available buffer length
	 */
	private static void checkBodySize(int bodySize, int available) throws PduException{
		// Rejects a body size that is negative or longer than the bytes actually available, for
		// example size 40 with 32 bytes available.
		if( bodySize < 0 || bodySize > available ){
			throw new PduException("invalid body size: " + bodySize);
		}
	}

	/**
	 * sorting pdu types according for three
	 */
	private IBPdu checkPduType(int type, byte[] buf, int offset, int bodyLen) throws PduException{
		// The type is stored before the switch, so `getPduType` reports it even when decoding
		// fails.
		pduType = type;
		IBPdu ibPdu = null;
		switch( type ){
			case PduConst.PT_RTA_MT_REPORT_REQ:
				
				// Both report types clear the inherited `pSesChkRes` field before decoding.
				this.pSesChkRes = null;
				
				IBPduMtReportReq pMTReportReq = new IBPduMtReportReq();
	
				pMTReportReq.setHeader( PduConst.PT_RTA_MT_REPORT_REQ, bodyLen );
				pMTReportReq.setBodyBuf( buf, offset, bodyLen );
				pMTReportReq.decodePacket();
				
				ibPdu = pMTReportReq;
				
				if(logger.isDebugEnabled())
					logger.debug("type: {}, report_code: {}",ByteUtil.intToHex(type), pMTReportReq.getMtReportCodeIB());
				break;
			case PduConst.PT_RTA_RCS_REPORT_REQ:
				
				this.pSesChkRes = null;
				IBPduRcsReportReq pRcsReportReq  = new IBPduRcsReportReq();
				
				pRcsReportReq.setHeader(PduConst.PT_RTA_RCS_REPORT_REQ, bodyLen);
				pRcsReportReq.setBodyBuf(buf, offset, bodyLen);
				pRcsReportReq.decodePacket();
				
				ibPdu = pRcsReportReq;
				
				if(logger.isDebugEnabled())
					logger.debug("type: {}, report_code: {}",ByteUtil.intToHex(type), pRcsReportReq.getRcsReportCodeIB());
				break;
			// The response object is a local variable that shadows the inherited `pSesChkRes`
			// field, so this case leaves that field as it was.
			case PduConst.PT_SESSION_CHECK_RES:
					
				IBPduSesChkRes pSesChkRes = new IBPduSesChkRes();
				
					pSesChkRes.setHeader( PduConst.PT_SESSION_CHECK_RES, bodyLen );
					pSesChkRes.setBodyBuf( buf, offset, bodyLen );
					pSesChkRes.decodePacket();
					
					ibPdu = pSesChkRes;
					
					if(logger.isDebugEnabled())
						logger.debug("type: {}",ByteUtil.intToHex(type));
				break;
			default:
				// For an unknown type the header values and the full buffer are logged before
				// throwing. Callers wrap the `PduException` in `NetException`.
				logger.error("type: {}, body_len: {}",ByteUtil.intToHex(type), bodyLen);
				
				logger.error("buf: {}",LogUtil.getPacketDumpLog(buf));
				
				throw new PduException("unexpected pdu type code: "+ByteUtil.intToHex(type));
		}	
		return ibPdu;
	}
	
	
	/**
	 * Socket Receiver
	 */
	@Deprecated
	public boolean receive() throws NetException, SysException{
		// Follows the same steps as `receivePdu` but discards the decoded PDU, so callers learn
		// what arrived only through `getPduType`. It returns false on a read timeout and true once
		// a frame has been decoded.
		int pduType = 0;
		int pduSize = 0;
		byte[] headBuf = new byte[ 8 ]; 
		byte[] recvBuf = null;

		try {
			// Reading header
			if(dis.readNBytes(headBuf, 0, 8) < 8){
				throw new NetException("Unable to receive results from the IB G/W server.");
			}

			pduType = ByteUtil.getInt(headBuf, 0 );
			pduSize = ByteUtil.getInt(headBuf, 4 );
			if( pduSize < 0 ){
				throw new NetException("invalid body size: " + pduSize);
			}

			if( logger.isDebugEnabled() )
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
			
			// Read body
			recvBuf = TcpUtil.readPacket( this.dis , pduSize);

			if (logger.isTraceEnabled()) {
				logger.trace("recv buffer[{}]: {}", recvBuf.length, LogUtil.getPacketDumpLog(recvBuf) );
			}

			if( pduType == PduConst.PT_CRYPTO ) { // When crypto data
				byte[] decbuf = null;
				if(cryptoMethod == PduConst.CRYPTO_METHOD_AES){ // When AES256
					decbuf = this.cipherAesDec.doFinal(recvBuf, 0);
				}else if(cryptoMethod == PduConst.CRYPTO_METHOD_SEED){ // When SEED256
					decbuf = this.cipherSeedDec.doFinal(recvBuf, 0);
				}
				pduType = ByteUtil.getInt(decbuf, 0 );
				pduSize = ByteUtil.getInt(decbuf, 4 );
				if( logger.isTraceEnabled() ) {
					logger.trace("receive() crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
					logger.trace("receive() crypto decrypted recv buffer[{}]: {}", decbuf.length, LogUtil.getPacketDumpLog(decbuf) );
				}
				checkBodySize(pduSize, decbuf.length - 8);
				checkPduType(pduType, decbuf, 8, pduSize);
			} else { // When plain data
				checkPduType(pduType, recvBuf, 0, pduSize);
			}
			
		}catch (InterruptedIOException e) {
			return false;
		}catch (IOException e) {
			throw new NetException("receive() receive fail.", e);
		} catch (PduException e) {
			throw new NetException("receive() pdu fail.", e);
		}
		
		return true;
	}		
}
