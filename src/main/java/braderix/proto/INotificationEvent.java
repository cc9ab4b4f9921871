/*
 * Notification callback; 34 is its only declared status code.
 */
package braderix.proto;

public interface INotificationEvent {

	static final int NOTIFICATION_ARRIVED = 34;

	public void onNotificationStatus(int status, Object obj);
}
