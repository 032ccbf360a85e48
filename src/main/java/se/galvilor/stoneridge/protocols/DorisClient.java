/*
 * Sends K-line and RS-232 control, data-identifier read and write, subscription and
 * security-access requests through a MessageTransmitter, and decodes the replies into callbacks on
 * a DorisClientListener. Replies come either from a background thread started by
 * startResponsePolling, which loops on receiveMessage until stopped or until a read fails, or from
 * a single blocking waitForResponse call. Both paths pass each reply to notifyResponse. It
 * dispatches on the service ID and, for read-data replies, on the data identifier to choose text,
 * integer or time decoding. Listener callbacks therefore run on whichever thread did the
 * receiving.
 */
package se.galvilor.stoneridge.protocols;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DorisClient {

    private static final String LOG_TAG = "DorisClient";

    /**
     * notifyRdiResponse decodes the identifiers in this group as text. Every RDI constant after it
     * except RDI_TD is decoded as a big-endian integer.
     */
    public static final int RDI_SYSTEM_SUPPLIER_IDENTIFIER = 0xf18a;
    public static final int RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER = 0xf192;
    public static final int RDI_VEHICLE_IDENTIFICATION_NUMBER = 0xf190;
    public static final int RDI_VEHICLE_REGISTRATION_NUMBER = 0xf97e;
    public static final int RDI_SPEED_MEAN_FILTER_PARAMETERS = 0xfd90;

    public static final int RDI_REMOTE_DOWNLOAD_C_CAN_CONFIG = 0xfd81;
    public static final int RDI_CARD1_STATE = 0xfd83;
    public static final int RDI_C_CAN_DIAG_VARIANT = 0xfd60;
    public static final int RDI_CAN_TYPE_ON_C_CAN = 0xfd5f;
    public static final int RDI_CAN_ENABLE_ON_C_CAN = 0xfe23;
    public static final int RDI_DDS_STATUS = 0xfe20;
    public static final int RDI_OPT_CAN_MSG3 = 0xfd40;
    public static final int RDI_OPT_CAN_MSG4 = 0xfd41;

    public static final int RDI_FT_STATUS = 0xfe2f;
    public static final int RDI_WTPOA = 0xfe24;
    public static final int RDI_WTMINBT = 0xfe26;
    public static final int RDI_WTCUWWT = 0xfe27;
	public static final int RDI_WTCOWT = 0xfe28;
	public static final int RDI_WTCUDWT = 0xfe29;
	public static final int RDI_WTCUBT = 0xfe2a;
	public static final int RDI_D1FTREMIT = 0xfe2d;
	public static final int RDI_D1WTCOBT = 0xfe2c;
	public static final int RDI_D1REMDR = 0xfe31;
	public static final int RDI_D1FTMAXIT = 0xfe32;

	public static final int RDI_D1WS = 0xf903;
	public static final int RDI_D1TRS = 0xf906;
	public static final int RDI_CODT = 0xf923;
    public static final int RDI_CUBT = 0xf925;
    public static final int RDI_COAT = 0xf927;
    public static final int RDI_TCS1 = 0xf930;
    public static final int RDI_CU2WDT = 0xf938;
	public static final int RDI_TD = 0xf90b;
	
	public static final int RDI_CUDDT = 0xf99a;
    public static final int RDI_CUWDT = 0xf99b;
    public static final int RDI_D1NUM9DDT = 0xf9a0;
    public static final int RDI_TLSNDR = 0xf99c;
    public static final int RDI_TLSNWR = 0xf9a1;
    public static final int RDI_MINDR = 0xf9a3;
    public static final int RDI_MINWR = 0xf9a4;
    public static final int RDI_MDP = 0xf9a5;
    public static final int RDI_MDDT = 0xf9a6;
    public static final int RDI_CORT = 0xf9a2;
    public static final int RDI_D1RTOCBR = 0xf9c0;
    /**
     * Has the same value as RDI_DDS_STATUS, so a reply for this identifier takes the
     * RDI_DDS_STATUS path in notifyRdiResponse and cannot have a case label of its own in that
     * switch.
     */
    public static final int RDI_LEGISLATION = 0xfe20;
    
    public static final int RDI_D1NUMRDRP_SRE = 0xf9a7;
    public static final int RDI_D1NUMRDRP_ISO16844_2013 = 0xf9ab; 
    
    public static final int RDI_DDS_FORMAT = 0xfe34;
    
    /**
     * The two helpers below test a status value against these codes: 1 to 4 count as DDS on, and
     * only 3 and 4 count as DDS and WTD both on.
     */
    public static final int STATUS_DDS_OFF_WTD_OFF_WARN_OFF = 0;
    public static final int STATUS_DDS_ON_WTD_OFF_WARN_OFF = 1;
    public static final int STATUS_DDS_ON_WTD_OFF_WARN_ON = 2;
    public static final int STATUS_DDS_ON_WTD_ON_WARN_OFF = 3;
    public static final int STATUS_DDS_ON_WTD_ON_WARN_ON = 4;
    public static final int STATUS_DDS_OFF_WTD_OFF_WARN_ON = 5;
    public static final int STATUS_DDS_OFF_WTD_ON_WARN_OFF = 6;
    public static final int STATUS_DDS_OFF_WTD_ON_WARN_ON = 7;

    public static final int RDI_CARD1_STATE_DISABLED = 0x00;
    public static final int RDI_CARD1_STATE_ENABLED = 0x01;

    /**
     * Any code outside 1 to 4, including unknown values, gives false.
     */
    public static final boolean isDDSEnabled(final int ddsStatusCode) {
        return ddsStatusCode == STATUS_DDS_ON_WTD_OFF_WARN_OFF || ddsStatusCode == STATUS_DDS_ON_WTD_OFF_WARN_ON ||
               ddsStatusCode == STATUS_DDS_ON_WTD_ON_WARN_OFF || ddsStatusCode == STATUS_DDS_ON_WTD_ON_WARN_ON;
    }

    public static final boolean isDDSAndWTDEnabled(final int ddsStatusCode) {
        return ddsStatusCode == STATUS_DDS_ON_WTD_ON_WARN_ON ||
               ddsStatusCode == STATUS_DDS_ON_WTD_ON_WARN_OFF;
    }
    
	/**
	 * notifyResponse and notifyError call these on the receiving thread. Status values arrive as
	 * the raw status byte from the reply; this class does not map them onto STATUS_OK or
	 * STATUS_FAILED.
	 */
	public static interface DorisClientListener {

	    public static final int STATUS_OK     = 0;
	    public static final int STATUS_FAILED = 1;

	    void onRdiSubscribeResponse(final int status, final int rdi);

	    void onCurrentTimeResponse(final long currentVuTime);

		void onKlineControlResponse(final int status);

		void onRS232ControlResponse(final int status);
		
		void onRdiValueResponse(final int rdi, final int value);

		/**
		 * Receives the text identifiers; the int overload receives the numeric ones.
		 */
		void onRdiValueResponse(final int rdi, final String value);

		void onResponseError(final DorisError dorisError);
	}

	/**
	 * Describes a failed exchange, with errorCode telling which of the three cases occurred.
	 */
	public static final class DorisError {

	    /**
	     * Equal to Integer.MIN_VALUE; fills requestSid and negativeResponseCode when the error did
	     * not come from a negative reply.
	     */
	    public static final int NONE = 0x80000000;

	    public static final int ERR_TRANSMISSION_FAILURE = 0xf01;
		public static final int ERR_IO_FAILURE = 0xf02;
		public static final int ERR_NEGATIVE_RESPONSE = 0xf03;
		
		/**
		 * Null for ERR_NEGATIVE_RESPONSE, which comes from a decoded reply rather than a caught
		 * exception.
		 */
		public final Exception exception;
		public final int errorCode;
		public final int requestSid;
		public final int negativeResponseCode;
		
		private DorisError(final Exception e, final int errorCode, final int requestSid, final int negativeResponseCode) {
			this.exception = e;
			this.errorCode = errorCode;
			this.requestSid = requestSid;
			this.negativeResponseCode = negativeResponseCode;
		}
	}

	private final DorisClientListener listener;
	private final Thread pollingThread;
	private final MessageTransmitter transmitter;

	/**
	 * Volatile so that the polling thread sees the write from stopResponsePolling without other
	 * synchronization.
	 */
	private volatile boolean isPollingEnabled;

	/**
	 * The polling thread is created here but not started. The listener is checked after that, so a
	 * null listener throws before any I/O happens.
	 */
	public DorisClient(final InputStream messageInput, final OutputStream messageOutput, final DorisClientListener listener) {
		this.isPollingEnabled = false;
		this.pollingThread = new Thread() {

			@Override
			public void run() {
				DorisClient.this.performPollingLoop();
			}
		};

		if (listener == null) {
			throw new IllegalArgumentException("listener parameter cannot be null.");
		}

		this.listener = listener;
		this.transmitter = new MessageTransmitter(messageInput, messageOutput);
	}

	/**
	 * Can succeed only once per client, because Thread.start throws IllegalThreadStateException on
	 * a second call, including a call after stopResponsePolling.
	 */
	public void startResponsePolling() {
		this.isPollingEnabled = true;
		this.pollingThread.start();
	}

	/**
	 * Only clears the flag. The loop exits after its current receiveMessage returns, and that last
	 * reply is dropped rather than delivered.
	 */
	public void stopResponsePolling() {
		this.isPollingEnabled = false;
	}

	public void requestRDI(final int rdi) throws IOException {
		this.transmitter.sendKlineReadDataByIdentifier(rdi);
	}

	public void writeRDIValue(final int rdi, final byte value) throws IOException {
	    this.transmitter.sendKlineWriteDataByIdentifier(rdi, value);
	}

	public void writeRDIValues(final int rdi, final byte[] values) throws IOException {
	    this.transmitter.sendKlineWriteDataByIdentifier(rdi, values);
	}

	/**
	 * Requests the current VU internal time.
	 * @throws IOException
	 */
	public void requestCurrentTime() throws IOException {
	    // The reply to RDI_TD is decoded by parseDateTime and reaches onCurrentTimeResponse.
	    this.transmitter.sendKlineReadDataByIdentifier(RDI_TD);
	}

	public void startKlineControl() throws IOException {
		this.transmitter.sendDorisKlineCtrlStartRequest();
	}

	public void startECUProgrammingSession() throws IOException {
		this.transmitter.sendStartECUProgrammingSession();
	}

	public void requestSecurityAccessSeed() throws IOException {
	    this.transmitter.sendRequestSecurityAccessSeed();
	}

    public void stopKlineControl() throws IOException {
        this.transmitter.sendDorisKlineCtrlStopRequest();
    }

    public void stopRS232Control() throws IOException {
        this.transmitter.sendDorisRS232CtrlStopRequest();
    }

    public void startRS232Control() throws IOException {
        this.transmitter.sendDorisRS232CtrlStartRequest();
    }

    public void startRS232Communication() throws IOException {
        this.transmitter.sendStartCommunicationRequest();
    }

    public void sendSecurityAccessKey(final byte upper, final byte lower) throws IOException {
        this.transmitter.sendSecurityAccessKey(upper, lower);
    }

	/**
	 * Sends one cyclic request per identifier in array order, and does nothing for null or empty
	 * input. An IOException stops the loop and leaves later identifiers unsent. Each confirmation
	 * comes back later through onRdiSubscribeResponse.
	 */
	public void subscribeForRDI(final int[] rdis) throws IOException {
		if(rdis != null && rdis.length != 0) {
			for (int item : rdis) {
				this.transmitter.sendDorisKlineCyclicRequest(item);
			}
		}
	}

	/**
	 * A blocking one-shot alternative to the polling thread that reads from the same transmitter.
	 * It returns the reply after it has been dispatched to the listener, or null after a failure
	 * has been reported through onResponseError.
	 */
	public ResponseData waitForResponse() {
	    ResponseData response = null;
        try {
            response = this.transmitter.receiveMessage();
            this.notifyResponse(response);
        } catch(KwpTransmissionException e) {
            this.notifyError(new DorisError(e, DorisError.ERR_TRANSMISSION_FAILURE, DorisError.NONE, DorisError.NONE));
        } catch(IOException e) {
            this.notifyError(new DorisError(e, DorisError.ERR_IO_FAILURE, DorisError.NONE, DorisError.NONE));
        }
        return response;
	}

	/**
	 * Runs on pollingThread. Any receive failure is reported once and ends the loop, and with it
	 * the thread, even though isPollingEnabled is still true.
	 */
	private void performPollingLoop() {
		while(this.isPollingEnabled) {
			try {
				final ResponseData response = this.transmitter.receiveMessage();

				// Checked again because stopResponsePolling may have been called while
				// receiveMessage was blocking.
				if(this.isPollingEnabled) {
				    this.notifyResponse(response);
				}
			} catch(KwpTransmissionException e) {
				this.notifyError(new DorisError(e, DorisError.ERR_TRANSMISSION_FAILURE, DorisError.NONE, DorisError.NONE));
				break;
			} catch(IOException e) {
				this.notifyError(new DorisError(e, DorisError.ERR_IO_FAILURE, DorisError.NONE, DorisError.NONE));
				break;
			}
		}
	}

	/**
	 * Reads fixed byte offsets in the raw reply. Depending on the service, offset 5 holds a status
	 * byte, the first identifier byte, or the rejected request's SID. Unknown service IDs are
	 * ignored and produce no callback.
	 */
	private void notifyResponse(final ResponseData response) {
		final byte serviceId = response.getSID();
		final byte[] rawData = response.getRawData();

		switch(serviceId) {
		case ResponseMessage.SID_KLINE_CTRL_RESP: {
				final int statusCode = DataTypeUtility.byteToInt(rawData[0x05]);
				this.notifyKlineControlResponse(statusCode);
			}
			break;

		case ResponseMessage.SID_KLINE_CYCLIC_RESP: /* cyclic RDI subscription response */ {
				// The status is at offset 7, after the identifier, which is two big-endian bytes
				// at 5 and 6. For example, 0xFD then 0x83 gives 0xfd83, which is RDI_CARD1_STATE.
				final int status = DataTypeUtility.byteToInt(rawData[0x07]);
				final int rdi = DataTypeUtility.twoBytesToInt(rawData, 0x05);
				this.notifyRdiSubscribeResponse(status, rdi);
			}
			break;

		case ResponseMessage.SID_RS232_CTRL_RESP: {
		        final int statusCode = DataTypeUtility.byteToInt(rawData[0x05]);
		        this.notifyRS232ControlResponse(statusCode);
		    }
            break;

		case ResponseMessage.SID_READ_DATA_BY_IDENTIFIER_RESP: {
				final int rdi = DataTypeUtility.twoBytesToInt(rawData, 0x05);
				this.notifyRdiResponse(rawData, 0x07, rdi);
			}
			break;

		case ResponseMessage.SID_NEGATIVE: {
				final int requestSID = DataTypeUtility.byteToInt(rawData[0x05]);
				final int nrc        = DataTypeUtility.byteToInt(rawData[0x06]);
				// For example, bytes 0x22 and 0x31 at offsets 5 and 6 report request SID 0x22 with
				// negative response code 0x31.
				this.notifyError(new DorisError(null, DorisError.ERR_NEGATIVE_RESPONSE, requestSID, nrc));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * index points to the first data byte after the two identifier bytes. Both the text and
	 * integer cases take the data length as the length byte at ProtocolMessage.POS_LEN minus 3.
	 */
	private void notifyRdiResponse(final byte[] rawData, final int index, final int rdi) {
		switch (rdi) {
		case RDI_SYSTEM_SUPPLIER_IDENTIFIER: // Fall-through
		case RDI_VEHICLE_IDENTIFICATION_NUMBER: // Fall-through
		case RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER: // Fall-through
		case RDI_VEHICLE_REGISTRATION_NUMBER: // Fall-through
		case RDI_SPEED_MEAN_FILTER_PARAMETERS: // Fall-through
			{
		        // Each byte is cast straight to a char. For example, a length byte of 20 gives a
		        // 17-character string read from offset 7 onward.
		        final int len = DataTypeUtility.byteToInt(rawData[ProtocolMessage.POS_LEN]) - 3;
		        final StringBuilder sb = new StringBuilder();

                for(int i = 0; i < len; i++) {
                    final char c = (char) rawData[i + 0x07];
                    sb.append(c);
                }

				this.notifyRdiValue(rdi, sb.toString());
			}
			break;

		case RDI_D1WS:
		case RDI_D1TRS:
		case RDI_CODT:
		case RDI_CUBT:
		case RDI_COAT:
		case RDI_TCS1:
		case RDI_CU2WDT:
		case RDI_CUDDT:
		case RDI_CUWDT:
		case RDI_TLSNDR:
		case RDI_D1NUM9DDT:
		case RDI_TLSNWR:
		case RDI_CORT:
		case RDI_MINDR:
		case RDI_MINWR:
		case RDI_MDP:
		case RDI_MDDT:
		case RDI_D1NUMRDRP_SRE:
		case RDI_D1NUMRDRP_ISO16844_2013:
		case RDI_D1RTOCBR:
		case RDI_OPT_CAN_MSG3:
		case RDI_OPT_CAN_MSG4:
		case RDI_CAN_TYPE_ON_C_CAN:
		case RDI_C_CAN_DIAG_VARIANT:
		case RDI_REMOTE_DOWNLOAD_C_CAN_CONFIG:
		case RDI_CARD1_STATE:
		case RDI_DDS_STATUS: /* DDS status / legislation mode */
		case RDI_CAN_ENABLE_ON_C_CAN:
		case RDI_WTPOA:
		case RDI_WTMINBT:
		case RDI_WTCUWWT:
		case RDI_WTCOWT:
		case RDI_WTCUDWT:
		case RDI_WTCUBT:
		case RDI_D1WTCOBT:
		case RDI_D1FTREMIT:
		case RDI_FT_STATUS:
		case RDI_D1REMDR:
		case RDI_D1FTMAXIT:
		case RDI_DDS_FORMAT:
			{
			    // Data bytes combine big-endian: a length byte of 5 gives two data bytes, and 0x01
			    // 0x2C gives 300. bytesToInt asserts a length of 1 to 4.
			    final int dataLength = DataTypeUtility.byteToInt(rawData[ProtocolMessage.POS_LEN]) - 3;
			    final int val = DataTypeUtility.bytesToInt(rawData, index, dataLength);
				this.notifyRdiValue(rdi, val);
			}
			break;

		case RDI_TD:
		    /* Time data */
            {
                // Eight bytes from index are decoded using the time zone offset they carry, and
                // the millisecond result goes straight to the listener.
                final long currentVuTime = DataTypeUtility.parseDateTime(rawData, index);
                this.listener.onCurrentTimeResponse(currentVuTime);
            }
            break;

		// An identifier with no case here produces no callback, only an error log line.
		default:
		    if(Log.isLoggable(LOG_TAG, Log.ERROR)) {
		        Log.e(LOG_TAG, "Unexpected RDI response: " +rdi);
		    }
		}
	}

	private void notifyRdiSubscribeResponse(final int status, final int rdi) {
		this.listener.onRdiSubscribeResponse(status, rdi);
	}

	private void notifyRS232ControlResponse(final int status) {
	    this.listener.onRS232ControlResponse(status);
    }

	private void notifyKlineControlResponse(final int status) {
	    this.listener.onKlineControlResponse(status);
    }

	private void notifyRdiValue(final int rdi, final int value) {
		this.listener.onRdiValueResponse(rdi, value);
	}

	private void notifyRdiValue(final int rdi, final String val) {
		this.listener.onRdiValueResponse(rdi, val);
	}

	private void notifyError(final DorisError dorisError) {
		this.listener.onResponseError(dorisError);
	}

	/**
	 * Gives a short label for logging. Codes without a case, including the text identifiers,
	 * RDI_TCS1 and RDI_TD, fall back to decimal; for example, 0xf18a gives "61834".
	 */
	public static String getRdiNameForRdiCode(final int rdiCode) {
		switch (rdiCode) {
		case RDI_D1WS:
			return "D1WS";
		case RDI_D1TRS:
			return "D1TRS";
		case RDI_CODT:
			return "CODT";
		case RDI_CUBT:
			return "CUBT";
		case RDI_COAT:
			return "COAT";
		case RDI_CU2WDT:
			return "CU2WDT";
		case RDI_CUDDT:
			return "CUDDT";
		case RDI_CUWDT:
			return "CUWDT";
		case RDI_TLSNDR:
			return "TLSNDR";
		case RDI_D1NUM9DDT:
			return "D1NUM9DDT";
		case RDI_TLSNWR:
			return "TLSNWR";
		case RDI_MINDR:
			return "MINDR";
		case RDI_MINWR:
			return "MINWR";
		case RDI_MDP:
			return "MDP";
		case RDI_MDDT:
			return "MDDT";
		case RDI_D1NUMRDRP_SRE:
            return "D1NUMRDRP_SRE";
		case RDI_D1NUMRDRP_ISO16844_2013:
		    return "D1NUMRDRP_ISO16844_2013";
		case RDI_CORT:
			return "CORT";
		case RDI_D1RTOCBR:
			return "D1RTOCBR";
		case RDI_CARD1_STATE:
			return "CARD1_STATE";
		case RDI_WTPOA:
			return "WTPOA";
		case RDI_WTMINBT:
			return "WTMINBT";
		case RDI_WTCUWWT:
			return "WTCUWWT";
		case RDI_WTCOWT:
		    return "WTCOWT";
		case RDI_WTCUDWT:
		    return "WTCUDWT";
        case RDI_WTCUBT:
            return "WTCUBT";
        case RDI_D1WTCOBT:
            return "D1WTCOBT";
        case RDI_D1FTREMIT:
            return "D1FTREMIT";
        case RDI_FT_STATUS:
            return "FT_STATUS";
        case RDI_D1REMDR:
            return "D1REMDR";
        case RDI_D1FTMAXIT:
            return "D1FTMAXIT";
        case RDI_DDS_FORMAT:
            return "RDI_DDS_FORMAT";
        
		default:
			return Integer.toString(rdiCode);
		}
	}
}
