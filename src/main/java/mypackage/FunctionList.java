/*
 * Opens an SWT window with a menu for picking a jar or class file, then fills a tree with one node
 * per loaded class and one child per declared method signature. The Open handler builds a
 * URLClassLoader rooted at the jar, or at the folder above the class's package path, and clears
 * the tree. It then passes each class name to printClass, which loads the class by reflection and
 * formats every method through printMemberInfo. For a single class file, findClassName first reads
 * the binary name from the file with ASM, because that name decides the loader root. The
 * constructor runs the event loop itself, so it returns only after the window is disposed.
 */
package mypackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.objectweb.asm.ClassReader;

public class FunctionList {
	private Shell shell;
    private Shell abtDialog;
    private Tree tree;

	public FunctionList(Display display){
		shell = new Shell(display);
        shell.setText("List");
        initUI();
        shell.setSize(400, 750);
        shell.open();

        // Blocks until the shell is disposed, so main reaches display.dispose() only after the
        // window closes.
        while (!shell.isDisposed()) {
	        if (!display.readAndDispatch()) display.sleep();
	    }
	}

	public void initUI() {
		// menu bar
		Menu menuBar = new Menu(shell, SWT.BAR);

		// open control
		MenuItem miOpenMenu = new MenuItem(menuBar, SWT.PUSH);
		miOpenMenu.setText("Open...");
		miOpenMenu.addSelectionListener(slOpenFile);

		// About control
		MenuItem miAboutMenu = new MenuItem(menuBar, SWT.PUSH);
		miAboutMenu.setText("About");
		miAboutMenu.addSelectionListener(slAboutDialog);

		// layout
		shell.setLayout(new FillLayout());
		// tree
		tree = new Tree(shell, SWT.SINGLE | SWT.BORDER);

		shell.setMenuBar(menuBar);
	}
	    
