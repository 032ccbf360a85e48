package se.galvilor.stoneridge.protocols;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles all the low level "streaming"-logic towards the VU module.
 */
public final class MessageTransmitter {
	
	/**
	 * All sends share requestBuffer, responseBuffer and lastTransmissionTimestamp with no locking,
	 * so calls on one instance must not overlap. Each send waits for P3, writes, then stamps the
	 * time. Each receive waits for P2, reads, and stamps the time again.
	 */
	private static final String LOG_TAG = "MessageTransmitter";
	
	/**
	 * {@code byte[]} buffer of length {@link ProtocolMessage#MAX_MESSAGE_SIZE} holding the latest
	 * message sent to the VU module.
	 */
	private final byte[] requestBuffer = new byte[ProtocolMessage.MAX_MESSAGE_SIZE];
	/**
	 * {@code byte[]} buffer of length {@link ProtocolMessage#MAX_MESSAGE_SIZE} holding the latest
	 * message received from the VU module.
	 */
	private final byte[] responseBuffer = new byte[ProtocolMessage.MAX_MESSAGE_SIZE];
	/**
     * {@code byte[]} buffer of length {@link ProtocolMessage#MAX_MESSAGE_SIZE} used for
     * intermediate storage of the latest message received from the VU module.
     */
    private final byte[] tmpBuffer = new byte[ProtocolMessage.MAX_MESSAGE_SIZE];
	
	/**
	 * The last response received from the VU module. Intended to be reused.
	 */
	private final ResponseData responseInfo = new ResponseData(this.responseBuffer);
	
	/**
	 * {@link Logger} that we use for logging.
	 */
	private final Logger log;
	
	/**
	 * {@link InputStream} from which responses are read.
	 */
	private final InputStream input;
	/**
	 * {@link OutputStream} to which all requests are written.
	 */
	private final OutputStream output;
	
	/**
	 * <code>timestamp</code> of the last transmission. Used so that we can read and write at a
	 * pace that is acceptable to the VU module.
	 */
	private long lastTransmissionTimestamp = 0L;
	
	/**
	 * Minimum time between a received message from VU and the next request to the VU.
	 */
	private static final int TIMEOUT_P2_MIN = 20;
	/**
	 * Minimum time between two subsequent sent requests to the VU.
	 */
	private static final int TIMEOUT_P3_MIN = 10;
	
	/**
	 * Minimum time to wait after requests that change the communication state of the VU.
	 */
	private static final int TIMEOUT_BAUD_RATE = 700;
	
	/**
	 * Extra slack time to add to P2 and P3 minimum lengths.
	 */
	private static final int REQUEST_TIMEOUT_DELTA = 50;
	
	/**
	 * Extra slack time to add to timeout when waiting for a response from the VU.
	 */
	private static final int RESPONSE_TIMEOUT_DELTA = 50;
	
	/**
	 * Returns a new {@link MessageTransmitter} object.
	 * 
	 * @param messageInput
	 *        {@link InputStream} from which responses are read
	 * @param messageOutput
	 *        {@link OutputStream} to which all requests are written
	 */
	public MessageTransmitter(final InputStream messageInput, final OutputStream messageOutput) {
		// Both streams are checked here so that a missing stream fails at construction rather than
		// at the first send or receive.
		if (messageInput == null) {
			throw new IllegalArgumentException("messageInput parameter cannot be null.");
		}
		
		if (messageOutput == null) {
			throw new IllegalArgumentException("messageOutput parameter cannot be null.");
		}
		
		this.log = Logger.getLogger(getClass().getName());
		
		this.input = messageInput;
		this.output = messageOutput;
	}
	
	// StartCommunication request/response
	
