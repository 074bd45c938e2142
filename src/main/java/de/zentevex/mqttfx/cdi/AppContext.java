package de.zentevex.mqttfx.cdi;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's injection context. Builds classes through their {@link Inject} constructor (or the
 * no-arg one), fills their {@link Inject} fields, including those of superclasses, and then runs
 * their {@link PostConstruct} method. Classes annotated with {@link Singleton} get one shared
 * instance; any other class gets a new instance at every injection point.
 */
public class AppContext {

    /**
     * Volatile, so a context created on one thread is seen by current() on any other.
     */
    private static volatile AppContext current;

    /**
     * Holds only Singleton classes, possibly while their fields are still being filled; guarded by
     * the synchronized get.
     */
    private final Map<Class<?>, Object> singletons = new HashMap<>();

    /**
     * Creates the context and makes it the one returned by {@link #current()}.
     */
    public AppContext() {
        // The most recently created context becomes current.
        current = this;
    }

    /**
     * @return the context the program created
     * @throws IllegalStateException if no context has been created yet
     */
    public static AppContext current() {
        AppContext context = current;
        if (context == null) {
            throw new IllegalStateException("No AppContext has been created yet.");
        }
        return context;
    }

    /**
     * Returns the shared instance of a {@link Singleton} class, or a new, injected instance of
     * any other class.
     *
     * @param type the class to get an instance of
     * @return the instance
     */
    public synchronized <T> T get(Class<T> type) {
        Object instance = singletons.get(type);
        if (instance != null) {
            return type.cast(instance);
        }
        boolean singleton = type.isAnnotationPresent(Singleton.class);
        try {
            instance = instantiate(type);
            // Registered before the fields are filled, so field injection cycles between
            // singletons resolve to this instance.
            if (singleton) {
                singletons.put(type, instance);
            }
            injectFields(instance);
            invokePostConstruct(instance);
            return type.cast(instance);
        } catch (ReflectiveOperationException e) {
            // The failed singleton is dropped so that a later call builds it afresh.
            singletons.remove(type);
            // Unwraps the constructor's or PostConstruct method's own exception, so the message
            // names it.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new RuntimeException("Cannot create " + type.getName() + ": " + cause, cause);
        } catch (RuntimeException | Error e) {
            singletons.remove(type);
            throw e;
        }
    }

    private Object instantiate(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = null;
        for (Constructor<?> candidate : type.getDeclaredConstructors()) {
            if (candidate.isAnnotationPresent(Inject.class)) {
                constructor = candidate;
                break;
            }
        }
        if (constructor == null) {
            constructor = type.getDeclaredConstructor();
        }
        constructor.setAccessible(true);
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            arguments[i] = get(parameterTypes[i]);
        }
        return constructor.newInstance(arguments);
    }

    private void injectFields(Object instance) throws IllegalAccessException {
        // Stops below Object. Subclass fields are filled before superclass fields.
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(instance, get(field.getType()));
                }
            }
        }
    }

    private void invokePostConstruct(Object instance) throws ReflectiveOperationException {
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class)) {
                    method.setAccessible(true);
                    method.invoke(instance);
                    return;
                }
            }
        }
    }
}
