package braderix.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import braderix.pack.model.Roster;
import braderix.pack.model.Vg;

public class SortUtil {

	/**
	 * Online friends (status other than -1) first, then by display name; sorts in place. Null
	 * does nothing.
	 */
	public static void sortFrds(List<Roster> list) {
		if (list == null)
			return;
		synchronized (list) {
			Collections.sort(list, new Comparator<Roster>() {
				@Override
				public int compare(Roster r1, Roster r2) {
					boolean online1 = r1.getStatus() != -1;
					boolean online2 = r2.getStatus() != -1;
					if (online1 != online2) {
						return online1 ? -1 : 1;
					}
					return r1.getDisplayName().compareTo(r2.getDisplayName());
				}
			});
		}
	}

	/**
	 * Channels by ascending order, and the children of each channel the same way; in place.
	 * Equal orders keep their places.
	 */
	public static void sortVg(List<Vg> list) {
		if (list == null)
			return;
		Collections.sort(list, new Comparator<Vg>() {
			@Override
			public int compare(Vg v1, Vg v2) {
				return v1.getOrder() < v2.getOrder() ? -1 : (v1.getOrder() == v2.getOrder() ? 0 : 1);
			}
		});
		for (Vg vg : list) {
			sortVg(vg.getChildren());
		}
	}
}
