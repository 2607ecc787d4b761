/*
 * Robolectric tests that start the app with launch() and use the options menu: the about dialog,
 * muting, item visibility, the printer dialog, reload and close, and log upload failures. They
 * also cover results from other activities (flight tracking, a barcode scanner, voice recognition,
 * install) and chat over XMPP with a local server started by ProsodyTestSupport. Outcomes are read
 * from dialogs, the audio service, RecordingWebView.loaded URLs and the fleet upload list.
 */
package com.obrivio.mVMDT;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivio.component.ChatDFragment;
import com.obrivio.component.PrinterDebugDialog;
import com.obrivio.structures.ProsodyTestSupport;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.VoiceRecognitionUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 18 and 19: the options menu, its dialogs and the activity results. */
public class MenuDeviceJobTest extends AppTestBase
{
	/**
	 * The three %s are the search field, the value and a trailing argument. For example,
	 * format(FIND, "OptResName", "smith", "") ends with "Any", "", "");, while barcode results
	 * pass , "" and the appended ID search passes , "APPEND".
	 */
	static final String FIND = "javascript:findResWithParams(\"%s\", \"%s\", \"Any\", \"\", \"\"%s);";

	@Test
	public void aboutMuteGroupsPrinterTestReloadAndClose() throws Exception
	{
		launch();
		Menu m = menu();
		click(R.id.mnuAbout);
		Dialog about = ShadowDialog.getLatestDialog();
		// (?s) lets .* cross line breaks; the full text is the failure message.
		assertTrue(text(about, R.id.text), text(about, R.id.text).matches("(?s)mVMDT\n.*Device ID: " + DEVICE + "\n.*"));
		about.findViewById(R.id.closebutton).performClick();
		assertFalse(about.isShowing());

		// Mute from the menu, unmute from the action-bar icon; the menu check follows
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The action bar's custom view is the mute icon.
		ImageView icon = (ImageView) app.getActionBar().getCustomView();
		click(R.id.checkable_menu);
		assertTrue(m.findItem(R.id.checkable_menu).isChecked());
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.muteimage, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		// Unmuting sets the music stream to its maximum, not to the volume it had before.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.unmuteimage, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Called by hand so the check mark is read again after the icon changed the mute state.
		app.onPrepareOptionsMenu(m);
		assertFalse(m.findItem(R.id.checkable_menu).isChecked());

		// ShowDevGroup=1, no N5 scanner, swiper NONE
		assertTrue(m.findItem(R.id.mnuChatClient).isVisible());
		assertFalse(m.findItem(R.id.mnuBarcodeScan).isVisible());
		assertFalse(m.findItem(R.id.mnuPrntrAutoConf).isVisible());
		// Without the N5: the printer dialog; the N5 tests do nothing
		FragmentManager fm = app.getSupportFragmentManager();
		// Only the printer test has an effect here; the two hidden N5 items are clicked to show
		// they do nothing.
		click(R.id.mnuPrinterTest);
		click(R.id.mnuBarcodeScan);
		click(R.id.mnuCreditCardTest);
		PrinterDebugDialog printer = (PrinterDebugDialog) fm.findFragmentByTag("printer_dialog");
		assertTrue(printer.getDialog().isShowing());
		// a print still running after the dialog is closed reports to nobody
		printer.dismiss();
		idle();
		// Called after dismissal, with no dialog left to report to.
		printer.printingFinished();
		assertNull(fm.findFragmentByTag("barcode_dialog"));
		assertFalse(n5.isMsrDataEnabled());

		RecordingWebView.loaded.clear();
		click(R.id.mnuReloadApp);
		// The reload first loads loading.html and then reaches MAIN_URL.
		awaitLoaded(MAIN_URL, 40);
		assertTrue(loaded().get(0).endsWith("loading.html"));

		click(R.id.mnuCloseApp);
		assertTrue(app.isFinishing());
	}

	@Test
	public void uploadLogsAndZipTestReportTheLicenceRefusal() throws Exception
	{
		launch();
		click(R.id.mnuUploadLogs);
		click(R.id.mnuZipTest);
		// Each zips the log folder after 2 s; the Chilkat licence refuses, so nothing is uploaded
		List<String> shown = new ArrayList<String>();
		// Polls at most 200 × 50 ms = 10 s, rebuilding the list of alert messages from all shown
		// dialogs until both alerts appear.
		for (int i = 0; i < 200 && shown.size() < 2; i++)
		{
			Thread.sleep(50);
			idle();
			shown.clear();
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog)
					shown.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		assertEquals(asList("Log upload Failed", "Log upload Failed"), shown);
		assertTrue(fleet.getUploads().isEmpty());
	}

