package com.cisco.ctc.core;

import sellatix.util.ExecArgs;
import sellatix.util.IExecArgs;
import sellatix.util.KDebug;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Contains methods which are invoked reflectively on the Core ClassLoader as impl methods.
 */
public class BaseCoreReflectionUtil {
   protected static final Class[] StringArgTypes = { String.class };

   protected BaseCoreReflectionUtil() {
   }
   /**
    * ME must stay above the Method constants below. Static initializers run in textual order, so
    * moving it down would leave it null when those constants are resolved.
    */
   private static final Class ME = BaseCoreReflectionUtil.class;

   protected static final Class[] OBJECT_METHOD_ARGS_TYPES = { Object.class, Method.class, int.class };

   protected static Method getDeclaredMethod(final String methodName, final Class[] methodArgTypes) {
      return getDeclaredMethod(ME, methodName, methodArgTypes);
   }

   protected static Method getDeclaredMethod(final Class clazz, final String methodName, final Class[] methodArgTypes) {
      Method method = null;
      try {
         // Any failure, including a missing method, is rethrown unchecked. For the static
         // constants this aborts class initialization.
         method = clazz.getDeclaredMethod(methodName, methodArgTypes);
      } catch (Throwable t) {
         if (t instanceof RuntimeException)
            throw (RuntimeException) t;
         throw new RuntimeException(t);
      }
      return method;
   }

   protected static final Method JRE_VERSION_CONVERTOR_METHOD = getDeclaredMethod("jreVersionConvertor",
         OBJECT_METHOD_ARGS_TYPES);

   protected static final Method DOWNLOAD_ITEM_CONVERTOR_METHOD = getDeclaredMethod("downloadItemConvertor",
         OBJECT_METHOD_ARGS_TYPES);

   protected static final Method FUTURE_PROOFER_CONVERTOR_METHOD = getDeclaredMethod("futureProoferConvertor",
         OBJECT_METHOD_ARGS_TYPES);

   private static final String IDOWNLOADITEM_CLASSNAME = IDownloadItem.class.getName();

   private static final String IJREVERSION_CLASSNAME = IJreVersion.class.getName();

   private static final String INGRP_CLASSNAME = INgrp.class.getName();

   private static final String IFUTUREPROOFER_CLASSNAME = IFutureProofer.class.getName();

   private static final String EXECARGS_CLASSNAME = ExecArgs.class.getName();

   private static final String FUTUREPROOFER_CLASSNAME = FutureProofer.class.getName();

   /**
    * @return An object that implements IJreVersion of obj OR null
    */
   static Object jreVersionConvertor(Object obj, Method method, int argIndex) throws ClassNotFoundException {
      if (obj == null) {
         return null;
      }
      // A non-negative argIndex selects that parameter's type; a negative one selects the return
      // type.
      Class c = (argIndex >= 0) ? method.getParameterTypes()[argIndex] : method.getReturnType();
      // Primitives and java.* types need no conversion across loaders.
      if ((c.isPrimitive()) || (c.getName().startsWith("java."))) { // return old object
         return obj;
      }
      Object result = null;
      if (c.getName().equals(IJREVERSION_CLASSNAME)) {
         Class ctcInterface = null;
         if (argIndex >= 0) {
            // For a parameter, the interface comes from the loader of the parameter's type, so the
            // proxy matches the callee's class identity. For a return value, this side's interface
            // is used.
            ctcInterface = loadClass(c.getClassLoader(), IJREVERSION_CLASSNAME, true);
         } else {
            ctcInterface = IJreVersion.class;
         }
         result = createStraightProxy(ctcInterface, obj, null);
      }
      // Null means the target type is not IJreVersion.
      return result;
   }

   /**
    * @return An object that implements INgrp of obj OR null
    */
   static Object ngrpConvertor(Object obj, Method method, int argIndex) {
      if (obj == null) {
         return null;
      }
      Class c = (argIndex >= 0) ? method.getParameterTypes()[argIndex] : method.getReturnType();
      if ((c.isPrimitive()) || (c.getName().startsWith("java."))) { // return old object
         return obj;
      }
      Object result = null;
      if (c.getName().equals(INGRP_CLASSNAME)) {
         Class ctcInterface = INgrp.class;
         result = createStraightProxy(ctcInterface, obj, null);
      }
      return result;
   }

