/*
 * Overloads of a map a function or a reference to a result. Each reference is returned as the same
 * object, a Class is wrapped in a new m, and a function becomes a short type name.
 */
package kotlin.jvm.internal;

public class u {
    public String a(Lambda lambda) {
        return this.a((p) lambda);
    }

    public String a(p function) {
        // Uses the first generic interface, so the class must implement at least one. For example,
        // "kotlin.jvm.functions.Function1<java.lang.String, kotlin.Unit>" becomes
        // "Function1<java.lang.String, kotlin.Unit>".
        String name = function.getClass().getGenericInterfaces()[0].toString();
        return name.startsWith("kotlin.jvm.functions.") ? name.substring("kotlin.jvm.functions.".length()) : name;
    }

    public kotlin.reflect.c a(Class jClass) {
        return new m(jClass);
    }

    public kotlin.reflect.f a(FunctionReference reference) {
        return reference;
    }

    public kotlin.reflect.l a(PropertyReference0 reference) {
        return reference;
    }

    public kotlin.reflect.m a(PropertyReference1 reference) {
        return reference;
    }

    public kotlin.reflect.n a(PropertyReference2 reference) {
        return reference;
    }

    public kotlin.reflect.h a(MutablePropertyReference0 reference) {
        return reference;
    }

    public kotlin.reflect.i a(MutablePropertyReference1 reference) {
        return reference;
    }

    public kotlin.reflect.j a(MutablePropertyReference2 reference) {
        return reference;
    }
}
