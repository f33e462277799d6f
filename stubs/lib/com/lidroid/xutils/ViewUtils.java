/*
 * Stand-in for xUtils 2's ViewUtils (com.lidroid.xutils), a library no registry serves.
 * Written from the app's callers: inject sets the fields marked @ViewInject from findViewById
 * and binds the methods marked @OnClick as click listeners, by reflection.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    /**
     * Where the ids are looked up: the activity's whole window, or a view's own tree.
     */
    private interface ViewFinder {
        View findViewById(int id);
    }

    public static void inject(final Activity activity) {
        injectObject(activity, new ViewFinder() {
            @Override
            public View findViewById(int id) {
                return activity.findViewById(id);
            }
        });
    }

    public static void inject(Object handler, final View root) {
        injectObject(handler, new ViewFinder() {
            @Override
            public View findViewById(int id) {
                return root.findViewById(id);
            }
        });
    }

    private static void injectObject(Object handler, ViewFinder finder) {
        // The handler's own class and its superclasses, up to the Android and Java classes.
        Class<?> cls = handler.getClass();
        while (cls != null && !isFrameworkClass(cls)) {
            injectFields(handler, cls, finder);
            bindClicks(handler, cls, finder);
            cls = cls.getSuperclass();
        }
    }

    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
    }

    private static void injectFields(Object handler, Class<?> cls, ViewFinder finder) {
        for (Field field : cls.getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            if (inject == null) {
                continue;
            }
            View view = finder.findViewById(inject.value());
            // A missing view, or one of another type, leaves the field as it is.
            if (view != null && field.getType().isInstance(view)) {
                try {
                    field.setAccessible(true);
                    field.set(handler, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void bindClicks(final Object handler, Class<?> cls, ViewFinder finder) {
        for (final Method method : cls.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick == null) {
                continue;
            }
            method.setAccessible(true);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invoke(handler, method, v);
                }
            };
            for (int id : onClick.value()) {
                View view = finder.findViewById(id);
                if (view != null) {
                    view.setOnClickListener(listener);
                }
            }
        }
    }

    private static void invoke(Object handler, Method method, View v) {
        try {
            if (method.getParameterTypes().length == 0) {
                method.invoke(handler);
            } else {
                method.invoke(handler, v);
            }
        } catch (InvocationTargetException e) {
            // The handler's own exception goes on unchanged.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
