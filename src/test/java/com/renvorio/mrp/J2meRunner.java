/*
 * Extends Robolectric's runner so each test method's class-loader configuration also acquires
 * javax.microedition classes, but not the khronos ones. Everything else is copied from the
 * parent's configuration.
 */
package com.renvorio.mrp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads {@code javax.*} inside its sandbox, so the J2ME engine stand-ins
 * ({@code javax.microedition.*}) would see a second copy of the Android classes. This runner
 * acquires them in the sandbox (GL's {@code javax.microedition.khronos} stays outside). Its
 * configuration is kept apart from the default one, so it never shares a cached sandbox.
 */
public class J2meRunner extends RobolectricTestRunner {
    public J2meRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // Every list is copied from a Builder seeded with the parent's configuration, so only
        // shouldAcquire, equals and hashCode differ from it.
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")
                        || super.shouldAcquire(name);
            }

            @Override
            public boolean equals(Object o) {
                // equals requires this exact anonymous class and hashCode XORs in a constant. A
                // default configuration therefore never equals this one and usually hashes
                // differently.
                return o != null && o.getClass() == getClass() && super.equals(o);
            }

            @Override
            public int hashCode() {
                return super.hashCode() ^ 0x4a324d45;
            }
        };
    }
}