	@Test
	public void flightBarcodeVoiceAndInstallResults() throws Exception
	{
		launch();
		click(R.id.mnuLaunchFlightTrack);
		assertEquals("Flight Track not found.  Cannot track flight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Barcode: no scanner app, nothing started; with ZXing, its result finds the reservation
		click(R.id.mnuBarcode);
		// Nothing handles the SCAN intent yet, so no activity is started.
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		ResolveInfo zxing = new ResolveInfo();
		zxing.activityInfo = new ActivityInfo();
		zxing.activityInfo.packageName = "com.google.zxing.client.android";
		zxing.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registering an activity for the SCAN intent makes the next click start it with request
		// code 1.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), zxing);
		click(R.id.mnuBarcode);
		IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(1, scan.requestCode);
		RecordingWebView.loaded.clear();
		// Of the three results, only the last loads a search: plain TICKET9 and the cancelled
		// result add nothing, and A"7 has its quote escaped as \".
		shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TICKET9"));
		shadowOf(app).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "res_number=A\"7"));
		assertEquals(singletonList(String.format(FIND, "OptResID", "A\\\"7", ", \"\"")), loaded());

		// Voice: the first result that is a find command is run
		click(R.id.mnuTestVoiceRecognition);
		IntentForResult voice = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
		RecordingWebView.loaded.clear();
		shadowOf(app).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(asList("find a car", "find reservation by name smith", "find reservation with id 42"))));
		// "find a car" is skipped, the name search for smith runs, and the later ID phrase is
		// ignored because only the first match is used.
		assertEquals(singletonList(String.format(FIND, "OptResName", "smith", "")), loaded());
		// a first and last name keep their space; "with identification" is cut whole
		shadowOf(app).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(asList("find reservation by name john smith"))));
		// Called directly; the leading space of " 42" is kept and the search is appended.
		VoiceRecognitionUtility.ProcessFindRes(" with identification 42", browser());
		assertEquals(asList(String.format(FIND, "OptResName", "smith", ""), String.format(FIND, "OptResName", "john smith", ""),
				String.format(FIND, "OptResID", " 42", ", \"APPEND\"")), loaded());

		// Install (request code 3): only a cancelled install closes the app
		app.onActivityResult(3, Activity.RESULT_OK, null);
		assertFalse(app.isFinishing());
		app.onActivityResult(3, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
	}

	@Test
	public void connectionsAndChatClientOverXmppKeepHistory() throws Exception
	{
		// Starts the local server for DEVICE; the returned folder is passed to stop in finally.
		File dir = ProsodyTestSupport.start(DEVICE);
		XMPPTCPConnection dispatch = null;
		try
		{
			launch();
			// The page's config; RefreshType=XMPP in the INI connects to the server
			js().setVMDTConfig("<Config/>");
			// The client is read from a private field of the activity.
			XMPPClient xmpp = ReflectionHelpers.getField(app, "xmppClient");
			// Waits at most 10 s without idling, since the connection runs off the main looper.
			for (int i = 0; i < 200 && !xmpp.isConnected(); i++)
				Thread.sleep(50);
			click(R.id.mnuConnections);
			assertEquals("XMPP Status: Connected", text(ShadowDialog.getLatestDialog(), R.id.txtXMPP));

			dispatch = ProsodyTestSupport.login("dispatch", "xmpp.acme-transit.example");
			final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
			// Only messages with a body are queued.
			dispatch.addAsyncStanzaListener(s -> got.add(((Message) s).getBody()), MessageWithBodiesFilter.INSTANCE);

			click(R.id.mnuChatClient);
			DialogFragment chat = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("chat_d_fragment");
			ProsodyTestSupport.send(dispatch, DEVICE + "@localhost", "Gate 5");
			ViewGroup rows = (ViewGroup) chat.getView().findViewById(R.id.msgView);
			// Waits at most 10 s for the incoming message's row.
			for (int i = 0; i < 200 && rows.getChildCount() == 0; i++)
			{
				Thread.sleep(50);
				idle();
			}
			((EditText) chat.getView().findViewById(R.id.message)).setText("On my way");
			chat.getView().findViewById(R.id.sendMessageButton).performClick();
			assertEquals("On my way", got.poll(10, TimeUnit.SECONDS));

			// Shown again: the history is kept
			chat.dismiss();
			idle();
			((ChatDFragment) chat).xmppMessageReceived("Late", "dispatch@xmpp.acme-transit.example");
			click(R.id.mnuChatClient);
			rows = (ViewGroup) chat.getView().findViewById(R.id.msgView);
			List<String> lines = new ArrayList<String>();
			for (int i = 0; i < rows.getChildCount(); i++)
			{
				ViewGroup row = (ViewGroup) rows.getChildAt(i);
				// Each row holds the sender's TextView and then the body's.
				lines.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
			}
			assertEquals(asList("dispatch@xmpp.acme-transit.example: Gate 5", "ME: On my way"), lines);
		}
		finally
		{
			// Cleanup order: close the second client, destroy the activity and clear controller,
			// then stop the server.
			if (dispatch != null)
				dispatch.disconnect();
			if (controller != null)
				controller.pause().stop().destroy();
			controller = null;
			ProsodyTestSupport.stop(dir);
		}
	}
}
