/*
 * Robolectric tests that drive EmptyActivity through its consent flow and check when it hands over
 * to AppActivity. Consent state sits in the "shareisagree" preferences as an "isagree" flag and a
 * "lastopenagreetime" value in seconds, which the tests either read after agreeing or seed before
 * launching. Each flow runs in order: agreement dialog, then a permission list, then either a
 * permission request or an AppActivity start. The helpers launch the activity, fetch the latest
 * dialog and click buttons after checking their labels.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {
	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Two days in seconds (2·24·60·60 = 172800), matching the timestamps, which are stored as
	 * currentTimeMillis() / 1000.
	 */
	private static final long TWO_DAYS = 2 * 24 * 60 * 60;

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("shareisagree", 0);
	}

	private static EmptyActivity launch() {
		return Robolectric.buildActivity(EmptyActivity.class).setup().get();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Resolves the view id by name in the org.cocos2dx.lua package at run time, so these tests
	 * depend on the layout's id names rather than on generated R constants.
	 */
	private static TextView text(AlertDialog dialog, String id) {
		return (TextView) dialog.findViewById(dialog.getContext().getResources()
				.getIdentifier(id, "id", "org.cocos2dx.lua"));
	}

	private static void click(AlertDialog dialog, int which, String label) {
		assertEquals(label, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		// Running the main looper's queued work here lets a dialog opened by the click be shown
		// before the next dialog() call reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertAgreement() {
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		assertEquals("用户协议与隐私保护", text(dialog, "agreement_title").getText().toString());
		assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("不同意", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	private static void assertGameStarted(EmptyActivity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// getNextStartedActivity removes the intent it returns from the queue, so this checks the
		// next start after any already consumed.
		assertEquals(AppActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Walks both consent steps: agreeing to the agreement opens the permission list, and
	 * confirming that list stores isagree = 1.
	 */
	private static void agree() {
		click(dialog(), AlertDialog.BUTTON_POSITIVE, "同意");
		AlertDialog permissions = dialog();
		assertEquals("权限列表", text(permissions, "agreement_title").getText().toString());
		assertTrue(text(permissions, "agreement_message").getText().toString().contains("电话状态"));
		click(permissions, AlertDialog.BUTTON_POSITIVE, "确定");
		assertEquals(1, prefs().getInt("isagree", 0));
	}

	@Test
	public void firstLaunchShowsAgreementWithFourLinks() {
		launch();
		assertAgreement();
		// The agreement cannot be dismissed with back or an outside tap, so a choice is forced.
		assertFalse(shadowOf(dialog()).isCancelable());
		Spanned message = (Spanned) text(dialog(), "agreement_message").getText();
		URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
		String[] phrases = {"《示例网游戏服务协议》", "《示例网游戏隐私政策》", "《应用权限清单》", "《示例网游戏第三方SDK类服务商》"};
		// Both the number of links and their order must match the phrases, with each span covering
		// exactly its phrase.
		assertEquals(phrases.length, links.length);
		for (int i = 0; i < links.length; i++) {
			String linked = message.subSequence(message.getSpanStart(links[i]), message.getSpanEnd(links[i])).toString();
			assertEquals(phrases[i], linked);
		}
	}

	@Test
	public void linkOpensItsAddress() {
		EmptyActivity activity = launch();
		TextView message = text(dialog(), "agreement_message");
		URLSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0];
		link.onClick(message);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://game.studio.example/web/page/agreement/regist.html", opened.getDataString());
	}

	@Test
	public void declineShowsNoticeAndRereadBringsAgreementBack() {
		EmptyActivity activity = launch();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE, "不同意");
		AlertDialog notice = dialog();
		TextView message = text(notice, "agreement_message");
		assertEquals("请阅读并同意服务协议和隐私政策后，再开始使用游戏", message.getText().toString());
		assertEquals(Color.RED, message.getCurrentTextColor());
		assertEquals("不同意", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(notice, AlertDialog.BUTTON_POSITIVE, "重新阅读");
		assertAgreement();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void agreeRequestsMissingPermissionsAndAnyAnswerStartsGame() {
		EmptyActivity activity = launch();
		// Taken in seconds before agreeing, so the stored time can be bracketed between this value
		// and the time after agreeing.
		long before = System.currentTimeMillis() / 1000;
		agree();
		long stored = prefs().getLong("lastopenagreetime", 0);
		assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1002, request.requestCode);
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
		assertFalse(activity.isFinishing());
		// Consumes the intent queued by the permission request, so that assertGameStarted then
		// sees the AppActivity start.
		shadowOf(activity).getNextStartedActivity(); // the system's permission prompt

		// -1 is PERMISSION_DENIED for all three, so the game starts even when every permission is
		// refused.
		activity.onRequestPermissionsResult(1002, PERMISSIONS, new int[] {-1, -1, -1});
		assertGameStarted(activity);
	}

	@Test
	public void agreeWithAllPermissionsGrantedStartsGameAtOnce() {
		// With every permission already granted, no request is made and no ask time is stored.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		EmptyActivity activity = launch();
		agree();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertFalse(prefs().contains("lastopenagreetime"));
		assertGameStarted(activity);
	}

	/**
	 * commit() writes synchronously, so the seeded consent is in place before the activity reads
	 * it.
	 */
	private static void agreedBefore(long secondsAgo) {
		prefs().edit().putInt("isagree", 1)
				.putLong("lastopenagreetime", System.currentTimeMillis() / 1000 - secondsAgo).commit();
	}

	@Test
	public void laterLaunchWithinTwoDaysStartsGame() {
		// Sixty seconds inside the window, so the game starts with no dialog even though a
		// rationale is flagged.
		agreedBefore(TWO_DAYS - 60);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		assertGameStarted(launch());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void laterLaunchAfterTwoDaysAsksAgainOnlyWhereRationaleIsShown() {
		// Sixty seconds past the window: with no rationale flagged, the game still starts at once.
		agreedBefore(TWO_DAYS + 60);
		assertGameStarted(launch());
		assertNull(ShadowAlertDialog.getLatestDialog());

		// Flagging a rationale for one permission is enough to make the next launch show the
		// permission list again instead of starting the game.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		EmptyActivity activity = launch();
		assertEquals("权限列表", text(dialog(), "agreement_title").getText().toString());
		assertFalse(activity.isFinishing());
	}
}
