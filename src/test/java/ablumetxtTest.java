/*
 * Runs the ablumetxt MIDlet under MicroEmulator's headless host, against files prepared once in a
 * temporary home directory, and checks its file browser, text viewer and search box. Class setup
 * points user.home at the new directory before any test starts the emulator. Each test then starts
 * a fresh MIDlet and waits until the browser is current. Tests drive the host with key codes and
 * command actions, and call settle() so that assertions see the state after the queued events have
 * run. The viewer's fields and the screen's soft keys are read through reflection.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator headless, as the host starts it, on a file system root "phone"
 * made here, and drives it with the host's key codes and soft-key commands.
 */
public class ablumetxtTest {
	// Key codes of MicroEmulator's default device
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/**
	 * Root folder "phone" inside the temporary home; its listing length plus one for "[..]" is the
	 * expected size of the browser inside it.
	 */
	private static File phone;
	/**
	 * Display access of the MIDlet started for the current test; startMIDlet replaces it before
	 * each test.
	 */
	private static DisplayAccess host;

	@BeforeClass
	public static void makeFiles() throws Exception {
		// Creating and then deleting a temporary file yields a unique unused path, which mkdirs
		// below turns into a directory.
		File home = File.createTempFile("ablumetxt", "");
		home.delete();
		phone = new File(home, ".microemulator/filesystem/phone");
		new File(phone, "docs").mkdirs();
		// The tests expect the root "phone/" from the .microemulator/filesystem folder under this
		// home, so the property must be set before Headless.main runs in startMIDlet.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		write("docs/inner.txt", "inner");
		write("a.txt", "\uFEFFhello\nTel: 030-12 34\nthird");
		write("pic.png", "not shown");
		write("empty.txt", "");
		write("find.txt", "Abe\nABBA\ncrab\nx-ab\nend");
		StringBuffer text = new StringBuffer("line 0");
		for (int i = 1; i < 100; i++) {
			text.append("\nline " + i);
		}
		write("long.txt", text.toString());
	}

