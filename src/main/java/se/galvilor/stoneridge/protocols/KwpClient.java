package se.galvilor.stoneridge.protocols;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allows tachograph data downloads through a KWP connection.
 */
public class KwpClient {

	/* ================================================
	 * Constants
	 * ================================================
	 */

    /**
     * The default value for whether the high baudrate is used to download tachograph data.
     */
    public static final boolean DEFAULT_USE_HIGH_BAUDRATE = true;

    /** Negative response code: conditions not correct or request sequence error. */
    public static final byte NEGATIVE_CONDITIONS_OR_SEQUENCE = 0x22;

    /** Negative response code: data not available. */
    public static final byte NEGATIVE_DATA_NOT_AVAILABLE = (byte) 0xFA;

    /** Negative response code: general reject. */
    public static final byte NEGATIVE_GENERAL_REJECT = 0x10;

    /** Negative response code: incorrect message length. */
    public static final byte NEGATIVE_INCORRECT_MESSAGE_LENGTH = 0x13;

    /** Negative response code: request out of range. */
    public static final byte NEGATIVE_REQUEST_OUT_OF_RANGE = 0x31;

    /** Negative response code: response pending. */
    public static final byte NEGATIVE_RESPONSE_PENDING = 0x78;

    /** Negative response code: service not supported. */
    public static final byte NEGATIVE_SERVICE_NOT_SUPPORTED = 0x11;

    /** Negative response code: sub function not supported. */
    public static final byte NEGATIVE_SUB_FUNCTION_NOT_SUPPORTED = 0x12;

    /** Negative response code: upload not accepted. */
    public static final byte NEGATIVE_UPLOAD_NOT_ACCEPTED = 0x50;

    /** Record data identifier of the system supplier ECU hardware number. */
    public static final int RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER = 0xF192;

    /** Record data identifier of the system supplier identifier. */
    public static final int RDI_SYSTEM_SUPPLIER_IDENTIFIER = 0xF18A;

    /** Record data identifier of the vehicle identification number. */
    public static final int RDI_VEHICLE_IDENTIFICATION_NUMBER = 0xF190;

    /** Record data identifier of the vehicle registration number. */
    public static final int RDI_VEHICLE_REGISTRATION_NUMBER = 0xF97E;

    /* ================================================
     * Static variables
     * ================================================
     */

    private static final String LOG_TAG = "KwpClient";

    /**
     * This delay in milliseconds is used to sycnhroniacze communications between the client and tachograph unit.
     */
    private static final long INITIAL_DELAY = 500; // time in milliseconds

    /**
     * This delay in milliseconds is used to sycnhroniacze communications between the client and tachograph unit when a call for request
     * follows a communication failure on a clients side.
     */
    private static final long FAILURE_DELAY = 5000; // time in milliseconds

    /**
     * Extra time in milliseconds added to every synchronization delay.
     */
    private static final int DELAY_DELTA = 50; // time in milliseconds

    /** Time in milliseconds to wait for a response from the tachograph unit. */
    private static final long TIMEOUT_P2 = 2500;

    /** Extended time in milliseconds to wait for a response from the tachograph unit. */
    private static final long TIMEOUT_P3 = 6500;

    /** Number of request attempts after which the communication with the tachograph unit is declared failed. */
    private static final int REQUEST_ATTEMPTS = 3;

    /** Size in bytes of the sub message index preceding the payload data of a sub message. */
    private static final int SUB_MESSAGE_INDEX_SIZE = 2;

    /** Regular expression used to extract major and minor revision numbers from the tachograph unit's revision string. */
    private static final String STONERIDGE_REVISION_REGEX = "^\\d*\\w(\\d)\\.(\\d)$";

    /** A sub-string defining that the supplier of the tachograph unit. */
    private static final String STONERIDGE_SUPPLIER_MARKER = "stoneridge";

    /**
     * The Stoneridge minimal software revision number, starting from which the 'high' baudrate is supported by the unit.
     */
    private static final int MIN_SR_REV_FOR_HIGH_BAUDRATE = 71;

    /* ================================================
     * Member variables
     * ================================================
     */

    private final Logger log;

    /** A time at which the last client-end communication activity was performed. */
    private long lastActivityTimestamp;

    private final KwpClientListener listener;

    private final MessageTransmitter transmitter;

    private final DownloadProgressCalculator progressCalculator = new DownloadProgressCalculator();

    private final DownloadNotification downloadNotification = new DownloadNotification();

    private final ProgressNotification progressNotification = new ProgressNotification();

    /**
     * Guards isInProgress and the cancel flag against concurrent callers.
     */
    private final Object syncRoot = new Object();

    /** Measures response timeouts while a download batch is run. */
    private TimeoutThread timeoutThread = new TimeoutThread();

    /**
     * Regular expression pattern used to extract major and minor revision numbers from the tachograph unit's revision string.
     */
    private final static Pattern StoneridgeRevisionPattern = Pattern
            .compile(STONERIDGE_REVISION_REGEX, Pattern.CASE_INSENSITIVE);


    /** Determines whether high baudrate option can be used to download tachograph data. Its value is defined during the communication
     * negotiation and by default set to true. */
    private boolean useHighBaudrate = DEFAULT_USE_HIGH_BAUDRATE;

    /**
     * Cleared by the first beginSession, so only the first batch waits INITIAL_DELAY.
     */
    private boolean isFirstLaunch = true;

    /**
     * Set when ending a batch fails. The next beginSession then waits FAILURE_DELAY.
     */
    private boolean lastActivityFailed = false;

    private boolean isInProgress = false;

    private boolean communicationStarted = false;

    private boolean uploadStarted = false;

    /**
     * Volatile because cancel and the timeout thread set it from other threads while the download
     * thread reads it.
     */
    private volatile boolean isCanceled = false;


    /* ================================================
     * Constructor
     * ================================================
     */

    /**
	 * Creates a new client to access data of a tachograph unit. This instance is designed to communicate with a unit for a single
	 * download request.
	 *
	 * @param in
	 *            the input stream through which messages are received
	 * @param out
	 *            the output stream used to send messages
	 * @param listener
	 *            the object that will be notified when data become available
	 */
    public KwpClient(InputStream in, OutputStream out, KwpClientListener listener) {
        // Every data and progress notice goes to the listener without a null check, so a listener
        // is required.
        if (listener == null) {
            throw new IllegalArgumentException("listener parameter cannot be null.");
        }
        this.log = Logger.getLogger(this.getClass().getName());

        this.transmitter = new MessageTransmitter(in, out);
        this.listener = listener;

        // The first batch waits until INITIAL_DELAY has passed since this client was created,
        // because the clock starts here.
        this.lastActivityTimestamp = SystemClock.uptimeMillis();
    }

