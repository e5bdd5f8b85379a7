/*
 * Robolectric tests of the settings screen, of starting the service after boot, and of
 * Translator's text checks. Service starts and stops are read from the shadow application's queues
 * through nextService, which takes out one intent at a time, so each assertion uses up the entry
 * it checks.
 */
package com.lorlalor.fasttranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private String nextService(boolean started) {
        Intent intent = started ? shadowApp.getNextStartedService() : shadowApp.getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void settingsScreenListsFourSettingsAndSwitchesDetection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(4, list.getAdapter().getCount());

        // Clicking the first row toggles its preference, and MainActivity's change listener turns
        // that into startService; the second click turns it off again and into stopService.
        list.performItemClick(null, 0, 0);
        assertEquals(ClipboardDetectService.class.getName(), nextService(true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("whetherToDetectClipboard", false));

        list.performItemClick(null, 0, 0);
        assertEquals(ClipboardDetectService.class.getName(), nextService(false));
    }

    @Test
    public void bootStartsServiceOnlyWhenDetectionIsSaved() {
        // With no detection setting saved, the boot broadcast is expected to stop the service and
        // start nothing; idling the main looper runs the queued broadcast before the queues are
        // read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(ClipboardDetectService.class.getName(), nextService(false));
        assertEquals(null, nextService(true));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("whetherToDetectClipboard", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(ClipboardDetectService.class.getName(), nextService(true));
    }

    @Test
    public void textChecksFollowTheirComments() {
        // These cases fix that one Chinese character is enough for isChinese, and that an empty
        // string passes isEnglish while a space or Chinese text fails it.
        assertTrue(Translator.isChinese("abc中"));
        assertFalse(Translator.isChinese("abc"));
        assertTrue(Translator.isEnglish("Hello"));
        assertTrue(Translator.isEnglish(""));
        assertFalse(Translator.isEnglish("hello world"));
        assertFalse(Translator.isEnglish("你好"));
    }
}
