/*
 * Recent-friend change callback: event 1, 2 or 3 with an int-keyed SparseArray payload.
 */
package braderix.proto;

import android.util.SparseArray;

public interface IRecentFrdEvent {

	static final int EVENT_FRD_STATUS = 1;
	static final int EVENT_FRD_INFO = 2;
	static final int EVENT_FRD_TYPE = 3;
	
	public void onRecentFrdChanged(final int event, SparseArray<Object> obj);
	
}
