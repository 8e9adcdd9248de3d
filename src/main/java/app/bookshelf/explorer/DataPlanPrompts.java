/*
 * Builds localized download and upload prompts that quote a formatted file size, and passes them
 * with the caller's listener to ChoiceDialog.
 */
package app.bookshelf.explorer;

import android.content.Context;

import app.reader.ui.widget.ChoiceDialog;
import app.reader.util.CommonUtils;
import app.res.R;

public class DataPlanPrompts {

    public static void showDownloadPrompt(Context context, long fileSize,
                                          ChoiceDialog.ChoiceListener listener) {
        // A fileSize of zero or less gets an empty message string instead of a formatted size.
        ChoiceDialog.showDownloadChoice(
                context, fileSize,
                context.getResources().getString(R.string.bookshelf__book__download_prompt__title),
                fileSize <= 0 ? "" : context.getString(R.string.bookshelf__book__download_prompt_at_data_plan, CommonUtils.formatFileSize(fileSize)),
                listener);
    }

    public static void showUploadPrompt(Context context, long fileSize,
                                            ChoiceDialog.ChoiceListener listener) {
        // Unlike the download prompt, the size is always formatted into the message, even when it
        // is zero or negative.
        ChoiceDialog.showUploadChoice(
                context, fileSize,
                context.getResources().getString(R.string.bookshelf__book__upload_prompt__title),
                context.getString(R.string.bookshelf__book__upload_prompt_at_data_plan, CommonUtils.formatFileSize(fileSize)),
                listener);
    }
}
