package edu.valvatra.adl.middleware;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Creates objects of classes named in configuration files, through a static
 * factory method that takes the configuration properties.
 */
public final class ObjectLoader {

    /**
     * Private constructor to prevent object instantiation.
     */
    private ObjectLoader() {
    }


    /**
     * Calls <code>className.staticMethodName(properties)</code> and checks
     * that the object it returns implements the named interface.
     *
     * @param className the fully-qualified name of the class.
     * @param staticMethodName the name of its static factory method.
     * @param properties the properties handed to the factory method.
     * @param interfaceName the fully-qualified name of the interface the
     *        object must implement.
     * @return the new object.
     * @throws edu.valvatra.adl.middleware.InternalErrorException if the
     *         object cannot be created, or the factory method throws it.
     */
    public static Object loadObject(String className, String staticMethodName,
            Properties properties, String interfaceName)
            throws InternalErrorException {
        Object object;

        try {
            Method method = Class.forName(className).getMethod(
                    staticMethodName, new Class[] { Properties.class });
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new InternalErrorException("[" + ObjectLoader.class.getName()
                        + ".loadObject] " + className + "." + staticMethodName
                        + " is not static");
            }
            object = method.invoke(null, new Object[] { properties });
            if (!Class.forName(interfaceName).isInstance(object)) {
                throw new InternalErrorException("[" + ObjectLoader.class.getName()
                        + ".loadObject] " + className + " does not implement "
                        + interfaceName);
            }
        } catch (InvocationTargetException exc) {
            if (exc.getCause() instanceof InternalErrorException) {
                throw (InternalErrorException)(exc.getCause());
            }
            throw new InternalErrorException("[" + ObjectLoader.class.getName()
                    + ".loadObject] " + exc.getCause().toString());
        } catch (ReflectiveOperationException exc) {
            throw new InternalErrorException("[" + ObjectLoader.class.getName()
                    + ".loadObject] " + exc.toString());
        }
        return object;
    }

}
