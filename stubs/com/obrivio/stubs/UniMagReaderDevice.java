/*
 * Stand-in for the UniMag card reader in the phone's audio jack (a device): a run or test plays its
 * part through these calls. attach() plugs in a reader with the audio settings auto-config finds
 * for it, swipe() passes a card through it, detach() unplugs it. IDTech.MSR.uniMag.uniMagReader
 * (the SDK stand-in) listens to it.
 */
package com.obrivio.stubs;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class UniMagReaderDevice {
	private static volatile StructConfigParameters attached;
	private static final List<Consumer<byte[]>> listeners = new CopyOnWriteArrayList<>();

	private UniMagReaderDevice() {
	}

	public static void attach(StructConfigParameters settings) {
		attached = settings;
	}

	public static void detach() {
		attached = null;
	}

	/** The attached reader's settings, or null when none is attached. */
	public static StructConfigParameters getAttached() {
		return attached;
	}

	/** A card pass through the attached reader; cardPass holds the bytes it reads off the stripe. */
	public static void swipe(byte[] cardPass) {
		if (attached != null)
			for (Consumer<byte[]> l : listeners)
				l.accept(cardPass);
	}

	/** The SDK stand-in starts (on) or stops listening on the audio jack. */
	public static void listen(Consumer<byte[]> audioIn, boolean on) {
		listeners.remove(audioIn);
		if (on)
			listeners.add(audioIn);
	}
}
