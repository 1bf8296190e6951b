// Stand-in for the media picker library com.quexin.pickmedialib, which no registry serves: only the members this app calls.
package com.quexin.pickmedialib.result.contract;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quexin.pickmedialib.model.MediaModel;
import com.quexin.pickmedialib.model.MediaPickerParameter;
import com.quexin.pickmedialib.result.MediaPickerResult;

import java.io.File;
import java.util.ArrayList;

/** Hands the pick to the system's document picker for the parameter's kind, several files allowed. */
public class MediaPickerContract extends ActivityResultContract<MediaPickerParameter, MediaPickerResult> {
    private MediaPickerParameter parameter = new MediaPickerParameter();
    private Context context;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, MediaPickerParameter input) {
        this.parameter = input;
        this.context = context.getApplicationContext();
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(input.getMimeType())
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    @Override
    public MediaPickerResult parseResult(int resultCode, @Nullable Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && intent != null) {
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (intent.getData() != null) {
                uris.add(intent.getData());
            }
        }
        ArrayList<MediaModel> models = new ArrayList<>();
        for (Uri uri : uris.subList(0, Math.min(uris.size(), parameter.getMax()))) {
            models.add(model(uri));
        }
        return new MediaPickerResult(!models.isEmpty(), parameter.getRequestCode(), models);
    }

    private MediaModel model(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new MediaModel(uri.toString(), cursor.getString(0), cursor.getLong(1));
            }
        }
        File file = new File(String.valueOf(uri.getPath()));
        return new MediaModel(uri.toString(), file.getName(), file.length());
    }
}
