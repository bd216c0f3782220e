package androidx.databinding;

/**
 * The binding-adapter component that the data-binding processor generates for an app. This
 * program declares no binding adapters of its own, so the component has no getters.
 */
public interface DataBindingComponent {
}
