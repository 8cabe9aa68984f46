package ib.rta.net;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.LogUtil;
import ib.pdu.rta.IBHeader;
import ib.pdu.rta.IBPduRcsRes;
import ib.pdu.rta.IBPduSesChkRes;
import ib.pdu.rta.PduConst;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Class for handling IB pipe network operation : Sender only
 * 
 */
public class IBNetSendHandler extends IBNetRsHandler{

	private int pduType=0x00;
	private IBPduRcsRes pRcsRes = null;

	/*
	 * Constructor binding with destination address
	 */
	public IBNetSendHandler(String hostIp, int hostPort) throws UnknownHostException, IOException{
		super(hostIp, hostPort);
	}

	/**
	 * getting pdu type of the last received packet :
	 * - type_rcs_res(=0x01120006)
	 * - type_sess_chk_res(=0x01020010)
	 */
	public int getPduType(){
		return this.pduType;
	}

	/**
	 * getting the last received rcs response (set when the pdu type is 0x01120006)
	 */
	public IBPduRcsRes getPRcsRes(){
		return this.pRcsRes;
	}

	/**
	 * Sending a session check and receiving its response for checking Gateway alive
	 * 
	 * @return <code>true</code>, if the answer is a session check response
	 */
	public boolean ping() throws NetException{
		String clientMsgKey = Integer.toString( (int)(System.currentTimeMillis() / 1000L) );

		if(dos == null){
			throw new NetException("ping() socket is not initiated.");
		}
		try {
			this.pSesChkReq.clear();
			this.pSesChkReq.setClientMsgKey(clientMsgKey);
			byte[] sendBuf = this.pSesChkReq.encodePacket();

			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();
			if (logger.isTraceEnabled()) {
				logger.trace("ping() send buffer[{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf) );
			}

			receive();
		} catch (IOException e) {
			throw new NetException("ping() send fail", e);
		} catch (PduException e) {
			throw new NetException("ping() pdu fail", e);
		} catch (SysException e) {
			throw new NetException("ping() fail", e);
		}

		return pduType == PduConst.PT_SESSION_CHECK_RES;
	}

	/**
	 * data sender : buf is a send queue record, a crypto flag byte('Y'/'N') and the packet.<br>
	 * 'Y' with crypto method 1001(AES) or 1002(SEED) is sent encrypted in a crypto packet,
	 * otherwise the packet is sent plain without the flag byte.
	 */
	public boolean send(final byte[] buf) throws NetException, SysException{

		if( buf == null )
			throw new SysException("send() send buffer is not initiated.");

		if(dos == null){
			throw new NetException("send() socket is not initiated.");
		}
		try{
			if( buf[0] == 'Y' && (cryptoMethod == PduConst.CRYPTO_METHOD_AES || cryptoMethod == PduConst.CRYPTO_METHOD_SEED) ){
				byte[] encBuf = null;
				if(cryptoMethod == PduConst.CRYPTO_METHOD_AES){ // When AES256
					encBuf = this.cipherAesEnc.doFinal(buf, 1);
				}else{ // When SEED256
					encBuf = this.cipherSeedEnc.doFinal(buf, 1);
				}
				byte[] header = new IBHeader(PduConst.PT_CRYPTO, encBuf.length).getHeader();
				byte[] cryptoBuf = new byte[ header.length + encBuf.length ];
				System.arraycopy(header, 0, cryptoBuf, 0, header.length);
				System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);

				dos.write( cryptoBuf, 0, cryptoBuf.length );
			}else{ // When plain data
				dos.write( buf, 1, buf.length - 1 );
			}
			dos.flush();
			if (logger.isTraceEnabled()) {
				logger.trace("send() plain send buffer[{}]: {}", buf.length-1, ByteUtil.byteToHex(buf, 1, buf.length-1));
			}
		} catch (IOException e) {
			throw new NetException("socket stream error: " + e.getMessage(), e);
		}

		return true;
	}

	/**
	 * Socket Receiver : reads one packet (plain or crypto) and keeps its pdu type
	 */
	public boolean receive() throws NetException, SysException{
		int pduSize = 0;
		byte[] headBuf = new byte[ 8 ];
		byte[] recvBuf = null;
		int offset = 0;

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
				if(cryptoMethod == PduConst.CRYPTO_METHOD_AES){ // When AES256
					recvBuf = this.cipherAesDec.doFinal(recvBuf, 0);
				}else if(cryptoMethod == PduConst.CRYPTO_METHOD_SEED){ // When SEED256
					recvBuf = this.cipherSeedDec.doFinal(recvBuf, 0);
				}else{
					throw new NetException("crypto packet without crypto method: " + cryptoMethod);
				}
				if( recvBuf == null || recvBuf.length < 8 ){
					throw new NetException("invalid decrypted packet length.");
				}
				pduType = ByteUtil.getInt(recvBuf, 0 );
				pduSize = ByteUtil.getInt(recvBuf, 4 );
				if( pduSize < 0 || pduSize > recvBuf.length - 8 ){
					throw new NetException("invalid body size: " + pduSize);
				}
				offset = 8;
				if( logger.isTraceEnabled() ) {
					logger.trace("receive() crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
				}
			}

			switch( pduType ){
				case PduConst.PT_RTA_RCS_RES:
					this.pRcsRes = new IBPduRcsRes();
					this.pRcsRes.setHeader( PduConst.PT_RTA_RCS_RES, pduSize );
					this.pRcsRes.setBodyBuf( recvBuf, offset, pduSize );
					this.pRcsRes.decodePacket();
					if(logger.isDebugEnabled())
						logger.debug("type: {}, res_code: {}",ByteUtil.intToHex(pduType), this.pRcsRes.getMtResCode());
					break;
				case PduConst.PT_SESSION_CHECK_RES:
					IBPduSesChkRes pSesChkRes = new IBPduSesChkRes();
					pSesChkRes.setHeader( PduConst.PT_SESSION_CHECK_RES, pduSize );
					pSesChkRes.setBodyBuf( recvBuf, offset, pduSize );
					pSesChkRes.decodePacket();
					this.pSesChkRes = pSesChkRes;
					break;
				default:
					logger.error("unexpected type: {}, body_len: {}",ByteUtil.intToHex(pduType), pduSize);
					break;
			}
		}catch (IOException e) {
			throw new NetException("receive() receive fail.", e);
		} catch (PduException e) {
			throw new NetException("receive() pdu fail.", e);
		}

		return true;
	}
}
