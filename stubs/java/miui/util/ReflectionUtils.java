// Stand-in for the MIUI framework's miui.util.ReflectionUtils (not served anywhere): the one
// member the camera calls, on plain Java reflection.
package miui.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    /**
     * The declared field of the class or of one of its superclasses, made accessible.
     */
    public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
