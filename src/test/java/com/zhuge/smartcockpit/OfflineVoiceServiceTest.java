/*
 * Robolectric tests of OfflineVoiceService, driven through VoiceClient over its Messenger binder.
 * Each test plays tone-coded phrases into the shadowed microphone, sends start (what 1) or stop
 * (what 2) requests, and checks the ordered reply strings. Some tests also check the service's log
 * tag, its foreground notification and whether it stopped itself. Replies read as "what #request
 * text": the tests expect 6 for preparation and wake readiness, 5 for the spoken prompt, 7 for
 * partial text, 3 for the result, 4 for a failure and a bare "8" for a stop. VoiceClient.play has
 * to run before start, since only AudioRecords opened after it take its captures.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class OfflineVoiceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets a freshly created service whose
     * onCreate has already run.
     */
    private final ServiceController<OfflineVoiceService> controller =
            Robolectric.buildService(OfflineVoiceService.class).create();
    private final ShadowService service = shadowOf(controller.get());

    @Before
    public void grantMicrophone() {
        // Runs before every test; microphoneWithoutPermission revokes this grant explicitly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private VoiceClient bind() {
        // Calls onBind directly. Each call gives a client with its own reply Messenger on the same
        // service, so replies to different clients stay apart.
        return new VoiceClient(controller.get().onBind(new Intent()));
    }

    /**
     * Concatenates the parts in order, so a 3-sample part and a 2-sample part give 5 samples; with
     * no parts the result is empty.
     */
    private static short[] join(short[]... parts) {
        short[] all = new short[0];
        for (short[] part : parts) {
            int start = all.length;
            all = Arrays.copyOf(all, start + part.length);
            System.arraycopy(part, 0, all, start, part.length);
        }
        return all;
    }

    @Test
    public void commandSessionRepliesWithTheSpokenText() throws Exception {
        VoiceClient client = bind();
        // Each character is three UTF-8 bytes, so 12 tones are played. The expected partials
        // therefore grow by one character per three tones. The trailing silence lets the endpoint
        // end the capture.
        VoiceClient.play(true, VoiceClient.tones("打开空调", 0.3));
        client.start(7, false);
        client.awaitReply("3 ");
        assertEquals(List.of("6 #7 正在准备离线语音…", "5 #7 请说车载指令", "7 #7 正在听：打",
                "7 #7 正在听：打开", "7 #7 正在听：打开空", "7 #7 正在听：打开空调", "3 #7 打开空调"),
                client.replies);
    }

    @Test
    public void wakeWordStartsACommandAndListeningResumes() throws Exception {
        VoiceClient client = bind();
        // 28,800 samples of other speech plus 40,000 zero samples (2.5 s at 16 kHz), so an
        // endpoint falls before the wake word. The second capture goes to the command's recorder.
        short[] other = join(VoiceClient.tones("打开车窗", 0.3), new short[40_000]);
        VoiceClient.play(true, join(other, VoiceClient.tones("泰好用", 0.3)),
                VoiceClient.tones("打开车窗", 0.3));
        client.start(3, true);
        client.awaitReply("3 ");
        assertEquals(List.of("6 #3 正在准备离线语音…", "6 #3 离线唤醒已就绪", "5 #3 请说车载指令"),
                client.replies.subList(0, 3));
        assertEquals("3 #3 打开车窗", client.replies.get(client.replies.size() - 1));
        // Other speech left the wake capture listening until the wake word.
        String wakeCapture = ShadowLog.getLogsForTag("TaiHaoYongVoice").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("语音采样结束")).findFirst().get();
        // The regex keeps only the digits after "samples=". The log message is passed as the
        // failure text.
        assertTrue(wakeCapture, Long.parseLong(wakeCapture.replaceAll(".*samples=(\\d+).*", "$1"))
                > other.length);
        // After 1.8 s more of main-looper time, the test expects the wake status to be the newest
        // reply again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_800));
        assertEquals("6 #3 离线唤醒已就绪", client.replies.get(client.replies.size() - 1));
    }

    @Test
    public void stopAndNewStartEndTheSession() throws Exception {
        // A stop with no session is still acknowledged, with "8" only.
        VoiceClient first = bind();
        first.stop();
        first.awaitReply("8");
        assertEquals(List.of("8"), first.replies);

        // The wake recorder gets an empty capture, so it hears only silence. The command recorder
        // of the second client gets 打开空调.
        VoiceClient.play(true, new short[0], VoiceClient.tones("打开空调", 0.3));
        first.start(1, true);
        first.awaitReply("6 #1 离线唤醒");
        VoiceClient second = bind();
        second.start(2, false);
        second.awaitReply("3 ");
        assertEquals("3 #2 打开空调", second.replies.get(second.replies.size() - 1));
        second.stop();
        second.awaitReply("8");
        // A condition that never holds just pumps the looper for 300 ms, so any late reply would
        // have arrived.
        VoiceClient.await(300, () -> false);
        // The first client gets nothing after the second client's start replaced its session: no
        // failure and no stop acknowledgement.
        assertEquals(List.of("8", "6 #1 正在准备离线语音…", "6 #1 离线唤醒已就绪"), first.replies);
        assertEquals("8", second.replies.get(second.replies.size() - 1));
    }

    /** A device's answer: uids match when their packages' signatures do. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class DeviceSignatures extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkSignatures(int uid1, int uid2) {
            // Maps each uid to its first package and uses the package-name overload, which
            // compares the installed signatures.
            return checkSignatures(getPackagesForUid(uid1)[0], getPackagesForUid(uid2)[0]);
        }
    }

    @Test
    @Config(shadows = DeviceSignatures.class)
    public void callerOfAnotherSignatureIsIgnored() throws Exception {
        PackageManager manager = app.getPackageManager();
        // The app is signed "0a" and uid 10,999 belongs to a package signed "0b", so the two
        // callers' signatures differ.
        shadowOf(manager).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a")};
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[]{new Signature("0b")};
        shadowOf(manager).installPackage(other);
        shadowOf(manager).setPackagesForUid(10_999, other.packageName);
        shadowOf(manager).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());

        VoiceClient client = bind();
        ShadowBinder.setCallingUid(10_999);
        client.stop();
        VoiceClient.await(300, () -> false);
        // The foreign caller gets no reply at all, not even the stop acknowledgement.
        assertEquals(List.of(), client.replies);
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        // Restoring the own uid on the same client gets an answer, so ignoring a caller leaves the
        // binder usable.
        client.stop();
        client.awaitReply("8");
    }

    @Test
    public void foregroundNotificationLastsUntilUnbound() {
        // The notification is posted during create, before any client binds.
        assertEquals(310, service.getLastForegroundNotificationId());
        assertEquals("offline_voice", service.getLastForegroundNotification().getChannelId());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotificationChannels().stream().anyMatch(c -> c.getId().equals("offline_voice")));
        controller.unbind().destroy();
        assertTrue(service.isForegroundStopped());
    }

    /** Starts a session and expects 4 with text, after which the service has stopped itself. */
    private void assertFails(String text, boolean wake, Runnable during) throws Exception {
        VoiceClient client = bind();
        client.start(5, wake);
        // Waiting for the prompt makes the interruption happen mid-session, not during setup.
        if (during != null) {
            client.awaitReply("5 ");
            during.run();
        }
        client.awaitReply("4 ");
        assertEquals("4 #5 " + text, client.replies.get(client.replies.size() - 1));
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void focusDenied() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The next focus request fails, so the session fails before any prompt.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFails("无法取得语音音频焦点，请关闭其他语音助手后重试", false, null);
    }

    @Test
    public void focusLost() throws Exception {
        // With no captures and thenSilence false, reads return nothing, so the session waits at
        // its prompt until focus is lost.
        VoiceClient.play(false);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        assertFails("麦克风会话被其他应用中断", false, () -> shadowOf(audio).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS));
    }

    @Test
    public void microphoneWithoutPermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Wake mode, so the missing permission is met on the wake capture.
        assertFails("麦克风不可用，请检查语音组件权限及其他助手占用", true, null);
    }

    @Test
    public void engineLoadFailure() throws Exception {
        // A plain file where the model folder belongs: the model can't be installed.
        assertTrue(new File(app.getFilesDir(), "asr").createNewFile());
        assertFails("离线引擎无法加载，请检查组件版本和可用内存", false, null);
    }

    @Test
    public void blankResultTellsTheInputProblem() throws Exception {
        VoiceClient client = bind();
        // The first capture is empty, giving only zeros. The second has peaks of about 98 (0.003 ×
        // 32,767). That is not silent, yet the test expects the too-quiet message and a TOO_QUIET
        // log with no clipping.
        VoiceClient.play(true, new short[0], VoiceClient.tones("打开空调", 0.003));
        client.start(1, false);
        client.awaitReply("4 ");
        client.start(2, false);
        client.awaitReply("4 #2");
        assertEquals(List.of("4 #1 没有收到麦克风声音，请检查车机麦克风是否被其他语音助手占用",
                "4 #2 收到的声音太小，请靠近麦克风再说一次"), client.replies.stream()
                .filter(reply -> reply.startsWith("4 ")).toList());
        assertTrue(ShadowLog.getLogsForTag("TaiHaoYongVoice").stream().anyMatch(log ->
                log.msg.matches("语音采样结束 .* clipped=0 input=TOO_QUIET")));
    }

    @Test
    public void timeoutFlushesTheRestAndSendsTheResult() throws Exception {
        VoiceClient client = bind();
        short[] phrase = VoiceClient.tones("打开空调", 0.3);
        // The last tone has no silence after it, so only the flush closes it.
        VoiceClient.play(false, Arrays.copyOf(phrase, phrase.length - 800), new short[0]);
        client.start(9, false);
        client.awaitReply("7 #9 正在听：打开空");
        // Moves fake time past the command capture's 12 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        client.awaitReply("3 ");
        assertEquals("3 #9 打开空调", client.replies.get(client.replies.size() - 1));
        // A capture that hears nothing until the timeout tells why.
        client.start(10, false);
        // Request 10 finds no capture left, and reads return nothing. Each poll advances 12 s of
        // looper time until the failure arrives.
        VoiceClient.await(20_000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            return client.replies.stream().anyMatch(reply -> reply.startsWith("4 #10"));
        });
        assertEquals("4 #10 没有收到麦克风声音，请检查车机麦克风是否被其他语音助手占用",
                client.replies.get(client.replies.size() - 1));
    }
}
