/*
 * Captures mono 16-bit PCM from the vehicle microphone on a background thread, passes each read to
 * an optional sink, and reports timeouts and errors to a listener on the main thread. The
 * constructor checks the record permission, sizes the buffer, creates the recorder and attaches
 * noise suppression, gain control and echo cancellation where the device offers them.
 * startListening launches one worker at a time; cancel and the timeout end it through the shared
 * stopping flag, and the worker clears the worker field when it finishes. Running level statistics
 * feed a quality verdict used both in the end-of-session log and in inputProblemText. shutdown is
 * the last call and releases the effects and the recorder.
 */
package com.zhuge.smartcockpit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class VehicleSpeechService {

    /**
     * Called on the worker thread with the same array that the next read overwrites, so an
     * implementation must use or copy the samples before returning; only the first sampleCount
     * entries are valid.
     */
    interface PcmSink {
        void onPcm(short[] buffer, int sampleCount);
    }

    /**
     * Both callbacks are posted to the main looper and never run on the worker thread.
     */
    interface Listener {
        void onTimeout();

        void onError(Exception error);
    }

    private final Context context;
    private final AudioRecord recorder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NoiseSuppressor noiseSuppressor;
    private final AutomaticGainControl gainControl;
    private final AcousticEchoCanceler echoCanceler;
    private final PcmSink pcmSink;
    /**
     * Samples per read, one fifth of a second of audio: at 16000 Hz this is 3200.
     */
    private final int frameSamples;
    /**
     * Set by cancel or by the timeout check; once it is true, errors from the worker are swallowed
     * instead of reported.
     */
    private volatile boolean stopping;
    /**
     * Non-null only while a recognition thread runs; it is set in startListening and cleared by
     * the worker under this object's lock.
     */
    private volatile Thread worker;
    /**
     * Cumulative over the whole most recent session, not per frame, and read by inputProblemText
     * from any thread.
     */
    private volatile double latestRms;
    private volatile int latestPeak;

    VehicleSpeechService(Context context, int sampleRate, PcmSink pcmSink, int audioSource) throws Exception {
        this.context = context.getApplicationContext();
        this.pcmSink = pcmSink;
        if (this.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("麦克风权限未授权");
        }
        int channel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minBytes = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
        frameSamples = sampleRate / 5;
        // Takes at least two frames of bytes (each sample is two bytes) or twice the platform
        // minimum, whichever is larger: at 16000 Hz, 3200 samples give 12800 bytes unless the
        // doubled minimum is bigger.
        int bufferBytes = Math.max(frameSamples * 4, minBytes * 2);
        // Only MIC is honored as given; every other source value falls back to VOICE_RECOGNITION.
        recorder = new AudioRecord(audioSource == MediaRecorder.AudioSource.MIC
                ? MediaRecorder.AudioSource.MIC
                : MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, channel, encoding, bufferBytes);
        // A recorder that failed to initialize is released here because the constructor throws and
        // no later shutdown could reach it.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("车机麦克风初始化失败，可能正被其他语音助手占用");
        }
        // The effects bind to the recorder's session, so they can only be created after the
        // recorder exists.
        int session = recorder.getAudioSessionId();
        noiseSuppressor = createNoiseSuppressor(session);
        gainControl = createGainControl(session);
        echoCanceler = createEchoCanceler(session);
        RuntimeReport.event(this.context, "语音录音前端 source=VOICE_RECOGNITION sampleRate=" + sampleRate
                + " frameSamples=" + frameSamples
                + " session=" + session
                + " NS=" + effectState(noiseSuppressor)
                + " AGC=" + effectState(gainControl)
                + " AEC=" + effectState(echoCanceler));
    }

    boolean startListening(Listener listener) {
        return startListening(listener, 0);
    }

    /**
     * Returns false without starting anything if the previous session's worker has not yet cleared
     * itself; a timeoutMs of 0 or less means no limit.
     */
    synchronized boolean startListening(Listener listener, int timeoutMs) {
        if (worker != null) return false;
        stopping = false;
        worker = new Thread(() -> recognize(listener, timeoutMs), "TaiHaoYong-VoiceInput");
        worker.start();
        return true;
    }

    /**
     * Runs on the worker thread until stopping is set, the timeout passes or a read fails; level
     * totals accumulate across all frames and are logged in finally.
     */
    private void recognize(Listener listener, int timeoutMs) {
        long start = SystemClock.elapsedRealtime();
        long samples = 0;
        double sumSquares = 0;
        int peak = 0;
        long clipped = 0;
        short[] buffer = new short[frameSamples];
        try {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("车机麦克风没有进入录音状态");
            }
            while (!stopping) {
                // 超时从开始录音时计算，0 表示不限时
                if (timeoutMs > 0
                        && SystemClock.elapsedRealtime() - start >= timeoutMs) {
                    stopping = true;
                    post(listener::onTimeout);
                    break;
                }
                int count = recorder.read(buffer, 0, buffer.length);
                if (count == AudioRecord.ERROR_INVALID_OPERATION
                        || count == AudioRecord.ERROR_BAD_VALUE
                        || count == AudioRecord.ERROR_DEAD_OBJECT) {
                    throw new IllegalStateException("麦克风读取失败 code=" + count);
                }
                // Empty reads are skipped, so samples only grows with real data and the division
                // below never divides by zero.
                if (count <= 0) continue;
                for (int index = 0; index < count; index++) {
                    // Math.abs takes the sample widened to int, so -32768 becomes 32768 instead of
                    // overflowing a short.
                    int value = Math.abs(buffer[index]);
                    peak = Math.max(peak, value);
                    sumSquares += (double) buffer[index] * buffer[index];
                    if (value >= 32700) clipped++;
                }
                samples += count;
                // Running root mean square over every sample so far: two samples 300 and -400 give
                // sqrt((90000 + 160000) / 2) ≈ 354.
                latestRms = Math.sqrt(sumSquares / samples);
                latestPeak = peak;
                if (pcmSink != null) {
                    pcmSink.onPcm(buffer, count);
                }
            }
        } catch (Throwable error) {
            // Errors raised once stopping is set are not reported, so a cancelled or timed-out
            // session produces onTimeout or nothing.
            if (!stopping) {
                post(() -> listener.onError(error instanceof Exception
                        ? (Exception) error
                        : new Exception(error)));
            }
        } finally {
            try {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
            } catch (Throwable ignored) {
            }
            // Clamped to 1 ms so the logged duration is never zero.
            long durationMs = Math.max(SystemClock.elapsedRealtime() - start, 1);
            double rms = samples == 0 ? 0 : Math.sqrt(sumSquares / samples);
            RuntimeReport.event(context, "语音采样结束 durationMs=" + durationMs
                    + " samples=" + samples
                    + " rms=" + Math.round(rms)
                    + " peak=" + peak
                    + " clipped=" + clipped
                    + " input=" + inputQuality(rms, peak));
            // Clearing under the same lock as startListening means a new session can start only
            // after this one has stopped and logged.
            synchronized (this) {
                worker = null;
            }
        }
    }

    /**
     * Sets the flag and stops the recorder, then waits up to 700 ms for the worker. The wait is
     * skipped when called from the worker itself, which would otherwise join its own thread.
     * Returns true even if the worker is still running after the wait.
     */
    boolean cancel() {
        stopping = true;
        try {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        } catch (Throwable ignored) {
        }
        Thread current = worker;
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(700);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /**
     * Cancels first so the worker is no longer reading when the effects and the recorder are
     * released; the effects go before the recorder whose session they are attached to.
     */
    void shutdown() {
        cancel();
        release(noiseSuppressor);
        release(gainControl);
        release(echoCanceler);
        try {
            recorder.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks a hint from the levels of the most recent session; before any session both levels are
     * zero, which gives the no-audio message.
     */
    String inputProblemText() {
        String quality = inputQuality(latestRms, latestPeak);
        if ("NO_AUDIO".equals(quality)) return "没有收到麦克风声音，请检查车机麦克风是否被其他语音助手占用";
        if ("TOO_QUIET".equals(quality)) return "收到的声音太小，请靠近麦克风再说一次";
        if ("CLIPPING".equals(quality)) return "麦克风声音过大并已失真，请稍微降低音量再说一次";
        return "没有听清，请再按一次语音按钮";
    }

    private void post(Runnable action) {
        main.post(action);
    }

    /**
     * Returns null when the device lacks the effect or creation throws, so recording still works
     * without it; the two creators below follow the same pattern.
     */
    private static NoiseSuppressor createNoiseSuppressor(int session) {
        if (!NoiseSuppressor.isAvailable()) return null;
        try {
            NoiseSuppressor effect = NoiseSuppressor.create(session);
            if (effect != null) effect.setEnabled(true);
            return effect;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static AutomaticGainControl createGainControl(int session) {
        if (!AutomaticGainControl.isAvailable()) return null;
        try {
            AutomaticGainControl effect = AutomaticGainControl.create(session);
            if (effect != null) effect.setEnabled(true);
            return effect;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static AcousticEchoCanceler createEchoCanceler(int session) {
        if (!AcousticEchoCanceler.isAvailable()) return null;
        try {
            AcousticEchoCanceler effect = AcousticEchoCanceler.create(session);
            if (effect != null) effect.setEnabled(true);
            return effect;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null, meaning unavailable or failed to create, is logged as unsupported.
     */
    private static String effectState(AudioEffect effect) {
        return effect == null ? "unsupported" : effect.getEnabled() ? "enabled" : "disabled";
    }

    private static void release(AudioEffect effect) {
        try {
            if (effect != null) effect.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The tests run in order, so silence wins over quietness and quietness over clipping: rms 50
     * with peak 32767 gives TOO_QUIET, not CLIPPING.
     */
    private static String inputQuality(double rms, int peak) {
        if (peak == 0) return "NO_AUDIO";
        if (rms < 90) return "TOO_QUIET";
        if (peak >= 32700) return "CLIPPING";
        return "OK";
    }
}
