/*
 * Process-wide registry of listeners, reached through the single instance returned by getInstance.
 * Link and proxy listeners sit in concurrent queues, where each listener is held at most once. The
 * IM, session, session-action and search listeners are single slots that their setters replace.
 */
package JNI.pack;

import android.support.v4.util.LongSparseArray;

import java.util.concurrent.ConcurrentLinkedQueue;

import braderix.im.IImEvent;
import braderix.pack.ISessionActionEvent;
import braderix.pack.ISessionEvent;
import braderix.proto.IAccountEvent;
import braderix.proto.ILinkEvent;

public class ProtoEvent {
    public interface IProxyEvent {
      public void onProxyArrive(String groupName, int depotIp , String tuid, int revoke);
    }

    private static ProtoEvent sInstance = new ProtoEvent();
    public static ProtoEvent getInstance() {
    	return sInstance;
    }

    /**
     * Concurrent queues let listeners be added or removed while another thread iterates over them.
     */
    private ConcurrentLinkedQueue<ILinkEvent> systemEvents = new ConcurrentLinkedQueue<ILinkEvent>();
    private ConcurrentLinkedQueue<IProxyEvent> proxyEvents = new ConcurrentLinkedQueue<IProxyEvent>();
    private IImEvent imEvent = null;
    private ISessionEvent sessionEvent = null;
    private ISessionActionEvent sessionAction = null;
    /**
     * Account listeners keyed by a long id.
     */
    private LongSparseArray<IAccountEvent> accountEvents = new LongSparseArray<IAccountEvent>();
    private IAccountEvent searchAccountEvent = null;
    private IProxyEvent searchAccountProxyEvent = null;

    public ConcurrentLinkedQueue<ILinkEvent> getSystemEvents(){
    	return systemEvents;
    }
    public ConcurrentLinkedQueue<IProxyEvent> getProxyEvents(){
    	return proxyEvents;
    }

    public IImEvent getImEvent() {
		return imEvent;
	}

	public void setImEvent(IImEvent imEvent) {
		this.imEvent = imEvent;
	}

	public ISessionEvent getSessionEvent() {
		return sessionEvent;
	}

	public void setSessionEvent(ISessionEvent sessionEvent) {
		this.sessionEvent = sessionEvent;
	}

	public ISessionActionEvent getSessionAction() {
		return sessionAction;
	}

	public void setSessionAction(ISessionActionEvent sessionAction) {
		this.sessionAction = sessionAction;
	}

	public void watch(ILinkEvent event){
    	if(event != null){
    		// Removing first means a repeated registration does not duplicate the listener; it
    		// moves the listener to the end of the queue.
    		systemEvents.remove(event);
    		systemEvents.add(event);
    	}
    }

    public void revoke(ILinkEvent event){
    	systemEvents.remove(event);
    }

    public void addProxyEvent(IProxyEvent event){
        if(event != null) {
            // Same remove-then-add as watch, so each proxy listener appears once.
            proxyEvents.remove(event);
            proxyEvents.add(event);
        }
    }

    public void removeProxyEvent(IProxyEvent event) { proxyEvents.remove(event);}

	public LongSparseArray<IAccountEvent> getAccountEvents() {
		// If the field is null, a new empty array is returned, and entries put into it are not
		// kept.
		return accountEvents == null ? new LongSparseArray<IAccountEvent>() : accountEvents;
	}

	public void setSearchAccountEvent(IAccountEvent event) {
		searchAccountEvent = event;
	}

	public IAccountEvent getSearchAccountEvent() {
		return searchAccountEvent;
	}
    public IProxyEvent getSearchAccountProxyEvent() {
        return searchAccountProxyEvent;
    }

    public void setSearchAccountProxyEvent(IProxyEvent searchAccountProxyEvent) {
        this.searchAccountProxyEvent = searchAccountProxyEvent;
    }
}
