/*
 * A sync state that fetches the server's security policy, applies it and acknowledges it, then
 * hands control to the transport handler state. nextState checks the stop flag between steps, and
 * a stopped state returns null. A rejected policy or an unexpected error routes to the command
 * queue state with the error recorded. A Method Not Allowed network error waits a second and then
 * continues to the transport handler.
 */
package unnamed;

import java.util.Vector;

public final class ProvisionRequiredState extends StateMachine {
    private boolean stopped;
    private ItemBatch policy;
    private String policyText;
    public boolean policyRejected;

    public ProvisionRequiredState(AirSyncService airSyncService) {
        super(airSyncService);
        stopped = false;
        policy = null;
        policyText = "";
        policyRejected = false;
    }

    public final StateMachine nextState() {
        MethodTrace mt = new MethodTrace("ProvisionRequiredState", "run");
        mt.logEntry();
        try {
            if (stopped == true) {
                return null;
            }

            AppLog.logInfo("ProvisionRequiredState : Running");
            host.notifyStateMessageChanged("Retrieving server policy");

            // The policy and its text are fetched only when none is pending. A run that fails
            // after fetching reuses them next time, while a successful run clears them after the
            // provision command.
            if (policy == null) {
                policy = new ItemBatch();
                policyText = host.getSettings().sendCommand(policy);
            }

            if (stopped == true) {
                return null;
            }

            SecurityManager.getInstance().updatePolicy(policy);
            host.getSettings().sendProvisionCommand(this.policy, this.policyText);

            this.policy = null;
            this.policyText = "";
            this.policyRejected = false;

            if (stopped == true) {
                return null;
            }

            // Starts the transport handler with an empty list and code 0 before returning it as
            // the next state.
            host.getTransportHandler().process(new Vector(), 0);
            return host.getTransportHandler();

        } catch (RequestException e) {
            AppLog.logWarn("Device must enforce security policies.");
            host.getCommandQueue().setError(e);
            this.policyRejected = true;
            return host.getCommandQueue();

        } catch (MultiCodeException e) {
            AppLog.logWarn("Device must enforce security policies.");
            host.getCommandQueue().setError(e);
            this.policyRejected = true;
            return host.getCommandQueue();

        } catch (NetworkException e) {
            // Method Not Allowed is treated as success: after a one-second pause, the transport
            // handler runs as if provisioning had finished.
            if ( e.getMessage().equalsIgnoreCase("Method Not Allowed") ){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) { }
                this.policyRejected = false;
                host.getTransportHandler().process(new Vector(), 0);
                return host.getTransportHandler();
            } else {
                e.printStackTrace();
                AppLog.logErrorWithThrowable("Unexpected exception running ProvisionRequiredState.", e);
                host.getCommandQueue().setErrorMessage( e.toString() );
                return host.getCommandQueue();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            AppLog.logErrorWithThrowable("Unexpected exception running ProvisionRequiredState.", e);
            host.getCommandQueue().setErrorMessage( e.toString() );
            return host.getCommandQueue();

        } finally {
            mt.exit();
        }
    }

    public final int getPriority() {
        return 7;
    }

    public final void process(Vector watchedStrings, int errorCode) {
    }

    public final void onConfigChanged() {
    }

    /**
     * Sets the flag that nextState checks before each step; a step already under way still
     * finishes.
     */
    public final void stop() {
        this.stopped = true;
    }
}