   /**
    * @return An object that has a class that implements IDownloadItem of obj OR null
    */
   static Object downloadItemConvertor(Object obj, Method method, int argIndex) throws IOException,
         ClassNotFoundException {
      if (obj == null) {
         return null;
      }
      Class c = (argIndex >= 0) ? method.getParameterTypes()[argIndex] : method.getReturnType();
      boolean isArray = false;
      // Arrays are converted element by element into a new array of proxies of the same length.
      if (c.isArray()) {
         isArray = true;
         c = c.getComponentType();
      }

      Object result = null;
      if (c.getName().equals(IDOWNLOADITEM_CLASSNAME)) {
         if (!isArray) {
            result = createStraightProxy(IDownloadItem.class, obj, null);
         } else {
            int len = Array.getLength(obj);
            Class ctcInterface = IDownloadItem.class;
            if (argIndex >= 0) {
               ctcInterface = createServiceInterface(IDownloadItem.class, method);
            }
            // Now create array of proxies for each object
            result = Array.newInstance(ctcInterface, len);
            for (int i = 0; i < len; i++) {
               Array.set(result, i, createStraightProxy(ctcInterface, Array.get(obj, i), null));
            }
         }
      }
      return result;
   }

   /**
    * @return An object that has a class that implements IFutureProofer of obj OR null
    */
   static Object futureProoferConvertor(Object obj, Method method, int argIndex) throws IOException,
         ClassNotFoundException, InstantiationException, IllegalAccessException {
      if (obj == null) {
         return null;
      }
      Class c = (argIndex >= 0) ? method.getParameterTypes()[argIndex] : method.getReturnType();
      if ((c.isPrimitive()) || (c.getName().startsWith("java."))) { // return old object
         return obj;
      }
      Class origc = c; // in case we look to imitate it
      // return it if its an array of primitives or String
      while (c.isArray()) {
         c = c.getComponentType();
         if ((c.isPrimitive()) || (c.getName().startsWith("java."))) {
            return obj;
         }
      }

      // It's not an array of primitives. Will have to convert it to an IFP or something else
      Object result = downloadItemConvertor(obj, method, argIndex);
      if (result == null) {
         result = getJreReqs(obj);
      }
      if (result == null) {
         result = ngrpConvertor(obj, method, argIndex);
      }
      if (result == null) {
         if (origc.getName().equals(IFUTUREPROOFER_CLASSNAME)) {
            Class ctcInterface = null;
            if (argIndex >= 0) {
               ctcInterface = loadClass(origc.getClassLoader(), IFUTUREPROOFER_CLASSNAME, true);
            } else {
               ctcInterface = IFutureProofer.class;
            }
            // Methods of a FutureProofer proxy convert their values through this same convertor.
            result = createStraightProxy(ctcInterface, obj, FUTURE_PROOFER_CONVERTOR_METHOD,
                  FUTURE_PROOFER_CONVERTOR_METHOD);
         }
      }

      if (result == null) {
         // Any type not handled above fails loudly instead of returning an unconverted object.
         throw new IllegalStateException(
               "Logic missing in the futureProoferConvertor method to convert FutureProofer method return type: "
                     + origc.getName());
      }

      return result;
   }

   //******************************************************************************************
   // Reflection Helper methods
   //******************************************************************************************
   /**
    * @return an object that implements the passed in interface (ctcInterface) and has impl as the underlying impl
    * 
    * The passed in class ctcInterface has to be an interface.
    */
   protected static Object createStraightProxy(final Class ctcInterface, final Object impl, final Method methExpected) {
      return createStraightProxy(ctcInterface, impl, methExpected, null);
   }

   protected static Object createStraightProxy(final Class ctcInterface, final Object impl,
         final Method methExpected, final Method mymethod) {
      // Dynamic proxies can only implement interfaces.
      if (!ctcInterface.isInterface()) {
         throw new IllegalArgumentException("Class c: " + ctcInterface.getName() + " must be an interface");
      }

      Class[] ctcInterfaces = new Class[1];
      ctcInterfaces[0] = ctcInterface;
      return StraightProxy.newInstance(impl, methExpected, mymethod, ctcInterfaces);
   }

   static Class createServiceInterface(Class _class, Method method) throws ClassNotFoundException {
      // The interface is resolved by name through the loader of the method's declaring class.
      return loadClass(method.getDeclaringClass(), _class.getName(), true);
   }

   /**
    * @param url -
    *           URL to class directory which will be used to create the URLClassLoader for getting servicesClass
    * @param className -
    *           Service class name of e.g: 'com.cisco.ctc.eleEnvManage.EleEnvService'
    */
   public static Class loadClass(URL url, String className) throws ClassNotFoundException {
      // A null parent delegates only to the bootstrap loader, so classes resolve from the URL and
      // the JDK alone.
      URLClassLoader ucl = new URLClassLoader(new URL[]{url}, null);
      return loadClass(ucl, className, true);
   }

