// Stand-in for android.arch.lifecycle.ViewModel (android.arch.lifecycle:viewmodel 1.1, not served here).
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
