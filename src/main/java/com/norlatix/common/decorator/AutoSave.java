package com.norlatix.common.decorator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A screen whose {@link AutoSavable} fields are kept in its saved state and restored with it;
 * a presenter's marked fields are kept the same way.
 */
public interface AutoSave {

    /** Marks a field that is kept in the saved state. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface AutoSavable {
    }
}
