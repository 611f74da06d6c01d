/*
 * A panel with three buttons for posting text, voice or a picture to the item whose id is given to
 * setEnvironment. Text and voice open the post screen directly. Picture first asks whether to pick
 * an existing image or take a new photo. The hosting activity must forward its onActivityResult
 * here, so the resulting file path can be handed on to the post screen. setEnvironment must run
 * before any button is used, because the handlers rely on the stored activity and context.
 */
package com.seltanex.dougua.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.views.PostLiveActivity;
import com.seltanex.dougua.views.ViewHelper;

import java.io.File;

public class DailPanel extends FrameLayout {
	private static final String LOGTAG = LogHelper.makeLogTag(DailPanel.class);

	/**
	 * Request codes this panel recognises in onActivityResult; other codes are ignored there.
	 */
	private static final int REQUEST_PHOTO = 1;
	private static final int REQUEST_CAMERA = 2;
	
	private Context mContext;
	private Activity mActivity;
	/**
	 * Target file for the camera. It is set before capture is launched and read back when the
	 * result arrives.
	 */
	private Uri tempUri;
	
    private int mAid;

	public DailPanel(Context context) {
		this(context, null);
	}

	public DailPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dail_panel, this, true);
		this.findViewById(R.id.imgText).setOnClickListener(onBtnPostClicked);
		this.findViewById(R.id.imgVoice).setOnClickListener(onBtnPostClicked);
		this.findViewById(R.id.imgPicture).setOnClickListener(onBtnPostClicked);
	}

	public void setEnvironment(Activity activity, int aid) {
		mContext = getContext();
		mActivity = activity;
        mAid = aid;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PHOTO || requestCode == REQUEST_CAMERA) {
			
			String filename = null;
			// A gallery pick that returns no intent leaves filename null, which shows the prompt
			// toast.
			if (requestCode == REQUEST_PHOTO) {
				if (data != null)
					filename = IOHelper.getPathFromUri(mContext.getContentResolver(), data.getData());
			} else {
				// The camera writes to tempUri, so the path comes from the stored uri rather than
				// from the returned intent.
				filename = tempUri.getPath();
			}
			
			if (filename == null) {
				ViewHelper.showToast(mContext, R.string.prompt_unable_to_get_res_path);
			} else {
				startPostLiveActivity("picture", filename, 0);
			}
		}
	}
	
	private View.OnClickListener onBtnPostClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String type = null;
			switch (v.getId()) {
			case R.id.imgVoice:
				type = "voice";
				break;
            case R.id.imgPicture:
                postPicture();
                return;
			// Any other id, which here is the text button, posts text.
			default:
				type = "text";
				break;
			}
			
			startPostLiveActivity(type, null, 0);
		}
	};

	private void postPicture() {
		if (IOHelper.isExternalStorageWriteable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.menu_upload);
			builder.setItems(R.array.menu_upload_items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 of menu_upload_items picks from the gallery; any other item
                            // opens the camera.
                            if (which == 0) {
                                startGetPhotoActivity();
                            } else {
                                startTakePhotoActivity();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
		} else {
			ViewHelper.showToast(mContext, R.string.prompt_no_sd_card);
		}
	}
	
	private void startGetPhotoActivity() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        mActivity.startActivityForResult(intent, REQUEST_PHOTO);
	}
	
	private void startTakePhotoActivity() {
		// Names the photo after the current time in milliseconds.
		tempUri = Uri.fromFile(new File(IOHelper.getPictureFilePath(String.format("%d.jpg", System.currentTimeMillis()))));
        if (tempUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            mActivity.startActivityForResult(intent, REQUEST_CAMERA);
        }
	}
	
	private void startPostLiveActivity(String type, String filename, long duration) {
        Intent intent = new Intent(mContext, PostLiveActivity.class);
        intent.putExtra("id", mAid);
        intent.putExtra("type", type);
        // The filename and duration extras are added only for a non-empty filename, and duration
        // only when it is also positive.
        if (!Util.isNullOrEmpty(filename)) {
        	intent.putExtra("filename", filename);
        	if (duration > 0)
        		intent.putExtra("duration", duration);
        }
        // The result for this code goes to the host activity. This panel's onActivityResult
        // ignores it, since it is neither REQUEST_PHOTO nor REQUEST_CAMERA.
        mActivity.startActivityForResult(intent, 10);
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Logs each touch action and its down time, then keeps the default handling.
        LogHelper.i(LOGTAG, "action=%d, downtime=%d", ev.getAction(), ev.getDownTime());
        return super.onTouchEvent(ev);
    }
}