    /* ================================================
     * Public methods
     * ================================================
     */

	/**
	 * Performs a selection of download requests based on the type of each item in the given list.
	 *
	 * @param downloadBatch
	 *            a list of download commands handled by the method
	 * @param rdiValuesMap
	 *            a map whose keys are the record data identifiers to read; their values are filled in by the method
	 */
    public final void downloadBatch(List<BatchCommand> downloadBatch, Map<Integer, String> rdiValuesMap) throws KwpNegativeResponseException,
            KwpMessagingException, IOException, KwpClientBusyException {

        // The busy check and setting the flag both happen under syncRoot, so two callers cannot
        // both pass. The flag is cleared in the outer finally, so a failed batch also frees the
        // client.
        synchronized (this.syncRoot) {
            if (this.isInProgress)
                throw new KwpClientBusyException();
            this.isInProgress = true;
        }

        // The timeout thread reports only while a measurement is armed. It is stopped in the outer
        // finally whatever the outcome, so each batch starts a new one.
        this.timeoutThread = new TimeoutThread();
        this.timeoutThread.start();
        // Both flags are cleared for each batch, so negotiateExit and negotiateStop only close
        // what this batch opened.
        this.communicationStarted = false;
        this.uploadStarted = false;
        // A cancel made before this call is discarded.
        this.isCanceled = false;
        try {
            beginSession();
            this.progressCalculator.setup(downloadBatch);
            preDownload(rdiValuesMap);
            for (BatchCommand current : downloadBatch) {
                // Null entries are skipped without any notification.
                if (null != current) {
                    this.notifyProgress();
                    negotiateData(current);
                    // The type is set after negotiation because handleResponse and
                    // handleNegativeResponse overwrite it with the TRTP of each reply.
                    // postDownload then reports the end under the command's own type.
                    this.downloadNotification.setDownloadType(current.getType());
                    // This is sent for every non-null command, including types that negotiateData
                    // ignores and commands cut short by cancel.
                    postDownload();
                }
            }
            try {
                // Exit runs before stop, so the transfer is closed inside the communication that
                // is still open. Neither step checks isCanceled, so a canceled batch still tries
                // to close the session.
                negotiateExit();
                negotiateStop();
                this.lastActivityFailed = false;
            } catch (IOException e) {
                final String MSG = "IOException caught while finalizing communication";
                this.log.log(Level.SEVERE, MSG, e);
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, MSG, e);
                }
                // Only failures at this stage make the next batch wait FAILURE_DELAY first.
                this.lastActivityFailed = true;
                throw e;
            } catch (KwpNegativeResponseException e) {
                final String MSG = "KwpNegativeResponseException caught while finalizing communication";
                this.log.log(Level.SEVERE, MSG, e);
                Log.e(LOG_TAG, MSG, e);
                this.lastActivityFailed = true;
                throw e;
            } catch (KwpMessagingException e) {
                final String MSG = "KwpMessagingException caught while finalizing communication";
                this.log.log(Level.SEVERE, MSG, e);
                Log.e(LOG_TAG, MSG, e);
                this.lastActivityFailed = true;
                throw e;
            } finally {
                // The timestamp is taken at the end of every batch, success or not, so the next
                // batch's delays count from here.
                this.lastActivityTimestamp = SystemClock.uptimeMillis();
                // The done step is reported even when finalizing failed and the exception is rethrown.
                this.progressNotification.setProgressStepID(ProgressNotification.PROGRESS_STEP_DONE); // Download complete!
                this.notifyProgress();
            }
        } finally {
            this.timeoutThread.stopRunning();
            synchronized (this.syncRoot) {
                this.isInProgress = false;
            }
        }
    }

    /**
     * Cancels the currently run commands. This method should only be invoked if there is a command in progress.
     */
    public final void cancel() {
        synchronized (this.syncRoot) {
            // This only raises the flag. Running steps see it at their next check and return
            // quietly, without an exception. A blocking receive already in progress is not
            // interrupted.
            this.isCanceled = true;
        }
    }

    /* ================================================
     * Protected methods
     * ================================================
     */

    /**
     * Attempts to stop the RS232 unit.
     *
     * @throws IOException
     *             if a transcation to the tachograph failed
     */
    protected final void negotiateRS232CtrlStopRequest() throws KwpTransmissionException, IOException {

        this.transmitter.sendDorisRS232CtrlStopRequest();

        // The timeout is armed after sending and disarmed once a reply is read. If nothing arrives
        // within P2, the timeout thread cancels the download and informs the listener.
        this.measureTimeout(TIMEOUT_P2);

        ResponseData data = this.transmitter.receiveMessage();

        this.stopMeasuringTimeout();

        final byte[] buffer = data.getRawData();

        // The reply is accepted only with 0x42 at index 4 and 0x00 at index 5. Anything else is a
        // transmission failure, which preDownload turns into a messaging failure.
        if ((buffer[4] != ResponseMessage.SID_RS232_CTRL_RESP) || (buffer[5] != (byte) 0x00)) {
            throw new KwpTransmissionException("Illegal response on RS232CtrlStopRequest");
        }
    }

    /**
     * Attempts to start the RS232 unit.
     *
     * @throws IOException
     *             if a transcation to the tachograph failed
     */
    protected final void negotiateRS232CtrlStartRequest() throws IOException, KwpTransmissionException {

        this.transmitter.sendDorisRS232CtrlStartRequest();

        this.measureTimeout(TIMEOUT_P2);

        ResponseData data = this.transmitter.receiveMessage();

        this.stopMeasuringTimeout();

        final byte[] buffer = data.getRawData();

        if ((buffer[4] != ResponseMessage.SID_RS232_CTRL_RESP) || (buffer[5] != (byte) 0x00)) {
            throw new KwpTransmissionException("Illegal response on RS232CtrlStopRequest");
        }
    }

    /**
     * Attempts to start the K line unit.
     *
     * @throws IOException
     *             if a transcation to the tachograph failed
     */
    protected final void negotiateKlineCtrlStartRequest() throws IOException, KwpTransmissionException {

        this.transmitter.sendDorisKlineCtrlStartRequest();

        this.measureTimeout(TIMEOUT_P2);

        ResponseData data = this.transmitter.receiveMessage();

        this.stopMeasuringTimeout();

        final byte[] buffer = data.getRawData();

        // The K line replies are checked for 0x40 at index 4 and 0x00 at index 5.
        if ((buffer[4] != ResponseMessage.SID_KLINE_CTRL_RESP) || (buffer[5] != (byte) 0x00)) {
            throw new KwpTransmissionException("Illegal response on KlineCtrlStartRequest");
        }
    }

    /**
     * Attempts to stop the K line unit.
     *
     * @throws IOException
     *             if a transcation to the tachograph failed
     */
    protected final void negotiateKlineCtrlStopRequest() throws IOException, KwpTransmissionException {

        this.transmitter.sendDorisKlineCtrlStopRequest();

        this.measureTimeout(TIMEOUT_P2);

        ResponseData data = this.transmitter.receiveMessage();

        this.stopMeasuringTimeout();

        final byte[] buffer = data.getRawData();

        if ((buffer[4] != ResponseMessage.SID_KLINE_CTRL_RESP) || (buffer[5] != (byte) 0x00)) {
            throw new KwpTransmissionException("Illegal response on KlineCtrlStartRequest");
        }
    }

    /**
     * Reads the string value of the specified record data identifier from the unit.
     * 
     * @param RDI
     *            - a RDI code of file to request
     * @return the value read from the unit
     *
     * @throws IOException
     *             if a transcation to the tachograph failed
     */
    protected final String negotiateStringRDIValueRequest(int RDI) throws IOException, KwpTransmissionException {

        this.transmitter.sendKlineReadDataByIdentifier(RDI);

        ResponseData data = this.transmitter.receiveMessage();

        this.stopMeasuringTimeout();

        final byte[] buffer = data.getRawData();

        // The reply must echo the requested RDI in bytes 5 and 6.
        if ((buffer[4] != ResponseMessage.SID_READ_DATA_BY_IDENTIFIER_RESP) || (DataTypeUtility.bytesToInt(buffer, 5, 2) != RDI)) {
            throw new KwpTransmissionException("Illegal response on KlineCtrlStartRequest");
        }

        // Byte 3 counts the bytes from index 4 on. These begin with the reply byte and the two RDI
        // bytes, so 3 is subtracted. For example, a value of 20 yields 17 characters, read from
        // index 7 to 23.
        int length = DataTypeUtility.byteToInt(buffer[ProtocolMessage.POS_LEN]) - 3;
        int startIndex = 5 /* header */ + 2 /* RDI id */;

        StringBuilder identification = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each byte becomes one char without a charset. A byte above 0x7F is sign-extended
            // into the U+FF80 to U+FFFF range.
            char c = (char) (buffer[i + startIndex]);
            identification.append(c);
        }

        return identification.toString();
    }

    /**
     * Negotiates overview data download with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateOverviewData() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        // Each attempt resends the request. handleResponse returns false only after a transmission
        // failure, which leads to another attempt, and three such failures end in
        // KwpMessagingException. An unexpected reply throws at once, without a retry.
        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateOverviewData, attempt: " + i + 1);
            }

            this.transmitter.sendOverviewRequest();
            // True also covers "no data available" and cancel, so both end the loop without an
            // exception.
            if (this.handleResponse(ResponseMessage.SID_TRANS_DATA_RESP, ProtocolMessage.TRTP_OVERVIEW)) {
                return;
            }
        }
        throw new KwpMessagingException("Failed to negotiate overview data.");
    }

    /**
     * Negotiates activities data download with the tachograph unit. This method blocks until no more data are available.
     *
     * @param date
     *            the date for which activities data will be downloaded
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateActivitiesData(Date date) throws IOException, KwpMessagingException,
            KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateActivitiesData, attempt: " + i + 1);
            }

            this.transmitter.sendActivitiesRequest(date);
            if (this.handleResponse(ResponseMessage.SID_TRANS_DATA_RESP, ProtocolMessage.TRTP_ACTIVITIES)) {
                return;
            }
        }
        throw new KwpMessagingException("Failed to negotiate activities data.");
    }

    /**
     * Negotiates events and faults data download with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateEventsAndFaultsData() throws IOException, KwpMessagingException,
            KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateEventsAndFaultsData, attempt: " + i + 1);
            }

            this.transmitter.sendEventsAndFaultsDataRequest();
            // P2 is armed before the reply is awaited and cleared when the first message arrives.
            this.measureTimeout(TIMEOUT_P2);
            if (this.handleResponse(ResponseMessage.SID_TRANS_DATA_RESP, ProtocolMessage.TRTP_EVENTS_FAULTS)) {
                return;
            }
        }
        throw new KwpMessagingException("Failed to negotiate events and faults data.");
    }

    /**
     * Negotiates detailed speed data download with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateDetailedSpeedData() throws IOException, KwpMessagingException,
            KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateDetailedSpeedData, attempt: " + i + 1);
            }

            this.transmitter.sendDetailedSpeedDataRequest();
            if (this.handleResponse(ResponseMessage.SID_TRANS_DATA_RESP, ProtocolMessage.TRTP_DETAILED_SPEED)) {
                return;
            }
        }
        throw new KwpMessagingException("Failed to negotiate detailed speed data.");
    }

    /**
     * Negotiates technical data download with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateTechnicalData() throws IOException, KwpMessagingException,
            KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateTechnicalData, attempt: " + i + 1);
            }

            this.transmitter.sendTechnicalDataRequest();
            if (this.handleResponse(ResponseMessage.SID_TRANS_DATA_RESP, ProtocolMessage.TRTP_TECHNICAL_DATA)) {
                return;
            }
        }
        throw new KwpMessagingException("Failed to negotiate detailed speed data.");
    }

    /**
     * Negotiates card data download with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateCardData() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateCardData, attempt: " + i + 1);
            }

            this.transmitter.sendCardDataRequest();
            if (this.handleResponse(ResponseMessage.SID_TRANS_DATA_RESP, ProtocolMessage.TRTP_CARD_DOWNLOAD)) {
                return;
            }
        }
        throw new KwpMessagingException("Failed to negotiate detailed speed data.");
    }

    /**
     * Negotiates internal diagnostics data download with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateInternalDiagnosticsData() throws IOException, KwpMessagingException,
            KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateInternalDiagnosticsData, attempt: " + i + 1);
            }

            this.transmitter.sendInternalDiagnosticsDataRequest();
            if (this.handleResponse(ResponseMessage.SID_TRANS_DATA_RESP, ProtocolMessage.TRTP_INTERNAL_DIAGNOSTIC)) {
                return;
            }
        }
        throw new KwpMessagingException("Failed to negotiate detailed speed data.");
    }

    /**
     * Negotiates sub message from the tachograph unit.
     *
     * @param prevResponse
     *            the previously received sub message
     * @return the next sub message or null, if the message is no longer available
     * @throws IOException
     *             if an error occurs while accessing the stream to the device
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the device for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive device or an invalid response was obtained
     */
    protected final ResponseData negotiateSubMessage(ResponseData prevResponse) throws IOException, KwpMessagingException,
            KwpNegativeResponseException {
        byte sid = prevResponse.getSID();
        Byte trtp = prevResponse.getTRTP();
        // The acknowledgement echoes the previous SID and asks for the next index. After sub
        // message 3, the unit is asked for 4.
        int subIndex = prevResponse.extractSubMessageIndex() + 1;

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return null;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateSubMessage, attempt: " + i + 1);
            }

            this.transmitter.sendAcknowledgeSubMessage(sid, subIndex);

            try {
                // Pending replies are waited out inside this call. A null result means the
                // download was canceled or a negative reply was handled.
                ResponseData response = receiveResponseConsideringPendingState(trtp);
                if (this.isCanceled || null == response) {
                    return null;
                }

                byte responseSid = response.getSID();
                if (responseSid == ResponseMessage.SID_TRANS_DATA_RESP) {
                    return response;
                } else {
                    // This always throws, so an unexpected SID ends the download without a retry.
                    // Only transmission failures are retried.
                    failWithUnexpectedResponse(response);
                }
            } catch (KwpTransmissionException e) {
                logTransmissionWarning(e);
            }
        }
        throw new KwpMessagingException("Failed to negotiate sub message.");
    }

    /**
     * Negotiates communication establishment with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateCommunication() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateCommunication, attempt: " + i + 1);
            }

            // The basic step counter advances on every attempt, including retries.
            this.progressCalculator.incrementBasicStepIndex();
            this.progressNotification.setProgressStepID(ProgressNotification.PROGRESS_STEP_STARTING); // Negotiating communication...
            this.notifyProgress();

            this.transmitter.sendStartCommunicationRequest();

            this.measureTimeout(TIMEOUT_P2);

            try {
                ResponseData response = receiveResponseConsideringPendingState(null);
                if (null == response) {
                    return;
                }

                if (response.getSID() == ResponseMessage.SID_START_RESP) {
                    // This flag is what later lets negotiateStop run.
                    this.communicationStarted = true;
                    return;
                } else {
                    failWithUnexpectedResponse(response);
                }
            } catch (KwpTransmissionException e) {
                logTransmissionWarning(e);
            }
        }
        throw new KwpMessagingException("Failed to negotiate communication.");
    }

    /**
     * Negotiates diagnostics with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateDiagnostic() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateDiagnostic, attempt: " + i + 1);
            }

            this.progressCalculator.incrementBasicStepIndex();
            this.progressNotification.setProgressStepID(ProgressNotification.PROGRESS_STEP_DIAGNOSTIC); // Negotiating diagnostic...
            this.notifyProgress();

            this.transmitter.sendStartDiagnosticSessionRequest();

            this.measureTimeout(TIMEOUT_P2);

            try {
                ResponseData response = receiveResponseConsideringPendingState(null);
                if (null == response) {
                    return;
                }
                // Both the SID and the TRTP must match. A matching SID with another TRTP counts as
                // unexpected.
                if (response.getSID() == ResponseMessage.SID_DIAG_RESP && response.getTRTP().byteValue() == ResponseMessage.TRTP_DIAG) {
                    return;
                } else {
                    failWithUnexpectedResponse(response);
                }
            } catch (KwpTransmissionException e) {
                logTransmissionWarning(e);
            }
        }
        throw new KwpMessagingException("Failed to negotiate diagnostic.");
    }

    /**
     * Negotiates baud rate with the tachograph unit. Only the first of the listed baud rates is requested; once the unit accepts it,
     * the transition to the new baud rate is requested.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the device
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the device for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive device or an invalid response was obtained
     *
     */
    protected final void negotiateBaudRate() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        byte[] BAUD_RATES = new byte[]{RequestMessage.BAUD_RATE_115200, RequestMessage.BAUD_RATE_57600,
                RequestMessage.BAUD_RATE_38400, RequestMessage.BAUD_RATE_19200, RequestMessage.BAUD_RATE_9600};

        int counter = 0; // counts baud rates

        for (byte rate : BAUD_RATES) {
            // Only the first rate, 115200, is ever requested. The counter skips every later entry,
            // and if the first rate fails, the method throws before the loop reaches another.
            if (counter++ > 0) {
                continue;
            }
            for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
                if (this.isCanceled)
                    return;

                this.transmitter.sendBaudRateChangeRequest(rate);

                this.measureTimeout(TIMEOUT_P2);

                try {
                    ResponseData response = receiveResponseConsideringPendingState(null);
                    if (null == response) {
                        return;
                    }

                    if (response.getSID() == ResponseMessage.SID_BAUD_RATE_RESP) {
                        // No reply is awaited for the transition request.
                        this.transmitter.sendTransitionBaudRateRequest();
                        return;
                    } else {
                        failWithUnexpectedResponse(response);
                    }
                } catch (KwpTransmissionException e) {
                    logTransmissionWarning(e);
                }
            }
            throw new KwpMessagingException("Failed to negotiate baud rate.");
        }
    }

    /**
     * Negotiates download initialization with the tachograph unit. This method blocks until no more data are available.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateUpload() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
            if (this.isCanceled)
                return;

            if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                Log.d(KwpClient.LOG_TAG, "negotiateUpload, attempt: " + i + 1);
            }

            this.progressCalculator.incrementBasicStepIndex();
            this.progressNotification.setProgressStepID(ProgressNotification.PROGRESS_STEP_REQUEST_UPLOAD); // Negotiating upload...
            this.notifyProgress();

            this.transmitter.sendUploadRequest();

            this.measureTimeout(TIMEOUT_P2);

            try {
                ResponseData response = receiveResponseConsideringPendingState(null);
                if (null == response) {
                    return;
                }

                if (response.getSID() == ResponseMessage.SID_UPLD_RESP) {
                    // This flag is what later lets negotiateExit run.
                    this.uploadStarted = true;
                    return;
                } else {
                    failWithUnexpectedResponse(response);
                }
            } catch (KwpTransmissionException e) {
                logTransmissionWarning(e);
            }
        }
        throw new KwpMessagingException("Failed to negotiate upload.");
    }

    /**
     * Negotiates termination of the download with the tachograph unit. Has no effect if {@link #negotiateUpload()} has not been
     * successful.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateExit() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        if (this.uploadStarted) {
            // There is no cancel check in this loop, so a canceled batch still ends the transfer.
            for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
                if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                    Log.d(KwpClient.LOG_TAG, "negotiateExit, attempt: " + i + 1);
                }

                this.progressCalculator.incrementBasicStepIndex();
                this.progressNotification.setProgressStepID(ProgressNotification.PROGRESS_STEP_TRANSFER_EXIT); // Concluding download...
                this.notifyProgress();

                this.transmitter.sendTransferExitRequest();

                try {
                    ResponseData response = receiveResponseConsideringPendingState(null);
                    if (null == response) {
                        return;
                    }

                    if (response.getSID() == ResponseMessage.SID_TRANS_EXIT_RESP) {
                        return;
                    } else {
                        failWithUnexpectedResponse(response);
                    }
                } catch (KwpTransmissionException e) {
                    logTransmissionWarning(e);
                }
            }
            throw new KwpMessagingException("Failed to negotiate exit.");
        }
    }

    /**
     * Negotiates termination of the communication with the tachograph unit. Has no effect if {@link #negotiateCommunication()} did not
     * complete successfully.
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the unit
     * @throws KwpNegativeResponseException
     *             if a negative response was received from the unit for one of the requests, when it was not expected
     * @throws KwpMessagingException
     *             if requests where repeatedly send to an unresponsive unit or an invalid response was obtained
     */
    protected final void negotiateStop() throws IOException, KwpMessagingException, KwpNegativeResponseException {

        if (this.communicationStarted) {
            for (int i = 0; i < REQUEST_ATTEMPTS; i++) {
                if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                    Log.d(KwpClient.LOG_TAG, "negotiateStop, attempt: " + i + 1);
                }

                this.progressCalculator.incrementBasicStepIndex();
                this.progressNotification.setProgressStepID(ProgressNotification.PROGRESS_STEP_FINISHING); // Finished stopping communication...
                this.notifyProgress();

                this.transmitter.sendStopCommunicationRequest();

                try {
                    ResponseData response = receiveResponseConsideringPendingState(null);
                    if (null == response) {
                        return;
                    }

                    if (response.getSID() == ResponseMessage.SID_STOP_COM_RESP) {
                        return;
                    } else {
                        failWithUnexpectedResponse(response);
                    }
                } catch (KwpTransmissionException e) {
                    logTransmissionWarning(e);
                }
            }
            throw new KwpMessagingException("Failed to negotiate stop.");
        }
    }

    /**
     * Checks whether the specified response indicates an unexpected error. If the error indicates that no data for the specified request
     * are available, the method will trigger a data notification with no data and return the error code. The 'response pending' error
     * code is returned as well; any other error is thrown.
     *
     * @param response
     *            the response to be handled
     * @param requestTrtp
     *            the TRTP of the request that was send or null if no specific request was send
     * @return the handled error code
     * @throws KwpNegativeResponseException
     *             if the specified response indicates an unknown or unexpected error
     * @throws IOException
     *             if an error occurs while performing a data notification
     */
    protected final byte handleNegativeResponse(ResponseData response, Byte requestTrtp) throws KwpNegativeResponseException, IOException {

        byte[] data = response.getRawData();
        int offset = response.getPayloadOffset();
        // The first payload byte is the negative response code.
        byte errCode = data[offset];

        String message;
        Map<String, Object> params;

        switch (errCode) {
            case NEGATIVE_GENERAL_REJECT:
                message = "General reject";
                break;
            case NEGATIVE_CONDITIONS_OR_SEQUENCE:
                message = "Conditions not correct or request sequence error";
                break;
            case NEGATIVE_SERVICE_NOT_SUPPORTED:
                message = "Service not supported";
                break;
            case NEGATIVE_SUB_FUNCTION_NOT_SUPPORTED:
                message = "Sub function not supported";
                break;
            case NEGATIVE_INCORRECT_MESSAGE_LENGTH:
                message = "Incorrect message length";
                break;
            case NEGATIVE_REQUEST_OUT_OF_RANGE:
                message = "Request out of range";
                break;
            // Returned without throwing, so the receive loop waits for the next message.
            case NEGATIVE_RESPONSE_PENDING:
                // Response pending: the unit asks us to wait for the next message.
                return NEGATIVE_RESPONSE_PENDING;
            case NEGATIVE_UPLOAD_NOT_ACCEPTED:
                message = "Uppload not accepted";
                break;
            // Data not available: the listener gets an empty
            // notification with status 2 under the requested TRTP, and the caller treats the
            // request as complete.
            case NEGATIVE_DATA_NOT_AVAILABLE:
                // Inform listener that no data are available
                this.downloadNotification
                        .setData(null, 0, 0)
                        .setDownloadStatus(DownloadNotification.DOWNLOAD_STATUS_DATA_NOT_AVAILABLE)
                        .setDownloadType(requestTrtp.byteValue());
                this.notifyDownload();
                return NEGATIVE_DATA_NOT_AVAILABLE;
            default:
                message = "Unknown error";
                break;
        }

        // The parameters carry the code, the requested TRTP and the reply for whoever catches the
        // exception.
        params = new HashMap<String, Object>();
        params.put(KwpNegativeResponseException.ERROR_CODE_KEY, errCode);
        params.put(KwpNegativeResponseException.REQUESTED_TRTP_KEY, requestTrtp);
        params.put("failedSID", response.getTRTP());
        params.put("response", response);

        throw new KwpNegativeResponseException(message, params);
    }

    /* ================================================
     * Private methods
     * ================================================
     */

    /**
     * Reads data for a response message from input stream and notifies the listener.
     *
     * @param type
     *            the SID identifying the type of message to be handled
     * @param trtp
     *            the TRTP of the request that was send
     * @return true, if no more response messages are pending; false, if the response could not be received
     * @throws IOException
     *             if an error occurs while receiving the message or notifying the listener
     */
    private boolean handleResponse(byte type, Byte trtp) throws IOException, KwpMessagingException, KwpNegativeResponseException {

        // An empty status-1 notification announces the start of this download type before any
        // reply is read.
        this.downloadNotification.setDownloadStatus(DownloadNotification.DOWNLOAD_STATUS_DATA_AVAILABLE)
                .setDownloadType(trtp.byteValue());
        this.downloadNotification.setData(null, 0, 0);

        this.notifyDownload();

        try {

            ResponseData response = receiveResponseConsideringPendingState(trtp);

            /* A null response means that a negative response was handled or the download was canceled. */
            if (null == response) {
                // Returning true stops the caller's retries, so a handled negative reply or a
                // cancel counts as finished.
                return true;
            }

            boolean validType = response.getSID() == type;

            Byte responseTrtp = response.getTRTP();
            // A null trtp accepts a reply with any TRTP.
            boolean validTrtp = trtp == null || trtp.equals(responseTrtp);

            if (!validType || !validTrtp) {
                failWithUnexpectedResponse(response);
                return false;
            }

            /*
             * While there are sub messages remaining on the device,
             * receive these sub messages and pass them with the
             * notification.
             */
            boolean subMessageHandled = false;

            boolean initialResponseHandled = false;

            // The loop runs once per message of the download. Each later message comes from
            // negotiateSubMessage.
            while (null != response) {
                if (this.isCanceled)
                    return true;

                this.progressNotification
                        .setProgressStepID(ProgressNotification.PROGRESS_STEP_DATA_TRANSFER)// Receiving data
                        .increaseTotalBytesDownloaded(response.getPayloadLength());
                this.notifyProgress();

                if (this.isCanceled)
                    return true;

                boolean subMessageRemaining = response.isSubMessageRemaining();

                int offset = response.getPayloadOffset();
                int length = response.getPayloadLength();

                // Sub messages carry a sub message index that
                // should not be included as part of the data.
                if (subMessageRemaining || subMessageHandled) {
                    // A reply whose payload starts at offset 10 with length 200 is passed on as
                    // offset 12, length 198 when it belongs to a sub message series. A single
                    // reply without sub messages is passed in full.
                    offset += SUB_MESSAGE_INDEX_SIZE;
                    length -= SUB_MESSAGE_INDEX_SIZE;
                }

                byte[] array = response.getRawData();

                // A sub message that holds only its index has length 0 after the subtraction and
                // adds no data notification.
                if (length > 0) {
                    assert array.length > (offset + length);
                    if (this.isCanceled)
                        return true;
                    this.downloadNotification.setDownloadStatus(DownloadNotification.DOWNLOAD_STATUS_DATA_AVAILABLE)
                            .setDownloadType(response.getTRTP().byteValue());

                    // The two bytes preceding the payload of the first response are notified ahead of its data.
                    if (!initialResponseHandled && response.getTRTP().byteValue() != ProtocolMessage.TRTP_CARD_DOWNLOAD) {
                        // For card data (TRTP 0x06) these two bytes are not notified.
                        this.downloadNotification.setData(array, response.getPayloadOffset() - 2, 2);

                        this.notifyDownload();
                    }

                    this.downloadNotification.setData(array, offset, length);

                    this.notifyDownload();

                    if (this.isCanceled)
                        return true;
                }

                // The last sub message ends the download. Otherwise the next one is acknowledged
                // and read.
                if (!subMessageRemaining) {
                    return true;
                }

                response = negotiateSubMessage(response);
                subMessageHandled = true;
                initialResponseHandled = true;
            }

            return true;

        } catch (KwpTransmissionException e) {
            // The method falls through to false, so the caller resends the whole request.
            logTransmissionWarning(e);
        }

        return false;
    }

    /**
     * Ensures that at least the specified number of milliseconds has elapsed since start of the last client-end communication activity.
     * If it has elapsed, the method returns immediately, else a thread delay which accounts for this diference will be performed.
     *
     * @param delay
     *            the delay in milliseconds, that has to be satisfied.
     */
    private void operationDelay(long delay) {
        long delta = SystemClock.uptimeMillis() - this.lastActivityTimestamp;
        if (delta > delay) {
            return;
        }
        // With delay 500 and 120 ms since the last activity, the thread sleeps 500 - 120 + 50 =
        // 430 ms. When exactly delay ms have passed, it still sleeps DELAY_DELTA (50 ms). It
        // returns at once only when more time has passed.
        long delayTime = delay - delta + DELAY_DELTA;

        try {
            Log.d("DEBUG", "Delay time: " + delayTime);
            // An interruption ends the wait early. It is logged, and the request goes ahead
            // without the full delay.
            Thread.sleep(delayTime);
        } catch (InterruptedException e) {
            final String MSG = "Thread interrupted while performing synchronization delay.";
            this.log.log(Level.SEVERE, MSG, e);
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, MSG, e);
        }
    }

    /**
     * Performs the synchronization delays required before a download and resets the progress notification.
     */
    private void beginSession() {
        if (this.isFirstLaunch) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Performing first launch delay");
            }
            // Only the first batch on this instance waits INITIAL_DELAY. Later batches wait only
            // when the previous finalization failed.
            operationDelay(INITIAL_DELAY);
            this.isFirstLaunch = false;
        }

        if (this.lastActivityFailed) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Performing delay after failure");
            }
            // lastActivityFailed is assigned only where downloadBatch ends the transfer and the
            // communication. A failure earlier in a batch therefore does not cause this 5 s wait
            // on the next call.
            operationDelay(FAILURE_DELAY);
        }

        // Progress is reset for each batch, and the period date is cleared so that a batch without
        // activities reports no date.
        this.progressNotification.setPeriodDate(null).setTotalBytesDownloaded(0).setStepIndex(0);
    }

    /**
     * Receives response message from input stream, while considering that the unit may tell us to 'wait'.
     *
     * @return the received response or null, if a negative response has been handled or the download was canceled
     *
     * @throws IOException
     *             if an error occurs while accessing the stream to the device
     * @throws KwpTransmissionException
     *             if an incomplete or malformed message is received
     * @throws KwpNegativeResponseException
     *             if a negative response was received and it has not been handled by {@link #handleNegativeResponse(ResponseData, Byte)}
     *             as a valid response type
     */
    private ResponseData receiveResponseConsideringPendingState(Byte trtp) throws KwpTransmissionException, IOException,
            KwpNegativeResponseException {
        ResponseData response;
        /* Receiving response could return 'Response pending' condition that is sort of informing that response itself is not available at
         * the moment. We can just wait longer for response. */

        while (true) {
            response = this.transmitter.receiveMessage();

            this.stopMeasuringTimeout();


            if (!response.isNegativeResponse()) {
                break;
            }

            byte responseValue = handleNegativeResponse(response, trtp);
            // A pending reply that arrives after a cancel ends the wait with null.
            if ((responseValue == NEGATIVE_RESPONSE_PENDING) && !this.isCanceled) {
                if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
                    Log.d(KwpClient.LOG_TAG, "Pending responce received");
                }
                // Handle pending response
                this.progressCalculator.onDataPending(trtp != null ? trtp.byteValue() : 0);
                this.progressNotification.setProgressStepID(ProgressNotification.PROGRESS_STEP_DATA_PENDING); // Waiting for pending data...
                this.notifyProgress();

            } else {
                response = null;

                break;
            }
        }

        return response;
    }

    /**
     * Passes the current download notification to the progress calculator and the registered listener.
     */
    private void notifyDownload() throws IOException {

        if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "pre onDataNotification");
        }

        // The calculator sees each notification before the listener, so the progress sent right
        // after already counts this data.
        this.progressCalculator.onDataDownloaded(this.downloadNotification.getBuffer(),
                this.downloadNotification.getOffset(),
                this.downloadNotification.getLength(),
                this.downloadNotification.getDownloadType());

        // Exceptions from the listener propagate and end the batch.
        this.listener.onDataNotification(this, this.downloadNotification);

        this.notifyProgress();

        if (Log.isLoggable(KwpClient.LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "post onDataNotification");
        }
    }

    private void notifyProgress() {
        // Step index and total are refreshed from the calculator before every progress callback.
        this.progressNotification.setStepIndex(this.progressCalculator.getCurrentProgress());
        this.progressNotification.setTotalSteps(this.progressCalculator.getMaxProgress());

        this.listener.onProgressNotification(this, this.progressNotification);
    }

    private void failWithUnexpectedResponse(ResponseData response) throws KwpMessagingException {
        Map<String, Object> params;

        params = new HashMap<String, Object>();
        params.put("response", response);

        // This always throws, and none of the retry loops catch KwpMessagingException.
        throw new KwpMessagingException("Unexpected response received.", params);
    }

    /**
     * Reads the identity of the unit, if the high baudrate may be used, and negotiates the start of the download.
     *
     * @param rdiValuesMap
     *            a map whose keys are the record data identifiers to read; their values are filled in by the method
     */
    private void preDownload(Map<Integer, String> rdiValuesMap) throws IOException, KwpNegativeResponseException,
            KwpMessagingException {
        this.progressCalculator.resetProgress();

        // useHighBaudrate is never set back to true within this instance. Once a unit fails the
        // checks below, later batches skip this whole block and leave the values in rdiValuesMap
        // untouched.
        if (this.useHighBaudrate) {
            try {
                if (this.isCanceled)
                    return;
                negotiateRS232CtrlStopRequest();
                if (this.isCanceled)
                    return;
                negotiateKlineCtrlStopRequest();
                if (this.isCanceled)
                    return;
                negotiateKlineCtrlStartRequest();
                if (this.isCanceled)
                    return;

                // Only existing keys receive new values, which is not a structural change, so the
                // key set can be iterated while the map is written. RDI values are read only
                // inside this block.
                for (Integer rdi : rdiValuesMap.keySet()) {
                    rdiValuesMap.put(rdi, negotiateStringRDIValueRequest(rdi));
                }

                // The high baudrate is only kept for Stoneridge units with a sufficient revision.
                String vuSupplier = negotiateStringRDIValueRequest(RDI_SYSTEM_SUPPLIER_IDENTIFIER);
                // The supplier value is trimmed and lower-cased before the check, so the marker is
                // found in any letter case and at any position. Any other supplier turns the high
                // baudrate off without reading the hardware number.
                if (vuSupplier != null && vuSupplier.trim().toLowerCase().contains(STONERIDGE_SUPPLIER_MARKER)) {
                    String vuHardwareNumber = negotiateStringRDIValueRequest(RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER);
                    if (vuHardwareNumber != null) {
                        // The whole hardware number must match: any digits, one word character,
                        // then a single digit, a dot and a single digit at the end. A value such
                        // as "7.10" does not match and turns the high baudrate off.
                        Matcher matcher = StoneridgeRevisionPattern.matcher(vuHardwareNumber);
                        if (matcher.matches()) {
                            String majorVersion = matcher.group(1);
                            String minorVersion = matcher.group(2);
                            // The two captured digits are joined before parsing. "12R7.1" gives
                            // "7" and "1", parsed as 71, which keeps the high baudrate. "12R7.0"
                            // gives 70, which is below MIN_SR_REV_FOR_HIGH_BAUDRATE and switches
                            // it off.
                            if (Integer.parseInt(majorVersion + minorVersion) < MIN_SR_REV_FOR_HIGH_BAUDRATE) {
                                this.useHighBaudrate = false;
                            }
                        } else {
                            this.useHighBaudrate = false;
                        }
                    } else {
                        this.useHighBaudrate = false;
                    }
                } else {
                    this.useHighBaudrate = false;
                }

                // The K line is stopped and RS232 restarted before the session is negotiated.
                negotiateKlineCtrlStopRequest();
                if (this.isCanceled)
                    return;
                negotiateRS232CtrlStartRequest();
                if (this.isCanceled)
                    return;
            } catch (KwpTransmissionException e) {
                // A transmission failure while reading the identity is not retried. It ends the
                // batch as a messaging failure.
                logTransmissionWarning(e);
                throw new KwpMessagingException("Failed to read tachograph identity.");
            }
        }

        if (this.isCanceled)
            return;
        negotiateCommunication();
        if (this.isCanceled)
            return;
        negotiateDiagnostic();
        if (this.isCanceled)
            return;
        // This runs only when the identity checks above kept the high baudrate.
        if (this.useHighBaudrate) {
            negotiateBaudRate();
            if (this.isCanceled)
                return;
        }
        negotiateUpload();
    }

    /**
     * Notifies the listener that the download of the current command has finished or was canceled.
     */
    private void postDownload() throws IOException {
        // Status is 4 when canceled and 3 otherwise. Data is cleared so the end notice carries no
        // bytes.
        if (this.isCanceled) {
            this.downloadNotification.setData(null, 0, 0).setDownloadStatus(DownloadNotification.DOWNLOAD_STATUS_CANCELED);
        } else {
            this.downloadNotification.setData(null, 0, 0).setDownloadStatus(DownloadNotification.DOWNLOAD_STATUS_FINISHED);
        }
        this.notifyDownload();
    }

    /**
     * Negotiates the download of the data requested by the specified command.
     */
    private void negotiateData(BatchCommand command) throws IOException, KwpNegativeResponseException,
            KwpMessagingException {
        // Unknown types are ignored without an error.
        switch (command.getType()) {
            case BatchCommand.DOWNLOAD_TYPE_OVERVIEW:
                negotiateOverviewData();
                break;
            case BatchCommand.DOWNLOAD_TYPE_ACTIVITIES:
                negotiateActivitiesForPeriod(command);
                break;
            case BatchCommand.DOWNLOAD_TYPE_EVENTS_FAULTS:
                negotiateEventsAndFaultsData();
                break;
            case BatchCommand.DOWNLOAD_TYPE_DETAILED_SPEED:
                negotiateDetailedSpeedData();
                break;
            case BatchCommand.DOWNLOAD_TYPE_TECHNICAL_DATA:
                negotiateTechnicalData();
                break;
            case BatchCommand.DOWNLOAD_TYPE_CARD_DOWNLOAD:
                negotiateCardData();
                break;
            case BatchCommand.DOWNLOAD_TYPE_INTERNAL_DIAGNOSTICS:
                negotiateInternalDiagnosticsData();
                break;
            default:
                break;
        }
    }

    /**
     * Negotiates activities data download for every day of the period of the specified command.
     */
    private void negotiateActivitiesForPeriod(BatchCommand command) throws IOException, KwpMessagingException,
            KwpNegativeResponseException {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "negotiateActivitiesForPeriod");
        }

        // Days are stepped in GMT, so each step is exactly 24 h, whatever the device's zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date date = command.getDateFrom();
        calendar.setTime(date);
        Date end = command.getDateTo();

        String logMessage = "Downloading activities from " + date.toString() + " to " + end.toString();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, logMessage);
        }

        // Both ends are inclusive and compared with their time of day. From day 1 at 12:00 to day
        // 3 at 12:00 gives three requests, but if the end is day 3 at 08:00, day 3 is left out. No
        // request is made when dateFrom is after dateTo.
        while (date.compareTo(end) <= 0) {
            this.progressCalculator.incrementActivitiesDownloadStep();
            this.progressNotification.setPeriodDate(date);
            // A failure on one day throws and ends the whole period.
            negotiateActivitiesData(date);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            date = calendar.getTime();
        }
    }

    private void logTransmissionWarning(KwpTransmissionException e) {
        final String MSG = "Error occured during message transmission";
        this.log.log(Level.SEVERE, MSG, e);
        if (Log.isLoggable(LOG_TAG, Log.WARN))
            Log.w(LOG_TAG, MSG, e);
    }

    private void reportTimeoutExpired() {
        // Cancel comes first so the download stops at its next check. The listener callback runs
        // on the timeout thread.
        cancel();
        this.listener.onResponseTimeout();
    }

    private void measureTimeout(long timeout) {
        Log.d(LOG_TAG, "Calling for timeout measure");
        this.timeoutThread.startMeasuringTimeout(timeout);
    }

    private void stopMeasuringTimeout() {
        this.timeoutThread.stopMeasuringTimeout();
    }

    /**
     * Checks periodically whether the awaited response takes longer than the measured timeout and cancels the download if it does.
     */
    private final class TimeoutThread extends Thread {

        /**
         * These fields are volatile because the download thread writes them and the timeout thread
         * reads them.
         */
        private volatile long initTime;

        private volatile long timeout;

        private volatile boolean stopRunning = false;

        private volatile boolean measureTimeout = false;

        public TimeoutThread() {
            setName("Timeout thread");
        }

        public void stopRunning() {
            // The measurement is cleared first so nothing is reported while the thread winds down.
            // The loop ends at its next tick.
            this.measureTimeout = false;
            this.stopRunning = true;
        }

        public void startMeasuringTimeout(long timeout) {
            this.initTime = System.currentTimeMillis();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Start timeout " + this.initTime + " for " + timeout + "ms");
            }
            this.timeout = timeout;
            this.measureTimeout = true;
        }

        public void stopMeasuringTimeout() {
            this.measureTimeout = false;
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "End timeout after " + (System.currentTimeMillis() - this.initTime) + "ms");
            }
        }

        @Override
        public void run() {
            this.stopRunning = false;
            while (!this.stopRunning) {
                try {
                    // Polling every 100 ms means a P2 of 2500 ms is reported roughly 2500 to 2600
                    // ms after being armed.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interruption only shortens the current tick.
                }
                // This uses System.currentTimeMillis, unlike the uptime clock used for delays, so
                // a wall clock change alters the measured wait. The flag is read before the start
                // time, so a measurement armed during this tick is not timed from the last one.
                final boolean measuring = this.measureTimeout;
                long timeElapsed = System.currentTimeMillis() - this.initTime;
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Timeout tick, timeElapsed=" + timeElapsed);
                }
                if (measuring && this.measureTimeout && timeElapsed > this.timeout) {
                    // Cleared before reporting, so each armed measurement fires at most once.
                    this.measureTimeout = false;
                    Log.d(LOG_TAG, "Timeout expired");
                    KwpClient.this.reportTimeoutExpired();
                }
            }
        }
    }
}
