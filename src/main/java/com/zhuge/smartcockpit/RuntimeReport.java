/*
 * Writes runtime events as info logs, and errors with their throwable as error logs, both under
 * one fixed log tag.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.util.Log;

final class RuntimeReport {
    static void event(Context context, String message) {
        Log.i("TaiHaoYongVoice", message);
    }

    static void error(Context context, String message, Throwable throwable) {
        Log.e("TaiHaoYongVoice", message, throwable);
    }
}