	@Before
	public void startMIDlet() throws Exception {
		// The previous test's MIDlet may still be current, so the wait below also requires a
		// different instance.
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
			"--impl", "org.microemu.cldc.file.FileSystem", "ablumetxt"});
		// Also waits for the browser to be current, so every test starts from the root list.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ablumetxt && MIDletBridge.getCurrentMIDlet() != old
			&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof FileBrowser);
		host = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	@Test
	public void startShowsRoots() throws Exception {
		List browser = (List) host.getCurrent();
		assertEquals("/", browser.getTitle());
		assertEquals(1, browser.size());
		assertEquals("phone/", browser.getString(0));
		assertNotNull(browser.getImage(0));
	}

	@Test
	public void browsesFoldersAndBack() throws Exception {
		// Entries of the phone folder plus one "[..]" entry.
		enter("phone/", "phone/", phone.list().length + 1);
		enter("docs/", "phone/docs/", 2);
		List browser = (List) host.getCurrent();
		assertEquals("[..]", browser.getString(0));
		assertEquals("inner.txt", browser.getString(1));
		// The list read above is checked again after moving up, so the browser is expected to
		// refill the same List instead of showing a new one.
		enter("[..]", "phone/", phone.list().length + 1);
		assertEquals("[..]", browser.getString(0));
		// The root list has no "[..]" entry, so its size is 1.
		enter("[..]", "/", 1);
		assertEquals("phone/", browser.getString(0));
	}

	@Test
	public void opensTextButNoImage() throws Exception {
		enter("phone/", "phone/", phone.list().length + 1);
		select("pic.png");
		// Polls for one second that no viewer appears for a non-text file.
		assertFalse(within(1000, () -> host.getCurrent() instanceof TextViewer));
		// An empty file shows one empty line, before any text and after another one.
		for (int i = 0; i < 2; i++) {
			select("empty.txt");
			waitFor(() -> host.getCurrent() instanceof TextViewer);
			// DOWN on a single empty line must leave the lines array unchanged.
			key(DOWN);
			assertArrayEquals(new String[] {""}, (String[]) field("lines"));
			press("BACK");
			waitFor(() -> host.getCurrent() instanceof FileBrowser);
			select("a.txt");
			waitFor(() -> host.getCurrent() instanceof TextViewer);
			assertEquals("hello", ((String[]) field("lines"))[0]);
			assertEquals(0, top());
			press("BACK");
			waitFor(() -> host.getCurrent() instanceof FileBrowser);
		}
	}

	@Test
	public void exitEndsMIDlet() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// The host's event queue ends with the MIDlet, so this command is not followed by settle().
		host.commandAction(find(commands(), "Exit"), host.getCurrent());
		// The host drops the MIDlet's context once the MIDlet has ended.
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	@Test
	public void pagesThroughLongText() throws Exception {
		open("long.txt");
		// The page size depends on the screen height, so only its range is checked.
		int page = ((Integer) field("linesPerPage")).intValue();
		assertTrue(page > 1 && page < 40);
		int[] keys = {DOWN, UP, UP, RIGHT, LEFT, LEFT, '5', '1', '0', DOWN, RIGHT, FIRE};
		// Each entry is currentLine after the key at the same index: DOWN goes from 0 to page, UP
		// at 0 stays 0, RIGHT moves one line, '5' gives 44, '0' gives 100 - page, DOWN then
		// reaches 99, RIGHT stays at 99 and FIRE returns to 0.
		int[] tops = {page, 0, 0, 1, 0, 0, 44, 0, 100 - page, 99, 99, 0};
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			assertEquals("key " + i, tops[i], top());
		}
	}

	@Test
	public void menuCyclesExtraSoftKey() throws Exception {
		open("a.txt");
		// The screen keeps exactly two commands, MENU and one extra key, and the extra key wraps
		// from FIND* back to INFO after five labels.
		String[] cycle = {"INFO", "BACK", "CALL", "SEARCHWORD", "*FIND*", "FIND*", "INFO"};
		for (int i = 0; i < cycle.length; i++) {
			Vector commands = commands();
			assertEquals(2, commands.size());
			assertNotNull(cycle[i], find(commands, cycle[i]));
			command("MENU");
		}
	}

	@Test
	public void infoShowsAbout() throws Exception {
		open("a.txt");
		press("INFO");
		Alert about = alert();
		assertEquals("About ablumetxt 1.0 (demo)", about.getTitle());
		// Only the start and end of the about text are checked.
		assertTrue(about.getString().startsWith("For plain textfiles (<64KB)\n"));
		assertTrue(about.getString().endsWith("\n(c) 2010 Jane Doe"));
	}

	@Test
	public void backReturnsToBrowser() throws Exception {
		open("a.txt");
		press("BACK");
		waitFor(() -> host.getCurrent() instanceof FileBrowser);
		assertEquals("phone/", host.getCurrent().getTitle());
	}

	@Test
	public void callShowsDigitsOfSecondLineInDemo() throws Exception {
		open("a.txt");
		press("CALL");
		Alert call = alert();
		// Only the digits of "Tel: 030-12 34" remain.
		assertEquals("0301234 not in demo", call.getString());
		host.commandAction(Alert.DISMISS_COMMAND, call);
		waitFor(() -> host.getCurrent() instanceof TextViewer);
		key(RIGHT);
		key(RIGHT);
		assertEquals(2, top());
		command("CALL");
		assertTrue(host.getCurrent() instanceof TextViewer);
	}

	@Test
	public void searchWordKeyboard() throws Exception {
		open("a.txt");
		press("SEARCHWORD");
		waitFor(() -> host.getCurrent() instanceof SearchBox);
		SearchBox box = (SearchBox) host.getCurrent();
		command("DELETE");
		// FIRE, wrapping cursor moves, a digit, shift for one letter past the top row, the umlaut key
		int[] keys = {FIRE, LEFT, FIRE, RIGHT, FIRE, '7', UP, FIRE, FIRE, DOWN, DOWN, DOWN, LEFT, LEFT, FIRE, FIRE,
			DOWN, UP, UP, UP, FIRE};
		// Each entry is box.text after the key at the same index, so keys that only move the
		// cursor leave the text unchanged.
		String[] texts = {"a", "a", "ai", "ai", "aia", "aia7", "aia7", "aia7A", "aia7Aa", "aia7Aa", "aia7Aa",
			"aia7Aa", "aia7Aa", "aia7Aa", "aia7A\u00e4", "aia7A\u00e4", "aia7A\u00e4", "aia7A\u00e4", "aia7A\u00e4",
			"aia7A\u00e4", "aia7A\u00e4H"};
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			assertEquals("key " + i, texts[i], box.text);
		}
		command("DELETE");
		assertEquals("", box.text);
		key(FIRE);
		key('1');
		command("DELETE");
		assertEquals("h", box.text);
		// The typed text stays in the box after OK, where the finds read it.
		command("OK");
		waitFor(() -> host.getCurrent() instanceof TextViewer);
		assertEquals("h", box.text);
	}

	@Test
	public void findStepsThroughMatches() throws Exception {
		typeSearch();
		// currentLine after each press of the substring find, wrapping back to 0 at the end.
		int[] tops = {0, 2, 3, 4, 0};
		for (int i = 0; i < tops.length; i++) {
			press("*FIND*");
			assertEquals("find " + i, tops[i], top());
		}
	}

	@Test
	public void findWordStepsThroughWholeWords() throws Exception {
		typeSearch();
		int[] tops = {0, 3, 4, 0};
		for (int i = 0; i < tops.length; i++) {
			press("FIND*");
			assertEquals("find " + i, tops[i], top());
		}
	}

	@Test
	public void vanishedFolderShowsError4() throws Exception {
		File gone = new File(phone, "gone");
		gone.mkdir();
		enter("phone/", "phone/", phone.list().length + 1);
		// The folder is still listed but gone, so opening it must fail with an alert.
		gone.delete();
		select("gone/");
		Alert error = alert();
		assertEquals("Error 4 file access", error.getString());
		// After the queued events have run, the error alert must still be current until it is
		// dismissed.
		settle();
		assertSame(error, host.getCurrent());
		host.commandAction(Alert.DISMISS_COMMAND, error);
		waitFor(() -> host.getCurrent() instanceof FileBrowser);
	}

	/** Opens find.txt, checks that both finds do nothing with empty text, and types "Ab". */
	private static void typeSearch() throws Exception {
		open("find.txt");
		key(RIGHT);
		press("*FIND*");
		press("FIND*");
		assertEquals(1, top());
		press("SEARCHWORD");
		waitFor(() -> host.getCurrent() instanceof SearchBox);
		int[] keys = {UP, FIRE, RIGHT, FIRE};
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
		}
		command("OK");
		waitFor(() -> host.getCurrent() instanceof TextViewer);
	}

	/**
	 * Selects the entry with that label, then sends FIRE; without a match FIRE acts on the
	 * existing selection, and callers wait for the result themselves.
	 */
	private static void select(String entry) {
		List browser = (List) host.getCurrent();
		for (int i = 0; i < browser.size(); i++) {
			if (browser.getString(i).equals(entry)) {
				browser.setSelectedIndex(i, true);
			}
		}
		host.keyPressed(FIRE);
	}

	private static void enter(String entry, String title, int size) throws Exception {
		select(entry);
		// Waits for both title and size, because the browser's list changes after the key has been
		// handled.
		waitFor(() -> ((List) host.getCurrent()).getTitle().equals(title) && ((List) host.getCurrent()).size() == size);
	}

	/** Enters the root "phone" and opens the file there in the viewer. */
	private static void open(String file) throws Exception {
		enter("phone/", "phone/", phone.list().length + 1);
		select(file);
		waitFor(() -> host.getCurrent() instanceof TextViewer);
	}

	private static Alert alert() throws Exception {
		waitFor(() -> host.getCurrent() instanceof Alert);
		return (Alert) host.getCurrent();
	}

	private static void key(int code) throws Exception {
		host.keyPressed(code);
		settle();
	}

	/** Presses MENU until the extra soft key is the one labelled, then presses that. */
	private static void press(String label) throws Exception {
		// At most six MENU presses cover the five-label cycle; if the label is still missing,
		// command() fails the test.
		for (int i = 0; i < 6 && find(commands(), label) == null; i++) {
			command("MENU");
		}
		command(label);
	}

	private static void command(String label) throws Exception {
		// Taken before the lookup so that the action goes to the screen whose command was found.
		Displayable current = host.getCurrent();
		Command c = find(commands(), label);
		assertNotNull(label, c);
		host.commandAction(c, current);
		settle();
	}

	private static Command find(Vector commands, String label) {
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return (Command) commands.elementAt(i);
			}
		}
		return null;
	}

	/** The soft keys that the host shows for the current screen. */
	private static Vector commands() throws Exception {
		// getCommands is not public in the host's Displayable, so it is reached through
		// reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(host.getCurrent());
	}

	private static Object field(String name) throws Exception {
		// The current screen must be a TextViewer, or Field.get throws IllegalArgumentException.
		Field f = TextViewer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(host.getCurrent());
	}

	private static int top() throws Exception {
		return ((Integer) field("currentLine")).intValue();
	}

	/** Waits until the host has handled the events queued so far and those that they queued. */
	private static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The outer call runs after the events queued so far; it then queues the countdown behind
		// any events that those events queued.
		host.getDisplay().callSerially(() -> host.getDisplay().callSerially(done::countDown));
		// Fails the test if the host does not reach the countdown within five seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static boolean within(int millis, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for at most millis / 20 rounds (50 rounds for 1000) and then returns
		// one final check, so a condition that comes true late still counts.
		for (int i = 0; i < millis / 20 && !condition.call(); i++) {
			Thread.sleep(20);
		}
		return condition.call();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue(within(5000, condition));
	}

	private static void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(phone, name));
		// Encoded as UTF-8, so the byte order mark in a.txt is written as three bytes.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
