/*
 * Drives Translator end to end against a local HttpServer that answers in place of the translation
 * API. Each test sets the JSON answer, the server records the decoded q parameter, and the text of
 * the shown SuperToast or the spoken text is read back through Robolectric shadows. startServer
 * points the apiUrl preference at the server before every test. Replies come back on Volley's
 * network threads, so shownToast waits on both the wall clock and the main looper until a toast
 * view appears.
 */
package com.lorlalor.fasttranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// Clipboard to toast and speech, against a small server that answers as the translation API does
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile String answer = "{\"translation\":[\"你好\"]}";
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back into the apiUrl
        // preference.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/openapi.do", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Everything after the first "&q=" is taken as the text, so a raw query ending in
            // &q=hello%20world is recorded as "hello world".
            queries.add(URLDecoder.decode(query.substring(query.indexOf("&q=") + 3), "UTF-8"));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("apiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/openapi.do").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void setting(String key) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    /** Runs the main looper in 10 ms steps, for at most two seconds, until a SuperToast shows; then lets it go. */
    private String shownToast() throws InterruptedException {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        for (int i = 0; i < 200 && views.isEmpty(); i++) {
            // Sleeping as well as idling gives the network threads real time to answer, because
            // advancing the looper's clock does not run them.
            Thread.sleep(10);
            shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(10));
            views = windowManager.getViews();
        }
        // If no view appeared in time, views.get(0) throws and the test fails.
        String text = ((TextView) views.get(0).findViewById(com.github.johnpersano.supertoasts.R.id.message_textview)).getText().toString();
        // Five seconds of looper time let the toast's display time run out, so a later call waits
        // for a new view instead of reading this one.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }

    private String translate(String text, String answer) throws InterruptedException {
        this.answer = answer;
        new Translator().translate(text);
        return shownToast();
    }

    private long volleyThreads() {
        // Counts live Volley dispatcher threads; comparing the count before and after a second
        // translation shows that no new request queue, with threads of its own, is started for
        // each request.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private String spoken() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        return tts.getLastSpokenText();
    }

    @Test
    public void copiedTextIsTranslatedOnce() throws Exception {
        Robolectric.setupService(ClipboardDetectService.class);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
        // This clip comes right after the first one by the wall clock, so the service is expected
        // to drop it; the queries check below confirms that only hello was sent.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "world"));
        assertEquals("你好", shownToast());
        assertEquals(List.of("hello"), queries);

        Thread.sleep(300); // the service times clips by the wall clock
        // A URI clip carries no text, so it should give neither a query nor a standard toast.
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://x/1")));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A text clip whose text is null is expected to give an Error! toast through the standard
        // Toast, and still no query to the server.
        clipboard.setPrimaryClip(ClipData.newPlainText("", null));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("hello"), queries);
    }

    @Test
    public void translationIsShownAndAnswerWithoutOneIsAnError() throws Exception {
        assertEquals("你好", translate("hello", "{\"translation\":[\"你好\"]}"));
        long threads = volleyThreads();
        // An answer with no translation array is shown as Error!.
        assertEquals("Error!", translate("hello", "{\"errorCode\":20}"));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void chineseIsShownAsPhoneticWhenAsked() throws Exception {
        setting("whetherToTranslateChineseToPhonetic");
        // With the setting on, the phonetic field is shown in place of the translation; when the
        // answer has no phonetic, the translation is shown instead.
        assertEquals("nǐ hǎo", translate("你好", "{\"translation\":[\"hello\"],\"basic\":{\"phonetic\":\"nǐ hǎo\"}}"));
        assertEquals("hello", translate("你好", "{\"translation\":[\"hello\"]}"));
    }

    @Test
    public void englishSourceAndEnglishResultAreSpoken() throws Exception {
        setting("whetherToPronounce");
        // For a Chinese source the English result is spoken; below, for an English source the
        // source itself is spoken, and the same TextToSpeech instance is reused.
        translate("再见", "{\"translation\":[\"goodbye\"]}");
        assertEquals("goodbye", spoken());
        Object engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        new Translator().translate("hello");
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("hello", spoken());
        assertEquals(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
