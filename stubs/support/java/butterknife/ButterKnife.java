// Stand-in for ButterKnife's butterknife.ButterKnife: binds @BindView fields by reflection instead of generated code.
package butterknife;

import android.app.Activity;

import java.lang.reflect.Field;

public class ButterKnife {

    // Sets every @BindView field of the activity's class and superclasses to activity.findViewById(id)
    // (null when the layout has no such view).
    public static void bind(Activity activity) {
        for (Class<?> cls = activity.getClass(); cls != null && cls != Activity.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                BindView bind = field.getAnnotation(BindView.class);
                if (bind == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(activity, activity.findViewById(bind.value()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot bind field " + field, e);
                }
            }
        }
    }
}
