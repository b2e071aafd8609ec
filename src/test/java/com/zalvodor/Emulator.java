package com.zalvodor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts a MIDlet in-process inside MicroEmulator, headless, and drives it as a user would. */
public class Emulator {
	static NoUiDisplayComponent dc;

	/** Starts the MIDlet class with an empty record store; startApp runs on this thread. */
	public static MIDlet start(String midlet) throws Exception {
		return start(midlet, false);
	}

	/**
	 * Starts the MIDlet class; the record store lives in files under ${user.home}/.microemulator
	 * (target/home in the build), kept from the last start when keepStore is true, as after a restart.
	 */
	public static MIDlet start(String midlet, boolean keepStore) throws Exception {
		// Removed before the emulator is built, so a fresh start finds no earlier records.
		if (!keepStore) delete(new File(System.getProperty("user.home"), ".microemulator"));
		// a phone starts the program in a fresh VM; here the classes stay loaded, so the statics
		// that startApp expects at their initial values are put back
		com.zalvodor.m.layout.PageLoader.lineHandler = null;
		com.zalvodor.core.text.KeyCodes.storeMode = 0;
		dc = new NoUiDisplayComponent();
		final InputMethod im = new J2SEInputMethod();
		final FontManager fm = new J2SEFontManager();
		EmulatorContext ctx = new EmulatorContext() {
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// Resources are loaded through the current MIDlet's class, so they load only once a
			// MIDlet is current.
			public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
			public boolean platformRequest(String u) { return false; }
		};
		Common common = new Common(ctx);
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list; "--rms file"
		// keeps the records on disk between starts.
		List p = new ArrayList(Arrays.asList(new String[] {"--rms", "file", "--usesystemclassloader", midlet}));
		common.initParams(p, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		flush();
		return MIDletBridge.getCurrentMIDlet();
	}

	static void delete(File f) {
		File[] fs = f.listFiles();
		// Children go first because a directory must be empty before it can be deleted; the
		// results of delete are not checked.
		for (int i = 0; fs != null && i < fs.length; i++) delete(fs[i]);
		f.delete();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		flush();
		return display().getCurrent();
	}

	/** Waits until the event queue has run what was queued before, three times over. */
	public static void flush() {
		// A runnable that runs in one round can queue more work, and the next round's marker runs
		// after that work.
		for (int i = 0; i < 3; i++) {
			final Object lock = new Object();
			final boolean[] done = new boolean[1];
			// The lock is taken before queueing, so notifyAll cannot come before wait; each round
			// waits at most 5 s.
			synchronized (lock) {
				display().getDisplay().callSerially(new Runnable() {
					public void run() { synchronized (lock) { done[0] = true; lock.notifyAll(); } }
				});
				try { if (!done[0]) lock.wait(5000); } catch (InterruptedException e) { return; }
			}
		}
	}

	/** Waits up to ms for the current Displayable to be of the given class. */
	public static Displayable waitFor(Class c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		Displayable d = current();
		while ((d == null || !c.isInstance(d)) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			d = current();
		}
		// On timeout the last Displayable is returned anyway, and it may be null or of another
		// class.
		return d;
	}

	/** Paints the current screen (176x220 with the soft-key labels) and returns it; saved under target/screens. */
	public static BufferedImage screen(String name) throws Exception {
		display().repaint();
		flush();
		BufferedImage img = (BufferedImage) ((J2SEMutableImage) dc.getDisplayImage()).getImage();
		if (name != null) {
			File f = new File("target/screens/" + name + ".png");
			f.getParentFile().mkdirs();
			ImageIO.write(img, "png", f);
		}
		return img;
	}

	/** Presses and releases a skin button: "SOFT1", "SOFT2", "SELECT", "UP", "DOWN", "LEFT", "RIGHT", "0".."9". */
	public static void press(String name) throws Exception {
		screen(null);
		Device d = DeviceFactory.getDevice();
		// Soft buttons come first, so a name found on both lists matches the soft button.
		Vector all = new Vector(d.getSoftButtons());
		all.addAll(d.getButtons());
		for (int i = 0; i < all.size(); i++) {
			J2SEButton b = (J2SEButton) all.get(i);
			if (b.getName().equals(name)) {
				J2SEInputMethod in = (J2SEInputMethod) d.getInputMethod();
				in.buttonPressed(b, '\0');
				in.buttonReleased(b, '\0');
				flush();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + name);
	}

	/**
	 * Clears the text box with the skin's back-space key, then types the text as on a computer's
	 * keyboard: MicroEmulator's window hands each char to the skin button that carries it.
	 */
	public static void type(TextBox box, String text) throws Exception {
		// One back-space per char already in the box: five chars means five presses.
		for (int i = box.size(); i > 0; i--) press("BACK_SPACE");
		Device d = DeviceFactory.getDevice();
		J2SEInputMethod in = (J2SEInputMethod) d.getInputMethod();
		for (int c = 0; c < text.length(); c++) {
			J2SEButton b = null;
			for (int i = 0; b == null && i < d.getButtons().size(); i++) {
				b = (J2SEButton) d.getButtons().get(i);
				// A button matches when it carries the char in lower-case letter mode or in digit
				// mode.
				if (!b.isChar(text.charAt(c), InputMethod.INPUT_ABC_LOWER) && !b.isChar(text.charAt(c), InputMethod.INPUT_123)) b = null;
			}
			in.buttonPressed(b, text.charAt(c));
			in.buttonReleased(b, text.charAt(c));
			flush();
		}
	}

	public static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		flush();
	}

	public static void command(Command c) {
		// Sent straight to the current Displayable, without pressing a soft key.
		display().commandAction(c, display().getCurrent());
		flush();
	}

	public static void stop() {
		Common.dispose();
	}
}
