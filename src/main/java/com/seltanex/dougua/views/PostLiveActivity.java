/*
 * Composes a new "live" post of the type given by the "type" extra, which may be text, voice or
 * picture, for the id in the "id" extra, and optionally shares it to renren and weibo. For
 * pictures, setPicture decodes a downsampled bitmap, which the rotate buttons turn in memory. On
 * send, compressBitmap writes the bitmap to a temporary JPEG whose path goes to Live.create. Voice
 * posts send the recorder's file and duration. The share boxes are preset from shared preferences,
 * and ticking a provider that is not bound offers BindingActivity, whose result re-reads
 * providers.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.AudioRecorder;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Live;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PostLiveActivity extends Activity {
	/**
	 * Target id passed to every Live.create call.
	 */
	private int aid;
	private String type;
	private Bitmap picture;
	private String filename;
	/**
	 * Width and height of the current picture, swapped on each rotation so that createBitmap gets
	 * the bounds of the bitmap as it now stands.
	 */
	private int width;
	private int height;
	
	private ImageView btnRotateClock;
	private ImageView btnRotateCounter;
	
	private Button btnSend;
	
	private EditText txtContent;
	private ImageView imgPicture;
	
	private CheckBox chkRenren;
	private CheckBox chkWeibo;
	/**
	 * Bound providers read from preferences; onShareClicked and setShareCheckboxes test it by
	 * substring.
	 */
	private String providers;
	private String defaultShareSetting;
	
	private AudioPlayer player;
	private AudioRecorder recorder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.post_live);
	    
	    Global.initialize(this);
	    
	    ViewHelper.setBackButton(R.id.btnBack, this);
	    btnSend = (Button)findViewById(R.id.btnSend);
	    btnSend.setOnClickListener(onBtnSendClicked);
	    
	    ImagePlus avatar = (ImagePlus)findViewById(R.id.avatar);
	    avatar.setRoundedCorner(true);
	    avatar.setImageDrawable(Global.avatar);
	    
	    btnRotateClock = (ImageView)findViewById(R.id.btnRotateClock);
	    btnRotateClock.setOnClickListener(onBtnRotateClicked);
	    btnRotateCounter = (ImageView)findViewById(R.id.btnRotateCounter);
	    btnRotateCounter.setOnClickListener(onBtnRotateClicked);
	    
	    LinearLayout layoutMedia = (LinearLayout)findViewById(R.id.layoutMedia);
	    imgPicture = (ImageView)findViewById(R.id.imgPicture);
	    txtContent = (EditText)findViewById(R.id.txtContent);
	    player = (AudioPlayer)findViewById(R.id.player);
	    recorder = new AudioRecorder(this, this, R.id.btnRecord, R.id.tvRecordDuration);
	    recorder.setDefaultRecordCompletedListener(player);
	    
	    setShareCheckboxes();
	    
	    Intent intent = getIntent();
	    aid = intent.getIntExtra("id", 0);
	    type = intent.getStringExtra("type");
	    // For pictures this is the source image path; on send it is replaced by the path of the
	    // compressed temporary JPEG.
	    filename = getIntent().getStringExtra("filename");
	    
	    // The media layout is shown whenever a filename was passed, but only the picture type
	    // decodes it.
	    if(!Util.isNullOrEmpty(filename)) {
	    	if(isPicture()) {
	    		setPicture(filename);
	    	}
	    
	    	layoutMedia.setVisibility(View.VISIBLE);
	    }
	    
	    if(isVoice()) {
	    	findViewById(R.id.layoutRecord).setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * Ticks each box whose provider name occurs in the stored default, falling back to the bound
	 * providers when no default is stored or it is empty. For example, a default of "weibo|" ticks
	 * only chkWeibo.
	 */
	private void setShareCheckboxes() {
		chkRenren = (CheckBox)findViewById(R.id.chkRenren);
	    chkRenren.setOnClickListener(onShareClicked);
	    chkWeibo = (CheckBox)findViewById(R.id.chkWeibo);
	    chkWeibo.setOnClickListener(onShareClicked);
	    
	    SharedPreferences sp = Global.sharedPreferences;
	    providers = sp.getString("providers", "");
	    defaultShareSetting = sp.getString("default_live_share_setting", providers);
	    
	    if(Util.isNullOrEmpty(defaultShareSetting))
	    	defaultShareSetting = providers;
	    
	    if(defaultShareSetting.indexOf("renren") >= 0) {
	    	chkRenren.setChecked(true);
	    }
	    if(defaultShareSetting.indexOf("weibo") >= 0) {
	    	chkWeibo.setChecked(true);
	    }
	}
	
	/**
	 * Decodes only the bounds first, to choose a power-of-two inSampleSize that brings the shorter
	 * side to 640 or less. Example: for 3000x2000 the shorter side is 2000; 2000 > 640 gives scale
	 * 2, 1000 > 640 gives 4, and 500 stops the loop, so the result is about 750x500. If decoding
	 * fails, it shows a toast and finishes.
	 */
	private void setPicture(String filename) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filename, opts);
	    
	    int limit = 640;
	    int max = Math.min(opts.outWidth, opts.outHeight);
	    int scale = 1;
	    
	    while(max / scale > limit)
	    	scale *= 2;
	    
	    opts.inJustDecodeBounds = false;
	    opts.inSampleSize = scale;
	    picture = BitmapFactory.decodeFile(filename, opts);
	    
	    if(picture != null) {
		    this.width = picture.getWidth();
		    this.height = picture.getHeight();
			picture.setDensity(Bitmap.DENSITY_NONE);
			imgPicture.setImageBitmap(picture);
			btnRotateClock.setVisibility(View.VISIBLE);
			btnRotateCounter.setVisibility(View.VISIBLE);
			// Compresses without saving only to show the expected upload size.
			compressBitmap(100, false);
		}
		else {
			ViewHelper.showToast(this, R.string.prompt_loading_picture_failed);
			finish();
		}
	}
	
	/**
	 * requestCode is not checked. On success it re-reads providers so that the newly bound one
	 * passes onShareClicked, and any provider other than renren ticks the weibo box.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			providers = Global.sharedPreferences.getString("providers", "");
			String provider = data.getStringExtra("provider");
			
			if("renren".equalsIgnoreCase(provider)) {
				chkRenren.setChecked(true);
			}
			else {
				chkWeibo.setChecked(true);
			}
		}
	}
	
	/**
	 * Compresses the current picture to JPEG in memory. With saveFile it writes the bytes to a new
	 * temporary file named by the current milliseconds and stores that path in filename; otherwise
	 * it only shows the size in tvFilesize. If writing throws, filename becomes null, so send then
	 * reports missing media. If compress returns false, nothing changes.
	 */
	private void compressBitmap(int quality, boolean saveFile) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(picture.compress(Bitmap.CompressFormat.JPEG, quality, baos)) {
			try {
				if(saveFile) {
					filename = IOHelper.getTmpFilePath(String.format("%d.jpg", System.currentTimeMillis()));
					IOHelper.writeFile(filename, baos);
				}
				else {
					TextView tvFilesize = (TextView)findViewById(R.id.tvFilesize);
					tvFilesize.setText(getString(R.string.format_filesize, Util.prettifyFilesize(baos.size())));
				}
			}
			catch (Exception ex) {
				filename = null;
				LogHelper.e("PostLiveActivity", "compressBitmap failed: " + ex.getMessage());
			}
			finally {
				try {
					baos.close();
				} catch (IOException e) {}
			}
		}
	}
	
	private View.OnClickListener onBtnRotateClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Matrix matrix = new Matrix();
			// The clockwise button turns +90 degrees and the other button -90.
			matrix.postRotate(v.getId() == R.id.btnRotateClock ? 90 : -90);
			
			// The rotated bitmap replaces picture; a quarter turn swaps its sides, hence the swap
			// below.
			picture = Bitmap.createBitmap(picture, 0, 0, width, height, matrix, true);
			imgPicture.setImageBitmap(picture);
			
			int tmp = width;
			width = height;
			height = tmp;
		}
	};
	
	/**
	 * Text needs non-empty content no longer than MAX_CONTENT_LENGTH. Media allows an empty
	 * description up to MAX_DESCRIPTION_LENGTH but needs a file: the recorder's file for voice, or
	 * a freshly saved JPEG for pictures.
	 */
	private View.OnClickListener onBtnSendClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = txtContent.getText().toString();
			
			if(isText()) {
				if(Util.isNullOrEmpty(content)) {
					ViewHelper.showToast(PostLiveActivity.this, R.string.prompt_message_empty);
					return;
				}
				if(content.length() > Live.MAX_CONTENT_LENGTH) {
					ViewHelper.showToast(PostLiveActivity.this, R.string.prompt_message_too_long);
					return;
				}
			}
			else {
				if(Util.isNullOrEmpty(content)) {
					content = "";
				}
				else if(content.length() > Live.MAX_DESCRIPTION_LENGTH) {
					ViewHelper.showToast(PostLiveActivity.this, R.string.prompt_description_too_long);
					return;
				}
				
				if(isVoice())
					filename = recorder.getFilename();
				else if(isPicture()) {
					compressBitmap(100, true);
				}
				
				if(Util.isNullOrEmpty(filename)) {
					ViewHelper.showToast(PostLiveActivity.this, R.string.prompt_media_empty);
					return;
				}
			}
			
			// Providers are joined with a trailing "|", so ticking both gives "renren|weibo|" and
			// ticking none gives an empty string.
			StringBuilder sbShareTo = new StringBuilder();
			if(chkRenren.isChecked()) {
				sbShareTo.append("renren").append("|");
			}
			if(chkWeibo.isChecked()) {
				sbShareTo.append("weibo").append("|");
			}
			
			//save the latest share configuration in the screen as default
			SharedPreferences.Editor editor = Global.sharedPreferences.edit();
			// The string saved here is the preset that setShareCheckboxes reads next time.
			editor.putString("default_live_share_setting", sbShareTo.toString());
			editor.commit();
			
			if(isText()) {
				Live.create(aid, content, sbShareTo.toString(), handler);
			}
			else if(isVoice()) {
				Live.create(aid, filename, recorder.getDuration(), content, sbShareTo.toString(), handler);
			}
			else if(isPicture()){
				Live.create(aid, filename, content, sbShareTo.toString(), handler);
			}
			else if(isVideo()){
				
			}
			
			// Text waits for handler with the button disabled. Media posts show an uploading toast
			// and finish at once, so handler's outcome for them arrives only as a toast.
			if(isText()) {
				ViewHelper.setButtonWaitingState(v);
			}
			else {
				ViewHelper.showToast(PostLiveActivity.this, R.string.prompt_uploading);
				finish();
			}
		}
	};
	
	private View.OnClickListener onShareClicked = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Any view other than chkRenren is treated as weibo.
			final String provider = v.getId() == R.id.chkRenren ? "renren" : "weibo";
			
			// For an unbound provider the box is unticked and the dialog offers BindingActivity;
			// on success onActivityResult ticks the box again.
			if(providers.indexOf(provider) < 0) {
				AlertDialog dlgBind = new AlertDialog.Builder(PostLiveActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dlg_info)
				.setMessage(getString(R.string.dlg_not_binding_provider, v.getTag()))
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(PostLiveActivity.this, BindingActivity.class);
						intent.putExtra("provider", provider);
						startActivityForResult(intent, REQUEST_BIND);
					}})
				.setNegativeButton(R.string.btn_no, null)
				.create();
				dlgBind.show();
				
				((CheckBox)v).setChecked(false);
			}
		}
	};
	
	private final int REQUEST_BIND = 0;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success it shows a toast; text posts also return RESULT_OK and finish. The text
			// send button is restored whatever the outcome.
			if(ViewHelper.checkResult(msg, PostLiveActivity.this)) {
				ViewHelper.showToast(PostLiveActivity.this, R.string.prompt_message_sent);
				
				if(isText()) {
					PostLiveActivity.this.setResult(RESULT_OK);
					finish();
				}
			}
			
			if(isText()) {
				ViewHelper.setButtonNormalState(btnSend);
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The type checks ignore case, and a null type matches none of them.
	 */
	private boolean isText() {
		return "text".equalsIgnoreCase(type);
	}
	
	private boolean isVoice() {
		return "voice".equalsIgnoreCase(type);
	}
	
	private boolean isPicture() {
		return "picture".equalsIgnoreCase(type);
	}
	
	private boolean isVideo() {
		return "video".equalsIgnoreCase(type);
	}
}
