/*
 * Hosts the Unity player and bridges a LinkManager headset connection into it. onCreate checks
 * Bluetooth and location, initialises LinkManager and registers handlerFirst; LinkManager then
 * posts coded messages that the two handlers turn into UnitySendMessage calls on the "ThinkGear"
 * object, prefixed "firstDevice" or "secondDevice". Unity calls back into SetConnect to register
 * handlers for both device slots and TakePhoto to start the Photo activity. Key presses are
 * forwarded to Unity, and onDestroy closes LinkManager.
 */
package com.obrozo.mindgame;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import devin.com.linkmanager.LinkManager;
import devin.com.linkmanager.bean.Angle;
import devin.com.linkmanager.bean.Power;

import java.util.ArrayList;
import java.util.List;

public class UnityThinkGear2User extends UnityPlayerActivity {
    public static String bitmapData = "";

    /**
     * Request code for the location settings screen opened from the GPS dialog.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Request code passed when asking for missing location permission.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;


	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission checks run first, but LinkManager is initialised regardless of their outcome.
        checkPermissions();
        // LinkManager gets the application context, then handlerFirst is bound to the first device
        // slot so data flows from startup.
        LinkManager.getInstance().init(getApplication());
		LinkManager.getInstance().setConnectiDeviceFirst(handlerFirst);
	}


    // Forwards LinkManager message codes of the first device to Unity
    private final Handler handlerFirst = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 506 and 505 carry an Angle or Power object in obj; 504, 502, 53 and 501 carry
            // one integer in arg1; 100 and 101 carry no payload.
            switch (msg.what) {
                case 506:
                    Angle angle = (Angle) msg.obj;
					// UnitySendMessage takes only strings, so each value is concatenated to text,
					// e.g. a yaw of 12.5 is sent as "12.5".
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceYaw", "" + angle.yaw);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceBow", "" + angle.bow);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceAcross", "" + angle.across);
                    break;
                case 505:
                    Power power = (Power) msg.obj;
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceDelta", "" + power.delta);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceTheta", "" + power.theta);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceLowGamma", "" + power.lowGamma);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceLowBeta", "" + power.lowBeta);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceLowAlpha", "" + power.lowAlpha);
					// The middleGamma field is what Unity receives as HighGamma.
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceHighGamma", "" + power.middleGamma);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceHighBeta", "" + power.highBeta);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceHighAlpha", "" + power.highAlpha);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceFancyDegree", "" + power.fancyDegree);
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceElectric", "" + power.electric);
                    break;
                case 504:
					// Each arg1 case forwards a single number, e.g. arg1 of 57 arrives in Unity as
					// "57".
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceRaw", "" + msg.arg1);
                    break;
                case 502:
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceAttention", "" + msg.arg1);
                    break;
                case 53:
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceMeditation", "" + msg.arg1);
                    break;
                case 501:
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceSignal", "" + msg.arg1);
                    break;
                case 100:
					// The connect and disconnect events pass the method name as the argument;
					// Unity only needs the event itself.
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceConnect", "firstDeviceConnect");
					Log.i("####", "第一个设备连接了");
                    break;
                case 101:
					UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceConnectFall", "firstDeviceConnectFall");
					Log.i("####", "第一个设备断开了");
                    break;

                default:
                    break;
            }
        }
    };

	// Forwards LinkManager message codes of the second device to Unity
	private Handler handlerSecond = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Uses the same code-to-method mapping as handlerFirst, so a new code must be added to
			// both handlers.
			switch (msg.what) {
				case 506:
					Angle angle = (Angle) msg.obj;
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceYaw", "" + angle.yaw);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceBow", "" + angle.bow);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceAcross", "" + angle.across);
					break;
				case 505:
					Power power = (Power) msg.obj;
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceDelta", "" + power.delta);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceTheta", "" + power.theta);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceLowGamma", "" + power.lowGamma);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceLowBeta", "" + power.lowBeta);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceLowAlpha", "" + power.lowAlpha);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceHighGamma", "" + power.middleGamma);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceHighBeta", "" + power.highBeta);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceHighAlpha", "" + power.highAlpha);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceFancyDegree", "" + power.fancyDegree);
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceElectric", "" + power.electric);
					break;
				case 504:
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceRaw", "" + msg.arg1);
					break;
				case 502:
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceAttention", "" + msg.arg1);
					break;
				case 53:
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceMeditation", "" + msg.arg1);
					break;
				case 501:
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceSignal", "" + msg.arg1);
					break;
				case 100:
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceConnect", "secondDeviceConnect");
					Log.i("####", "第二个设备连接了");
					break;
				case 101:
					UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceConnectFall", "secondDeviceConnectFall");
					Log.i("####", "第二个设备断开了");
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Both id 1 and id 2 bind handlerFirst to the first slot; any other id, e.g. 0, leaves that
	 * slot as set in onCreate. The second slot always gets handlerSecond.
	 */
	public void SetConnect(int deviceId) {
		if (deviceId == 1) {
			LinkManager.getInstance().setConnectiDeviceFirst(handlerFirst);
		}
		else if(deviceId == 2){
			LinkManager.getInstance().setConnectiDeviceFirst(handlerFirst);
		}
		LinkManager.getInstance().setConnectiDeviceSecond(handlerSecond);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key code reaches Unity before default handling, and the superclass still decides
		// whether the event is consumed.
		UnityPlayer.UnitySendMessage("ThinkGear", "receiveRemoteKeyCode", "" + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// LinkManager is closed before the superclass tears the activity down.
		LinkManager.getInstance().close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
      
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pause only logs; the device connection stays open until onDestroy.
        Log.e("UTG2 onPause", "暂停游戏");
     }

	/**
	 * gongneng "Photo" picks the camera, anything else the gallery; name becomes the file base
	 * name. The result reaches Unity from Photo, not through this method.
	 */
	public void TakePhoto(String gongneng,String name)
	{
        Intent intent = new Intent(UnityThinkGear2User.this , Photo.class);
        intent.putExtra("type", gongneng);
        intent.putExtra("name", name);
        startActivity(intent);
	}
	
	/**
	 * Runs only when a Bluetooth adapter exists and is enabled; otherwise a toast asks the user to
	 * turn Bluetooth on and no permission is checked.
	 */
	private void checkPermissions() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            List<String> mPermissionList = new ArrayList<>();
            // Granted permissions are handled at once; missing ones are gathered so they are
            // requested in one call.
            for (String permission : permissions) {
                int check = ContextCompat.checkSelfPermission(this, permission);
                if (check == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permission);
                } else {
                    mPermissionList.add(permission);
                }
            }
            if (!mPermissionList.isEmpty()) {
                String[] permissionList = mPermissionList.toArray(new String[mPermissionList.size()]);
                ActivityCompat.requestPermissions(this, permissionList, REQUEST_CODE_PERMISSION_LOCATION);
            }
        }else {
            Toast.makeText(this,"请打开蓝牙",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * On Android M and later with GPS off, shows a dialog that cannot be dismissed: cancel
     * finishes the activity, the other button opens location settings. Below M no dialog appears.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("手机扫描需要打开定位功能")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton("前往设置",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent,
                                                    REQUEST_CODE_OPEN_GPS);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                }
                break;
            default:break;
        }
    }

    private boolean checkGPSIsOpen() {
        // A missing LocationManager counts as GPS off, which leads onPermissionGranted to show the
        // dialog.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


}
