/*
 * Copies the offline speech model and its token list from the app's assets into an asr folder
 * under internal file storage, and reports whether both copies are in place. prepare returns at
 * once when both files already have their expected byte sizes. Otherwise it writes each file
 * through a temporary .part file, syncs it to disk, renames it into place, and then checks both
 * sizes again.
 */
package com.zhuge.smartcockpit;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class OfflineAsrModelManager {
    static File modelFile(Context context) {
        return new File(context.getFilesDir(), "asr/model.int8.onnx");
    }

    static File tokensFile(Context context) {
        return new File(context.getFilesDir(), "asr/tokens.txt");
    }

    // 以文件大小判断模型资源是否已完整复制。
    static boolean isInstalled(Context context) {
        return modelFile(context).length() == 26_342_340L
                && tokensFile(context).length() == 13_366L;
    }

    /**
     * Synchronized so that two sessions preparing at the same time cannot write the same .part
     * files together.
     */
    static synchronized void prepare(Context context) throws IOException {
        if (isInstalled(context)) {
            return;
        }
        String[] names = new String[]{"model.int8.onnx", "tokens.txt"};
        for (String name : names) {
            File outputFile = new File(context.getFilesDir(), "asr/" + name);
            // The copy is written under its own name, so the final path only ever receives a fully
            // written and synced file.
            File temporaryFile = new File(outputFile.getPath() + ".part");
            if (!outputFile.getParentFile().isDirectory()
                    && !outputFile.getParentFile().mkdirs()) {
                throw new IOException("无法创建模型目录");
            }
            try (InputStream inputStream = context.getAssets().open("asr/" + name);
                 FileOutputStream outputStream = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.getFD().sync();
            }
            if (!temporaryFile.renameTo(outputFile)) {
                throw new IOException("模型写入未完成");
            }
        }
        if (!isInstalled(context)) {
            throw new IOException("模型完整性检查失败");
        }
    }
}
