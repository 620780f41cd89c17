/*
 * Keeps a field-by-field snapshot of a model so it can be rolled back. save() creates a fresh
 * instance of the model's class, copies the current values into it as original, and passes the
 * model to ORM.performModelUpdate. restore() copies the snapshot back and updates again, so it
 * needs an earlier save().
 */
package torsara.com.torsara.framework.models.abs;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Field;

import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.db.ORM;

public abstract class BaseModel<T> {

    protected Long id;
    protected Object original;

    public abstract BaseCache getInstanceOfCache();

    public void restore() {
        copyProperties(original, this);
        ORM.performModelUpdate(this);
    }

    public void save() {
        // If instantiation fails, original keeps any older snapshot, and copyProperties does
        // nothing when it is null.
        Class<T> type = (Class<T>) new TypeToken<T>(getClass()) {
        }.getRawType();
        try {
            original = type.newInstance();
        } catch (Exception e) {
            RLog.d("Error", e.getMessage());
        }
        copyProperties(this, original);
        ORM.performModelUpdate(this);
    }

    private void copyProperties(Object from, Object to) {
        if (to == null || to.getClass() == null) {
            return;
        }
        // Only fields declared by the target's own class are copied; inherited ones such as id and
        // original are not.
        Field[] ff = to.getClass().getDeclaredFields();
        for (Field f : ff) {
            try {
                f.setAccessible(true);
                Object value = f.get(from);
                f.set(to, value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        Class<T> type = (Class<T>) new TypeToken<T>(getClass()) {
        }.getRawType();
        try {
            return type.getName() + ":" + id;
        } catch (Exception e) {
            return "" + id;
        }
    }
}
