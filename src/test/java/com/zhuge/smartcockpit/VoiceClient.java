package com.zhuge.smartcockpit;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The client app's and the speaker's part, shared by the tests and VoiceAppExample: sends requests
 * to OfflineVoiceService, records its replies, and plays phrases into the microphone in the tone
 * code of README.md.
 */
final class VoiceClient {
    /** Each reply as "what #request text", or "8" for the stop acknowledgement. */
    final List<String> replies = new ArrayList<>();
    private final Messenger service;
    final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        Bundle data = message.peekData();
        replies.add(data == null ? String.valueOf(message.what)
                : message.what + " #" + data.getInt("request") + " " + data.getString("text"));
        return true;
    }));

    VoiceClient(IBinder binder) {
        service = new Messenger(binder);
    }

    void start(int request, boolean wake) throws RemoteException {
        Message message = Message.obtain(null, 1);
        message.getData().putInt("request", request);
        message.getData().putBoolean("wake", wake);
        message.getData().putInt("audioSource", MediaRecorder.AudioSource.VOICE_RECOGNITION);
        message.replyTo = replyTo;
        service.send(message);
    }

    /** Waits for a reply that starts with prefix. */
    void awaitReply(String prefix) throws InterruptedException {
        await(20_000, () -> replies.stream().anyMatch(reply -> reply.startsWith(prefix)));
    }

    void stop() throws RemoteException {
        Message message = Message.obtain(null, 2);
        message.replyTo = replyTo;
        service.send(message);
    }

    /** Runs the main looper, moving the shared fake clock on with it, until done or millis pass. */
    static void await(long millis, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** A phrase's UTF-8 bytes as tones of 300 + 25 x byte Hz, 100 ms each, then 50 ms of silence. */
    static short[] tones(String phrase, double scale) {
        byte[] bytes = phrase.getBytes(StandardCharsets.UTF_8);
        short[] samples = new short[bytes.length * 2_400];
        for (int index = 0; index < bytes.length; index++) {
            double hertz = 300 + 25 * (bytes[index] & 0xff);
            for (int sample = 0; sample < 1_600; sample++) {
                samples[index * 2_400 + sample] =
                        (short) Math.round(scale * 32_767 * Math.sin(2 * Math.PI * hertz * sample / 16_000));
            }
        }
        return samples;
    }

    /**
     * Each AudioRecord opened from now on plays the next capture, then silence; with thenSilence
     * false, its reads then return nothing.
     */
    static void play(boolean thenSilence, short[]... captures) {
        Iterator<short[]> next = Arrays.asList(captures).iterator();
        // The provider is asked on every read: each record keeps the source it was first given.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
                Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, opened -> {
            short[] audio = next.hasNext() ? next.next() : new short[0];
            int[] position = {0};
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException interrupted) {
                        return 0;
                    }
                    int count = Math.min(size, audio.length - position[0]);
                    if (count <= 0) {
                        Arrays.fill(buffer, offset, offset + size, (short) 0);
                        return thenSilence ? size : 0;
                    }
                    System.arraycopy(audio, position[0], buffer, offset, count);
                    position[0] += count;
                    return count;
                }
            };
        }));
    }
}
