package torsara.com.torsara.framework.caches.abs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torsara.com.torsara.framework.models.abs.BaseModel;

/**
 * In-memory identity map of models by id, so one id gives one instance. Callers use it from
 * background threads, so every access is synchronized.
 */
public abstract class BaseCache<T extends BaseModel> {

    private final Map<Long, T> objects = new LinkedHashMap<>();

    /**
     * @return the cached object, or null for an unknown id
     */
    public synchronized T getObjectById(Long id) {
        return objects.get(id);
    }

    public synchronized void addObject(T object) {
        objects.put(object.getId(), object);
    }

    /**
     * @return a copy of the cached objects in the order they were added
     */
    public synchronized List<T> getAllObjects() {
        return new ArrayList<>(objects.values());
    }
}
