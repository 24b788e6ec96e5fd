package com.cisco.ctc.core.download;

import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;

/**
 * Observers get Long byte counts, then Long.MAX_VALUE once on success; all observers are removed
 * after every transfer.
 */
public abstract class AbstractTransferer extends Observable implements ITransferer {
  /**
   * SimpleDateFormat is not thread-safe and this instance is shared, so every use locks on it.
   */
  public static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

  public static final Preferences prefs = Preferences.instance();

  protected KDebug db;

  private ThreadHolder threadHolder; // set in the constructor

  /**
   * hold a reference to the current transferer's thread only if external
   * objects will need to know it explictly.<p>
   * <p/>
   * <b>synchronize access</b> to <code>threadHolder</code> within the
   * inner class itself if/when modifying <code>currentThread</code>
   *
   * @see ThreadHolder#unsynchronizedSetThread
   */
  static class ThreadHolder {
    /**
     * setAbort reads this while holding the ThreadHolder's lock, so code setting the thread should
     * lock on the holder too.
     */
    private Thread currentThread;

    /**
     * No synchronization is used, but please do it in the
     * outside code if it's needed
     *
     * @return the thread that was previously set
     */
    public Thread unsynchronizedGetThread() {
      return currentThread;
    }

    /**
     * No synchronization is used, but please do it in the outside
     * code if it's needed
     *
     * @param thrd the thread to hold a reference to
     */
    public void unsynchronizedSetThread(Thread thrd) {
      currentThread = thrd;
    }
  }

  /**
   * Volatile because setAbort is called from another thread while streamCopy polls this flag.
   */
  protected volatile boolean abort;

  protected boolean aborted;

  // ====================
  // per-transfer current state
  // ====================

  public enum State {
    /**
     * Bit values, but state holds one value at a time, so each check sees only the latest step.
     */
    INITIAL(0x0),
    PRE_TRANSFER_INPUT(0x1),
    PRE_TRANSFER_OUTPUT(0x2),
    START_TRANSFER(0x4),
    END_TRANSFER(0x8);

    public final int value;

    State(int value) {
      this.value = value;
    }
  }

  private State state = State.INITIAL;

  // ====================
  // end per-transfer current state
  // ====================

  @SuppressWarnings("UnusedDeclaration")
  protected AbstractTransferer(KDebug db) {
    // With no ThreadHolder, setAbort only sets the flag and never interrupts a thread.
    this(null, db);
  }

  protected AbstractTransferer(final ThreadHolder threadHolder, KDebug db) {
    if (db == null) {
      throw new IllegalArgumentException("debug instance must be non-null");
    }

    this.db = db;
    this.threadHolder = threadHolder;
  }

  @SuppressWarnings("UnusedDeclaration")
  public ThreadHolder getThreadHolder() {
    return threadHolder;
  }

  @SuppressWarnings("UnusedDeclaration")
  public boolean getAbort() {
    return abort;
  }

