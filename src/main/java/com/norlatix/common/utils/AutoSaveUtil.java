/*
 * Uses reflection to copy every field marked AutoSavable, on the object's class and each
 * superclass below Object, into a Bundle and back; save and restore must see the same class
 * hierarchy, since keys are built from the declaring class.
 */
package com.norlatix.common.utils;

import android.os.Bundle;
import android.os.Parcelable;

import com.norlatix.common.decorator.AutoSave;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Saves an object's {@link AutoSave.AutoSavable} fields into a bundle and puts them back, by class and field
 * name. A field holds a Parcelable or a Serializable value (primitives and strings are); a value
 * that is neither is not kept, and its owner rebuilds it.
 */
public class AutoSaveUtil {

    private interface FieldAction {
        void apply(Field field, String key) throws IllegalAccessException;
    }

    private static void forEachField(Object target, FieldAction action) {
        for (Class<?> clazz = target.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(AutoSave.AutoSavable.class)) {
                    field.setAccessible(true);
                    try {
                        // The key is the declaring class's name plus the field name, so a subclass
                        // field and a same-named superclass field get separate entries.
                        action.apply(field, clazz.getName() + "." + field.getName());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public static void save(final Object target, final Bundle outState) {
        forEachField(target, new FieldAction() {
            @Override
            public void apply(Field field, String key) throws IllegalAccessException {
                Object value = field.get(target);
                // Parcelable is tried first, so a value that is both is stored as Parcelable; a
                // null is stored too, so restore can clear the field.
                if (value instanceof Parcelable) {
                    outState.putParcelable(key, (Parcelable) value);
                } else if (value == null || value instanceof Serializable) {
                    outState.putSerializable(key, (Serializable) value);
                }
            }
        });
    }

    public static void restore(final Object target, final Bundle savedState) {
        // Lets the bundle unparcel values of the app's own classes.
        savedState.setClassLoader(target.getClass().getClassLoader());
        forEachField(target, new FieldAction() {
            @Override
            public void apply(Field field, String key) throws IllegalAccessException {
                if (savedState.containsKey(key)) {
                    Object value = savedState.get(key);
                    // A field with no entry keeps its current value, and null is never written to
                    // a primitive field, which reflection would reject.
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(target, value);
                    }
                }
            }
        });
    }
}
