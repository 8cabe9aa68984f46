/*
 * Base class for network handlers that holds the encryption state and runs the client
 * authentication exchange. Construction creates an encrypt/decrypt pair of AES ciphers and of SEED
 * ciphers, using the 256 variants when `RtaController.auCryptoKeySize` is 32. `setCryptoInfo`
 * binds the session key and selects the method that subclasses check in their `send` and
 * `receive`. `sendAuth` writes the request stored through `setPAuthClientReq`, and `receiveAuth`
 * reads the reply, plain or encrypted, into `pAuthClientRes`. An encrypted reply can only be
 * decoded after `setCryptoInfo` has initialized the AES decryptor.
 */
package ib.rta.net;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEED256Cipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.rta.IBPduAuthClientReq;
import ib.pdu.rta.IBPduAuthClientRes;
import ib.pdu.rta.PduConst;
import ib.rta.controller.RtaController;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * @description IB pipe service network operations abstract class
 * 
 */
public abstract class IBNetRsHandler extends IBNetHandler{
	/**
	 * The session key as passed to `setCryptoInfo`; the array reference is kept as given.
	 */
	protected byte[] sk = null;
	/**
	 * Starts as `CRYPTO_METHOD_NONE`, so subclasses send and receive plain frames until
	 * `setCryptoInfo` selects a method.
	 */
	protected int cryptoMethod = PduConst.CRYPTO_METHOD_NONE;
	/**
	 * Separate encrypt and decrypt instances are kept for each algorithm, because each is
	 * initialized for one direction.
	 */
	protected IBSymmAESCipher cipherAesEnc = null;
	protected IBSymmAESCipher cipherAesDec = null;
	protected IBSymmSEEDCipher cipherSeedEnc = null;
	protected IBSymmSEEDCipher cipherSeedDec = null;
	/**
	 * Auth request to be written by `sendAuth`; it must be set before that call.
	 */
	protected IBPduAuthClientReq pAuthClientReq = null;
    /**
     * Replaced with a newly decoded object on each successful `receiveAuth`.
     */
    protected IBPduAuthClientRes pAuthClientRes = null;

	/**
	 * Builds the ciphers without connecting, unlike the host/port constructor.
	 */
	public IBNetRsHandler(){
		this._createCipher();
	}
	
	public IBNetRsHandler(String hostIp, int hostPort)  throws UnknownHostException, IOException{
		super(hostIp, hostPort);
		this._createCipher();
	}

	/**
	 * cryptograph operation objects Creating according for cryptograph type
	 */
	private void _createCipher(){
		// The key size is read once at construction. Changing `auCryptoKeySize` later does not
		// swap the cipher classes already created.
		if( RtaController.auCryptoKeySize == 32 ) {
			// When using SymmAES256Cipher
			this.cipherAesEnc = new IBSymmAES256Cipher();
			this.cipherAesDec = new IBSymmAES256Cipher();
			this.cipherSeedEnc = new IBSymmSEED256Cipher();
			this.cipherSeedDec = new IBSymmSEED256Cipher();
		} else {
			this.cipherAesEnc = new IBSymmAESCipher();
			this.cipherAesDec = new IBSymmAESCipher();
			this.cipherSeedEnc = new IBSymmSEEDCipher();
			this.cipherSeedDec = new IBSymmSEEDCipher();
		}
	}

	/**
	 * @param sk
	 *            Binding SessionKey and Cipher initialization
	 * @param cryptoMethod
	 *            cryptograph method
	 */
	public void setCryptoInfo(byte[] sk, int cryptoMethod) throws SysException {
		// The AES pair is always initialized with the key, even when the method is SEED or none,
		// and the SEED pair only when the method is SEED. This keeps AES ready for `receiveAuth`,
		// which decrypts with AES regardless of method.
		this.sk = sk;
		this.cipherAesEnc.init(true, this.sk);
		this.cipherAesDec.init(false, this.sk);
		this.cryptoMethod = cryptoMethod;
		if (this.cryptoMethod == PduConst.CRYPTO_METHOD_SEED) {
			this.cipherSeedEnc.init(true, this.sk);
			this.cipherSeedDec.init(false, this.sk);
		}
	}
	
	/**
	 * @param sk
	 *            Binding SessionKey and Cipher initialization
	 * @param cryptoMethod
	 *            cryptograph method
	 * @param paddingMethodForAES256
	 *            using cryptography : padding method of when AES256
	 */
	public void setCryptoInfo(byte[] sk, int cryptoMethod
			, String paddingMethodForAES256) throws SysException {
		this.sk = sk;
		// The padding argument is only passed when the objects are the 256 variants, which happens
		// only if `auCryptoKeySize` was 32 at construction. Otherwise it is ignored.
		if( cipherAesEnc instanceof IBSymmAES256Cipher ){
			this.cipherAesEnc.init(true, this.sk, paddingMethodForAES256);
			this.cipherAesDec.init(false, this.sk, paddingMethodForAES256);
		}else{
			this.cipherAesEnc.init(true, this.sk);
			this.cipherAesDec.init(false, this.sk);
		}
		this.cryptoMethod = cryptoMethod;
		if (this.cryptoMethod == PduConst.CRYPTO_METHOD_SEED) {
			this.cipherSeedEnc.init(true, this.sk);
			this.cipherSeedDec.init(false, this.sk);
		}
	}
	
