/*
 * Tests the child-first loader factory by building throwaway jar directories in a temporary folder
 * and asking for loaders by name. Each test passes its own name, because a repeated name returns
 * the cached loader even when the directory differs. jarDir writes Probe's class file and one
 * named resource into test.jar. The tests then check whether a class or resource came from that
 * jar or from the parent.
 */
package com.obvezo.core.util.cfbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AllPermission;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChildFirstURLClassLoaderTest {
    static class Probe {
    }

    /**
     * Resource path of Probe's class file: dots become slashes and ".class" is appended, keeping
     * the "$" of the nested name. It serves both as a jar entry name and as a lookup key.
     */
    private static final String PROBE = Probe.class.getName().replace('.', '/') + ".class";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // a directory holding test.jar, with Probe's class file and a resource named after its text
    private String jarDir(String resource) throws Exception {
        File dir = folder.newFolder();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "test.jar")))) {
            // Copies the bytes of the Probe already on the test class path, so the parent can load
            // the same class and the tests can tell the two copies apart by their defining loader.
            put(out, PROBE, Files.readAllBytes(Paths.get(Probe.class.getResource("/" + PROBE).toURI())));
            put(out, resource, resource.getBytes("UTF-8"));
        }
        // Returned with a trailing "/"; directoryWithoutTrailingSeparatorIsSearched strips it to
        // cover the other form.
        return dir.getPath() + "/";
    }

    private static void put(JarOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    @Test
    public void oneDirectoryLoaderIsCachedByName() throws Exception {
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("cached", jarDir("a.txt"));
        assertTrue(loader.getResource("a.txt").toString().startsWith("jar:"));
        // The second call names another directory but reuses "cached", and gets back the very same
        // loader.
        assertSame(loader, ChildFirstURLClassLoader.getClassLoader("cached", jarDir("b.txt")));
    }

    @Test
    public void severalDirectoriesAreSearched() throws Exception {
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("several",
                new String[] { jarDir("a.txt"), jarDir("b.txt") });
        assertTrue(loader.getResource("a.txt").toString().startsWith("jar:"));
        assertTrue(loader.getResource("b.txt").toString().startsWith("jar:"));
    }

    @Test
    public void classInJarsIsDefinedByTheLoaderBeforeTheParent() throws Exception {
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("childFirst", jarDir("a.txt"));
        Class<?> type = loader.loadClass(Probe.class.getName());
        assertSame(loader, type.getClassLoader());
        // Being a different Class object from the parent's Probe shows the jar copy was defined
        // without asking the parent first.
        assertNotSame(Probe.class, type);
    }

    @Test
    public void directoryWithoutTrailingSeparatorIsSearched() throws Exception {
        String dir = jarDir("a.txt");
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("noSeparator", dir.substring(0, dir.length() - 1));
        assertSame(loader, loader.loadClass(Probe.class.getName()).getClassLoader());
    }

    @Test
    public void classMissingFromJarsComesFromTheParent() throws Exception {
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("parentClass", jarDir("a.txt"));
        // Test is absent from the jar, so the loader hands back the parent's own Class object.
        assertSame(Test.class, loader.loadClass(Test.class.getName()));
    }

    @Test
    public void classFromJarsIsGrantedAllPermissions() throws Exception {
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("permissions", jarDir("a.txt"));
        assertTrue(loader.loadClass(Probe.class.getName()).getProtectionDomain().implies(new AllPermission()));
    }

    @Test
    public void resourceInJarsIsFoundBeforeTheParent() throws Exception {
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("childResource", jarDir("a.txt"));
        assertTrue(loader.getResource(PROBE).toString().startsWith("jar:"));
    }

    @Test
    public void resourceMissingFromJarsComesFromTheParent() throws Exception {
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("parentResource", jarDir("a.txt"));
        String junit = Test.class.getName().replace('.', '/') + ".class";
        assertEquals(ClassLoader.getSystemClassLoader().getResource(junit), loader.getResource(junit));
    }

    @Test
    public void onMacOsXAFileUnderTheClassPathComesFirst() throws Exception {
        String dir = jarDir("a.txt");
        // Puts an empty a.txt file beside test.jar, so the directory itself also holds a.txt
        // outside any jar.
        Files.write(Paths.get(dir, "a.txt"), new byte[0]);
        ClassLoader loader = ChildFirstURLClassLoader.getClassLoader("mac", dir);
        ClassLoader bare = ChildFirstURLClassLoader.getClassLoader("macBare", dir.substring(0, dir.length() - 1));
        String os = System.getProperty("os.name");
        // Set only after both loaders exist, so the assertions show that os.name is consulted when
        // a resource is looked up. On that value, the plain file's URL wins over the jar entry,
        // with or without the trailing separator.
        System.setProperty("os.name", "Mac OS X");
        try {
            assertEquals(new URL("file:" + dir + "a.txt"), loader.getResource("a.txt"));
            assertEquals(new URL("file:" + dir + "a.txt"), bare.getResource("a.txt"));
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests seeing the faked
            // OS name.
            System.setProperty("os.name", os);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void pathThatIsNotADirectoryIsRefused() {
        // The path names a folder that was never created, so the factory must throw
        // IllegalArgumentException.
        ChildFirstURLClassLoader.getClassLoader("missing", folder.getRoot().getPath() + "/none/");
    }
}
