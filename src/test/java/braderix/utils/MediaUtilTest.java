package braderix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import braderix.pack.R;
import braderix.pack.ui.RcApplication;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {

    private ShadowMediaPlayer mPlayer;

    @Test
    public void newMessageSoundPlaysAndPhoneVibrates() {
        Context context = RcApplication.getContext();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context.getPackageName() + "/" + R.raw.im_new_msg_notity),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayer = shadow;
            }
        });
        MediaUtil.playIMMessageNotificaion();
        assertEquals(R.raw.im_new_msg_notity, mPlayer.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());

        MediaUtil.vibrate();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
