/*
 * Tests the window that FunctionList builds: it fires menu items and posts synthetic keystrokes,
 * then compares the "List" window's tree with expected class headers and method signatures. Test
 * bodies and helpers such as open and check only queue Runnables in steps. Each test must end by
 * calling run(), which creates the Display and schedules one step per second. The steps then fire
 * inside the event loop that the FunctionList constructor runs. Jars and class files are built at
 * test time by compiling source strings with the system Java compiler.
 */
package mypackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the real window: each step runs on its own display timer, about a second after the last.
public class FunctionListTest {
	/**
	 * Files made by compile and jar live here and are removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only in run(), so shell, post and fireMenu work only from inside queued steps.
	 */
	private Display display;
	private final List<Runnable> steps = new ArrayList<>();

	private static final String CALC = "package demo.util; public class Calc {"
			+ " public int add(int a, int b) { return a + b; }"
			+ " static String name(String s) { return s; } }";
	/**
	 * Keys are top-level tree texts and values are child texts; parameter names appear as "?" and
	 * String is fully qualified.
	 */
	private static final Map<String, Set<String>> CALC_TREE = Map.of("class demo.util.Calc {",
			Set.of("int add(int ?, int ?)", "java.lang.String name(java.lang.String ?)"));

	@Test
	public void aboutShowsAuthorAndContactAndOkClosesIt() {
		List<Shell> about = new ArrayList<>();
		steps.add(() -> fireMenu(1));
		steps.add(() -> {
			about.add(shell("About"));
			// The casts assume the button is child 0, the label child 1 and the link child 2.
			Control[] c = about.get(0).getChildren();
			assertEquals("Alex Example", ((Label) c[1]).getText());
			assertEquals("<a>contact@mail.example</a>", ((Link) c[2]).getText());
			((Button) c[0]).notifyListeners(SWT.Selection, new Event());
		});
		steps.add(() -> assertTrue(about.get(0).isDisposed()));
		run();
	}

	@Test
	public void openJarListsEachClassWithItsMethodsAndReplacesThePrevious() throws Exception {
		// Uses needs lib.Base, which the jar does not hold, so it is left out.
		File first = jar("first.jar", compile("Top.java", "public class Top { void hello() {} }",
				"demo/util/Calc.java", CALC, "lib/Base.java", "package lib; public class Base {}",
				"Uses.java", "public class Uses extends lib.Base {}"),
				"Top.class", "Uses.class", "demo/util/Calc.class");
		File second = jar("second#2.jar", compile("Other.java",
				"public class Other { public boolean test(Object o) { return true; } }"), "Other.class");
		// Copied into a HashMap because Map.of is immutable.
		Map<String, Set<String>> expected = new HashMap<>(CALC_TREE);
		expected.put("class Top {", Set.of("void hello()"));
		open(first.getPath());
		check(expected);
		open(second.getPath());
		// assertEquals compares whole maps, so no entry from the first jar may remain.
		check(Map.of("class Other {", Set.of("boolean test(java.lang.Object ?)")));
		run();
	}

	@Test
	public void cancelAndOtherFilesLeaveTheTree() throws Exception {
		File jar = jar("one.jar", compile("Other.java", "public class Other { void run() {} }"),
				"Other.class");
		Map<String, Set<String>> expected = Map.of("class Other {", Set.of("void run()"));
		open(jar.getPath());
		check(expected);
		steps.add(() -> fireMenu(0));
		// Escape leaves the dialog without a choice, and the next check expects an unchanged tree.
		steps.add(() -> key(SWT.ESC, '\0'));
		check(expected);
		// tmp.newFile makes empty files, so neither this text file nor the jar below has readable
		// content.
		open(tmp.newFile("notes.txt").getPath());
		check(expected);
		open(tmp.newFile("broken.jar").getPath());
		check(expected);
		run();
	}

	@Test
	public void openClassInPackageShowsJustThatClass() throws Exception {
		File jar = jar("one.jar", compile("Other.java", "public class Other {}"), "Other.class");
		File classes = compile("demo/util/Calc.java", CALC);
		open(jar.getPath());
		// An empty class file is opened between two valid ones; only the final state is checked.
		open(tmp.newFile("broken.class").getPath());
		open(new File(classes, "demo/util/Calc.class").getPath());
		check(CALC_TREE);
		run();
	}

