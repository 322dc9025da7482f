package com.tallatix;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The support library's TintResources is made with the framework's legacy Resources constructor,
 * which takes the JVM's system class loader. On a device that loader holds the framework; under
 * Robolectric it holds an uninstrumented copy, so framework drawables named by class (such as the
 * progress spinner) fail to inflate. This shadow has them loaded by the framework's own loader.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {

    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources resources, ClassLoader classLoader) {
        // The loader passed in is ignored in favour of the one that loaded Drawable, so framework
        // drawable classes resolve to their instrumented copies; the Resources argument passes
        // through unchanged.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, resources),
                ClassParameter.from(ClassLoader.class, Drawable.class.getClassLoader()));
    }
}
