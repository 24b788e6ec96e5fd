package com.cisco.ctc.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Proxy for doing a straight invocation by class loaders
 */
class StraightProxy implements InvocationHandler
{
    /**
     * The wrapped object (from presumably different class loader)
     */
    private Object obj;

    /**
     * Optional classloader method to convert result to a type compatible with current class loader
     */
    private Method resultConvertorMethod;

    /**
     * Optional classloader method to convert input parameter value from
     * this class loader context to one compatible with 'obj' class loader
     */
    private Method inputConvertorMethod;

    /**
     * Create a straight proxy by interfaces.
     * 
     * @param obj wrapped object
     * @param resultConvertorMethod optional classloader method to convert result
     * @param inputConvertorMethod optional classloader method to convert input parameter value
     * @param interfaces interfaces to be accessible. Assumed non-null and at least one
     */
    public static Object newInstance(Object obj, Method resultConvertorMethod, Method inputConvertorMethod,
            Class[] interfaces)
    {
        // The proxy class is defined in the first interface's class loader, so every listed
        // interface must be visible from that loader.
        return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new StraightProxy(obj,
            resultConvertorMethod, inputConvertorMethod));
    }

    /**
     * Create a straight proxy.
     * 
     * @param obj wrapped object
     * @param resultConvertorMethod optional classloader method to convert result
     * @param inputConvertorMethod optional classloader method to convert input parameter value
     */
    private StraightProxy(Object obj, Method resultConvertorMethod, Method inputConvertorMethod)
    {
        this.obj = obj;
        this.resultConvertorMethod = resultConvertorMethod;
        this.inputConvertorMethod = inputConvertorMethod;
    }

    /**
     * Resolve method parameter types which may not be in same class loader context.
     * Create a new array if a mapping must be made. If no conversion necessary
     * just return parameter types.
     * 
     * @param clazz class to get method from
     * @param parameterTypes method types
     * @return possible remapped parameterTypes
     * @exception ClassNotFoundException if a type cannot be found for instance.
     */
    private Class[] getParameterTypes(Class clazz, Class[] parameterTypes) throws ClassNotFoundException
    {
        Class[] loadedTypes = parameterTypes;

        // Null or empty type arrays are returned as they are. Otherwise each type is reloaded by
        // name in the wrapped object's loader, because same-named classes from different loaders
        // are distinct and getMethod would not match them.
        if (parameterTypes != null && parameterTypes.length != 0)
        {
            ClassLoader classLoader = clazz.getClassLoader();

            loadedTypes = new Class[parameterTypes.length];

            for (int p = 0; p < parameterTypes.length; p++)
            {
                loadedTypes[p] = BaseCoreReflectionUtil
                    .loadClass(classLoader, parameterTypes[p].getName(), true); // so as to initialize
            }
        }

        return loadedTypes;
    }

    /*
     * Implimentation of InvocationHandler
     */

    public Object invoke(Object proxy, Method method, Object[] parameters) throws Throwable
    {
        try
        {
            Class clazz = obj.getClass();

            // map paramter types in mechanical proxies
            Class[] parameterTypes = getParameterTypes(clazz, method.getParameterTypes());

            // The lookup uses the method name and the remapped types, so only public methods of
            // the wrapped class are found.
            Method dynamicMethod = clazz.getMethod(method.getName(), parameterTypes);

            // map input paramters
            if (inputConvertorMethod != null && parameters != null && parameters.length > 0)
            {
                // The converter is called statically with the value, the target method and the
                // argument index. The caller's array is left unchanged.
                Object[] convertedParameters = new Object[parameters.length];

                for (int i = 0; i < parameters.length; i++)
                {
                    convertedParameters[i] = inputConvertorMethod.invoke(null,
                        new Object[] { parameters[i], dynamicMethod, new Integer(i) });
                }
                parameters = convertedParameters;
            }

            Object result = dynamicMethod.invoke(obj, parameters);

            if (resultConvertorMethod != null)
                result = resultConvertorMethod.invoke(null, new Object[] { result, dynamicMethod, new Integer(-1) });

            return result;
        }
        catch (InvocationTargetException ite)
        {
            // This unwraps failures from the target method so callers see its own exception. An
            // InvocationTargetException from either converter is unwrapped here too.
            throw ite.getTargetException();
        }
        catch (Throwable t)
        {
            // Unusual exception that is seems not in method exception list.
          throw new RuntimeException("unexpected invocation exception: " + t.getMessage(), t);
        } // catch
    }
}
