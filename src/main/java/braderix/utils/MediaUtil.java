package braderix.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import braderix.pack.R;
import braderix.pack.ui.RcApplication;

/**
 * New-message alerts. The callers check the user's remind settings first; these only sound or
 * vibrate.
 */
public class MediaUtil {

	private static final String TAG = "MediaUtil";
	private static final long VIBRATE_TIME = 300;

	/**
	 * Plays the new-message sound once; the player is released when it is done.
	 */
	public static void playIMMessageNotificaion() {
		MediaPlayer player = MediaPlayer.create(RcApplication.getContext(), R.raw.im_new_msg_notity);
		if (player == null) {
			LogUtil.w(TAG, "new message sound can't be played");
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * For a new IM message.
	 */
	public static void vibrate() {
		vibrate(VIBRATE_TIME);
	}

	/**
	 * For a new text in the voice group.
	 */
	public static void vgVibrate() {
		vibrate(VIBRATE_TIME);
	}

	private static void vibrate(long milliseconds) {
		Vibrator vibrator = (Vibrator) RcApplication.getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
