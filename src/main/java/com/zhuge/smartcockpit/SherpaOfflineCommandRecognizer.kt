/*
 * Runs streaming speech recognition on 16 kHz 16-bit PCM with a locally installed Zipformer2 CTC
 * model through sherpa-onnx. One stream is live at a time. accept feeds chunks and returns partial
 * text plus an endpoint flag, finish flushes the final text, and reset starts a fresh utterance.
 * Every entry point is synchronized, so the stream is never swapped mid-decode.
 */
package com.zhuge.smartcockpit

import android.content.Context
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig

class SherpaOfflineCommandRecognizer(context: Context) : AutoCloseable {
    data class Update(
        val text: String,
        val endpoint: Boolean
    )

    private val recognizer: OnlineRecognizer
    private var stream: OnlineStream

    init {
        // Fails with IllegalArgumentException before any native object is created if the model
        // package is missing.
        require(OfflineAsrModelManager.isInstalled(context)) {
            "本机增强识别包尚未安装"
        }

        val modelConfig = OnlineModelConfig(
            zipformer2Ctc = OnlineZipformer2CtcModelConfig(
                model = OfflineAsrModelManager.modelFile(context).absolutePath
            ),
            tokens = OfflineAsrModelManager.tokensFile(context).absolutePath,
            numThreads = 2
        )

        recognizer = OnlineRecognizer(
            config = OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80, dither = 0.0f),
                modelConfig = modelConfig,
                enableEndpoint = true,
                endpointConfig = EndpointConfig(
                    rule1 = EndpointRule(false, 2.4f, 0.0f),
                    rule2 = EndpointRule(true, 1.2f, 0.0f),
                    rule3 = EndpointRule(false, 0.0f, 12.0f)
                ),
                decodingMethod = "greedy_search",
                maxActivePaths = 4
            )
        )
        stream = recognizer.createStream()
    }

    @Synchronized
    fun reset() {
        // The old stream is released before replacement to free its native memory, while the
        // recognizer is reused.
        stream.release()
        stream = recognizer.createStream()
    }

    @Synchronized
    fun accept(samples: ShortArray, count: Int): Update {
        // An empty or negative count leaves the stream untouched.
        if (count <= 0) return Update("", false)

        // Scale 16-bit PCM samples to floats in [-1, 1)
        val floatSamples = FloatArray(count)
        for (index in 0 until count) {
            // For example, -32768 becomes -1.0 and 16384 becomes 0.5.
            floatSamples[index] = samples[index] / 32768.0f
        }

        stream.acceptWaveform(floatSamples, sampleRate = 16000)
        // Decoding every ready frame makes the result cover all audio fed so far.
        while (recognizer.isReady(stream)) {
            recognizer.decode(stream)
        }

        val text = recognizer.getResult(stream).text.trim()
        return Update(
            text = text,
            endpoint = recognizer.isEndpoint(stream)
        )
    }

    @Synchronized
    fun finish(): String {
        // Marks the end of input so the remaining buffered tail frames get decoded; reset is
        // needed before the next utterance.
        stream.inputFinished()
        while (recognizer.isReady(stream)) {
            recognizer.decode(stream)
        }
        return recognizer.getResult(stream).text.trim()
    }

    @Synchronized
    override fun close() {
        // The stream is released before the recognizer that created it.
        stream.release()
        recognizer.release()
    }
}