	// About dialog
	SelectionAdapter slAboutDialog = new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
	    	// dialog create
	    	abtDialog = new Shell(shell, SWT.DIALOG_TRIM);
	    	abtDialog.setText("About");
	    	abtDialog.setSize(250, 150);
	    	// button
	    	Button buttonOK = new Button(abtDialog, SWT.PUSH);
            buttonOK.setText("OK");
            buttonOK.setBounds(20, 65, 80, 20);
            buttonOK.addListener(SWT.Selection, btnAboutOk);
            // label
            Label label = new Label(abtDialog, SWT.NONE);
            label.setText("Alex Example");
            label.setBounds(20, 15, 150, 20);
            // hyperlink
            Link link = new Link(abtDialog, SWT.NONE);
            link.setText("<a>contact@mail.example</a>");
            link.setBounds(20, 35, 150, 20);
            // open
            abtDialog.open();
		}
	};
	// about dialog "OK"
	Listener btnAboutOk = new Listener() {
		public void handleEvent(Event event) {
			// Closes the dialog that abtDialog refers to at the time of the click.
			abtDialog.close();
		}
	};
	// open file
	SelectionAdapter slOpenFile = new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
	    	FileDialog dialog = new FileDialog(shell);
	    	// A file picked under "*.*" that ends in neither ".jar" nor ".class" matches neither
	    	// branch below, and the tree is left unchanged.
	    	dialog.setFilterExtensions(new String[] { "*.jar", "*.class", "*.*" });
            String pathToFile = dialog.open();
            // dialog cancelled
            if (pathToFile == null) {
            	return;
            }

            // jar
            if (pathToFile.endsWith(".jar")) {
            	// classloader for jar
				JarFile jarFile = null;
				try {
					jarFile = new JarFile(pathToFile);
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				Enumeration<JarEntry> eItems = jarFile.entries();
				URL[] urls = new URL[1];
				try {
					// The "jar:...!/" form points the loader at the jar's root, so each entry path
					// maps directly to a class name.
					urls[0] = new URL("jar:" + new File(pathToFile).toURI() + "!/");
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
		        URLClassLoader cl = URLClassLoader.newInstance(urls);
		        
		        // The tree is cleared only after the jar opened, so an unreadable jar leaves the
		        // previous listing in place.
		        tree.removeAll();
		        
				while (eItems.hasMoreElements()) {
					JarEntry je = eItems.nextElement();
		            if (je.isDirectory() || !je.getName().endsWith(".class")) {
		                continue;
		            }
		            // format class name for loading methods
		            String strClass = je.getName().substring(0, je.getName().length() - 6);
		            strClass = strClass.replaceAll("[\\/]", ".");	
		            printClass(cl, strClass);
				}
				try {
					// The loader and jar are closed only after every entry has gone through
					// printClass.
					cl.close();
					jarFile.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
            }
            // class
            if (pathToFile.endsWith(".class")) {
            	// classloader for class
            	File fName = new File(pathToFile);
				// read type name from classfile
				String fullClassname = findClassName(pathToFile);
            	URL[] urls = new URL[1];
				try {
					// The loader's root is the folder that holds the package path, so the URL
					// ends in "/" and the loader reads it as a folder, not as a jar.
					String relPath = fullClassname.replace('.', '/') + ".class";
					// Trims the package path off the file path by length, so "/x/out/a/b/C.class"
					// with class "a.b.C" (relPath "a/b/C.class", 11 chars) gives "file:/x/out/".
					// Math.max keeps the end index at zero when relPath is longer than the path.
					urls[0] = new URL("file:" + fName.getPath().substring(0,
							Math.max(0, fName.getPath().length() - relPath.length())));
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}

		        URLClassLoader cl = URLClassLoader.newInstance(urls);
		        tree.removeAll();
				printClass(cl, fullClassname);
            }
	    }
	};

	// tree
	private void printClass(URLClassLoader cl, String strClass) {
		// for receive class
		Class<?> c;
		try {
			c = cl.loadClass(strClass);
	        // create tree
	        TreeItem ti = new TreeItem(tree, SWT.NONE);
	        // add all methods to tree
	        ti.setText(String.format("class %s {", c.getCanonicalName() != null
	                ? c.getCanonicalName() : c.getName()));
	        // Lists methods declared in this class only, private ones included, but not inherited
	        // methods or constructors.
	        Method[] mMethods = c.getDeclaredMethods();
	        for (Method mMethod : mMethods) {
	            TreeItem tiM = new TreeItem(ti, SWT.NONE);
	            tiM.setText(printMemberInfo(mMethod));
	        }
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (SecurityException exSE) {
			exSE.printStackTrace();
		} catch (LinkageError exLE) {
			exLE.printStackTrace();
		}
	}
	private String printMemberInfo(Method m) {
	    if (m == null) return "";
	    String params = "";
	    Class<?> cRet = m.getReturnType();
	    // getName gives JVM names for arrays, for example "[I" for int[].
	    String ret = cRet.getName() + " ";
	    ret += m.getName() + "(";
	    for (Class<?> cParam : m.getParameterTypes()) {
	        // Each parameter gets " ?" in place of a name, so (int, String) gives "int ?,
	        // java.lang.String ?, " before trimming.
	        params += cParam.getName() + " ?, ";
	    }
	    if (!params.isEmpty())
	        params = params.substring(0, params.length() - 2);
        ret += params + ")";
	    return ret;
	}
	// read type name from classfile
	private String findClassName(String path) {
		String ret = "";
	    try (InputStream input = new FileInputStream(path)) {
	        // The name that the class file's this_class entry points to, as "a/b/C".
	        ret = new ClassReader(input).getClassName();
        } catch (IOException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Slashes become dots, so "a/b/C" gives "a.b.C".
        ret = ret.replaceAll("[\\/]", ".");
	    return ret;
	}
	
	public static void main(String[] args) {
        Display display = new Display();
        // Returns only once the window has been closed, because the constructor runs the event
        // loop.
        new FunctionList(display);
        display.dispose();
    }
}
