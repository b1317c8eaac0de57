/*
 * Runs a foreground, bound service that answers Messenger requests from apps with the same
 * signature by listening on the microphone and sending recognized vehicle commands back. A start
 * request loads the model and engines on one background thread. The main thread then either waits
 * for the wake word or goes straight to command recognition. A wake hit switches to recognition,
 * and after each result an armed session returns to wake listening. Every session bumps epoch, and
 * each asynchronous callback carries its token, so work from a stopped or replaced session is
 * dropped. Replies go to the current client, tagged with its request number.
 */
package com.zhuge.smartcockpit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OfflineVoiceService extends Service {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so model preparation, engine creation, the final decode and closing
     * run in submission order and never overlap.
     */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private AudioManager audio;
    private SherpaOfflineCommandRecognizer asr;
    private SherpaWakeWordEngine wake;
    private volatile VehicleSpeechService input;
    private Messenger client;
    private int request;
    /**
     * Volatile because the sample callback compares its token against this value without first
     * posting to the main thread.
     */
    private volatile int epoch;
    /**
     * True when the caller asked for wake-word mode; it also decides whether a result leads back
     * to wake listening.
     */
    private boolean armed;
    private boolean recognizing;
    private int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    private int lastStartId;
    private String partialText = "";
    /**
     * Only a permanent focus loss ends the session; transient losses and ducking are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            main.post(() -> fail("麦克风会话被其他应用中断"));
        }
    };
    /**
     * Requests from a UID whose signing certificate does not match this app get no reply. what 2
     * ends the session and confirms with what 8. what 1 with a reply Messenger starts a new
     * session that replaces any running one. Anything else is ignored.
     */
    private final Messenger endpoint = new Messenger(new Handler(Looper.getMainLooper(), incoming -> {
        if (getPackageManager().checkSignatures(incoming.sendingUid, android.os.Process.myUid())
                != PackageManager.SIGNATURE_MATCH) {
            return true;
        }
        if (incoming.what == 2) {
            Messenger replyTo = incoming.replyTo;
            stopSession();
            if (replyTo != null) {
                try {
                    replyTo.send(Message.obtain(null, 8));
                } catch (RemoteException ignored) {
                    // 调用方在确认清理时终止也不影响会话收口。
                }
            }
            return true;
        }
        if (incoming.what != 1 || incoming.replyTo == null) {
            return true;
        }
        // Ending the previous session first invalidates its token and its queued main-thread work
        // before the new client and options are stored.
        stopSession();
        client = incoming.replyTo;
        request = incoming.getData().getInt("request");
        armed = incoming.getData().getBoolean("wake");
        audioSource = incoming.getData().getInt(
                "audioSource", MediaRecorder.AudioSource.VOICE_RECOGNITION);
        // 每个会话持有自己的令牌，过期的异步回调据此被丢弃。
        int token = ++epoch;
        send(6, "正在准备离线语音…");
        engine.execute(() -> {
            try {
                // Copying and engine loading run here, off the main thread; the engines are built
                // once and reused by later sessions.
                OfflineAsrModelManager.prepare(this);
                if (asr == null) {
                    asr = new SherpaOfflineCommandRecognizer(this);
                }
                if (armed && wake == null) {
                    wake = new SherpaWakeWordEngine(this);
                }
                main.post(() -> {
                    if (token == epoch) {
                        // A wake session starts by listening for the wake word, and a plain
                        // session goes straight to command recognition.
                        listen(token, !armed);
                    }
                });
            } catch (Throwable error) {
                main.post(() -> {
                    if (token == epoch) {
                        fail("离线引擎无法加载，请检查组件版本和可用内存");
                    }
                });
            }
        });
        return true;
    }));

    @Override
    public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Promoting to foreground here also covers a service that was only bound and never
        // started.
        foreground();
    }

    private void foreground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationApiHelper.createChannel(
                    "offline_voice", "离线语音", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationApiHelper.createBuilder(this, "offline_voice")
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("泰好用离线语音")
                .setContentText("语音输入会话运行中")
                .setOngoing(true)
                .build();
        startForeground(310, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        foreground();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return endpoint.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Losing the binding ends the session; stopSelf with the last start id stops the service
        // only if no newer start command has arrived.
        stopSession();
        stopSelf(lastStartId);
        return false;
    }

    /**
     * useAsr true means command recognition with audio focus and a 12 000 ms timeout; false means
     * wake-word listening, with 0 passed as the timeout.
     */
    private void listen(int token, boolean useAsr) {
        if (token != epoch) {
            return;
        }
        recognizing = useAsr;
        if (useAsr) {
            if (audio != null && audio.requestAudioFocus(
                    focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                fail("无法取得语音音频焦点，请关闭其他语音助手后重试");
                return;
            }
            asr.reset();
            partialText = "";
            send(5, "请说车载指令");
        } else {
            send(6, "离线唤醒已就绪");
        }

        // Shared by the sample callback and the timeout listener; the first compareAndSet among
        // endpoint, wake hit and timeout finishes this phase, and later ones do nothing.
        AtomicBoolean done = new AtomicBoolean();
        try {
            input = new VehicleSpeechService(this, 16_000, (samples, count) -> {
                if (token != epoch || done.get()) {
                    return;
                }
                if (useAsr) {
                    SherpaOfflineCommandRecognizer.Update update = asr.accept(samples, count);
                    // Empty or unchanged partial text is skipped, so message 7 goes out only when
                    // the hypothesis changes.
                    if (!update.getText().isEmpty() && !update.getText().equals(partialText)) {
                        partialText = update.getText();
                        String displayText = partialText;
                        main.post(() -> {
                            if (token == epoch && !done.get()) {
                                send(7, "正在听：" + displayText);
                            }
                        });
                    }
                    if (update.getEndpoint() && done.compareAndSet(false, true)) {
                        main.post(() -> result(token, update.getText()));
                    }
                } else if (wake.accept(samples, count) != null && done.compareAndSet(false, true)) {
                    main.post(() -> {
                        if (token != epoch) {
                            return;
                        }
                        stopInput();
                        listen(token, true);
                    });
                }
            }, audioSource);
            input.startListening(new VehicleSpeechService.Listener() {
                @Override
                public void onTimeout() {
                    // On timeout, capture is cancelled, the recognizer's finish runs on the engine
                    // thread, and its text is delivered only if the session is still current.
                    if (token == epoch && done.compareAndSet(false, true)) {
                        input.cancel();
                        engine.execute(() -> {
                            try {
                                String finalText = asr.finish();
                                main.post(() -> {
                                    if (token == epoch) {
                                        result(token, finalText);
                                    }
                                });
                            } catch (Throwable error) {
                                main.post(() -> {
                                    if (token == epoch) {
                                        fail("识别收尾失败，请重试");
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception exception) {
                    if (token == epoch) {
                        fail("麦克风输入失败，可在设置中切换输入方式后重试");
                    }
                }
            }, useAsr ? 12_000 : 0);
        } catch (Exception exception) {
            fail("麦克风不可用，请检查语音组件权限及其他助手占用");
        }
    }

    /**
     * The capture's problem text is read before stopInput clears input. Blank text sends that
     * reason as message 4; otherwise the text goes out as message 3.
     */
    private void result(int token, String text) {
        if (token != epoch) {
            return;
        }
        String reason = input == null ? "没有听清，请重试" : input.inputProblemText();
        stopInput();
        if (audio != null) {
            audio.abandonAudioFocus(focus);
        }
        if (text == null || text.trim().isEmpty()) {
            send(4, reason);
        } else {
            send(3, text);
        }
        // Armed sessions go back to wake listening after 1 800 ms with the same token; a stop in
        // between removes this post and bumps epoch.
        if (armed) {
            main.postDelayed(() -> {
                if (token == epoch) {
                    listen(token, false);
                }
            }, 1_800L);
        }
    }

    private void stopInput() {
        VehicleSpeechService active = input;
        input = null;
        if (active != null) {
            active.shutdown();
        }
    }

    /**
     * Bumping epoch invalidates every token handed out so far, and clearing the handler drops
     * pending posts, including delayed re-arms. Clearing client makes later sends no-ops.
     */
    private void stopSession() {
        ++epoch;
        main.removeCallbacksAndMessages(null);
        stopInput();
        if (audio != null) {
            audio.abandonAudioFocus(focus);
        }
        client = null;
    }

    /**
     * The message is sent before stopSession clears client, and then the whole service stops.
     */
    private void fail(String message) {
        send(4, message);
        stopSession();
        stopSelf();
    }

    private void send(int type, String text) {
        if (client == null) {
            return;
        }
        Message message = Message.obtain(null, type);
        Bundle bundle = new Bundle();
        bundle.putInt("request", request);
        bundle.putString("text", text);
        message.setData(bundle);
        try {
            client.send(message);
        } catch (RemoteException ignored) {
            // A dead client ends both the session and the service.
            stopSession();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        stopSession();
        // Closing is queued on the engine thread, so it runs after any loading or finishing task
        // already submitted; shutdown still lets the queued work run.
        engine.execute(() -> {
            if (asr != null) {
                asr.close();
            }
            if (wake != null) {
                wake.close();
            }
        });
        engine.shutdown();
        stopForeground(true);
        super.onDestroy();
    }
}
