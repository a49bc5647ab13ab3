// Stand-in for android.arch.lifecycle.ViewModelStore (android.arch.lifecycle:viewmodel 1.1, not served here):
// keeps the view models by key and clears them all when its owner is gone for good.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, ViewModel> models = new HashMap<>();

    final void put(String key, ViewModel model) {
        ViewModel old = models.put(key, model);
        if (old != null) old.onCleared();
    }

    final ViewModel get(String key) {
        return models.get(key);
    }

    public final void clear() {
        for (ViewModel model : models.values()) model.onCleared();
        models.clear();
    }
}
