/*
 * Robolectric tests of UnimagSupport, with the UniMagReaderDevice stub playing the audio-jack
 * reader and listener callbacks recorded in order. setUp points mVMDT's static context at the test
 * application so FileConstants paths resolve, deletes any saved profile and detaches the stub, so
 * each test starts with no profile and no reader. start() constructs UnimagSupport, joins the
 * threads the constructor spawned, and then runs what they posted to the main looper, so the
 * callbacks have arrived before the assertions. The tests cover connecting from a saved profile,
 * swipe and swipe timeout, pausing audio, auto-config saving a profile that a later start reads
 * back, and auto-config without a reader.
 */
package com.obrivio.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.os.Looper;

import com.obrivio.constants.FileConstants;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.stubs.UniMagReaderDevice;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** UnimagSupport as mVMDT.onCreate joins it; UniMagReaderDevice plays the reader in the audio jack. */
@RunWith(RobolectricTestRunner.class)
public class UnimagSupportTest {
	private final List<String> events = new ArrayList<>();
	/**
	 * Set by the last onUnimagSwipe, together with the callback object passed to startSwipeCard.
	 */
	private CreditCard card;
	private Object swipeCallBack;
	private Context ctx;
	private File profileFile;

	private final UnimagSupport.UnimagListener listener = new UnimagSupport.UnimagListener() {
		public void onUnimagSwipeFailed() { events.add("swipeFailed"); }
		public void onUnimagConnectFailed() { events.add("connectFailed"); }
		public void onUnimagAutoConfigFailed() { events.add("autoConfigFailed"); }
		public void onUnimagConnected() { events.add("connected"); }
		public void onUnimagDisconnected() { events.add("disconnected"); }
		public void onUnimagAutoConfigComplete() { events.add("autoConfigComplete"); }
		public void onUnimagSwipe(String data, byte[] cardData, CreditCard cc, Object callBack) {
			events.add("swipe");
			card = cc;
			swipeCallBack = callBack;
		}
	};

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// FileConstants reads mVMDT.getAppContext(), which mVMDT.onCreate sets
		ReflectionHelpers.setStaticField(mVMDT.class, "appContext", ctx);
		// The folder must exist for the profile file to be written or deleted.
		new File(FileConstants.PrimaryDir).mkdirs();
		profileFile = new File(FileConstants.PrimaryDir + "swiper_profile.xml");
		// Deleted so that a profile from an earlier test cannot make start() connect.
		profileFile.delete();
		// The reader stays absent unless a test attaches it.
		UniMagReaderDevice.detach();
	}

	/** As mVMDT.onCreate does; lets the SDK set-up thread finish, then runs what it posted. */
	private UnimagSupport start() throws InterruptedException {
		// A snapshot taken before construction, so the threads the constructor starts can be
		// picked out.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		UnimagSupport s = new UnimagSupport(ctx);
		s.setUnimagListener(listener);
		// Each new thread gets up to five seconds; one still running after that is not waited for
		// further.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t))
				t.join(5000);
		idle();
		return s;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fixed settings for the stub reader; the auto-config test also uses them as the expected
	 * profile.
	 */
	private static StructConfigParameters readerSettings() {
		StructConfigParameters p = new StructConfigParameters();
		p.setFrequenceInput(48000);
		p.setFrequenceOutput(44100);
		p.setBaudRate(9600);
		p.setWaveDirection(1);
		p.setRecordBufferSize(8192);
		p.setRecordReadBufferSize(4096);
		p.setDirectionOutputWave((short) 1);
		p.set_Low((short) 3000);
		p.set_High((short) 3001);
		p.set__Low((short) 200);
		p.set__High((short) 201);
		p.setlowThreshold((short) 1200);
		p.sethighThreshold((short) 1300);
		p.setMin((short) 60);
		p.setMax((short) 32000);
		p.setPreAmbleFactor((short) 2);
		p.setdevice_Apm_Base(0.25);
		return p;
	}

	@Test
	public void savedProfileConnectsAndSwipeReachesListener() throws Exception {
		UniMagReaderDevice.attach(readerSettings());
		FileWriter w = new FileWriter(profileFile);
		// A profile holding only a baud rate is enough to connect without auto-config.
		w.write("<profile><baud_rate>9600</baud_rate></profile>");
		w.close();
		UnimagSupport s = start();
		assertEquals("[connected]", events.toString());

		Object callBack = new Object();
		assertTrue(s.startSwipeCard(callBack));
		// Both tracks followed by CR LF; the assertions expect 2512 as expDate and track 2 without
		// its closing '?'.
		String pass = "%B4111111111111111^DOE/JOHN^2512101000?;4111111111111111=25121010000?\r\n";
		UniMagReaderDevice.swipe(pass.getBytes());
		idle();
		assertSame(callBack, swipeCallBack);
		assertEquals("4111111111111111", card.number);
		assertEquals("2512", card.expDate);
		assertEquals(";4111111111111111=25121010000", card.track2);

		// armed and no card comes: the reader's "Swipe card" timeout
		s.startSwipeCard(callBack);
		// A minute of looper time is enough for the armed swipe to time out and report
		// swipeFailed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("[connected, swipe, swipeFailed]", events.toString());

		// an alert beeps while a swipe waits (mVMDT stops and starts the reader's audio around it)
		s.startSwipeCard(callBack);
		// Stopping and restarting audio keeps the swipe armed, since the next swipe is still
		// delivered.
		s.stopAudio();
		s.startAudio();
		UniMagReaderDevice.swipe(pass.getBytes());
		idle();
		assertEquals("[connected, swipe, swipeFailed, swipe]", events.toString());
	}

	@Test
	public void autoConfigSavesProfileThatNextStartReadsBack() throws Exception {
		UniMagReaderDevice.attach(readerSettings());
		UnimagSupport s = start();
		s.startAutoConfig(ctx);
		idle();
		// The completion event comes before the connection event.
		assertEquals("[autoConfigComplete, connected]", events.toString());
		assertTrue(profileFile.exists());

		UnimagSupport again = start();
		assertTrue(again.isConnected());
		// The search date depends on when the XML is written, so it is removed before comparing.
		// The match shows the saved profile reads back as the stub's settings.
		String dated = "<search_date>.*</search_date>";
		assertEquals(s.writeProfileToXML(readerSettings()).replaceAll(dated, ""),
				s.writeProfileToXML(again.createProfileFromXML()).replaceAll(dated, ""));
	}

	@Test
	public void autoConfigWithoutReaderFails() throws Exception {
		UnimagSupport s = start();
		s.startAutoConfig(ctx);
		idle();
		assertEquals("[autoConfigFailed]", events.toString());
		// A failed auto-config writes no profile and leaves the reader disconnected.
		assertFalse(profileFile.exists());
		assertFalse(s.isConnected());
	}
}
