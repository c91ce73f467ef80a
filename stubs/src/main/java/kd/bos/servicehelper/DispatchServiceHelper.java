// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.DispatchServiceHelper: calls a service registered in kdmeta/services-*.json (new instance, public method by name and arity).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

/**
 * Looks up the class registered in kdmeta/services-*.json, creates a new instance and calls the
 * method by reflection in the same process, whereas the platform's helper dispatches the call
 * through its service framework to the named cloud and app.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object[] callArgs = args == null ? new Object[0] : args;
        Object target = KdMetaRegistry.newService(cloud, app, service);
        Method m = findMethod(target.getClass(), method, callArgs);
        if (m == null) {
            throw new KDException("service " + cloud + "/" + app + "/" + service + " (" + target.getClass().getName()
                    + ") has no public method " + method + " taking " + callArgs.length + " argument(s)");
        }
        try {
            return m.invoke(target, convert(m, callArgs));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw wrap(cause);
        } catch (IllegalAccessException e) {
            throw wrap(e);
        }
    }

    private static KDException wrap(Throwable cause) {
        KDException ex = new KDException(String.valueOf(cause));
        ex.initCause(cause);
        return ex;
    }

    /** The public method with that name and arity whose parameters accept the arguments. */
    static Method findMethod(Class<?> cls, String name, Object[] args) {
        Method fallback = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            if (accepts(m.getParameterTypes(), args)) {
                return m;
            }
            fallback = m;
        }
        return fallback;
    }

    /** Plain text arguments (a host command line) for boolean/int/long parameters are parsed; JSON text for a collection parameter (e.g. List<Long>) too. */
    private static Object[] convert(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        Object[] out = args.clone();
        for (int i = 0; i < types.length; i++) {
            if (!(out[i] instanceof String) || box(types[i]).isInstance(out[i])) {
                continue;
            }
            String s = ((String) out[i]).trim();
            Class<?> t = box(types[i]);
            if (t == Boolean.class) {
                out[i] = Boolean.valueOf(s);
            } else if (t == Integer.class) {
                out[i] = Integer.valueOf(s);
            } else if (t == Long.class) {
                out[i] = Long.valueOf(s);
            } else if (java.util.Collection.class.isAssignableFrom(t) && s.startsWith("[")) {
                out[i] = com.alibaba.fastjson.JSON.parseObject(s, m.getGenericParameterTypes()[i]);
            }
        }
        return out;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == boolean.class) return Boolean.class;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }
}
