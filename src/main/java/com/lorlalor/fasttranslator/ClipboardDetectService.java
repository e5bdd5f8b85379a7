/*
 * Runs as an unbound Android service that watches the system clipboard and sends newly copied text
 * to Translator. onCreate registers an inner listener with the ClipboardManager and onDestroy
 * removes it, so the listener is tied to the service's lifetime. The listener uses previousTime
 * from the service to drop changes that arrive within 300 ms of the last accepted one. It reads
 * the clip 50 ms later and hands its text to a new Translator, and any failure ends in an error
 * toast.
 */
package com.lorlalor.fasttranslator;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

public class ClipboardDetectService extends Service{

    private ClipboardManager clipboardManager;
    private ClipboardChangedListener clipboardChangedListener;
    /**
     * Time in milliseconds of the last accepted clipboard change; starting at 0 lets the first
     * change always pass the 300 ms check.
     */
    private long previousTime;

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started, so any attempt to bind to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate() {
        super.onCreate();

        previousTime = 0;

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        clipboardChangedListener = new ClipboardChangedListener();
        clipboardManager.addPrimaryClipChangedListener(clipboardChangedListener);

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(clipboardChangedListener);
        super.onDestroy();
    }

    /**
     * 检测粘贴板变化且type为text的监听器
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class ClipboardChangedListener implements ClipboardManager.OnPrimaryClipChangedListener{

        @Override
        public void onPrimaryClipChanged() {
            long currentTime = System.currentTimeMillis();

            // Acts only on plain-text or HTML clips, and debounces. For example, with changes at
            // 1000 and 1200 ms, the second is ignored because 200 is not more than 300.
            if(clipboardManager.hasPrimaryClip() && (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) && (currentTime - previousTime > 300)){
                previousTime = currentTime;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first item is used. If that item has no text, toString
                            // throws a NullPointerException, which the catch below turns into an
                            // error toast.
                            String text = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();

                            new Translator().translate(text);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SysApplication.getContext(), "Error!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 50);
            }
        }
    }
}
