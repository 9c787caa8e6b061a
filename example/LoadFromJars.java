import com.obvezo.core.util.cfbackend.ChildFirstURLClassLoader;

import java.security.AllPermission;
import java.security.ProtectionDomain;
import java.util.Arrays;

/**
 * Loads a class and a resource from the jars of one or more directories, child first.
 * Run after the build: java -cp target/classes example/LoadFromJars.java <class> <resource> <dir> [<dir> ...]
 */
public class LoadFromJars {
    public static void main(String[] args) throws Exception {
        // Exactly three arguments means one directory, so the single-path overload is used;
        // otherwise every argument after the class and resource names is passed as a directory.
        ClassLoader loader = args.length == 3
                ? ChildFirstURLClassLoader.getClassLoader("example", args[2])
                : ChildFirstURLClassLoader.getClassLoader("example", Arrays.copyOfRange(args, 2, args.length));
        ChildFirstURLClassLoader.setThreadContextClassLoader(loader);
        // The class and resource are looked up through the thread's context loader, so this also
        // shows that setting it took effect.
        ClassLoader context = ChildFirstURLClassLoader.getThreadContextClassLoader();
        Class<?> type = context.loadClass(args[0]);
        ProtectionDomain domain = type.getProtectionDomain();
        System.out.println("class: " + type);
        System.out.println("from: " + domain.getCodeSource().getLocation());
        System.out.println("all permissions: " + domain.implies(new AllPermission()));
        System.out.println("resource: " + context.getResource(args[1]));
    }
}
