/*
 * Robolectric tests of VoiceSetupActivity's button flow and of OfflineAsrModelManager's model
 * install. Activity tests tap the button, answer the permission request with code 10 and return
 * the status text once it stops reading as in progress. The installer test calls prepare directly,
 * edits the installed files, and checks which edits survive the next prepare.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceSetupActivityTest {
    /**
     * setupActivity creates, starts and resumes a new activity for each test instance.
     */
    private final VoiceSetupActivity activity = Robolectric.setupActivity(VoiceSetupActivity.class);
    private final ViewGroup root =
            (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final TextView status = (TextView) root.getChildAt(0);

    /** Taps the button and answers the permission request, then waits for the status. */
    private String tapAndAnswer(int grant) throws InterruptedException {
        root.getChildAt(1).performClick();
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        activity.onRequestPermissionsResult(
                10, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{grant});
        // Waits up to 20 s until the status no longer starts with 正在.
        VoiceClient.await(20_000, () -> !status.getText().toString().startsWith("正在"));
        return status.getText().toString();
    }

    @Test
    public void grantedPermissionPreparesTheModel() throws Exception {
        assertTrue(tapAndAnswer(PackageManager.PERMISSION_GRANTED).startsWith("语音组件已准备好"));
        // The full sizes of the installed model and tokens files.
        assertEquals(26_342_340L, OfflineAsrModelManager.modelFile(activity).length());
        assertEquals(13_366L, OfflineAsrModelManager.tokensFile(activity).length());
    }

    @Test
    public void deniedPermissionAsksAgain() throws Exception {
        assertEquals("麦克风未授权，请再次点击允许后使用", tapAndAnswer(PackageManager.PERMISSION_DENIED));
        // File.length gives 0 for a missing file, so a denial installs nothing.
        assertEquals(0, OfflineAsrModelManager.modelFile(activity).length());
    }

    @Test
    public void failedCopyAsksToCheckStorage() throws Exception {
        // A plain file where the model folder belongs makes the copy fail.
        assertTrue(new File(activity.getFilesDir(), "asr").createNewFile());
        assertEquals("准备失败，请检查存储空间后重试", tapAndAnswer(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void installerCopiesOnceAndRepairsAWrongSize() throws Exception {
        OfflineAsrModelManager.prepare(activity);
        File model = OfflineAsrModelManager.modelFile(activity);
        try (RandomAccessFile file = new RandomAccessFile(model, "rw")) {
            // Overwrites the first byte without changing the length.
            file.write(7);
        }
        // A matching install is left alone.
        OfflineAsrModelManager.prepare(activity);
        try (RandomAccessFile file = new RandomAccessFile(model, "r")) {
            // The byte 7 survives, so prepare judged the install by size alone and left the model
            // untouched.
            assertEquals(7, file.read());
        }
        // A file of the wrong size is copied again.
        try (RandomAccessFile file = new RandomAccessFile(OfflineAsrModelManager.tokensFile(activity), "rw")) {
            // Cutting the tokens file to 10 bytes gives the wrong size; isInstalled holding
            // afterwards shows prepare copied it again.
            file.setLength(10);
        }
        OfflineAsrModelManager.prepare(activity);
        assertTrue(OfflineAsrModelManager.isInstalled(activity));
    }
}
