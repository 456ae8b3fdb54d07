package unnamed;

final class NotifierThread extends Thread
{
	private final AirSyncService service;

	NotifierThread(AirSyncService service, String name)
	{
		super(name);
		this.service = service;
	}

	public final void run()
	{
		// The first state comes from the transport handler; each pass then moves to nextState().
		AirSyncService.setStateChanger(service, AirSyncService.getTransportHandlerOf(service));
		// The thread stops when the service stops or nextState() returns null; either way the
		// state is cleared, which wakes a waiting stop().
		while (AirSyncService.isStarted(service))
		{
			synchronized (AirSyncService.getLockOf(service))
			{
				AirSyncService svc = service;
				SettingsStore params;
				(params = new SettingsStore()).setInt("newState", AirSyncService.getStateChangerOf(service).getPriority());
				// Listeners are called by StateChangeListener through TaskQueue, not on this
				// thread.
				TaskQueue.getInstance().enqueueRepeat("AirSyncService.notifyStateListenersStateChanged", 
						new StateChangeListener(svc), params);
			}
			
			AirSyncService.setStateChanger(service, AirSyncService.getStateChangerOf(service).nextState());
			if (AirSyncService.getStateChangerOf(service) == null)
			{
				return;
			}
		}
		AirSyncService.setStateChanger(service, null);
	}
}
