/*
 * Serves a fixed set of already loaded classes straight from a static map, ahead of normal
 * delegation, and lets callers define more classes from byte arrays. The static initializer fills
 * the map once. loadClass checks it before falling back to ClassLoader's parent-first lookup.
 * Every class defined here gets this loader class's own protection domain. The no-argument
 * constructor picks a parent that can see e1.a_2, and isOutsideHierarchy walks the parent chain.
 */
package app.loader;

import i1.t_2;

import j1.a1_2;
import j1.b1_2;
import j1.c1_2;
import j1.d1_2;
import j1.e1_2;
import j1.h1_2;
import j1.i0_2;
import j1.j0_2;
import j1.l0_2;
import j1.m0_2;
import j1.r0_2;
import j1.t0_2;
import j1.u_2;
import j1.v0_2;
import j1.v_2;
import j1.w0_2;
import j1.y0_2;
import j1.z0_2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

// Class loader that defines classes from bytes and serves a fixed set of preloaded classes.
// defineClass is protected, so it has to be a subclass of ClassLoader.
public class PreloadClassLoader extends ClassLoader {
    /**
     * Shared by all instances and keyed by binary class name. It is written only in the static
     * initializer, which runs after this field because static initializers run in textual order.
     */
    static private Map<String, Class<?>> classCache = new HashMap<String, Class<?>>();


    /**
     * Fetched inside doPrivileged so that the permission check for getProtectionDomain rests on
     * this class's own privileges rather than on its callers'.
     */
    static private ProtectionDomain protectionDomain = (ProtectionDomain) AccessController.doPrivileged(new PrivilegedAction<Object>() {
        @Override
        public Object run() {
            return PreloadClassLoader.class.getProtectionDomain();
        }
    });


    public PreloadClassLoader() {
        super(findParentLoader());
    }

    public PreloadClassLoader(ClassLoader parent) {
        super(parent);
    }


    /**
     * For example, if the thread's context loader cannot load e1.a_2, the ClassNotFoundException
     * is swallowed and e1.a_2's own loader becomes the parent.
     */
    static ClassLoader findParentLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // Use the context classloader only if it can see the preloaded classes
                loader.loadClass(e1.a_2.class.getName());
                return loader;
            } catch (ClassNotFoundException e) {
                // nop
            }
        }
        return e1.a_2.class.getClassLoader();
    }

    public Class<?> defineClassFromBytes(String name, byte[] data, int offset, int length) {
        // Offset and length select the class bytes within data. This loader records each class it
        // defines, so later loadClass calls find it through findLoadedClass.
        return defineClass(name, data, offset, length, protectionDomain);
    }

    // True if the class was loaded by a loader that is neither this loader nor one of its parents.
    public boolean isOutsideHierarchy(Class<?> other) {
        ClassLoader base = other.getClassLoader();
        // Bootstrap classes report a null loader and so never count as outside.
        if (base == null) return false;

        ClassLoader loader = this;
        while (loader != null) {
            // A class from this loader or any ancestor returns false here. A class from a sibling
            // or child loader runs through the whole chain and returns true.
            if (loader == base) return false;
            loader = loader.getParent();
        }
        return true;
    }

    static {
        Class<?>[] classes = {
                e1.a_2.class,
                e1.e_2.class,
                e1.b_2.class,
                e1.g_2.class,
                e1.c_2.class,
                e1.d_2.class,
                e1.h_2.class,
                e1.i_2.class,
                e1.j_2.class,
                e1.l_2.class,
                e1.n_2.class,
                n1.d_2.class,
                n1.o_2.class,
                n1.g_2.class,
                n1.h_2.class,
                n1.k_2.class,
                n1.i_2.class,
                t0_2.class,
                j0_2.class,
                c1_2.class,
                z0_2.class,
                i0_2.class,
                d1_2.class,
                b1_2.class,
                m0_2.class,
                l0_2.class,
                v_2.class,
                j1.c_2.class,
                j1.k_2.class,
                r0_2.class,
                v0_2.class,
                w0_2.class,
                h1_2.class,
                e1_2.class,
                u_2.class,
                y0_2.class,
                a1_2.class,
                i1.o_2.class,
                h1.i_2.class,
                h1.a_2.class,
                h1.c_2.class,
                h1.d_2.class,
                h1.h_2.class,
                h1.g_2.class,
                h1.j_2.class,
                h1.b_2.class,
                h1.f_2.class,
                h1.e_2.class,
                i1.d_2.class,
                t_2.class,
                i1.j_2.class,
                i1.i_2.class,
                i1.k_2.class,
                j1.j_2.class,
                i1.l_2.class,
                i1.f_2.class
        };

        for (Class<?> cls : classes) {
            // Entries are keyed by getName, which is the same binary name that loadClass receives.
            classCache.put(cls.getName(), cls);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Cached classes skip parent delegation and ignore the resolve flag.
        Class<?> loaded = classCache.get(name);
        if (loaded != null) {
            return loaded;
        }

        return super.loadClass(name, resolve);
    }
}