   /**
    * Convert the object to IJreVersion and return it
    *
    * @return IJreVersion
    */
   public static IJreVersion getJreVersion(Object jreVersionObj) throws ClassNotFoundException,
         InstantiationException, IllegalAccessException {
      // Null and objects that already implement the interface are returned without a proxy.
      if ((jreVersionObj == null) || (jreVersionObj instanceof IJreVersion)) {
         return (IJreVersion) jreVersionObj;
      }

      Object result = createStraightProxy(IJreVersion.class, jreVersionObj, null);
      if (result == null) {
         return null;
      }
      return (IJreVersion) result;
   }

   /**
    * 
    * @param jreReqs
    *           JreReqs object or null
    * @return an IJreReqs for jreReqs, or null if it is not a JreReqs
    * @throws ClassNotFoundException
    * @throws InstantiationException
    * @throws IllegalAccessException
    */
   public static IJreReqs getJreReqs(Object jreReqs) throws ClassNotFoundException, InstantiationException,
         IllegalAccessException {
      if ((jreReqs == null) || (jreReqs instanceof IJreReqs)) {
         return (IJreReqs) jreReqs;
      }
      // The match is by class name, not instanceof, so a JreReqs loaded by another loader is still
      // accepted. Any other class yields null.
      if (!jreReqs.getClass().getName().equals(JreReqs.class.getName())) {
         return null;
      }
      Object result = createStraightProxy(IJreReqs.class, jreReqs, JRE_VERSION_CONVERTOR_METHOD,
            JRE_VERSION_CONVERTOR_METHOD);
      if (result == null) {
         return null;
      }
      return (IJreReqs) result;
   }

   /**
    * @param cl
    *           - ClassLoader to use to find the ExecArgs class
    * @return - An IExecArgs interface for the ExecArgs class
    */
   public static IExecArgs getExecArgs(final ClassLoader cl) throws ClassNotFoundException, InstantiationException,
         IllegalAccessException {
      Class ifc = loadClass(cl, EXECARGS_CLASSNAME, true);
      // ExecArgs must have an accessible no-arg constructor.
      Object impl = ifc.newInstance();
      Class interfaceToImplement = IExecArgs.class;
      return (IExecArgs) createStraightProxy(interfaceToImplement, impl, null);
   }

   /**
    * Get An IFutureProofer via reflection
    * 
    * @param cl
    *           ClassLoader to use to find the FutureProofer class
    * @throws ClassNotFoundException
    * @throws InstantiationException
    * @throws InvocationTargetException
    */
   public static IFutureProofer getFutureProofer(final ClassLoader cl) throws ClassNotFoundException,
         InstantiationException, InvocationTargetException {
      Class ifc = loadClass(cl, FUTUREPROOFER_CLASSNAME, true);
      Object impl = newInstance(ifc);
      return (IFutureProofer) createStraightProxy(IFutureProofer.class, impl, FUTURE_PROOFER_CONVERTOR_METHOD,
            FUTURE_PROOFER_CONVERTOR_METHOD);
   }

   /**
    * Static method factory to instantiate classes that do not define public constructors but do define public static
    * methods to create instances.
    *
    * First the clazz is searched for a public constructor with no arguments. If found and the class is public, use it
    * to create and return the object.
    *
    * If that does not work then search for a public, static method "instance" with no arguments. If found invoke it
    * and return that object.
    *
    * If that does not work then search for a public, static method "getInstance" with no arguments. If found invoke it
    * and return that object.
    *
    * If none of those work, null is returned.
    *
    * @param clazz
    * @return the new instance
    * @throws InvocationTargetException
    * @throws InstantiationException
    * @throws IllegalArgumentException
    */
   protected static Object newInstance(Class clazz) throws InvocationTargetException, InstantiationException {
      Object instance = null;

      // 1st search for find the empty arg constructor
      try {
         // A public no-arg constructor is used only when the class itself is public. Access and
         // security failures fall through to the factory methods, but an InstantiationException
         // propagates.
         clazz.getConstructor(new Class[] {});
         if ((clazz.getModifiers() & Modifier.PUBLIC) != 0) {
            // found it
            instance = clazz.newInstance();
            return instance;
         }
      } catch (NoSuchMethodException nsme) {
      } catch (IllegalAccessException iae) {
      } catch (SecurityException se) {
      }

      // 2nd search for the static method "instance" with no arguments
      Method method = null;
      try {
         // getDeclaredMethod looks only at methods declared in clazz itself, not inherited ones.
         // The receiver passed to invoke is still null, which a static method requires.
         method = clazz.getDeclaredMethod("instance", new Class[] {});
         final int mods = method.getModifiers();
         if (((mods & Modifier.PUBLIC) != 0) && ((mods & Modifier.STATIC) != 0)) {
            // use the instance method
            instance = method.invoke(instance, new Object[] {});
            return instance;
         }
      } catch (NoSuchMethodException nsme) {
      } catch (IllegalAccessException iae) {
      } catch (SecurityException se) {
      }

      // 3rd search for the static method "getInstance" with no arguments
      try {
         method = clazz.getDeclaredMethod("getInstance", new Class[] {});
         final int mods = method.getModifiers();
         if (((mods & Modifier.PUBLIC) != 0) && ((mods & Modifier.STATIC) != 0)) {
            // use the getInstance method
            instance = method.invoke(instance, new Object[] {});
         }
      } catch (NoSuchMethodException nsme) {
      } catch (IllegalAccessException iae) {
      } catch (SecurityException se) {
      }

      // Null when none of the three ways applied.
      return instance;
   }