  @SuppressWarnings("UnusedDeclaration")
  public boolean getAborted() {
    return aborted;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setAbort(final boolean abort) {
    // Only a false-to-true change acts; passing false never clears the flag, and a second abort
    // does not interrupt again.
    if (abort && this.abort != abort) {
      this.abort = abort;

      if (threadHolder != null) {
        synchronized (threadHolder) {
          Thread currentThread = threadHolder.unsynchronizedGetThread();
          // only interrupt the held thread when it is not the calling thread
          if (currentThread != null && !currentThread.equals(Thread.currentThread())) {
            currentThread.interrupt();
          }
        }
      }
    }
  }

  // ====================
  // logging and logging helpers
  // ====================

  protected void log(Throwable t) {
    db.printStackTrace(t);
  }

  protected void log(String msg, Throwable t) {
    db.println(msg);
    db.printStackTrace(t);
  }

  protected void logAndThrow(RuntimeException re) throws RuntimeException {
    db.printStackTrace(re);
    throw re;
  }

  protected void logAndThrow(String msg, RuntimeException re) throws RuntimeException {
    db.println(msg);
    db.printStackTrace(re);
    throw re;
  }

  protected void logAndThrow(IOException ioe) throws IOException {
    db.printStackTrace(ioe);
    throw ioe;
  }

  protected void logAndThrow(String msg, IOException ioe) throws IOException {
    db.println(msg);
    db.printStackTrace(ioe);
    throw ioe;
  }

  protected void log(String msg) {
    db.println(msg);
  }

  protected void logFiner(String msg) {
    db.finer(msg);
  }

  protected void logFinest(String msg) {
    db.finest(msg);
  }

  // ====================
  // end logging and logging helpers
  // ====================

  /**
   * common version of transfer
   * <p/>
   * <code>ITransferer</code> calls this method with pre-transfer input, pre-transfer output,
   * the stream-copying from pre-transfer input to pre-transfer output, and then end transfer
   *
   * @param preXferInput  the pre-transfer input from which the copying will occur
   * @param preXferOutput the pre-transfer output to which the copying will occur
   * @param endXferInput  the argument passed to end transfer
   * @throws IOException
   * @see ITransferer
   * @see StreamDecompressor
   */
  public void transfer(Object preXferInput, Object preXferOutput, Object endXferInput) throws IOException {
    String str;
    Date startDate = new Date();
    synchronized (sdf) {
      str = sdf.format(startDate);
    }
    logFiner(str + " start transfer...");

    // set when a transfer or end-transfer error occurs; suppresses the final notification
    Exception notifyException = null;

    // enclosed block so we can time how long the entire thing takes
    {
      try {
        // Order matters: input, then output, then the copy; a failure in any step skips the rest.
        InputStream inputStream = preTransferInput(preXferInput);
        OutputStream outputStream = preTransferOutput(preXferOutput);
        startTransfer(inputStream, outputStream);
      }
      catch (RuntimeException re) {
        notifyException = re;
        // isInterrupted does not clear the flag, so the interrupt from setAbort stays set for the
        // caller.
        if (getAbort() && Thread.currentThread().isInterrupted()) {
          aborted = true;
        }
        logAndThrow(re);
      }
      catch (IOException ioe) {
        notifyException = ioe;
        if (getAbort() && Thread.currentThread().isInterrupted()) {
          aborted = true;
        }
        logAndThrow(ioe);
      }
      finally {
        try {
          // endTransfer always runs, even after a failure, so streams can be closed; an exception
          // from it replaces the earlier one.
          endTransfer(endXferInput);
        }
        catch (RuntimeException re) {
          notifyException = re; // just change this since we're throwing
          logAndThrow(re);
        }
        catch (IOException ioe) {
          notifyException = ioe; // just change this since we're throwing
          logAndThrow(ioe);
        }
        finally {
          if (notifyException == null) {
            // tell transferee that we hit the Finish Line
            notify(Long.MAX_VALUE);
          }
          // Runs on success and failure alike, so observers must be added again before each
          // transfer.
          deleteObservers(); // say bye bye to all observers
        }

      }
    }

    // Only reached on success; a thrown exception skips the closing time log.
    Date endDate = new Date();
    synchronized (sdf) {
      str = sdf.format(endDate);
    }
    logFiner(str + " end transfer..." + ((endDate.getTime() - startDate.getTime()) + " msecs"));
  }

  public final void transfer(Object preXferInput, Object preXferOutput) throws IOException {
    transfer(preXferInput, preXferOutput, null);
  }

  public final void preTransferInput() throws IOException {
    preTransferInput(null);
  }

  public final void preTransferOutput() throws IOException {
    preTransferOutput(null);
  }

  public final void startTransfer() throws IOException {
    startTransfer(null, null);
  }

  public final void endTransfer() throws IOException {
    endTransfer(null);
  }

  public final void transfer() throws IOException {
    transfer(null, null);
  }


  // ====================
  // state helpers (push to parent and assert)
  // ====================


  protected final void assertState(boolean state, String msgToLogAndOnStateFailure) {
    if (!state) {
      // Always throws an IllegalStateException, whether or not Java assertions are on.
      logAndThrow(new IllegalStateException(msgToLogAndOnStateFailure));
    }
  }

  /**
   * this is an "on-entry" guard for the specified state
   *
   * @param notState is ANDed (&amp;) with the current state, asserting that value is 0
   * @param newState is the state you want the current state set to if this block passes
   *                 (if assert is disabled, of course)
   * @see #assertState(boolean, String)
   */
  protected final void checkNotState(int notState, State newState) {
    // Example: checkStartTransferState masks 0xC; from PRE_TRANSFER_OUTPUT (0x2), 0xC & 0x2 = 0,
    // so it passes and state becomes START_TRANSFER.
    int andedStates = notState & this.state.value;
    assertState((andedStates) == 0, "notState cannot overlap the curr. state: " + andedStates);
    state = newState;
  }

  /**
   * this is an assert that the "previous" state is in the specified state (bitwise)
   *
   * @param currState is ANDed with this.state; asserts that this.state contains currState
   * @param newState  not used; the current state is left unchanged
   * @see State
   */
  protected final void checkState(int currState, State newState) {
    // Example: currState 0x4 passes only while state is START_TRANSFER, since 0x4 & 0x4 == 0x4.
    assertState(((currState) & this.state.value) == currState, "Specified state:" + currState + " must overlap the current state: " + state);
  }

  protected void checkPreTransferInputState() {
    checkNotState(State.END_TRANSFER.value | State.START_TRANSFER.value | State.PRE_TRANSFER_INPUT.value, State.PRE_TRANSFER_INPUT);
  }

  protected void checkPreTransferOutputState() {
    checkNotState(State.END_TRANSFER.value | State.START_TRANSFER.value | State.PRE_TRANSFER_OUTPUT.value, State.PRE_TRANSFER_OUTPUT);
  }

  protected void checkStartTransferState() {
    checkNotState(State.END_TRANSFER.value | State.START_TRANSFER.value, State.START_TRANSFER);
  }

  protected void checkEndTransferState() {
    checkNotState(State.END_TRANSFER.value, State.END_TRANSFER);
  }

  // ====================
  // end state helpers
  // ====================


  /**
   * default impl. for those who don't need to override
   *
   * @return 1
   */
  public float getEstimatedCompressionRatio() {
    return 1f;
  }

  /**
   * just call our other version with defaults (1024) and (1)
   */
  protected void streamCopy(InputStream is, OutputStream os) throws IOException {
    streamCopy(is, os, 1024, 1);
  }

  /**
   * quick writer helper that will tell <code>this</code> to notify every numBlocks number of loops
   *
   * @param is              InputStream
   * @param os              OutputStream
   * @param blockSize       size of byte block to read
   * @param notifyEveryNthN how many loops until notification of # bytes stream copy'ed; use any number <= 0 to mean 1
   * @throws IOException
   */
  protected final void streamCopy(InputStream is, OutputStream os, int blockSize, int notifyEveryNthN) throws IOException {
    // Zero or negative would make the modulo below zero or meaningless, so they become 1.
    if (notifyEveryNthN <= 0) {
      notifyEveryNthN = 1;
    }

    byte[] buff = new byte[blockSize];
    long totalBytesRead = 0;
    int bytesRead = 0, loopNumber = 0;

    // A read of 0 bytes also ends the loop; abort is checked only between reads, so a blocked read
    // relies on the interrupt from setAbort.
    while (!abort && ((bytesRead = is.read(buff, 0, buff.length)) > 0)) {
      os.write(buff, 0, bytesRead);
      totalBytesRead += bytesRead;
      // The first read never notifies: with notifyEveryNthN 3, notifications follow reads 4, 7, 10
      // and so on.
      if (loopNumber > 0 && loopNumber % notifyEveryNthN == 0) {
        notify(totalBytesRead);
      }

      loopNumber++;
    }

    // the copy counts as aborted when the abort flag stopped it before a clean end
    if (abort && (totalBytesRead == 0 || bytesRead != 0)) {
      aborted = true;
    }
  }

  protected void notify(long numBytes) {
    // Long.MAX_VALUE marks the end of the transfer and bypasses modifyLongNotification, so a
    // subclass can't alter it.
    if (numBytes != Long.MAX_VALUE) {
      numBytes = modifyLongNotification(numBytes);
    }

    if (db.isFinestEnabled()) {
      db.println("notifying of: " + numBytes);
    }

    setChanged();
    notifyObservers(new Long(numBytes));
  }

  /**
   * Subclasses may rescale progress counts here, such as by an estimated compression ratio.
   */
  protected long modifyLongNotification(long longToNotify) {
    return longToNotify;
  }

  public abstract InputStream preTransferInput(Object preXferInput) throws IOException;

  public abstract OutputStream preTransferOutput(Object preXferOutput) throws IOException;

  public abstract void startTransfer(InputStream is, OutputStream os) throws IOException;

  public abstract void endTransfer(Object endXferInput) throws IOException;
}