	// Compiles pairs of (relative path, source) into a new folder and returns it.
	private File compile(String... sources) throws IOException {
		File src = tmp.newFolder();
		File out = tmp.newFolder();
		List<String> args = new ArrayList<>(List.of("-d", out.getPath()));
		// Arguments alternate path and source, so ("A.java", "class A {}") writes one file; an odd
		// count fails at sources[i + 1].
		for (int i = 0; i < sources.length; i += 2) {
			File f = new File(src, sources[i]);
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), sources[i + 1]);
			args.add(f.getPath());
		}
		// All files are compiled in one call, so Uses can resolve lib.Base even though the jar
		// omits it; 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				args.toArray(new String[0])));
		return out;
	}

	// A jar with the given classes, a folder entry and a file that is not a class.
	private File jar(String name, File classes, String... entries) throws IOException {
		File jar = new File(tmp.getRoot(), name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// A folder entry and a text entry; the expected maps show neither appears in the tree.
			out.putNextEntry(new JarEntry("demo/"));
			out.putNextEntry(new JarEntry("notes.txt"));
			out.write("not a class".getBytes());
			for (String entry : entries) {
				// Each name is both the path under classes and the jar entry name, so package
				// folders carry over.
				out.putNextEntry(new JarEntry(entry));
				out.write(Files.readAllBytes(new File(classes, entry).toPath()));
			}
		}
		return jar;
	}

	// Opens the file dialog and types the path into its location bar.
	private void open(String path) {
		steps.add(() -> fireMenu(0));
		steps.add(() -> {
			// Ctrl is held down while L is posted, then released.
			post(SWT.KeyDown, SWT.CTRL, '\0');
			key(0, 'l');
			post(SWT.KeyUp, SWT.CTRL, '\0');
		});
		steps.add(() -> {
			// All characters go out in one step, as a KeyDown and KeyUp pair each.
			for (char c : path.toCharArray()) {
				key(0, c);
			}
		});
		steps.add(() -> key(SWT.CR, '\0'));
	}

	private void check(Map<String, Set<String>> expected) {
		steps.add(() -> {
			Map<String, Set<String>> actual = new HashMap<>();
			for (TreeItem ti : ((Tree) shell("List").getChildren()[0]).getItems()) {
				Set<String> methods = new HashSet<>();
				for (TreeItem m : ti.getItems()) {
					methods.add(m.getText());
				}
				// Two items with the same text would collapse into one key.
				actual.put(ti.getText(), methods);
			}
			assertEquals(expected, actual);
		});
	}

	// Runs the steps, then closes the window so that the constructor returns.
	private void run() {
		display = new Display();
		try {
			// Appended last, so it fires after every queued step and lets the constructor return.
			steps.add(() -> shell("List").close());
			for (int i = 0; i < steps.size(); i++) {
				// Step i fires at (i + 1) seconds, so three steps fire at 1000, 2000 and 3000 ms.
				display.timerExec(1000 * (i + 1), steps.get(i));
			}
			new FunctionList(display);
		} finally {
			// Also runs when an assertion error escapes the event loop.
			display.dispose();
		}
	}

	private Shell shell(String title) {
		for (Shell s : display.getShells()) {
			// Disposed shells are skipped, so a closed About window is never matched.
			if (!s.isDisposed() && title.equals(s.getText())) {
				return s;
			}
		}
		throw new AssertionError("no window " + title);
	}

	private void fireMenu(int index) {
		// Sends Selection straight to a top-level menu item without opening the menu.
		shell("List").getMenuBar().getItem(index).notifyListeners(SWT.Selection, new Event());
	}

	private void key(int keyCode, char character) {
		post(SWT.KeyDown, keyCode, character);
		post(SWT.KeyUp, keyCode, character);
	}

	/**
	 * Display.post queues the event at system level, so it reaches whichever control has focus.
	 */
	private void post(int type, int keyCode, char character) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = character;
		display.post(e);
	}
}
