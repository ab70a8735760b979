/*
 * Drives an RFID reader over a Netty channel through a state machine on one daemon thread. Public
 * calls and device replies become RfidEvents on a queue, and the thread started by the constructor
 * passes them one at a time to handle. After the version check, each LED or beep command is
 * followed by a state that waits for an "S" reply before moving on, so a read cycle is a chain of
 * command, reply and next command. A Timer restarts the handshake when a state waits too long, and
 * a SHUTDOWN event or shutdown() ends the loop and reports the disconnect to the listener.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.rfid.RfidEvent;
import com.albenex.pss.manager.rfid.RfidEvent.EventType;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pss.io.netty.channel.Channel;

public class TWN3RfidReaderController extends AbstractRfidReaderController implements Runnable {

    private static final Log LOG = Log.makeLog();

    /**
     * The loop thread blocks for this long after each low beep in the failure sequence.
     */
    private static final int BEEP_DELAY_MS 	 	 = 200;
    /**
     * Every transition given a non-negative timeout arms a timer for this fixed period, whatever
     * value was passed; when it expires the handshake restarts from init_1.
     */
    private static final int STATE_TIMEOUT_MS	 = 40000;

    @Override
    public void success() {
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_SUCCESS, null));
    }

    @Override
    public void failure() {
        // The 5000 ms value becomes delay, the pause taken before returning to ready_1 after the
        // failure beeps.
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_FAIL, 5000L));
    }

    @Override
    public void awaitTag() {
        // The 2000 ms value is slept in success_4 before returning to ready_1; other states ignore
        // it.
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_READY, 2000L));
    }

    @Override
    public void shortSuccess() {
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_BEEP, null));
    }

    @Override
    public void enableDevice(boolean flag) {
        queueEvent(new RfidEvent(flag?EventType.ENABLE:EventType.DISABLE, null));
    }

    @Override
    public void messageReceived(String message) {
        // Empty input is dropped, so the state machine only sees non-empty replies.
        if (!StringUtil.isEmpty(message)) {
            queueEvent(new RfidEvent(EventType.READER_EVENT_INPUT_RECEIVED, message));
        }
    }


    @Override
    public void deviceDisconnected() {
        // The loop thread handles SHUTDOWN, and the finally block in run calls the base
        // deviceDisconnected to notify the listener.
        queueEvent(new RfidEvent(EventType.SHUTDOWN, null));
    }

    /**
     * Configuration is ignored for this reader.
     */
    @Override
    public void setConfig(RfidReaderConfigAdto rfidConfig) {}

    /**
     * Numeric suffixes order the steps of one sequence, and each step waits for one reply; the
     * _ready variants of success record that awaitTag arrived before the success sequence
     * finished.
     */
    private enum State {
        init_1,
        init_2,
        init_3,
        ready_1,
        ready_2,
        read_1,
        read_2,
        read_3,
        success_1,
        success_2,
        success_3,
        success_4,
        success_1_ready,
        success_2_ready,
        success_3_ready,
        fail_1,
        fail_2,
        fail_3,
        beep_1,
        disabled
    }

    /**
     * setLed joins these ids into LED commands, so RED with BLINKFAST sends ":l0204".
     */
    private enum Led {
        GREEN("01"),
        RED("02");

        private final String id;

        private Led(String id) {
            this.id = id;
        }

        public String getValue() {
            return id;
        }

    }

    private enum LedFunction {
        OFF("00"),
        ON("01"),
        BLINK("02"),
        TOGGLE("03"),
        BLINKFAST("04");

        private final String id;

        private LedFunction(String id) {
            this.id = id;
        }

        public String getValue() {
            return id;
        }
    }

    /**
     * beep appends these ids to ":b", so SUCCESS sends ":b02".
     */
    private enum BeepFunction {
        LOW("00"),
        HIGH("01"),
        SUCCESS("02"),
        FAIL("03"),
        NO_BEEP("04"),
        LOW_LONG("05"),
        HIGH_LONG("06");

        private final String id;

        private BeepFunction(String id) {
            this.id = id;
        }

        public String getValue() {
            return id;
        }
    }

    /**
     * After non-printable characters are stripped, the reply to "v" must equal one of these before
     * the reader is used.
     */
    private static final Set<String> supportedVersions = new HashSet<>();

    static {
        supportedVersions.add("Mifare 1.11");
        supportedVersions.add("MifareNFC 1.06");
        supportedVersions.add("MifareNFC 1.07");
        supportedVersions.add("MultiISO 1.20");
    }

    private Thread thread;

    private BlockingQueue<RfidEvent> eventQueue = new LinkedBlockingQueue<>();

    /**
     * Read and written on the loop thread, and also set to init_1 by the timeout task on the timer
     * thread.
     */
    private State state = State.init_1;

    /**
     * Set by shutdown before it interrupts the loop; the loop then stops taking events and does
     * not log the interruption.
     */
    private AtomicBoolean shutdown = new AtomicBoolean();

    /**
     * Tag text stored in read_1 and handed to tagDiscovered in read_2.
     */
    private String lastInput;
    /**
     * Extra low beeps left in fail_3; it is set to 2, so the failure sequence beeps three times in
     * all.
     */
    private int beepCount = 0;
    /**
     * Pause in ms taken from the failure event, slept before returning to ready_1 and then reset
     * to 0.
     */
    private long delay = 0;

    /**
     * Created in run before the event loop starts, so it exists before any transition schedules a
     * timeout.
     */
    private Timer timer;
    private TimerTask timerTask;

    private long threadId;

    /**
     * Tracks the last ENABLE or DISABLE event; only init_2 reads it, to choose between init_3 and
     * the disabled state.
     */
    private boolean enabled;

    /**
     * The thread starts before the first READY event is queued, and that event waits in the queue
     * until run has created the timer and sent "."; the listener is told of the connection at
     * once, before the handshake completes.
     */
    public TWN3RfidReaderController(RfidReaderControllerListener listener, Channel channel) {
        super(channel, listener);
        thread = new Thread(this);
        thread.setDaemon(true);
        threadId = thread.getId();
        thread.setName("rfid-reader-" + threadId);
        thread.start();
        queueEvent(new RfidEvent(EventType.READER_EVENT_STATE_READY, null));
        listener.rfidDeviceConnected(this);
    }

    public void run() {
        timer = new Timer(Thread.currentThread().getName() + "-timer");
        // This write happens before any event is handled, so the READY event queued by the
        // constructor is processed after it.
        write(".");

        try {
            runEventLoop();
        } catch (InterruptedException e) {
            // An interruption after shutdown is the expected way out of take(), so only an
            // unexpected one is logged.
            if (!shutdown.get()) {
                LOG.error(e, e.getMessage());
            }
            return;
        } finally {
            // Calls the base method directly because this class overrides deviceDisconnected to
            // queue SHUTDOWN; the base clears the current event and notifies the listener on
            // normal exit and on interruption alike.
            super.deviceDisconnected();
        }
    }

    /**
     * Cancels the pending timeout and then the whole Timer, whose thread stops; the Timer cannot
     * schedule again after this.
     */
    private void cancelTimers() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer.cancel();
    }

    private void scheduleTimeout(long timeout) {

        // Runs on the timer thread: it forces init_1, resends "." and queues READY, so the loop
        // repeats the version handshake as at startup.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LOG.info("state timeout in state: " + state);
                transition(State.init_1);
                write(".");
                queueEvent(new RfidEvent(EventType.READER_EVENT_STATE_READY, null));
            }
        };
        timer.schedule(timerTask, timeout);
    }

    private void cancelTimeout() {

        if (timerTask != null) {
            timerTask.cancel();
        }

    }

    private void transition(State newState) {
        transition(newState, 0);
    }

    /**
     * Each transition cancels the previous timeout. A timeout of -1 leaves the new state without
     * one, and any value of 0 or more arms the fixed STATE_TIMEOUT_MS, so transition(ready_1,
     * 5000) still waits 40000 ms.
     */
    private void transition(State newState, long timeout) {
        LOG.trace("transition: ( " + state + " ) -> ( " + newState + " )");
        cancelTimeout();
        if (timeout >= 0) {
            scheduleTimeout(STATE_TIMEOUT_MS);
        }
        state = newState;
    }

    /**
     * Enters disabled with no timeout and blinks both LEDs; only an ENABLE event leaves this
     * state, through ready_1.
     */
    private void doDisable() {
        LOG.info("Disabling rfid reader");
        transition(State.disabled, -1);
        setLed(Led.GREEN, LedFunction.BLINK);
        setLed(Led.RED, LedFunction.BLINK);
        write(".");
    }

    private void handle(RfidEvent event) throws InterruptedException {

        LOG.trace("state: ( " + state + " ), event: ( " + event.type() + " ), input: ( " + event.value() + " )");

        // SHUTDOWN is checked before the state switch so it works in every state; shutdown() sets
        // the flag, and the loop ends after this call returns.
        if (event.type() == EventType.SHUTDOWN) {
            LOG.info("Shutdown called due to SHUTDOWN_EVENT. ");
            shutdown();
            return;
        } else if (event.type() == EventType.DISABLE) {
            enabled = false;
        } else if (event.type() == EventType.ENABLE) {
            enabled = true;
        }

        switch (state) {

            case disabled : {
                 // The red-off command is followed by ready_1, which waits for an "S" reply and so
                 // restarts the LED sequence.
                 if (event.type() == EventType.ENABLE) {
                     transition(State.ready_1);
                     setLed(Led.RED, LedFunction.OFF);
                 }
                 break;
            }

            case init_1 : {
                if (event.type() == EventType.READER_EVENT_STATE_READY) {
                    transition(State.init_2);
                    write("v");
                }
                break;
            }

            case init_2 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    // remove bad characters
                    String input = ((String)event.value()).replaceAll("[^ -~]", "");
                    // An unsupported version only logs a warning and stays in init_2 until the
                    // state timeout restarts the handshake.
                    if (supportedVersions.contains(input)) {
                        if (enabled) {
                            transition(State.init_3);
                        } else {
                            doDisable();
                        }
                        // Sent whether enabled or not; when disabled, doDisable has already
                        // changed the state, so later replies are ignored until ENABLE.
                        write(":v04");
                    } else {
                        LOG.warn("Unsupported RFID device: " + input);
                    }
                }
                break;
            }

            case init_3 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        transition(State.ready_1);
                        setLed(Led.RED, LedFunction.OFF);
                    }
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            // ready_1 and ready_2 each wait for one "S": the first turns green on, the second
            // starts a read with "c" and no timeout, so a read can wait indefinitely for a tag.
            case ready_1 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        transition(State.ready_2);
                        setLed(Led.GREEN, LedFunction.ON);
                    }
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            case ready_2 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        transition(State.read_1, -1);
                        write("c");
                    }
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            // read_1 waits for the tag text that follows "c"; a reply equal to a supported version
            // string is skipped, and any other reply is taken as the tag.
            case read_1 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (supportedVersions.contains((String)event.value())) {
                        break;
                    }
                    transition(State.read_2);
                    lastInput = (String)event.value();
                    // The "." is sent before tagDiscovered, and control then falls through to
                    // read_2 in the same call.
                    write(".");
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                // Only a tag goes on to read_2.
                if (state != State.read_2) {
                    break;
                }
                // fall through to read_2
            }

            // Only reached by falling through from read_1, since read_2 moves on to read_3 within
            // the same call; the listener learns of the tag here.
            case read_2 : {
                if (event.type() == EventType.DISABLE) {
                    doDisable();
                } else {
                    transition(State.read_3);
                    tagDiscovered(lastInput);
                }
                break;
            }

            case read_3 : {
                // read_3 waits for the controller's verdict: awaitTag restarts reading, success
                // starts the success sequence, failure starts the red-blink and beep sequence, and
                // shortSuccess gives a single long low beep.
                if (event.type() == EventType.CONTROLLER_EVENT_READY) {
                    transition(State.read_1, -1);
                    write("c");
                } else if (event.type() == EventType.CONTROLLER_EVENT_SUCCESS) {
                    transition(State.success_1);
                    beep(BeepFunction.SUCCESS);
                } else if (event.type() == EventType.CONTROLLER_EVENT_FAIL) {
                    assert(event.value().getClass() == Long.class);
                    transition(State.fail_1);
                    delay = (Long)event.value();
                    setLed(Led.RED, LedFunction.BLINKFAST);
                } else if (event.type() == EventType.CONTROLLER_EVENT_BEEP) {
                    transition(State.beep_1);
                    beep(BeepFunction.LOW_LONG);
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            // Each success step advances on "S", and READY moves to the matching _ready variant so
            // the sequence ends without waiting for READY again. Example: SUCCESS, then READY
            // before the first "S", runs through success_1, success_1_ready, success_2_ready and
            // success_3_ready, then ready_1.
            case success_1 :
            case success_1_ready : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert (event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String) event.value(), "S")) {
                        transition(state == State.success_1? State.success_2 : State.success_2_ready);
                        setLed(Led.RED, LedFunction.OFF);
                    }
                } else if (event.type() == EventType.CONTROLLER_EVENT_READY) {
                    transition(State.success_1_ready);
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            case success_2 :
            case success_2_ready : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        transition(state == State.success_2? State.success_3 : State.success_3_ready);
                        setLed(Led.GREEN, LedFunction.BLINK);
                    }
                } else if (event.type() == EventType.CONTROLLER_EVENT_READY) {
                    transition(State.success_2_ready);
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            case success_3 :
            case success_3_ready : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        // Without an earlier READY the machine waits in success_4; with one it
                        // sleeps a fixed 2000 ms, blocking the loop, then switches red off to
                        // restart the ready sequence.
                        if (state == State.success_3) {
                            transition(State.success_4);
                        } else {
                            transition(State.ready_1);
                            Thread.sleep(2000);
                            setLed(Led.RED, LedFunction.OFF);
                        }
                    }
                } else if (event.type() == EventType.CONTROLLER_EVENT_READY) {
                    transition(State.success_3_ready);
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            // Sleeps for the READY event's value, 2000 ms from awaitTag, then sends red off; a
            // repeated SUCCESS only restarts the state timeout.
            case success_4 : {
                if (event.type() == EventType.CONTROLLER_EVENT_READY) {
                    assert(event.value().getClass() == Long.class);
                    transition(State.ready_1);
                    Thread.sleep((Long)event.value());
                    setLed(Led.RED, LedFunction.OFF);
                } else if (event.type() == EventType.DISABLE) {
                     doDisable();
                } else if (event.type() == EventType.CONTROLLER_EVENT_SUCCESS) {
                    transition(State.success_4);
                }
                break;
            }

            // Trace of the failure sequence: fail_1 turns green off, fail_2 gives the first low
            // beep and sets beepCount to 2, and fail_3 beeps at counts 2 and 1. At 0 it sleeps
            // delay (5000 ms from failure()) and sends red off, giving three low beeps in all,
            // each followed by a 200 ms pause.
            case fail_1 : {

                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert (event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String) event.value(), "S")) {
                        transition(State.fail_2);
                        setLed(Led.GREEN, LedFunction.OFF);
                    }
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            case fail_2 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        transition(State.fail_3);
                        beep(BeepFunction.LOW);
                        Thread.sleep(BEEP_DELAY_MS);
                        beepCount = 2;
                    }
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            case fail_3 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        if (beepCount > 0) {
                            transition(State.fail_3);
                            beepCount--;
                            beep(BeepFunction.LOW);
                            Thread.sleep(BEEP_DELAY_MS);
                        } else {
                            // Here delay only decides that the fixed state timeout is armed; the
                            // pause itself comes from the sleep that follows.
                            transition(State.ready_1, delay);
                            Thread.sleep(delay);
                            delay = 0;
                            setLed(Led.RED, LedFunction.OFF);
                        }
                    }
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }
                break;
            }

            // Once the long low beep is acknowledged, reading resumes straight away with "c",
            // without the LED sequence.
            case beep_1 : {
                if (event.type() == EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert(event.value().getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value(), "S")) {
                        transition(State.read_1, -1);
                        write("c");
                    }
                } else if (event.type() == EventType.DISABLE) {
                    doDisable();
                }

                break;
            }
        }
    }

    /**
     * take() blocks until an event arrives; shutdown interrupts it, which ends the loop through
     * InterruptedException.
     */
    private void runEventLoop() throws InterruptedException {
        while (!shutdown.get()) {
            handle(eventQueue.take());
        }
    }

    /**
     * Callable from any thread. The queue is unbounded, so put never waits for space, and an
     * interrupted put drops the event after logging.
     */
    public void queueEvent(RfidEvent event) {
        try {
            eventQueue.put(event);
        } catch (InterruptedException e) {
            LOG.error(e, e.getMessage());
        }
    }

    public void write(String value) {
        // Single-character commands go out bare, and longer ones get a carriage return, so ":b02"
        // is sent as ":b02\r".
        if (value.length() == 1) {
            channel.writeAndFlush(value);
        } else {
            channel.writeAndFlush(value + "\r");
        }
    }

    private void close() {
        cancelTimers();
    }

    /**
     * Stops the timers first so no timeout can queue READY again, then sets the flag that ends the
     * loop; synchronized keeps concurrent callers from interleaving.
     */
    @Override
    public synchronized void shutdown() {
        close();
        shutdown.set(true);
        try {
            // Skips the join when called from the loop thread via a SHUTDOWN event, since a thread
            // joining itself would never return. Otherwise the loop may be waiting for an event.
            if (thread != Thread.currentThread()) {
                thread.interrupt();
                thread.join();
            }
        } catch (InterruptedException e) {
            LOG.error(e, "unable to cleanly shutdown rfid reader session");
        }
    }

    public void setLed(Led id, LedFunction function) {
        write(":l" + id.getValue() + function.getValue());
    }

    public void beep(BeepFunction function) {
        write(":b" + function.getValue());
    }
}
