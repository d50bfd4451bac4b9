/*
 * Gets a square image for Unity from the camera or the gallery, runs it through the system crop
 * activity and sends the cropped file's path to the Unity object "Setting(Clone)" as GetPhotoPath.
 * Control goes onCreate, then PhotoOpen or LocateOpen, then onActivityResult, which calls
 * cropRawPhoto for the first result and handles the crop result on a second pass. NAME is shared
 * across these steps: the open methods set it to the bare file name and cropRawPhoto turns it into
 * the full output path.
 */
package com.obrozo.mindgame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pelrinex.zengardens.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Photo extends Activity 
{
	 ImageView imageView=null;
	 /**
	  * The three request codes tell onActivityResult which stage returned: gallery pick, camera
	  * capture or crop.
	  */
	 private  static  final int CODE_GALLERY_REQUEST = 0xa0;  
	 private  static  final int CODE_CAMERA_REQUEST = 0xa1; 
	 private  static  final int CODE_RESULT_REQUEST = 0xa2; 
	 
	 private String NAME;
	 @Override  
	 protected void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.umeng_socialize_simple_spinner_item);  
			imageView = (ImageView) findViewById(R.id.umeng_socialize_post_ws_area);
            String gongneng=getIntent().getStringExtra("type");
            String fileurl=getIntent().getStringExtra("name");
            // Any type other than exactly "Photo" opens the gallery; the extra must be present,
            // since a null type throws here.
            if(gongneng.equals("Photo"))
            {
                PhotoOpen(fileurl);            	
            }
            else
            {
            	LocateOpen(fileurl);
            }
	 }

	 public void LocateOpen(String fileurl)
	 {
         Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
         getLocate();
         intentFromGallery.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
         NAME=fileurl+".png";
         getLocate();
         startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
         getLocate();
	 }
	 public void PhotoOpen(String fileurl)
	 {
            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
            if (hasSdcard()) { 
               // The camera writes to the external storage root, e.g. name "avatar" gives
               // "<root>/avatar.png"; onActivityResult rebuilds this same path from NAME.
               intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory()  
                       , fileurl+".png"))); 
               
               NAME=fileurl+".png";
            } 
            startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
	 }
    /**
     * True only for MEDIA_MOUNTED, so a read-only or removed card counts as absent.
     */
    public static boolean hasSdcard() {
           String state = Environment.getExternalStorageState();
           if (state.equals(Environment.MEDIA_MOUNTED)) {
               return true;
          } else {
              return false;
          }
     }  
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           // Cancelling the picker, camera or crop closes this activity without notifying Unity.
           if(resultCode==RESULT_CANCELED) { 
                finish();
           }
           else
           {
               switch (requestCode) {
                  case CODE_GALLERY_REQUEST:
                      // The picked image's content URI is cropped directly; no copy is made.
                      cropRawPhoto(data.getData());
                      break;
                  case CODE_CAMERA_REQUEST:
                      if (hasSdcard()) {
                          // Must match the file named in PhotoOpen, because the camera result
                          // intent is not read for this case.
                          File tempFile = new File(Environment.getExternalStorageDirectory()+ File.separator +NAME);
                          cropRawPhoto(Uri.fromFile(tempFile));
                     }  
                    break;
                  case CODE_RESULT_REQUEST:
                     // Unity is told only when the crop returned data; otherwise the activity
                     // stays open.
                     if (data != null) {
                         UnityPlayer.UnitySendMessage("Setting(Clone)", "GetPhotoPath",NAME);
                          finish();
                     }  
                     break;
             }  
             super.onActivityResult(requestCode, resultCode, data);
        } 
       
    } 
	public void cropRawPhoto(Uri uri) {
          String nameTemp = this.getApplicationInfo().packageName;
          // Crop output goes into a fixed "/mnt/sdcard" path under the app's package folder, not
          // the camera's folder.
          String tempString ="/mnt/sdcard/Android/data/"+nameTemp+"/files"; 
          getCrop(); 
          Intent intent = new Intent("com.android.camera.action.CROP");
          intent.setDataAndType(uri, "image/*");
          intent.putExtra("crop", true);
          intent.putExtra("aspectX", 1);
          intent.putExtra("aspectY", 1);
          // With aspect 1:1, the crop is always scaled to 180 by 180 pixels.
          intent.putExtra("outputX", 180);   
          intent.putExtra("outputY", 180);
          getCrop();
          // This uses the bare NAME, so it must stay before the line that prefixes the folder, or
          // the folder would appear twice.
          intent.putExtra("output", Uri.fromFile(new File(tempString+File.separator+NAME)));
          intent.putExtra("return-data", true);
          getCrop();
          // NAME now holds the full path, e.g.
          // "/mnt/sdcard/Android/data/<package>/files/avatar.png", which is what Unity later
          // receives.
          NAME=tempString+File.separator+NAME;
          getCrop();
          startActivityForResult(intent, CODE_RESULT_REQUEST);
          getCrop();
	}
	
	/**
	 * Each counter is sent to Unity before it increments, so the first message of a kind reads 0.
	 */
	int openCount=0;
	int locateCount=0;
	int cropCount=0;
    public void  getOpen()
    {
    	UnityPlayer.UnitySendMessage("Setting(Clone)", "DebugSomething","open:"+openCount);
    	openCount++;
    }
    public void  getLocate()
    {
    	UnityPlayer.UnitySendMessage("Setting(Clone)", "DebugSomething","locate:"+locateCount);
    	locateCount++;
    }
    public void  getCrop()
    {
    	UnityPlayer.UnitySendMessage("Setting(Clone)", "DebugSomething","crop:"+cropCount);
    	cropCount++;
    }
 }
