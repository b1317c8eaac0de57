/*
 * Prints one whole run as the launcher, the person and a client app would see it, without
 * asserting anything. The run opens the manifest's launcher activity, taps its button and answers
 * the microphone request. It then creates and binds OfflineVoiceService, plays the phrases named
 * by system properties and starts a session. The run prints each screen text, the notification,
 * every reply and the service's log lines. The shared clock only moves inside VoiceClient.await,
 * so every wait goes through it.
 */
package com.zhuge.smartcockpit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: the launcher, the person and the client app around the real component.
 * Options: -Dphrases=打开空调 (comma-separated, one per capture; empty is silence), -Dwake=true,
 * -Ddeny=true (the person refuses the microphone), -Dmuted=true (after the phrases the microphone
 * delivers nothing, so a command capture ends at its 12 s timeout).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAppExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the system property is set to "true".
        boolean wake = Boolean.getBoolean("wake");

        // The launcher opens the screen that the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Child 0 of the layout is the status text and child 1 the button, the same layout
        // VoiceSetupActivityTest relies on.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(0);
        System.out.println("[screen] " + status.getText());
        System.out.println("[person] taps 「" + ((TextView) root.getChildAt(1)).getText() + "」");
        root.getChildAt(1).performClick();
        int grant = PackageManager.PERMISSION_DENIED;
        if (!Boolean.getBoolean("deny")) {
            grant = PackageManager.PERMISSION_GRANTED;
            // The shadow grant comes before the callback, so the app finds the permission in the
            // state that the answer reports.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        System.out.println("[person] " + (grant == PackageManager.PERMISSION_GRANTED ? "allows" : "denies") + " the microphone");
        // Request code 10, the code VoiceSetupActivityTest checks the activity asks with.
        screen.onRequestPermissionsResult(
                10, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{grant});
        // Waits up to 20 s until the status no longer starts with 正在, the in-progress prefix.
        VoiceClient.await(20_000, () -> !status.getText().toString().startsWith("正在"));
        System.out.println("[screen] " + status.getText());

        // The client app binds the service and starts a session; the person speaks the phrases.
        ServiceController<OfflineVoiceService> service =
                Robolectric.buildService(OfflineVoiceService.class).create();
        // The notification is already posted by create, before the client binds.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("[notification] " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " (channel " + shown.getChannelId() + ", id "
                + shadowOf(service.get()).getLastForegroundNotificationId() + ")");
        VoiceClient client = new VoiceClient(service.get().onBind(new Intent()));
        // The limit of -1 keeps trailing empty strings, so "打开空调," gives two captures, the second
        // one silent.
        String[] phrases = System.getProperty("phrases", "打开空调").split(",", -1);
        // With muted set, reads after the phrases return nothing, so only the timeout can end a
        // command capture.
        VoiceClient.play(!Boolean.getBoolean("muted"), Arrays.stream(phrases).map(phrase -> VoiceClient.tones(phrase, 0.3))
                .toArray(short[][]::new));
        System.out.println("[person] says " + Arrays.toString(phrases) + (wake ? " (wake mode)" : ""));
        client.start(1, wake);
        // A one-element array lets the lambda advance how many replies have been printed.
        int[] printed = {0};
        VoiceClient.await(60_000, () -> {
            while (printed[0] < client.replies.size()) {
                System.out.println("[reply] " + client.replies.get(printed[0]++));
            }
            boolean result = client.replies.stream().anyMatch(r -> r.startsWith("3 ") || r.startsWith("4 "));
            String last = client.replies.isEmpty() ? "" : client.replies.get(client.replies.size() - 1);
            // Stops once the service has stopped itself, or once a result or failure has arrived.
            // In wake mode it also waits until the newest reply is the wake-ready status again.
            return shadowOf(service.get()).isStoppedBySelf()
                    || result && (!wake || last.endsWith("离线唤醒已就绪"));
        });
        // A stop is sent even after a failure, and its "8" is awaited before printing.
        client.stop();
        client.awaitReply("8");
        System.out.println("[reply] " + client.replies.get(client.replies.size() - 1));
        // Unbinding and destroying shows whether the foreground notification goes away.
        service.unbind().destroy();
        System.out.println("[notification] " + (shadowOf(service.get()).isForegroundStopped()
                ? "removed" : "still shown"));

        ShadowLog.getLogsForTag("TaiHaoYongVoice").forEach(log ->
                System.out.println("I/TaiHaoYongVoice: " + log.msg));
    }
}
