/*
 * State that runs while sync is paused. nextState posts a paused message with pauseInfo and blocks
 * on lock5 until resume sets resumed and notifies. The resumed flag is read and written only under
 * lock5, so a resume that arrives before the wait begins is not lost. Clearing the flag once it is
 * consumed makes the next pause wait again. Any unexpected throwable sends control to the command
 * queue state with the error text.
 */
package unnamed;

import java.util.Vector;

public final class PausedState extends StateMachine
{
    private Object lock5;
    private String pauseInfo;
    private boolean resumed;

    public PausedState(final AirSyncService airSyncService)
    {
        super(airSyncService);
        this.lock5 = new Object();
        this.pauseInfo = "";
    }

    /**
     * Marks settings paused and posts the message, then blocks until resumed. Afterwards
     * it resumes the email handler only if that was suspended, always resumes transport, and
     * returns the state to run next.
     */
    public final StateMachine nextState()
    {
        final MethodTrace methodTrace = new MethodTrace("PausedState", "run");
        methodTrace.logEntry();
        this.host.getSettings().notifyStateChanged(true);
        try
        {
            AppLog.logInfo("PausedState : Running");
            this.host.notifyStateMessageChanged(new StringBuffer().append("Sync is paused. \r\n").append(this.pauseInfo).toString());
            try
            {
                final Object lock5 = this.lock5;
                synchronized (lock5)
                {
                    // Loops so that only the resumed flag ends the wait, not a spurious wakeup.
                    while (!this.resumed)
                    {
                        this.lock5.wait();
                    }
                    this.resumed = false;
                }
            }
            catch (InterruptedException ex)
            {
            }
            // An interrupt skips the rest of the wait and carries on as if resumed, leaving the
            // flag unchanged.
            if (this.host.getEmailHandler().isSuspended())
            {
                this.host.getEmailHandler().resume();
                this.host.getTransportHandler().resume();
                this.host.getSettings().notifyStateChanged(false);
                return this.host.getEmailHandler();
            }
            this.host.getTransportHandler().resume();
            this.host.getSettings().notifyStateChanged(false);
            return this.host.getTransportHandler();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            AppLog.logErrorWithThrowable("Unexpected exception running ErrorState.", t);
            this.host.getCommandQueue().setErrorMessage(t.toString());
            return this.host.getCommandQueue();
        }
        finally
        {
            // Runs on every path, including the error path, so each logEntry is paired with an
            // exit.
            methodTrace.exit();
        }
    }

    public final void resume()
    {
        AppLog.logInfo("PausedState is resuming");
        super.resume();
        final Object lock5 = this.lock5;
        synchronized (lock5)
        {
            this.resumed = true;
            this.lock5.notify();
        }
    }

    public final void process(final Vector vector, final int n)
    {
    }

    public final int getPriority()
    {
        return 9;
    }
}
