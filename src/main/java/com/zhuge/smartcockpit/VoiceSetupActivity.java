/*
 * Shows a status line and one button that asks for the record-audio permission and, once it is
 * granted, prepares the offline speech model on a background thread. A click with the permission
 * already held and a granted permission result both lead to prepare. prepare then reports success
 * or failure in the status text on the UI thread.
 */
package com.zhuge.smartcockpit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class VoiceSetupActivity extends Activity {

    private TextView status;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 30, 36, 30);
        status = new TextView(this);
        status.setTextSize(22);
        status.setText("泰好用离线语音\n首次使用需允许麦克风权限。录音不保存、不上传。");
        root.addView(status);

        Button prepare = new Button(this);
        prepare.setText("允许麦克风并准备语音");
        root.addView(prepare);
        // Request code 10 here must match the check in onRequestPermissionsResult.
        prepare.setOnClickListener(v -> {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);
            } else {
                prepare();
            }
        });
        setContentView(root);
    }

    private void prepare() {
        status.setText("正在准备离线模型…");
        // Preparation runs off the main thread; results come back through runOnUiThread, and the
        // isDestroyed check skips updating the view once the activity is gone.
        new Thread(() -> {
            try {
                OfflineAsrModelManager.prepare(this);
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        status.setText("语音组件已准备好\n请返回泰好用，在设置中进行语音识别测试。");
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        status.setText("准备失败，请检查存储空间后重试");
                    }
                });
            }
        }, "voice-setup").start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Any other request code, an empty result from a dismissed dialog, or a denial all show
        // the not-granted message.
        if (requestCode == 10 && grants.length > 0
                && grants[0] == PackageManager.PERMISSION_GRANTED) {
            prepare();
        } else {
            status.setText("麦克风未授权，请再次点击允许后使用");
        }
    }
}
