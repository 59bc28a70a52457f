package com.solvilio.dataman.sdk;

import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Internal class that is used to execute dmcc commands asynchronously. Applications can use it to wait for
 * command execution to complete asynchronously.
 */
class CommandInfo implements AsyncResult<DmccResponse>, Runnable
{
    /**
     * The start time is taken here, at creation.
     */
    CommandInfo(DataManSystem dataManSystem, int id, String command, byte[] binaryData, int timeout, boolean expectBinaryResponse, DataManSystem.OnResponseReceivedListener onResponseReceivedListener)
    {
        mDataManSystem = dataManSystem;
        mId = id;
        mCommand = command;
        mBinaryData = binaryData;
        mTimeout = timeout;
        mExpectBinaryResponse = expectBinaryResponse;
        mOnResponseReceivedListener = onResponseReceivedListener;
        mStartTime = new Date();
    }

    int getId()
    {
        return mId;
    }

    String getCommand()
    {
        return mCommand;
    }

    byte[] getBinaryData() { return mBinaryData; }

    @Override
    public boolean isCompleted()
    {
        return mCompleted;
    }

    int getTimeout() { return mTimeout; }

    boolean getExpectBinaryResponse() { return mExpectBinaryResponse; }

    DmccResponse getResponse()
    {
        return mResponse;
    }

    Date getStartTime()
    {
        return mStartTime;
    }

    Date getCompletionTime() { return mCompletionTime; }

    Exception getException() { return mException; }

    void setComplete(DmccResponse response)
    {
        synchronized(this)
        {
            // Only the first completion counts. A later setComplete or setError is ignored.
            if (!mCompleted)
            {
                log("CommandInfo.setComplete", String.format("Command \"%s\" [#%d] completed successfully.", mCommand, mId));
                mCompletionTime = new Date();
                mResponse = response;
                // The round-trip time is measured from construction, so it includes any time spent
                // queued before sending.
                mResponse.setCommandRoundtripTime(mCompletionTime.getTime() - mStartTime.getTime());
                mCompleted = true;
                // This wakes every thread blocked in get on this monitor.
                notifyAll();
                // The listener is posted to the system's handler, so it runs on that handler's
                // thread after this lock is released.
                raiseUserCallback();
            }
        }
    }

    void setError(Exception error)
    {
        synchronized(this)
        {
            if (!mCompleted)
            {
                log("CommandInfo.setError", String.format("Command \"%s\" [#%d] completed with error.", mCommand, mId));
                mCompletionTime = new Date();
                mException = error;
                // Errors still produce a response object, so get never hands back null after
                // setError.
                mResponse = new DmccResponse(error);
                mCompleted = true;
                notifyAll();
                raiseUserCallback();
            }
        }
    }

    private void raiseUserCallback()
    {
        if (mOnResponseReceivedListener != null)
        {
            mDataManSystem.getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    mOnResponseReceivedListener.onResponseReceived(mDataManSystem, mResponse);
                }
            });
        }
    }

    private void log(String function, String message)
    {
        Logger logger = mDataManSystem.getLogger();
        if (logger != null && logger.isEnabled())
        {
            logger.log(function, message);
        }
    }

    //region AsyncResult

    @Override
    public DmccResponse get() throws InterruptedException
    {
        synchronized (this)
        {
            // wait can return before completion, so it is repeated until the command completes.
            while (!mCompleted)
            {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete.", mCommand, mId));
                wait();
            }
        }
        return mResponse;
    }

    @Override
    public DmccResponse get(long timeoutMillis) throws InterruptedException, TimeoutException
    {
        synchronized (this)
        {
            if (!mCompleted)
            {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", mCommand, mId, timeoutMillis));
                // wait can return before completion and before its time is up, so it is repeated
                // for the time that is left, and mCompleted then tells a timeout from a finished
                // command. Per Object.wait, a timeout of 0 waits without limit.
                long end = System.currentTimeMillis() + timeoutMillis;
                long left = timeoutMillis;
                while (!mCompleted && (timeoutMillis == 0 || left > 0))
                {
                    wait(left);
                    if (timeoutMillis != 0) left = end - System.currentTimeMillis();
                }
                if (!mCompleted)
                {
                    log("CommandInfo.get", String.format("Waiting timed out for command \"%s\" [#%d]", mCommand, mId));
                    throw new TimeoutException();
                }
            }
        }
        return mResponse;
    }

    //endregion

    //region Runnable

    @Override
    public void run()
    {
        synchronized (this)
        {
            // This runs as the timeout task. Whichever thread removes the id from the pending
            // commands owns completing it, so a command that was already answered is left
            // untouched.
            if (!mCompleted && mDataManSystem.getPendingCommands().remove(mId) != null)
            {
                // When the CommandInfo is in pendingCommands it means we need to set it as failed. When it's no longer
                // in pendingCommands it means that it already completed in another thread so we shouldn't modify it now.
                log("CommandInfo.run", String.format("Command \"%s\" [#%d] timed out, removing from queue.", mCommand, mId));
                // setError re-enters this same monitor, which Java allows because the lock is
                // reentrant.
                setError(new TimeoutException());
            }
        }
    }

    //endregion

    private DataManSystem mDataManSystem;
    private int mId;
    private String mCommand;
    private byte[] mBinaryData;
    private int mTimeout;
    private boolean mExpectBinaryResponse;
    private DmccResponse mResponse;
    private DataManSystem.OnResponseReceivedListener mOnResponseReceivedListener;
    private volatile boolean mCompleted;
    private Date mStartTime;
    private Date mCompletionTime;
    private Exception mException;
}
