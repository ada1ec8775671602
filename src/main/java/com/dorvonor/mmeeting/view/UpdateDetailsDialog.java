/*
 * Prompts the user about an available update and, if accepted, downloads and installs the package.
 * The constructor builds three dialogs up front: the prompt, a progress dialog and a failure/retry
 * dialog. Only `show()` displays the prompt. "Update now" creates an APKDownloader whose listener
 * posts each callback to the UI thread, where it moves the progress bar, swaps the progress
 * dialog's buttons, or switches to the failure dialog. When the update is mandatory, "later"
 * becomes "exit", which finishes the activity, and downloads cannot be cancelled. A non-initiated
 * prompt that is declined records the offered version code in shared preferences.
 */
package com.dorvonor.mmeeting.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.application.AndroidApplication;
import com.dorvonor.mmeeting.entity.MMeetingUpdateEntry;
import com.dorvonor.mmeeting.loader.APKDownloader;
import com.dorvonor.mmeeting.loader.APKDownloader.EventListener;
import com.dorvonor.mmeeting.util.PackageUtil;
import com.dorvonor.mmeeting.util.Utils;

public class UpdateDetailsDialog {
    
    private Activity mActivity = null;
    
    /**
     * Stays null until "update now" is pressed and is replaced on each retry; the pause, resume
     * and cancel handlers act on whichever instance is current.
     */
    private APKDownloader downloader;
    private LayoutInflater mInflater;
    private View rootView;
    private Dialog mDialog;
    private MMeetingUpdateEntry mUpdate;
    private TextView updateDescription;
    /**
     * A format string filled with the version name and then the description.
     */
    private String prefixFmt;
    /**
     * When false, pressing "later" stores the offered version code.
     */
    private boolean mIsInitiative;
    private LinearLayout updateNowButton;
    private LinearLayout updateLaterButton;
    private TextView updateLaterText;
    /**
     * A single builder reused for the whole download; its buttons are rewired as the download
     * pauses, resumes and completes.
     */
    private CustomerDialogBuilder downloading;
    private ProgressBar pbDownload;
    private TextView progressTextIndicator;
    private TextView dlHelperText;
    private CustomerDialogBuilder downloadFailed;
    private static final String tiFormatter = "%s/%s";
    /**
     * Set only when a download completes, and read by the install handler.
     */
    private String localAPKFileName;
    