	/**
     * Set IBPduAuthClientReq
     * @param pAuthClientReq
     */
    public void setPAuthClientReq( IBPduAuthClientReq pAuthClientReq ){
        this.pAuthClientReq = pAuthClientReq;
    }
    
    /**
     * get IBPduAuthClientReq
     * @return
     */
    public IBPduAuthClientReq getPAuthClientReq(){
        return this.pAuthClientReq;
    }
    
    /**
     * Set IBPduAuthClientRes
     * @param pAuthClientRes
     */
    public void setPAuthClientRes( IBPduAuthClientRes pAuthClientRes ){
        this.pAuthClientRes = pAuthClientRes;
    }
    
    /**
     * get IBPduAuthClientRes
     * @return
     */
    public IBPduAuthClientRes getPAuthClientRes(){
        return this.pAuthClientRes;
    }

    /**
     * To do authorization, send the auth client request to server
     * 
     * @return <code>true</code>, if the request is sent
     * 
     * @throws NetException
     *             exception occurs during network operation
     */
    public boolean sendAuth() throws NetException, SysException{
        // A missing request fails with `SysException` before anything is written.
        if( this.pAuthClientReq == null ){
            throw new SysException("send buffer is not initiated.");
        }

        byte[] sendBuf = this.pAuthClientReq.encodePacket();
        
        try {
            // The auth request is always written unencrypted, whatever `cryptoMethod` is set to.
            this.dos.write(sendBuf, 0, sendBuf.length);
            this.dos.flush();
            if( logger.isTraceEnabled() )
                logger.trace("send buffer auth_client_req[{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf) );
        } catch (IOException e) {
            throw new NetException("auth_client_req send fail.", e);
        }
                
        return true;
    }
    
    /**
     * get authorization result from server 
     * 
     * @return <code>true</code>, if succeed to get authorization result
     * 
     * @throws NetException
     *             exception occurs during network operation
     */
    public boolean receiveAuth() throws NetException, SysException{
        int pduType = 0;
        int pduSize = 0;
        byte[] headBuf = new byte[ 8 ]; 
        byte[] recvBuf = null;
        
        try {
            // Reading header
            if( (this.dis.readNBytes(headBuf, 0, 8)) < 8 ){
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

            if( logger.isDebugEnabled() )
                logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);

            // A plain reply uses the whole body read, with the outer type and size as its header.
            if (pduType == PduConst.PT_AUTH_CLIENT_RES ){ // when plain data
                this.pAuthClientRes = new IBPduAuthClientRes();
                this.pAuthClientRes.setHeader( pduType, pduSize );
                this.pAuthClientRes.setBodyBuf( recvBuf );
                this.pAuthClientRes.decodePacket();
                logger.debug("auth_client_res: {}", this.pAuthClientRes.getAuthClientRes() );
            }else if( pduType == PduConst.PT_CRYPTO ){ // when crypto data
                // An encrypted reply is always decrypted with AES, even when SEED is selected. The
                // plaintext must hold at least the 8-byte inner header.
                byte[] decbuf = this.cipherAesDec.doFinal(recvBuf, 0);
                if( decbuf == null || decbuf.length < 8 ){
                    throw new NetException("invalid decrypted packet length.");
                }
                pduType = ByteUtil.getInt(decbuf, 0 );
                pduSize = ByteUtil.getInt(decbuf, 4 );
                if( logger.isDebugEnabled() ) {
                    logger.debug("crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
                }
                if ( logger.isTraceEnabled() ) {
                    logger.trace("crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf) );
                }
                this.pAuthClientRes = new IBPduAuthClientRes();
                this.pAuthClientRes.setHeader( pduType, pduSize );
                // The body is taken as every decrypted byte after the inner header, not the inner
                // size; for example a 48-byte plaintext gives a 40-byte body.
                this.pAuthClientRes.setBodyBuf( decbuf, 8 , decbuf.length - 8 );
                this.pAuthClientRes.decodePacket();
                if( logger.isDebugEnabled() )
                    logger.debug("auth_client_res: {}", this.pAuthClientRes.getAuthClientRes() );
            }else{
                // Any other type fails with `SysException` directly, not wrapped in `NetException`
                // as I/O errors are.
                throw new SysException("unexpected pdu type code: "+ByteUtil.intToHex(pduType));
            }
        }catch (IOException e) {
            throw new NetException("auth_client_res receive fail.", e);
        }

        return true;
    }

    
	/**
	 * Subclasses send and receive frames through these two methods, using the cipher state held
	 * here.
	 */
	public abstract boolean send(byte[] buf) throws NetException, SysException;
	public abstract boolean receive() throws NetException, SysException;
}