   public static Object getInstanceFieldValue(Object obj, String fieldName) throws NoSuchFieldException,
         IllegalAccessException {
      Class c = obj.getClass();
      Field field = null;
      // Walks up the superclasses until the field is found, and stops before Object. Private
      // fields are readable after setAccessible.
      do {
         if (field == null) {
            try {
               field = c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException nsfe) {
            }
            c = c.getSuperclass();
         }
      } while ((field == null) && (c != null) && (!c.equals(Object.class)));

      if (field == null) {
         throw new NoSuchFieldException(fieldName);
      }
      field.setAccessible(true); // Set the field accessible
      return field.get(obj);
   }

   public static Object getStaticFieldValue(final ClassLoader classLoader, final String className, final String fieldName)
         throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
      final Class c = loadClass(classLoader, className, true);
      // getField finds only public fields, including inherited ones. get(null) requires the field
      // to be static.
      final Field f = c.getField(fieldName);
      return f.get(null);
   }

   /**
    * Get the public instance methods for the given class
    * 
    * @param c
    *           Class to get methods for
    * @param mName -
    *           name of method to match (ignored if null)
    * @return array of matching public instance methods
    */
   public static Method[] getPublicInstanceMethods(Class c, String mName) {
      int j = 0;
      // Two passes size the result exactly: public, non-static methods, filtered by name when
      // mName is given.
      Method methods[] = c.getMethods();
      // First determine the array dimension
      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (((mName == null) || method.getName().equals(mName))) {
            final int mods = method.getModifiers();
            if (((mods & Modifier.PUBLIC) != 0) && ((mods & Modifier.STATIC) == 0)) {
               j++;
            }
         }
      }
      Method tmpM[] = new Method[j];
      // fill the array with found methods
      j = 0;
      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (((mName == null) || method.getName().equals(mName))) {
            final int mods = method.getModifiers();
            if (((mods & Modifier.PUBLIC) != 0) && ((mods & Modifier.STATIC) == 0)) {
               tmpM[j] = method;
               j++;
            }
         }
      }
      return tmpM;
   }

   /**
    * Get a class using either a class loader or an existing class. Useful when user must provide a class loader
    *
    * @param clOrCls
    *           ClassLoader or Class (null implies System class loader) of new class
    * @param className
    *           name of class to find and load
    * @param init
    *           true to initialize the returned class
    * @return The new Class
    */
   public static Class loadClass(Object clOrCls, String className, boolean init) throws ClassNotFoundException {
      Class c = null;

      ClassLoader cl = null;
      // Null uses the system class loader, a Class uses its defining loader, and any other object
      // uses its class's loader. For a Class or an object the class is always initialized,
      // regardless of init.
      if (clOrCls == null) {
         cl = ClassLoader.getSystemClassLoader();
      } else if (clOrCls instanceof Class) {
         c = Class.forName(className, true, ((Class) clOrCls).getClassLoader());
      } else if (clOrCls instanceof ClassLoader) {
         cl = (ClassLoader) clOrCls;
      } else { // Allow objects instead of classes for convenience
         c = Class.forName(className, true, clOrCls.getClass().getClassLoader());
      }
      if (c == null) {
         if (init) {
            c = Class.forName(className, true, cl);
         } else {
            // ClassLoader.loadClass does not initialize the class.
            c = cl.loadClass(className);
         }
      }
      return c;
   }

   /**
    * Get a class using either a class loader or an existing class. Useful when user must provide a class loader
    *
    * @param clOrCls
    *           ClassLoader (null implies System class loader) or Class to load from
    * @param className
    *           name of class to find and load
    * @return The new Class
    */
   protected static Class loadClass(Object clOrCls, String className) throws ClassNotFoundException {
      return loadClass(clOrCls, className, false);
   }

   protected final static KDebug db = new KDebug("CoreReflectionUtil");
}
