/*
 * A JUnit runner that, for each test method, loads the test class again through a new class loader
 * and runs only that method with a plain block runner. The loader defines application and emulator
 * classes itself and delegates only JDK, JUnit and Hamcrest names. As a result, static fields
 * start at their initial values in every test, while notifier and assertion types stay shared with
 * the outer run.
 */
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Runs each test method in a class loader of its own, so that the MIDlet, the emulator and their
 * static state start fresh for every test, as in a new phone.
 */
public class Isolated extends BlockJUnit4ClassRunner
{
    public Isolated(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier)
    {
        Description description = describeChild(method);
        try
        {
            // A new FreshLoader on each call means no class defined during an earlier test is
            // reused here.
            Class<?> fresh = new FreshLoader().loadClass(getTestClass().getName());
            BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(fresh);
            // The freshly loaded class describes all its methods, so this filter keeps only the
            // one this child stands for.
            runner.filter(Filter.matchMethodDescription(description));
            runner.run(notifier);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static final class FreshLoader extends URLClassLoader
    {
        FreshLoader() throws MalformedURLException
        {
            // The parent is the loader that loaded this runner; it serves the shared names and any
            // class missing from the filtered path.
            super(classPath(), Isolated.class.getClassLoader());
        }

        private static URL[] classPath() throws MalformedURLException
        {
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            {
                // JUnit, Hamcrest and Surefire entries are left out so those classes can only come
                // from the parent, matching the shared prefixes below.
                if (!entry.contains("junit") && !entry.contains("hamcrest") && !entry.contains("surefire"))
                {
                    urls.add(new File(entry).toURI().toURL());
                }
            }
            return urls.toArray(new URL[0]);
        }

        private static boolean shared(String name)
        {
            // javax classes are shared except the MIDP and wireless APIs, which are reloaded with
            // the emulated phone; Isolated is shared by its plain name.
            return name.startsWith("java.") || name.startsWith("sun.") || name.startsWith("jdk.") ||
                   name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.") ||
                   name.equals("Isolated") || (name.startsWith("javax.") &&
                   !name.startsWith("javax.microedition.") && !name.startsWith("javax.wireless."));
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            if (shared(name))
            {
                return super.loadClass(name, resolve);
            }
            // A class found on the filtered path is defined once per loader; a name not found
            // there falls back to the parent.
            Class<?> c = findLoadedClass(name);
            if (c == null)
            {
                try
                {
                    c = findClass(name);
                }
                catch (ClassNotFoundException e)
                {
                    return super.loadClass(name, resolve);
                }
            }
            return c;
        }
    }
}
