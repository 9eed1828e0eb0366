/*
 * Entry screen with two ways to get a photo. The album button opens SelectFileActivity once
 * READ_EXTERNAL_STORAGE is granted. The camera button hands the camera app a fixed file under the
 * app's external files directory. launchPending links clickCameraButton to onResume: when this
 * activity resumes after the camera, the photo, if the file exists, is passed to MainActivity. A
 * banner ad is loaded on create.
 */
package com.zb.facechanger.simple;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zb.facechanger.R;
import com.zb.facechanger.base.BaseActivity;
import com.zb.facechanger.file.SelectFileActivity;
import com.zb.facechanger.main.MainActivity;

import java.io.File;

public class StartActivity extends BaseActivity {

	private boolean launchPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTranslucentStatus();

		setContentView(R.layout.activity_start);

		String lang = getString(R.string.lang);
		if(lang.equals("cn"))
		{
			((ImageView)findViewById(R.id.info_image)).setImageResource(R.drawable.start_info_image_cn);
		}

		// init adView
		AdView adView = findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);
	}

	public void clickAlbumButton(View v)
	{
		// If the permission is missing, the picker is opened from onRequestPermissionsResult once
		// it is granted, so the user need not tap again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			Intent intent = new Intent(this, SelectFileActivity.class);
			startActivity(intent);
		}else{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1234);
		}
	}

	public void clickCameraButton(View v)
	{
		Intent cameraIntent = new Intent();
		cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Passing true deletes the previous take_photo.jpg, so the existence check in onResume
		// only finds a photo written by this capture. The uri is null when external storage is
		// unavailable.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTakePhotoUri(true));
		startActivity(cameraIntent);

		// Set after launching the camera; the next onResume consumes it.
		launchPending = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs once after the camera returns. If the user cancelled or there is no external
		// storage, no file exists and nothing is opened.
		if (launchPending)
		{
			File photoFile = getSharePhotoFile();
			if (photoFile != null && photoFile.exists())
			{
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("", photoFile.getPath());
				startActivity(intent);
			}

			// Cleared whether or not a photo was found, so later resumes do not reopen
			// MainActivity.
			launchPending = false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// Opens the picker only if every returned result is granted; an empty result, from an
		// interrupted request, grants nothing. requestCode is not checked.
		boolean succeed = grantResults.length > 0;
		for (int i : grantResults)
		{
			if (i != PackageManager.PERMISSION_GRANTED)
			{
				succeed = false;
				break;
			}
		}
		if (succeed)
		{
			Intent intent = new Intent(this, SelectFileActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Returns the path Share/take_photo.jpg inside the external files directory, creating the
	 * Share folder when missing. Returns null when getExternalFilesDir gives null. The camera
	 * writes to this same path and onResume reads from it.
	 */
	private File getSharePhotoFile()
	{
		File externalFilesDir = this.getExternalFilesDir(null);
		File shareFile = null;
		if (externalFilesDir == null) {
			Log.e("StartActivity", "getTakePhotoShareUri: return null");
		} else {
			shareFile = new File(externalFilesDir.getPath() + "/Share/take_photo.jpg");
			if(!shareFile.getParentFile().exists())
				shareFile.getParentFile().mkdirs();
		}
		return shareFile;
	}

	private Uri getTakePhotoUri(boolean del) {
		File shareFile = getSharePhotoFile();
		Uri shareUri = null;
		if (shareFile == null) {
			Log.e("StartActivity", "getTakePhotoShareUri: return null");
		} else {
			if(del) shareFile.delete(); // 确保新拍的照片和原来的不一样
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// FileProvider.getUriForFile throws if no provider with this authority is declared
				// for the app.
				shareUri = FileProvider.getUriForFile(this, "com.zb.facechanger.provider", shareFile);
			} else {
				shareUri = Uri.fromFile(shareFile);
			}
		}
		return shareUri;
	}
}
