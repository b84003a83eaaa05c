package com.samsung.android.placedetection.motion.detection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for notification processing {@link BehaviorModel}.
 * <br/><br/>
 * Add as listener is available when using the service.
 */
public class BehaviorEventManager {
	private static BehaviorEventManager instance = null;

	/**
	 * Listeners are keyed by class name, so registering twice under one name replaces the earlier
	 * listener. The map is created on the first registration, and until then sendEvent delivers
	 * nothing.
	 */
	private HashMap<String, BehaviorEvent> mEventStack = null;
	
	public static synchronized BehaviorEventManager getInstance() {
		if ( instance == null )
			instance = new BehaviorEventManager();
		return instance;
	}
	
	/**
	 * Register the listener specified in the class name to BehaviorEventManager.<br/><br/>
	 * If you registered a listener, {@link BehaviorEvent#onBehaviorChanged(BehaviorModel mBehavior)} is used for sending event.
	 *
	 * @param className class name of listener (BehaviorEvent).
	 * @param event implementation {@link BehaviorEvent}.
	 * @see {@link BehaviorEvent}
	 */
	public void registListener(String className, BehaviorEvent event) {
		if ( mEventStack == null )
			mEventStack = new HashMap<String, BehaviorEvent>();

		// Register, unregister and send all lock the map itself, so they do not interleave across
		// threads.
		synchronized (mEventStack) {
			mEventStack.put(className, event);
		}
	}
	
    /**
     * Remove the listener specified in the class name to BehaviorEventManager.
     *
     * @param className class name of listener (BehaviorEvent).
     */
	public void unregistListener(String className) {
		if ( mEventStack != null ) {
			synchronized (mEventStack) {
				mEventStack.remove(className);
			}
		}
	}
	
	/**
	 * {@link BehaviorModel} being sent to the implementation class of the listener as a parameter.
	 * If the listener is not exist or empty, {@link BehaviorModel} does not transfer.
	 *
	 * @param behavior {@link BehaviorModel} for send
	 */
	protected void sendEvent(BehaviorModel behavior) {
		if ( mEventStack != null ) {
			synchronized (mEventStack) {
				// Listeners run on the caller's thread while the map is being iterated. A listener
				// must not register or unregister from inside onBehaviorChanged. Delivery follows
				// HashMap order, not registration order.
				Set<Map.Entry<String, BehaviorEvent>> myEntries = mEventStack.entrySet();
			    Iterator<Map.Entry<String, BehaviorEvent>> iterator = myEntries.iterator();
			    while ( iterator.hasNext() ) {
			        Map.Entry<String, BehaviorEvent> mapEntry = iterator.next();
		            mapEntry.getValue().onBehaviorChanged(behavior);
			    }
			}
		}
	}
	
	/**
	 * Users implement these interfaces as the listener informs the event "Behavior Change".
	 * <br/>
	 * {@link #onBehaviorChanged(BehaviorModel mBehavior)} method is called if the behavior is changed.
	 * <br/><br/>
	 * {@link BehaviorModel} is variable about user’s behavior. (As a parameter of the interface)
	 *
	 */
	public interface BehaviorEvent {
		/**
		 * This is the callback function, which is called when a behavior is changed by {@link BehaviorManager}.
		 * <br/>
		 * This function is delivered to BehaviorModel
		 *
		 * @param mBehavior the BehaviorModel, this model is variable about user’s behavior. 
		 */
		void onBehaviorChanged(BehaviorModel mBehavior);
	}
}