    /**
     * This handler also serves as the "cancel" button after completion, so it calls `cancel()` on
     * a finished downloader too.
     */
    private OnClickListener onCancelDownload = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            downloader.cancel();
            downloading.dismiss();
        }
    };
    
    /**
     * Pause and resume swap the positive button to each other, so one button toggles between the
     * two states.
     */
    private OnClickListener onPauseDownload = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            downloader.pause();
            downloading.setPositiveButton(R.string.resume_downloading, onResumeDownload);
        }
    };
    
    private OnClickListener onResumeDownload = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            downloader.resume();
            downloading.setPositiveButton(R.string.pause_downloading, onPauseDownload);
        }
    };
    
    /**
     * The dialog is dismissed first. Any exception from the install hand-off opens the failure
     * dialog, whose retry downloads the package again.
     */
    private OnClickListener onInstallUpdate = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            try {
                PackageUtil.installPackage(mActivity, localAPKFileName);
            } catch (Exception e) {
                e.printStackTrace();
                // The package could not be handed over: offer to download it again.
                downloadFailed.show();
            }
        }
    };
    
    /**
     * All view updates happen inside Runnables posted with `runOnUiThread`, so these callbacks can
     * arrive on any thread.
     */
    private EventListener listener = new EventListener() {

        @Override
        public void onDownloadStart() {
            Log.i("APKDownloader", "Download starts!");
        }

        @Override
        public void onDownloadProgressing(final long got, final long all) {
            Log.i("APKDownloader", "Download in progress: " + got + "/" + all);
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The float cast avoids long division, which would truncate to 0 before
                    // completion. For example, 512000/2048000 gives 0.25, then 25%, against the
                    // bar's max of 100.
                    pbDownload.setProgress((int)((got / (float)all) * 100f));
                    progressTextIndicator.setText(getIndicatingText(got, all));
                }
                
            });
        }
        
        
        @Override
        public void onDownloadFailed(String errorMsg) {
            Log.i("APKDownloader", "Download failed. Error msg: " + errorMsg);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed before the failure dialog opens, so only one
                    // is visible.
                    downloading.dismiss();
                    downloadFailed.show();
                }
            });
        }
        
        @Override
        public void onDownloadCompleted(final String apkFile) {
            Log.i("APKDownloader", "Download completed!");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The file name is stored before the positive button becomes "install", so the
                    // install handler never sees it unset after completion.
                    localAPKFileName = apkFile;
                    downloading.setPositiveButton(R.string.install_update, onInstallUpdate);
                    // After completion a mandatory update still offers no way out. Otherwise the
                    // negative button becomes a plain "cancel".
                    if (mUpdate.isMustUpdate()) {
                        downloading.disableNegativeButton();
                    } else {
                        downloading.setNegativeButton(R.string.cancel, onCancelDownload);
                    }
                    
                    dlHelperText.setText(R.string.download_completed);
                }
            });
        }
        
    };
    
    /**
     * The unit is chosen from the total only, so the downloaded and total sizes always appear in
     * the same unit.
     */
    private String getIndicatingText(long got, long all) {
        int appropriateUnit = Utils.getAppropriateUnit(all);
        return String.format(tiFormatter, Utils.sizeToString(got, appropriateUnit), Utils.sizeToString(all, appropriateUnit));
    }
    
    public UpdateDetailsDialog(final Activity activity, 
    		final MMeetingUpdateEntry update, boolean isInitiative) {
    	mActivity = activity;
        mUpdate = update;
        mIsInitiative = isInitiative;
        
        mInflater = LayoutInflater.from(activity);
        
        // setup dialog view.
        rootView = mInflater.inflate(R.layout.dialog_layout_update_details, null);
        updateDescription = (TextView) rootView.findViewById(R.id.update_details);
        // Lets a long description scroll inside its TextView.
        updateDescription.setMovementMethod(new ScrollingMovementMethod());
        mDialog = new Dialog(mActivity, R.style.PopContextMenu);
        prefixFmt = activity.getString(R.string.update_details_prefix_fmt);
        updateDescription.setText(String.format(prefixFmt, update.getVersionName(), update.getDescription()));
        updateNowButton = (LinearLayout) rootView.findViewById(R.id.update_now_btn);
        updateLaterButton = (LinearLayout) rootView.findViewById(R.id.update_later_btn);
        updateLaterText = (TextView) rootView.findViewById(R.id.update_later_text);
        // A mandatory update relabels the "later" button as "exit".
        if (mUpdate.isMustUpdate()) {
            updateLaterText.setText(R.string.exit);
        }
        updateLaterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel the dialog.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                
                // The application's `isShowUpdate` flag is cleared before the activity finishes.
                if (mUpdate.isMustUpdate()) {
                    // if is must update, need directly finish the activity.
                    AndroidApplication app = (AndroidApplication)activity.getApplication();
                    app.isShowUpdate.set(false);
                    // "update later" is "exit"
                    activity.finish();
                } else {
                    if (!mIsInitiative) {
                        // record the preference here, indicating that the "cancel" btn is already pressed.
                        int versionCode = 0;
                        // A version code that cannot be parsed is stored as 0 rather than
                        // aborting. `commit` writes synchronously.
                        try {
                            versionCode = Integer.valueOf(update.getVersionCode());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        SharedPreferences preferences = activity.getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("checkVersionCode", versionCode);
                        editor.commit();
                    }
                }
            }
            
        });
        
        updateNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh downloader is started before the prompt is swapped for the progress
                // dialog.
                downloader = new APKDownloader(mActivity, mUpdate.getPkgUrl(), listener);
                downloader.start();
                mDialog.dismiss();
                downloading.show();
            }
        });
        
        // Back cannot dismiss the prompt; only its two buttons close it.
        mDialog.setCancelable(false);
        // =========== end of setting up dialog.
        
        // setup downloading dialog view.
        downloading = new CustomerDialogBuilder(activity);
        View dlBar = mInflater.inflate(R.layout.dialog_downloading_progress_bar, null);
        pbDownload = (ProgressBar) dlBar.findViewById(R.id.dl_progress_bar);
        progressTextIndicator = (TextView) dlBar.findViewById(R.id.dl_text_indicator);
        dlHelperText = (TextView) dlBar.findViewById(R.id.dl_helper_text);
        // Max 100 matches the percentage computed in `onDownloadProgressing`.
        pbDownload.setMax(100);
        downloading
            .setTitle(R.string.download_update)
            .setPositiveButton(R.string.pause_downloading, onPauseDownload)
            .setContentView(dlBar)
            .setCancelable(false);
        
        // A mandatory update gets no cancel button during the download.
        if (mUpdate.isMustUpdate()) {
            downloading.disableNegativeButton();
        } else {
            downloading.setNegativeButton(R.string.cancel_downloading, onCancelDownload);
        }
        // ========== end of setting up downloading dialog.
        
        // fail to download dialog view.
        downloadFailed = new CustomerDialogBuilder(activity);
        // Retry resets the progress display, cancels the old downloader and starts a new one. The
        // failure dialog is only reachable after a download has been created, so `downloader` is
        // set here.
        downloadFailed.setTitle(R.string.download_failed)
                      .setMessage(R.string.prompt_retry)
                      .setPositiveButton(R.string.retry_download, new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // clear status.
                pbDownload.setProgress(0);
                progressTextIndicator.setText("0/0");
                downloader.cancel();
                
                downloader = new APKDownloader(mActivity, mUpdate.getPkgUrl(), listener);
                downloader.start();
                dialog.dismiss();
                downloading.show();
            }
        }).setNegativeButton(R.string.cancel, new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);
        // ============= end of setting up fail to download dialog.
    }
    
    public void show() {
        // The content is attached and the dialog shown before its window attributes are read. The
        // width is then set to 87.5% of the display width; for example, 1080 px becomes 945.
        mDialog.setContentView(rootView);
        mDialog.show();
        
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();   
        WindowManager wm = mActivity.getWindowManager();
        Display d = wm.getDefaultDisplay();
        lp.width = (int) (d.getWidth() * 0.875);
        dialogWindow.setAttributes(lp);
    }
    
    /**
     * Closes only the prompt; the progress and failure dialogs are not affected.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