	/**
	 * Sends a <code>StartCommunication</code> request to the VU module.
	 * 
	 * <p>Always to be called before sending a <code>StartDiagnosticSession</code> request to the VU
	 * module.</p>
	 * 
	 * @throws IOException
	 */
	public void sendStartCommunicationRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing StartCommunicationRequest");
		}
		
		// The timestamp is taken after write returns. The next P3 or P2 wait is therefore counted
		// from the end of this write, not from its start.
		this.output.write(RequestMessage.getStartCommunicationRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// StartDiagnosticSession request/response
	
	/**
	 * Sends a <code>StartDiagnosticSession</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendStartDiagnosticSessionRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing StartDiagnosticSessionRequest");
		}
		
		this.output.write(RequestMessage.getStartDiagnosticSessionRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// UploadRequest request/response
	
	/**
	 * Sends an <code>UploadRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendUploadRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing UploadRequest");
		}
		
		this.output.write(RequestMessage.getUploadRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// OverviewDataRequest request/response
	
	/**
	 * Sends an <code>OverviewDataRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendOverviewRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing OverviewRequest");
		}
		
		this.output.write(RequestMessage.getOverviewDataRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// BaudRateChange request/response
	
	/**
	 * Sends a <code>BaudRateChange</code> request to the VU module.
	 * 
	 * @param baudRate
	 *        the baud rate to switch to
	 * 
	 * @throws IOException
	 */
	public void sendBaudRateChangeRequest(final byte baudRate) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing BaudRateChangeRequest");
		}
		
		// The request is built in the shared requestBuffer and only the first size bytes are
		// written. Bytes past size, left over from a longer earlier request, are never sent.
		final int size = RequestMessage.fillBaudRateChangeRequest(baudRate, this.requestBuffer, 0);
		
		this.output.write(this.requestBuffer, 0, size);
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// TransitionBaudRate request/response
	
	/**
	 * Sends a <code>TransitionBaudRate</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendTransitionBaudRateRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing TransitionBaudRateRequest");
		}
		
		this.output.write(RequestMessage.getTransitionBaudRateRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
		
		// The timestamp was just set, so almost no time has passed. This sleeps about 700 - 0 + 50
		// = 750 ms before returning, which gives the VU time to switch its communication state
		// before anything else is sent.
		pause(TIMEOUT_BAUD_RATE, REQUEST_TIMEOUT_DELTA);
	}
	
	// ActivitiesRequest request/response
	
	/**
	 * Sends an <code>ActivitiesRequest</code> request to the VU module.
	 * 
	 * @param date
	 *        the date for which data is required
	 * 
	 * @throws IOException
	 */
	public void sendActivitiesRequest(final Date date) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing ActivitiesRequest for date " + date.toGMTString());
		}
		
		final int size = RequestMessage.fillActivitiesRequest(DataTypeUtility.dateToInt(date),
                this.requestBuffer, 0);
		
		this.output.write(this.requestBuffer, 0, size);
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// EventsAndFaultsDataRequest request/response
	
	/**
	 * Sends an <code>EventsAndFaultsDataRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendEventsAndFaultsDataRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing EventsAndFaultsDataRequest");
		}
		
		this.output.write(RequestMessage.getEventsAndFaultsDataRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// DetailedSpeedDataRequest request/response
	
	/**
	 * Sends a <code>DetailedSpeedDataRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendDetailedSpeedDataRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing DetailedSpeedDataRequest");
		}
		
		this.output.write(RequestMessage.getDetailedSpeedDataRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// TechnicalDataRequest request/response
	
	/**
	 * Sends a <code>TechnicalDataRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendTechnicalDataRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing TechnicalDataRequest");
		}
		
		this.output.write(RequestMessage.getTechnicalDataRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// CardDataRequest request/response
	
	/**
	 * Sends a <code>CardDataRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendCardDataRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing CardDataRequest");
		}
		
		this.output.write(RequestMessage.getCardDataRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// InternalDiagnosticsDataRequest request/response
	
	/**
	 * Sends a <code>InternalDiagnosticsDataRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendInternalDiagnosticsDataRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing InternalDiagnosticsDataRequest");
		}
		
		this.output.write(RequestMessage.getInternalDiagnosticsDataRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// Acknowledge sub-message request/response
	
	/**
	 * Sends an <code>AcknowledgeSubMessage</code> request to the VU module.
	 * 
	 * @param returnSID
	 *        integer of corresponding return SID
	 * @param aknowledgeId
	 *        id of sub-message to acknowledge
	 * @throws IOException
	 */
	public void sendAcknowledgeSubMessage(final byte returnSID, final int aknowledgeId) throws IOException {
		
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		// A fresh 3-byte array is used here instead of requestBuffer. The layout is the return
		// SID, then the high and low byte of the id. Only the low 16 bits of the id are kept:
		// 0x1234 gives 0x12, 0x34, and 0x12345 gives 0x23, 0x45.
		final byte bytes[] = new byte[3];
		bytes[0] = returnSID;
		bytes[1] = (byte) (aknowledgeId >>> 8);
		bytes[2] = (byte) aknowledgeId;
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing AcknowledgeSubMessage");
		}
		this.output.write(RequestMessage.getAcknowledgeSubMessage(bytes));
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	//Transfer exit request/response
	
	/**
	 * Sends a <code>TransferExitRequest</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendTransferExitRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing TransferExitRequest");
		}
		this.output.write(RequestMessage.getTransferExitRequest());
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// StopCommunication request/response
	
	/**
	 * Sends a <code>StopCommunication</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendStopCommunicationRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing StopCommunicationRequest");
		}
		
		this.output.write(RequestMessage.getStopCommunicationRequest());
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	
	
	// DORIS START + K-LINE procedures
	
	// Start of cyclic transmission request from VU
	
	/**
	 * Sends a <code>RequestStartOfDorisKlineCyclicTransmission</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendDorisKlineCtrlStartRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing DorisKlineCtrlStartRequest");
		}

		this.output.write(RequestMessage.getDorisKlineCtrlStartRequest());

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
		
		// This request also changes the VU's communication state, so it gets the same 750 ms
		// settle wait as TransitionBaudRate.
		pause(TIMEOUT_BAUD_RATE, REQUEST_TIMEOUT_DELTA);
		
	}
	
	// Stop of cyclic transmission request from VU
	
	/**
	 * Sends a <code>RequestStopOfCyclicTransmission</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendDorisKlineCtrlStopRequest() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing DorisKlineCtrlStopRequest");
		}

		this.output.write(RequestMessage.getDorisKlineCtrlStopRequest());

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
		
		// Same 750 ms state-change wait as above.
		pause(TIMEOUT_BAUD_RATE, REQUEST_TIMEOUT_DELTA);
		
	}
	
	// Doris K-LINE request from VU
	

	/**
	 * Sends a <code>StartCyclicTransmission</code> request to the VU module.
	 * 
	 * @param rdi
	 *            (Record Dataidentifier) to tell VU which Doris-record to be
	 *            streamed.
	 * @throws IOException
	 */
	public void sendDorisKlineCyclicRequest(int rdi) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendDorisInfo for RDI "+ rdi);
		}

		final int size = RequestMessage.fillDorisKlineCyclicRequest(rdi,
				this.requestBuffer, 0);

		this.output.write(this.requestBuffer, 0, size);

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	// RS232 control
	
	// Start of cyclic transmission request from VU
		
		/**
		 * Sends a <code>StartRS232ControlRequest</code> request to the VU module.
		 * 
		 * @throws IOException
		 */
		public void sendDorisRS232CtrlStartRequest() throws IOException {
			// ensure we don't break 'p3 min' timing expectations
			ensureP3Interval();

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "writing sendDorisRS232CtrlRequest");
			}

			this.output.write(RequestMessage.getDorisRS232CtrlStartRequest());

			this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
			
			// Same 750 ms state-change wait as above.
			pause(TIMEOUT_BAUD_RATE, REQUEST_TIMEOUT_DELTA);
			
		}
		
		// Stop of cyclic transmission request from VU
		
		/**
		 * Sends a <code>StopRS232ControlRequest</code> request to the VU module.
		 * 
		 * @throws IOException
		 */
		public void sendDorisRS232CtrlStopRequest() throws IOException {
			// ensure we don't break 'p3 min' timing expectations
			ensureP3Interval();

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "writing sendDorisRS232CtrlStopRequest");
			}

			this.output.write(RequestMessage.getDorisRS232CtrlStopRequest());

			this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
			
			// Same 750 ms state-change wait as above.
			pause(TIMEOUT_BAUD_RATE, REQUEST_TIMEOUT_DELTA);
			
		}

	// Doris info request 
	/**
	 * Sends a Doris info request to the VU module.
	 * 
	 * @param klineID
	 * 				identifies the information that user wants to get from VU.
	 * @throws IOException
	 */
	public void sendDorisInfoRequest( byte klineID) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendDorisInfo for ID "+ klineID);
		}
 
		final int size = RequestMessage.fillDorisInfoRequest( klineID , requestBuffer, 0);

		this.output.write(this.requestBuffer, 0, size);

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	
	
	
	// Sending the key acquired from a seed to the VU
	
	/**
	 * 
	 * @param keyByte1
	 * 				first byte of the key.
	 * @param keyByte2
	 * 				second byte of the key.
	 * @throws IOException
	 */
	public void sendSecurityAccessKey( byte keyByte1, byte keyByte2) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendSecurityAccessKey" );
		}
 
		final int size = RequestMessage.fillSecurityAccessSendKey( keyByte1, keyByte2, requestBuffer, 0);

		this.output.write(this.requestBuffer, 0, size);

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	
	// Sending 'Read data by Identifier' to READ Kline DATA 
	
	/**
	 * 
	 * @param klineID
	 * 				information identifer, used for determine which 
	 * 				information that user wants to read from VU.
	 * @throws IOException
	 */
	
	public void sendKlineReadDataByIdentifier( int klineID) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendKlineReadDataByIdentifier for ID "+ klineID);
		}
 
		final int size = RequestMessage.fillReadDataByIdentifier( klineID , requestBuffer, 0);

		this.output.write(this.requestBuffer, 0, size);

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	
	

	// Sending 'write data by Identifier' to WRITE Kline DATA 
	
	/**
	 * 
	 * @param klineID
	 * 				information identifer, used for determine which 
	 * 				information that user wants to write to VU.
	 * @param klineValue
	 * 				the value of the information that VU will be writing.
	 * @throws IOException
	 */
	public void sendKlineWriteDataByIdentifier( int klineID, byte klineValue) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendKlineWriteDataByIdentifier for ID "+ klineID);
		}
 
		final int size = RequestMessage.fillWriteDataByIdentifier( klineID , klineValue, requestBuffer, 0);

		this.output.write(this.requestBuffer, 0, size);

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	

	// Sending 'write data by Identifier' to WRITE Kline DATA 
	
	/**
	 * 
	 * @param klineID
	 * 				information identifer, used for determine which 
	 * 				information that user wants to write to VU.
	 * @param klineValues
	 * 				array with each value as a byte, the values of the information that VU will be writing.
	 * @throws IOException
	 */
	public void sendKlineWriteDataByIdentifier( int klineID, byte[] klineValues) throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendKlineWriteDataByIdentifier (values) for ID "+ klineID);
		}
 
		final int size = RequestMessage.fillWriteDataByIdentifier( klineID , klineValues, requestBuffer, 0);

		this.output.write(this.requestBuffer, 0, size);

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
	}
	
	
	
	// StartECUProgramming request / response
	/**
	 * Sends a <code>StartECUProgramming</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendStartECUProgrammingSession() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendStartECUProgrammingSession");
		}

		this.output.write(RequestMessage.getStartECUProgrammingSession());

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();

		// Same 750 ms state-change wait as above, before the session can be used.
		pause(TIMEOUT_BAUD_RATE, REQUEST_TIMEOUT_DELTA);
	}
	
	// Request security access seed
	
	/**
	 * Sends a <code>RequestSecurityAccessSeed</code> request to the VU module.
	 * 
	 * @throws IOException
	 */
	public void sendRequestSecurityAccessSeed() throws IOException {
		// ensure we don't break 'p3 min' timing expectations
		ensureP3Interval();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "writing sendRequestSecurityAccessSeed");
		}

		this.output.write(RequestMessage
				.getSecurityAccessRequestSeedSystemSupplier());

		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();

		// Same 750 ms wait as above, applied before the seed response is read.
		pause(TIMEOUT_BAUD_RATE, REQUEST_TIMEOUT_DELTA);
	}
	
	// Receive
	
	/**
	 * Receives a single response message from the VU module as a {@link ResponseData} instance.
	 * 
	 * <p>Note that this method returns a reference to an internal {@link MessageTransmitter}
	 * {@link ResponseData} instance, which will be changed by future calls to this object, so
	 * consumer should either use or clone the data before the next call to this method!</p>
	 * 
	 * @return valid {@link ResponseData} instance containing received response data
	 * 
	 * @throws IOException
	 * @throws KwpTransmissionException
	 */
	public ResponseData receiveMessage() throws IOException,
			KwpTransmissionException {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "receiving message");
		}

		// P2 is measured from lastTransmissionTimestamp, which is normally the end of the last
		// send. Reading therefore starts no sooner than 20 ms after the request, plus 50 ms slack
		// whenever the 20 ms had not yet passed.
		ensureP2Interval();
		final int messageSize = readMessageToBuffer();

		// initialize object with message data
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "pre ResponseMessage.validateMessage");
		}

		// Validation looks only at the first messageSize bytes. Anything beyond that in
		// responseBuffer may still hold an older, longer message.
		final int validationResult = ResponseMessage.validateMessage(
				this.responseBuffer, 0, messageSize);

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "post ResponseMessage.validateMessage");
		}

		// 0 means the message is valid
		if (ResponseMessage.VALIDATION_RESULT_VALID != validationResult) {
			// The map holds responseBuffer itself, not a copy, so its contents change with the
			// next receive. A handler that needs the raw bytes must copy them before calling
			// receiveMessage again.
			final Map<String, Object> details = new HashMap<String, Object>();
			details.put("messageBuffer", this.responseBuffer);
			details.put("messageSize", messageSize);

			switch (validationResult) {
			case ResponseMessage.VALIDATION_RESULT_INVALID_HEADER: {
				details.put("reason", "invalid header structure");
				break;
			}
			case ResponseMessage.VALIDATION_RESULT_INVALID_SID: {
				details.put("reason", "invalid SID");
				break;
			}
			case ResponseMessage.VALIDATION_RESULT_INVALID_CHECKSUM: {
				details.put("reason", "invalid checksum");
				break;
			}
			// Any other non-zero code still throws, only without a "reason" entry.
			default:
				break;
			}

			throw new KwpTransmissionException(
					"Received message has invalid format", details);
		}

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ResponseMessage.fillResponseInfo");
		}

		// responseInfo wraps responseBuffer and is refilled in place. Every call returns the same
		// instance, so earlier results change too.
		ResponseMessage.fillResponseInfo(this.responseInfo,
				this.responseBuffer, 0, messageSize);

		return this.responseInfo;
	}
	
	/**
	 * Make sure that we have waited at least the 'P2 min' amount of time since our last
	 * transmission before reading the response.
	 */
	private void ensureP2Interval() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ensureP2Interval");
		}

		pause(TIMEOUT_P2_MIN, RESPONSE_TIMEOUT_DELTA);
	}

	/**
	 * Make sure that we have waited at least the 'P3 min' amount of time since our last
	 * transmission. This is the minimum amount of time that we need to wait before sending the next
	 * request.
	 */
	private void ensureP3Interval() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ensureP3Interval");
		}

		pause(TIMEOUT_P3_MIN, REQUEST_TIMEOUT_DELTA);
	}

	/**
	 * Method used to pause for a certain amount of time between the messages sent to the VU module.
	 * 
	 * <p>If no more than <code>minimumDuration</code> milliseconds have passed since
	 * {@link #lastTransmissionTimestamp}, pauses the current thread for the remaining time plus
	 * <code>timeoutDelta</code> milliseconds.</p>
	 * 
	 * @param minimumDuration
	 *        the minimum duration after {@link #lastTransmissionTimestamp} to wait
	 * @param timeoutDelta
	 *        additional number of milliseconds to wait
	 */
	private void pause(final int minimumDuration, final int timeoutDelta) {
		// uptimeMillis is monotonic, so changing the wall clock cannot shorten or stretch these
		// waits.
		final long timeNow = SystemClock.uptimeMillis();
		final long currentInterval = timeNow - this.lastTransmissionTimestamp;
		// P3 is 10 ms, so if 4 ms have passed the sleep is 10 - 4 + 50 = 56 ms. If more than the
		// minimum has already passed, there is no wait at all and the slack is not added either.
		if (currentInterval <= minimumDuration) {
			try {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "right before");
				}
				
				// should now be asleep for required number of ms
				Thread.sleep(minimumDuration - currentInterval + timeoutDelta);
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "right after");
				}
			} catch (final InterruptedException e) {
				final String message = "Thread interrupted while performing synchronization delay.";
				this.log.log(Level.WARNING, message, e);
				Log.w(LOG_TAG, message, e);
			}
		}
	}
	
	// Read methods
	
	/**
	 * Reads the message. Waits until it has been fully received and then returns this
	 * information.
	 * 
	 * @return the size of the read message
	 * 
	 * @throws IOException
	 *         if there is a low level transmission problem
	 * @throws KwpTransmissionException
	 *         if the received header or message has an incorrect size
	 */
	private int readMessageToBuffer() throws IOException, KwpTransmissionException {
		
		// receive the header bytes
		int bytes;
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG,
					"reading incoming message header");
		}
		
		bytes = readInput(0, ProtocolMessage.HEADER_SIZE);
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "incoming message header read; bytes: " + bytes);
		}
        
		// The time is stamped right after the header read and before the size check, so even a
		// short header restarts the P2/P3 timing.
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
		
		if (bytes != ProtocolMessage.HEADER_SIZE) {
			final Map<String, Object> details = new HashMap<String, Object>();
			details.put("bytesRead", bytes);
			throw new KwpTransmissionException("Incoming message had incorrect header size.", details);
		}
		
		// body length as given by the header
		final int bodyLength = DataTypeUtility.byteToInt(this.responseBuffer[ProtocolMessage.POS_LEN]);
		
		// must add one for checksum byte
		final int remainingMessageSize = bodyLength + ProtocolMessage.CHECKSUM_SIZE;
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG,
					"remainingMessageSize: " + remainingMessageSize);
		}
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG,
					"reading the rest of incoming message");
		}
		
		// The body and checksum go right after the 4-byte header. If len is read as 0..255, this
		// read ends at most at index 4 + 256 - 1 = 259, the last slot of the 260-byte
		// responseBuffer.
		bytes = readInput(ProtocolMessage.HEADER_SIZE, remainingMessageSize);
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG,
					"remaining message read; bytes: " + bytes);
		}
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
		
		// A short body read throws. Any bytes beyond len + 1 are not read here and remain in the
		// stream for the next receive.
		if (bytes != remainingMessageSize) {
			final Map<String, Object> details = new HashMap<String, Object>();
			details.put("bodyLength", bodyLength);
			details.put("remainingMessageSize", remainingMessageSize);
			details.put("bytesRead", bytes);
			throw new KwpTransmissionException("Incoming message had incorrect message size.", details);
		}
		
		this.lastTransmissionTimestamp = SystemClock.uptimeMillis();
		
		// For example, len 0x10 gives 4 + 16 + 1 = 21 bytes in total.
		return ProtocolMessage.HEADER_SIZE + remainingMessageSize;
	}
	
	/**
	 * Reads the specified number of bytes from the input into {@link #responseBuffer}.
	 * 
	 * @return the number of bytes written to {@link #responseBuffer}
	 * 
	 * @throws IOException
	 * @throws KwpTransmissionException
	 */
	private int readInput(final int offset, final int bytesToRead)
			throws IOException, KwpTransmissionException {
		
		return readInputToTmpBufferDirectly(offset, bytesToRead);
	}
	
	/**
	 * Reads the specified number of bytes from the input via {@link #tmpBuffer} into
	 * {@link #responseBuffer}, stopping early at end of stream.
	 * 
	 * @return the number of bytes written to {@link #responseBuffer}
	 * 
	 * @throws IOException
	 */
	private int readInputToTmpBufferDirectly(final int offset, final int bytesToRead)
		throws IOException {
		int bytesLeft = bytesToRead;
		int bytesRead = 0;
		
		try {
			int bytes = 0;
			
			while (bytesLeft > 0) {
				// Each read lands at the start of tmpBuffer and asks for at most bytesLeft bytes.
				// Copying to offset + bytesRead then puts partial reads back to back, never past
				// offset + bytesToRead.
				bytes = this.input.read(this.tmpBuffer, 0, bytesLeft);
				// At end of stream the loop stops early and returns the count so far. The callers
				// compare that count with the expected size and throw KwpTransmissionException
				// when it is short.
				if (bytes == -1) {
					break;
				}
				
				System.arraycopy(this.tmpBuffer, 0, this.responseBuffer, offset + bytesRead, bytes);
				
				bytesLeft -= bytes;
				bytesRead += bytes;
			}
			
			return bytesRead;
		} catch (final IOException e) {
			final String message = "IOException";
			this.log.log(Level.WARNING, message, e);
			if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
				Log.e(LOG_TAG, message, e);
			}
			// The IOException is rethrown unchanged after logging. Bytes already copied stay in
			// responseBuffer.
			throw e;
		}
	}
}
