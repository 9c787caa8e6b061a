/*
 * Loads classes from the jar files of one or more directories, looking in those jars before asking
 * the parent loader. Loaders are cached in a static map by jar name. Callers get them through the
 * synchronized getClassLoader factories, which turn every ".jar" entry of each directory into a
 * URL and keep the directory paths for resource lookup. loadClass tries this loader's already
 * loaded classes, then its own URLs, then the parent or system loader. Every code source gets a
 * permission collection that implies any permission.
 */
package com.obvezo.core.util.cfbackend;

import com.obvezo.copyright.Copyright;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * URL ClassLoader that consults parent class loader for an instance/class
 * only when it is not found through {@link URLClassLoader#findClass} method.
 *
 */
@Copyright
public class ChildFirstURLClassLoader extends URLClassLoader {
    /**
     * Directory strings given to the String constructors, in order, used only by getResource's
     * file check. It stays null when a loader is built through a URL constructor.
     */
    private Vector<String> classpath = null;
    //class loaders cached by name
    private static Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

    // permission collection that grants everything
    static final PermissionCollection allPermissions = new PermissionCollection() {
        private static final long serialVersionUID = 782876775921928386L;

        Permission allPermission = new AllPermission();

        public void add(Permission permission) { /* ignore */ }
        // Returns true for every permission, so any check against this collection passes. add
        // discards its argument, so the collection never changes.
        public boolean implies(Permission permission) { return true; }

        // Yields exactly one AllPermission, then throws NoSuchElementException.
        public Enumeration elements() {
            return new Enumeration() {
                int cur = 0;
                public boolean hasMoreElements() { return cur < 1; }
                public Object nextElement() {
                    if (cur == 0) {
                        cur = 1;
                        return allPermission;
                    }
                    throw new NoSuchElementException();
                }
            };
        }
    };

    static {
        //sanity check of the permission collection
        if (allPermissions.elements() == null) {
            throw new IllegalStateException();
        }
    }

    public static synchronized ClassLoader getClassLoader(String jarName,
            String jarDir) {
        // The cache is keyed by jarName alone, so a later call with the same name but another
        // jarDir returns the first loader and its original directories.
        ClassLoader cl = loaders.get(jarName);
        if (cl == null) {
            cl = new ChildFirstURLClassLoader(jarDir);
            loaders.put(jarName, cl);
        }
        return cl;
    }

    public static synchronized ClassLoader getClassLoader(String jarName,
            String[] jarDirs) {
        ClassLoader cl = loaders.get(jarName);
        if (cl == null) {
            cl = new ChildFirstURLClassLoader(jarDirs);
            loaders.put(jarName, cl);
        }
        return cl;
    }

    public static ClassLoader getThreadContextClassLoader(){
    	return Thread.currentThread().getContextClassLoader();
    }

    public static void setThreadContextClassLoader(ClassLoader loader){
    	Thread.currentThread().setContextClassLoader(loader);
    }

   private static URL[] constructURLS(String[] jarDirs){
	   List<URL> urls = new ArrayList<URL>();
	   for(int i = 0; i < jarDirs.length; i++){
		   // Jars are appended in directory order, and URLClassLoader searches its URLs in that
		   // order, so earlier directories win when a class occurs in several.
		   Collections.addAll(urls, constructURLS(jarDirs[i]));
	   }
	   return urls.toArray(new URL[0]);
   }

   private static URL[] constructURLS(String jarDir){
	   File dir = new File(jarDir);
	   if(dir.isDirectory()){
	   // The suffix match is case-sensitive, so a name such as "LIB.JAR" is skipped.
	   String[] files = dir.list(new FilenameFilter(){
		public boolean accept(File dir, String name) {
			return name.endsWith(".jar");
		}
	   });
	   URL[] urls = new URL[files.length];
	   String url = "";
	   try {
		for(int i= 0; i < files.length; i++){
		   // For example, jarDir "lib" and file "a.jar" give "file:lib/a.jar" with the Unix
		   // separator, and a relative path stays relative.
		   url = "file:"+new File(dir, files[i]).getPath();
		   urls[i] = new URL(url);
		}
	   } catch (MalformedURLException e) {
		System.out.println("MalformedURLException: "+url);
		e.printStackTrace();
	   }
	   return urls;
	   }
	   // Reached when the path is missing or is not a directory.
	   throw new IllegalArgumentException(new FileNotFoundException("Invalid class path: " + jarDir));
   }

    private ChildFirstURLClassLoader(String jarDir) {
        this(constructURLS(jarDir));
    	classpath = new Vector<String>();
    	classpath.add(jarDir);
    }

    private ChildFirstURLClassLoader(String[] jarDirs){
       this(constructURLS(jarDirs));
		classpath = new Vector<String>();
		for (String jar : jarDirs)
			classpath.add(jar);
    }

    private ChildFirstURLClassLoader(URL[] url_jar) {
        super(url_jar);
    }

    private ChildFirstURLClassLoader(URL[] url_jar, ClassLoader parent) {
        super(url_jar, parent);
    }

    private ChildFirstURLClassLoader(URL[] url_jar, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(url_jar, parent, factory);
    }

//on Mac OS X, SunOS and HP-UX the resource is first looked up as a file
//under each class path entry
    public URL getResource(String name){
    	// os.name defaults to "Windows" when unset, which skips the file check.
    	if(System.getProperty("os.name", "Windows").toLowerCase().startsWith("mac os x")
    		|| System.getProperty("os.name", "Windows").toLowerCase().startsWith("sunos")
    		|| System.getProperty("os.name", "Windows").toLowerCase().startsWith("hp-ux")){
    		for(String jar:classpath){
    			// The name is resolved against each directory, so "lib" and "conf/x.xml" give
    			// "lib/conf/x.xml". The first file that exists wins, and a malformed URL moves on
    			// to the next directory.
    			jar = new File(jar, name).getPath();
    			if((new File(jar)).exists()){
    				try {
						return new URL("file:"+jar);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
   		// Searches only this loader's URLs before the parent, matching loadClass. When the parent
   		// is null, null is returned here.
   		URL url = findResource(name);
   		if (url == null) {//search from parent
            ClassLoader parent = getParent();
            if (parent !=null) {
                url = parent.getResource(name);
            }
   		}
   		return url;
    }

    //child first: the class is looked up in this loader's URLs before the parent
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Reusing an already defined class avoids defining it twice, which would raise
        // LinkageError.
        Class<?> type = findLoadedClass(name);
        if (type == null) {
            try {
                type = findClass(name);
            } catch (ClassNotFoundException e) {
                // fall back to the parent, or the system class loader
                ClassLoader parent = getParent();
                if(parent != null){
                	// If the parent also fails, its ClassNotFoundException propagates to the
                	// caller.
                	type = parent.loadClass(name);
                }
                else {
                	type = getSystemClassLoader().loadClass(name);
                }
            }
        }
        if (resolve) {// make sure the Class object is really linked
            resolveClass(type);
        }
        return type;
    }

    /**
     * Every code source shares the single allPermissions instance.
     */
    protected PermissionCollection getPermissions(CodeSource codesource) {
        return allPermissions;
    }

}
