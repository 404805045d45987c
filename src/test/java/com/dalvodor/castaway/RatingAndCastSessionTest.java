/*
 * Checks when the rating dialog appears across launches and what each of its buttons does. It then
 * checks the cast session: volume keys, connection loss and recovery, and viewers closing when the
 * app on the device disconnects or the user disconnects. launches resets the recorded dialogs
 * before each launch, so it returns only a dialog raised by the last launch.
 */
package com.dalvodor.castaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;

import com.dalvodor.castaway.settings.CastPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rating prompt and the cast session. */
public class RatingAndCastSessionTest extends AppTest {

    /** Launches the app that many times and returns the rating dialog of the last, or null. */
    private static AlertDialog launches(int count) {
        for (int i = 0; i < count; i++) {
            ShadowAlertDialog.reset();
            launch();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theThirdLaunchAsksAndRateOpensTheStorePageAndAsksNoMore() {
        // The launch count carries over between launches in one test: two launches raise no
        // dialog, and the third does.
        assertNull(launches(2));
        AlertDialog dialog = launches(1);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Rate opens the store page of the free package.
        assertEquals("market://details?id=com.dalvodor.castaway.free", store.getDataString());
        // Once the user has rated, no later launch asks.
        assertNull(launches(3));
    }

    @Test
    public void noThanksAsksNoMoreAndLaterAsksAgainAfterFurtherLaunches() {
        // The neutral button postpones: two more launches raise nothing and the third asks again,
        // while the negative button then stops the asking.
        press(launches(3), AlertDialog.BUTTON_NEUTRAL);
        assertNull(launches(2));
        AlertDialog again = launches(1);
        assertTrue(again.isShowing());
        press(again, AlertDialog.BUTTON_NEGATIVE);
        assertNull(launches(3));
    }

    @Test
    public void volumeKeysStepTheDeviceVolumeOnlyWhileConnected() throws Exception {
        MainActivity main = launch();
        double volume = device().getVolume();
        // While unconnected the key is not consumed and the volume stays unchanged.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume, device().getVolume(), 1e-9);

        click(main, "Cast");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Each press steps by 0.05, so one up and two down leave the volume 0.05 below the start.
        assertEquals(volume + 0.05, device().getVolume(), 1e-9);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume - 0.05, device().getVolume(), 1e-9);
        // Thirty more steps add 1.5 to volume - 0.05, which overshoots 1.0 from any start of 0.05
        // or more, so the volume must stop at the 1.0 cap.
        for (int i = 0; i < 30; i++) {
            main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertEquals(1.0, device().getVolume(), 1e-9);
    }

    @Test
    public void aLostAndRecoveredConnectionToastsAndTheViewersCloseWhenTheDeviceGoes() throws Exception {
        image("photo.png", Color.RED, 8, 8, 1000000000000L);
        MainActivity main = launch();
        // The device was detected once the cast button was set up: the first-time hint is done.
        assertTrue(CastPreference.isFtuShown(main));
        click(main, "Cast");
        // A temporary drop toasts the loss, and the recovery toasts again.
        device().suspendConnection(1);
        AppEnvironment.idleFor(50);
        assertEquals(main.getString(R.string.connection_temp_lost), ShadowToast.getTextOfLatestToast());
        device().recoverConnection();
        AppEnvironment.idleFor(50);
        assertEquals(main.getString(R.string.connection_recovered), ShadowToast.getTextOfLatestToast());

        Activity picasa = Robolectric.buildActivity(PicasaViewActivity.class).setup().get();
        Activity facebook = Robolectric.buildActivity(FacebookViewActivity.class).setup().get();
        // The app on the device disconnecting closes both viewers.
        device().disconnectApplication(0);
        AppEnvironment.idleFor(50);
        assertTrue(picasa.isFinishing());
        assertTrue(facebook.isFinishing());

        click(main, "Cast");
        Activity images = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
        // Disconnecting from the menu closes the image viewer and ends the connection.
        click(main, "Disconnect");
        assertTrue(images.isFinishing());
        assertFalse(device().isConnected());
    }
}
