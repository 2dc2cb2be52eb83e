/*
 * Gates the launch of AppActivity behind a privacy-agreement dialog and a runtime permission
 * prompt. onCreate calls checkReadTime, which reads an agreement flag and a last-prompt timestamp
 * from private SharedPreferences. If the user has not agreed, createRequestWindow chains dialogs.
 * Agreeing leads to createPermissionsInfoWindow, whose confirm stores the flag through
 * whenRequestOK and then calls request_permissions. Declining leads to createAlertWindow, which
 * either reopens the agreement or exits the process. Every path that goes on to the game ends in
 * goInit, which starts AppActivity and finishes this activity.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EmptyActivity  extends Activity{
	/**
	 * Name of the private preferences file that holds the "isagree" flag and the
	 * "lastopenagreetime" timestamp in seconds.
	 */
	private final static  String FILENAME = "shareisagree";
	/**
	 * Cached copy of the stored "isagree" value, loaded in checkReadTime; 0 means the agreement
	 * dialog must be shown.
	 */
	private int  isAgreePrivate = 0;
	private int isStartGame = 0;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkReadTime();
	}

	/**
	 * Finishing right after startActivity removes this activity from the back stack, so Back from
	 * the game does not return to the consent flow.
	 */
	public void goInit(){
		Intent intent = new Intent(this,AppActivity.class);
		startActivity(intent);
		finish();
	}

	private void checkReadTime(){

		
		// The same file and keys are written by whenRequestOK and
		// request_permissions.
		SharedPreferences share = getSharedPreferences(FILENAME,MODE_PRIVATE);
		isAgreePrivate = share.getInt("isagree",0);
		// Until whenRequestOK writes 1, every launch starts at the agreement dialog. This includes
		// launches where the user agreed but closed the app before confirming the permission list.
		if (isAgreePrivate == 0){
			createRequestWindow();
		}else{
			
			// Stored in seconds by request_permissions; a missing value reads as 0, so the elapsed
			// time is huge and the permission check below runs.
			long lasttime = share.getLong("lastopenagreetime",0);
			long  nowtime = System.currentTimeMillis() / 1000;
			// Re-prompting is throttled to once per 172800 seconds (2 × 24 × 60 × 60). Example:
			// last prompt at 1,000,000 and now 1,100,000 gives 100,000, which is not over the
			// limit, so the game starts directly.
			if(nowtime - lasttime  > 2 * 24 * 60 * 60 ){
				boolean isNeed = false;
				// A permission only counts when it is denied and the system would still show a
				// rationale. shouldShowRequestPermissionRationale returns false once the user has
				// chosen not to be asked again, so such permissions never reopen the list.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.READ_PHONE_STATE)){
					isNeed = true;

				}
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)){
					isNeed = true;
				}
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					isNeed = true;
				}
				if(!isNeed){
					goInit();
				}else{
					createPermissionsInfoWindow();
				}
			}else{
				goInit();
			}
			
		}

	}

	private void request_permissions(){
		// Below Android 6.0 permissions are granted at install time, so there is nothing to
		// request at runtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();//需要申请的权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissionList.isEmpty()) {//缺少需要的权限
				SharedPreferences share = getSharedPreferences(FILENAME,MODE_PRIVATE);
				SharedPreferences.Editor edit = share.edit();
				// The timestamp is written before the system prompt, so checkReadTime's two-day
				// throttle counts from this request whatever the user answers.
				edit.putLong("lastopenagreetime",System.currentTimeMillis()/1000);
				edit.commit();
				// The result arrives in onRequestPermissionsResult, which does not check request
				// code 1002.
				ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1002);
            } else {
               goInit();
            }
        } else {
			goInit();
        }
	}

	private void whenRequestOK(){
		SharedPreferences share = getSharedPreferences(FILENAME,MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putInt("isagree",1);
		edit.commit();
		request_permissions();
	}

	@Override
	public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The game starts whatever was granted or denied, even if every requested permission was
		// refused.
		goInit();
	}

	private void createAlertWindow(){
		Resources resources= getResources();
		// Layouts and ids are looked up by name at runtime rather than through R. getIdentifier
		// returns 0 when the name is absent, so renaming the resource breaks the inflate below.
		int layoutId = resources.getIdentifier(getPackageName() + ":layout/alter_ailag_agreememt_notice", null, null);
	

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this,layoutId,null);
		view.setBackgroundColor(Color.WHITE);
		builder.setView(view);
		// Not cancelable, so Back or an outside tap cannot dismiss it; the user must pick one of
		// the two buttons.
		builder.setCancelable(false);
		
		int tvID = resources.getIdentifier(getPackageName() + ":id/agreement_message",null,null);
		
		TextView tv = view.findViewById(tvID);
		String text = "请阅读并同意服务协议和隐私政策后，再开始使用游戏";
		SpannableString ss = new SpannableString(text);
		tv.setText(ss);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(Color.RED);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Rereading returns to the agreement dialog, starting the cycle again.
		builder.setPositiveButton("重新阅读",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface,int i){
				createRequestWindow();
			}});
		builder.setNegativeButton("不同意",new DialogInterface.OnClickListener(){
			public void  onClick(DialogInterface dialogInterface,int i){
				// Finishing and then exiting the process ends the app without ever reaching
				// AppActivity.
				EmptyActivity.this.finish();
				System.exit(0);

			}});
		builder.show();
	}

	private void createRequestWindow(){   // request user agreement
		Log.d("crateRequestWindow","crateRequestWindow crateRequestWindow crateRequestWindow crateRequestWindow");
		Resources resources = getResources();
		int layoutId = resources.getIdentifier(getPackageName() + ":layout/alter_ailag_agreememt", null, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this,layoutId,null);
		view.setBackgroundColor(Color.WHITE);
		builder.setView(view);
		builder.setCancelable(false);
		int titleID = resources.getIdentifier(getPackageName() + ":id/agreement_title",null,null);
		TextView title  = view.findViewById(titleID);
		title.setText("用户协议与隐私保护");
		title.setBackgroundColor(Color.WHITE);
		title.setTextColor(Color.BLACK);
		
		int tvID = resources.getIdentifier(getPackageName() + ":id/agreement_message",null,null);
	
		TextView tv = view.findViewById(tvID);
		String text = "感谢您选择示例网游戏！\n  为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《示例网游戏服务协议》、《示例网游戏隐私政策》，以帮助您了解我们对您的个人信息的处理情况以及您享有的相关权利。\n1.  为向您提供账号注册/登录功能，我们将收集您的手机号码信息；为满足法律法规及相关主管部门的要求，我们将收集您的实名认证信息。\n2.   为保证游戏正常加载、记录您的 游戏等级与权益等信息，以及提供游戏版本更新服务等，我们将申请您的设备与存储权限。我们可能会申请您的相机、相册/存储权限，为您提供与客服沟通时发送图片等功能；我们可能会申请您的麦克风权限，为您提供玩家语音交流等功能。您的系统权限（包括相机、相册/存储、麦克风、设备等）仅在您的授权同意后，在您授权的范围内进行访问。查阅《应用权限清单》。\n3.  未经您的授权同意，我们不会和任何第三方共享您的个人信息。我们的产品中接入的第三方SDK类服务商的具体信息，请您查阅《示例网游戏第三方SDK类服务商》。\n4. 您可以在我们的产品中管理您的个人信息和相关授权。\n如您对以上协议有任何疑问，可通过人工客服或发邮件至privacy@studio.example与我们联系。\n点击“同意并继续”，代表您已同意前述协议及以上全部约定！";
		SpannableString ss = new SpannableString(text);
		// Span bounds are hard-coded character offsets into text; for example, 46 to 57 covers 11
		// characters. Any edit to the message before or inside a linked part shifts them, and they
		// must be recomputed.
		ss.setSpan(new URLSpan("https://game.studio.example/web/page/agreement/regist.html"),46,57,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new URLSpan("http://sale.studio.example/news-template/?cmsId=10520191028175615700&newsId=18"),58,69, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new URLSpan("http://sale.studio.example/news-template/?cmsId=10520191028175615700&newsId=4573"),346,354,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new URLSpan("http://sale.studio.example/news-template/?cmsId=10520191028175615700&newsId=4791"),417,434,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(Color.BLACK);
		// LinkMovementMethod is what makes the URLSpans respond to taps; without it the links
		// render but do nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Agreeing does not yet store the flag; it is written only after the permission list is
		// confirmed.
		builder.setPositiveButton("同意",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface,int i){
				createPermissionsInfoWindow();
			}});
		builder.setNegativeButton("不同意",new DialogInterface.OnClickListener(){
			public void  onClick(DialogInterface dialogInterface,int i){
				// Declining opens the warning dialog, which offers only rereading or quitting.
				createAlertWindow();

			}});
		builder.show();
	}

	// create permissions info window
	private void createPermissionsInfoWindow(){
		Resources resources = getResources();
		int layoutId = resources.getIdentifier(getPackageName() + ":layout/alter_ailag_agreememt", null, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this,layoutId,null);
		view.setBackgroundColor(Color.WHITE);
		builder.setView(view);
		// With a single positive button and no cancel, confirming is the only way to leave this
		// dialog.
		builder.setCancelable(false);
		int titleID = resources.getIdentifier(getPackageName() + ":id/agreement_title",null,null);
		TextView title  = view.findViewById(titleID);
		title.setText("权限列表");
		title.setBackgroundColor(Color.WHITE);
		title.setTextColor(Color.BLACK);
		
		int tvID = resources.getIdentifier(getPackageName() + ":id/agreement_message",null,null);
	
		TextView tv = view.findViewById(tvID);
		String text = "为保证正常体验，现向您申请以下权限，申请后可于系统设置进行关闭\n存储：保存图片和游戏资源下载更新功能\n电话状态：正常识别手机设备和保证运营商服务\n";
		SpannableString ss = new SpannableString(text);
		tv.setText(ss);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(Color.BLACK);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface,int i){
				// Stores agreement, then requests permissions. checkReadTime also reaches this
				// dialog when a denied permission is due for re-asking; in that case the flag is
				// rewritten with the same value.
				whenRequestOK();
			}});
		builder.show();
	}

}
